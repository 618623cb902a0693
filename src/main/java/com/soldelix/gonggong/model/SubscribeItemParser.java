/*
 * Turns a JSON array into SubscribeItem objects in array order; a non-object element ends the
 * loop, and items read before it are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class SubscribeItemParser {
    ArrayList<SubscribeItem> items = new ArrayList<>();

    public SubscribeItemParser(JSONArray data){
        try {
            for (int i = 0; i < data.length(); i++) {
                items.add(new SubscribeItem(data.getJSONObject(i)));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    public ArrayList<SubscribeItem> getItems(){
        // Returns the live list, not a copy.
        return items;
    }

}
