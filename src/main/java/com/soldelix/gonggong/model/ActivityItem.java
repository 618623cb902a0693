/*
 * Holds one campus activity read from a JSON object, with an empty type or place replaced by a
 * fixed default label.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

public class ActivityItem {
    public String title;
    public String type;
    public String place;
    public String description;
    public String url;
    public String actTime;
    public String thumb;

    /**
     * A missing key throws and is caught, leaving that field and all later ones null; the defaults
     * below are then skipped as well.
     */
    public ActivityItem(JSONObject jarray){
        try {
            title = jarray.getString("title");
            thumb = jarray.getString("thumb");
            description = jarray.getString("description");
            url = jarray.getString("url");
            actTime = jarray.getString("act_time");
            type = jarray.getString("type");
            place = jarray.getString("act_place");
            /* 无设置 -> 校内 */
            if(type.equals("")) type = "校内";
            /* 无设置 -> 湘大校园 */
            if(place.equals("")) place = "湘大校园";
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
