/*
 * Holds one movie listing read from JSON, building a one-line summary from place and start time,
 * resolving the link through AppUtils.absoluteUrl, and turning the start time text into epoch
 * milliseconds.
 */
package com.soldelix.gonggong.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.soldelix.gonggong.AppUtils;

public class MovieItem {
    public String title;
    public String summary;
    public String description;
    public String startTime;
    public String place;
    public String url;
    public String thumb;
    public Long startTimestamp;

    public MovieItem(JSONObject jsonItem){
        try{
            title = jsonItem.getString("title");
            thumb = jsonItem.getString("thumb");
            description = jsonItem.getString("description");
            startTime = jsonItem.getString("starttime");
            place = jsonItem.getString("place");
            // Built before the link and timestamp are read, so the summary is present even if a
            // later step fails.
            summary = place + " • " + startTime;
            url = AppUtils.absoluteUrl((jsonItem.getString("url")));

            // 将字符串转换为时间戳
            // The date is read in the device's default time zone. If parsing fails, startTimestamp
            // stays null while the text fields remain set.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = df.parse(startTime);
            startTimestamp = date.getTime();

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
