/*
 * Holds one subscription article read from JSON, with a flag for a large picture layout.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

public class SubscribeItem {
    public String title;
    public String description;
    public String url;
    public boolean bigPic;
    public String thumb;

    public SubscribeItem(JSONObject jarray){
        try {
            title = jarray.getString("title");
            thumb = jarray.getString("thumb");
            description = jarray.getString("description");
            url = jarray.getString("url");
            // Only a bigpic value that parses to 1 sets the flag; other numbers leave it false,
            // and text that is not a number throws, with the earlier fields already set.
            if(jarray.has("bigpic")){
                if(Integer.parseInt(jarray.getString("bigpic")) == 1) this.bigPic = true;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
