/*
 * Turns a JSON array into GuideItem objects in array order; a non-object element stops the loop,
 * and earlier items are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class GuideItemParser {
    private ArrayList<GuideItem> items = new ArrayList<>();

    // JSONArray -> GuideItem[]
    public GuideItemParser(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new GuideItem(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取集合
    public ArrayList<GuideItem> getItems(){
        // Returns the live list, so callers share its contents.
        return items;
    }
}
