/*
 * Turns a JSON array into MovieItem objects in array order; a non-object element ends the loop,
 * and items read before it are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class MovieListParser {

    // JSONArray -> MovieItem[]
    public MovieListParser(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new MovieItem(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取集合
    public ArrayList<MovieItem> getItems(){
        // Returns the live list, not a copy.
        return items;
    }

    private ArrayList<MovieItem> items = new ArrayList<>();
}
