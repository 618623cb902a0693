/*
 * Turns a JSON array into BookInfo objects in array order; a non-object element ends the loop, and
 * items read before it are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class ItemList {

    // JSONArray -> BookInfo[]
    public ItemList(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new BookInfo(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取集合
    public ArrayList<BookInfo> getItems(){
        // Returns the live list rather than a copy.
        return items;
    }

    private ArrayList<BookInfo> items = new ArrayList<>();
}
