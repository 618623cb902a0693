/*
 * Works out the current teaching week from the first week's Monday date read from JSON.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

import com.soldelix.gonggong.AppUtils;

public class WeekInfo {
    public String firstWeekMonday;
    public int weekNumber = 0;

    public WeekInfo(JSONObject jsonItem){
        try {
            firstWeekMonday = jsonItem.getString("first_week_monday");
            // With d the day count from AppUtils.daysSince, days 0 to 6 give week 1 and day 7
            // gives week 2, while day -1 gives -1, so week 0 never appears.
            weekNumber = (int)Math.floor(
                        AppUtils.daysSince(firstWeekMonday)/7.0);
            if(weekNumber >= 0){
                weekNumber += 1;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
