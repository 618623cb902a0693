/*
 * Models one countdown entry, either a custom timer or an exam, read from JSON. It computes an
 * epoch timestamp from the start date and optional time, a signed day count with its display text,
 * and converts back to JSON or to a display map.
 */
package com.soldelix.gonggong.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.soldelix.gonggong.AppUtils;

public class TimerItem {
    public int daysLeft;
    public String daysLeftText;

    public String name = "";
    public String startTime = "";
    public String location = "";
    public String startDate = "";
    public String other = "";
    /**
     * Negative ids mark item kinds: -1 is passed for course entries and -2 selects the exam
     * layout.
     */
    public int id = -1;

    public long timestampMillis = 0;

    public TimerItem(){
    }

    /**
     * The type argument is the default id; an id key in the JSON overrides it, so an entry with
     * its own id of -2 is parsed as an exam.
     */
    public TimerItem(JSONObject object, int type){
        try{
            id = type;
            if(object.has("id")) id = object.getInt("id");
            if(id == -2){
                name = object.getString("examname");
                location = object.getString("examroom");
                String date = object.getString("examtime");
                // Exam times are split at fixed positions: the first ten characters give the date,
                // and everything after the character at index 11 gives the trimmed time.
                startDate = date.substring(0, 10);
                startTime = date.substring(11).trim();
            }
            else {
                name = object.getString("name");
                if(object.has("start_time"))
                    startTime = object.getString("start_time");
                if(object.has("start_date"))
                    startDate = object.getString("start_date");
                if(object.has("location"))
                    location = object.getString("location");
                if(object.has("other"))
                    other = object.getString("other");
            }
            // 将字符串转换为时间戳
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date;

            // Without a start time the entry falls at midnight on its start date.
            if(startTime.isEmpty()){
                date = format.parse(startDate + " 00:00");
            }
            else {
                // Only the first five characters, HH:mm, are used, so seconds are ignored; a start
                // time shorter than five characters throws, leaving timestampMillis at 0, daysLeft
                // at 0 and daysLeftText null.
                String timePart = startTime.substring(0, 5);
                date = format.parse(startDate + " " + timePart);
            }
            long ts = date.getTime();
            timestampMillis = ts;
            // The day count comes from the date alone and negates AppUtils.daysSince, so the start
            // time does not change it; a value of 3 shows as 3 天.
            daysLeft = -AppUtils.daysSince(startDate);
            daysLeftText = String.valueOf(daysLeft) + " 天";
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the timer keys in the non-exam layout, including the current id.
     */
    public JSONObject toJson(){
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("name", name);
            jsonItem.put("start_time", startTime);
            jsonItem.put("start_date", startDate);
            jsonItem.put("location", location);
            jsonItem.put("other", other);
            jsonItem.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonItem;
    }

    /**
     * The day count is exposed as interval and its text as intervalString.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> each = new HashMap<>();
        each.put("id", id);
        each.put("location", location);
        each.put("name", name);
        each.put("interval", daysLeft);
        each.put("intervalString", daysLeftText);
        return each;
    }

}
