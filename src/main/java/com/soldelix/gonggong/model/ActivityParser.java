/*
 * Turns a JSON array into ActivityItem objects in array order; an element that is not an object
 * stops the loop, and items parsed before it are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class ActivityParser {
    ArrayList<ActivityItem> items = new ArrayList<>();

    public ActivityParser(JSONArray data){
        try {
            for (int i = 0; i < data.length(); i++) {
                items.add(new ActivityItem(data.getJSONObject(i)));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the live list, so changes made by callers are seen by later calls.
     */
    public ArrayList<ActivityItem> getItems(){
        return items;
    }

}
