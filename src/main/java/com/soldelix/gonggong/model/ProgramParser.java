/*
 * Turns a JSON array into RadioProgram objects in array order, optionally reading download
 * progress fields; a non-object element ends the loop, and items read before it are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class ProgramParser {

    // JSONArray -> RadioProgram[]
    public ProgramParser(JSONArray jsonArray) {
        // Without the flag, download progress fields are not read.
        this(jsonArray, false);
    }

    /**
     * The flag is passed unchanged to each RadioProgram.
     */
    public ProgramParser(JSONArray jsonArray, boolean downloadProgress){
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new RadioProgram(jsonArray.getJSONObject(i), downloadProgress));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取集合
    public ArrayList<RadioProgram> getItems(){
        return items;
    }

    private ArrayList<RadioProgram> items = new ArrayList<>();
}
