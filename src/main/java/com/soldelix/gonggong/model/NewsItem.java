/*
 * Reads one news item's title, link and update time, turning the update time from epoch seconds
 * into a yyyy-MM-dd date.
 */
package com.soldelix.gonggong.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 新闻信息
 */
public class NewsItem {
    public String title;
    public String date;
    public String url;

    /**
     * 构建方法
     *
     * @param obj 新闻信息对象
     */
    public NewsItem(JSONObject obj) {
        try {
            SimpleDateFormat ft =
                    new SimpleDateFormat("yyyy-MM-dd");
            title = obj.getString("title");
            Calendar cal = Calendar.getInstance();
            // updatetime is text in seconds; it is parsed to a long and multiplied by 1000 for
            // milliseconds.
            cal.setTimeInMillis(Long.parseLong(obj.getString("updatetime")) * 1000);
            // The date is formatted in the device's default time zone.
            date = ft.format(cal.getTime());
            url = obj.getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
