/*
 * Holds one map guide entry with title, address, phone and coordinates read from JSON.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

public class GuideItem {
    public String title;
    public String address;
    public String phone;
    public double longitude;
    public double latitude;

    public GuideItem(JSONObject jarray){
        try {
            title = jarray.getString("title");
            address = jarray.getString("address");
            phone = jarray.getString("phone");
            // Coordinates arrive as strings and are parsed to doubles; a bad longitude stops
            // parsing, leaving latitude at 0.
            longitude = Double.parseDouble(jarray.getString("longitude"));
            latitude= Double.parseDouble(jarray.getString("latitude"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
