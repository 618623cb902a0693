/*
 * Builds one DaySchedule per weekday from the course and modification JSON keyed "1" to "7".
 * Replacement entries from all seven days are collected first and passed to every day, so a
 * replacement on one day removes the matching course on any day.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Timetable {
    /**
     * Index 0 is day 1; days that were not built stay null.
     */
    private DaySchedule days[] = new DaySchedule[7];

    public Timetable(JSONObject courseJson, JSONObject optionalJson) {
        // Week 0 with comparison on keeps every course that has weeks, whatever the week, and
        // skips conflict handling.
        this(courseJson, optionalJson, 0, 0, true, true);
    }

    public Timetable(JSONObject courseJson, JSONObject optionalJson, int week) {
        // A given week with comparison off runs the slot conflict pass and fits in optional
        // courses from other weeks.
        this(courseJson, optionalJson, week, 0, true, false);
    }

    public Timetable(JSONObject courseJson, JSONObject optionalJson, int week, int day,
                     boolean isOptAvailable, boolean shouldCompareTimePos) {
        try {

            String str;
            JSONArray courseArray, optionalArray;
            int start = 0, end = days.length;

            ArrayList<CourseItem> dropCourseList = new ArrayList<CourseItem>();
            // A day from 1 to 7 builds only that slot; any other value builds all seven.
            if (day > 0 && day < 8) {
                start = day - 1;
                end = day;
            }
            // 收集一周内所有替换原有课程的修改项
            for (int j = 0; j < 7; j++) {
                str = String.valueOf(j + 1);
                if (optionalJson.has(str)) {
                    optionalArray = optionalJson.getJSONArray(str);
                } else
                    optionalArray = new JSONArray();
                int length = optionalArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = optionalArray.getJSONObject(i);
                    CourseItem crs = new CourseItem(obj,
                            j + 1);

                    // The drop list is built from every day even when only one day is built.
                    if (crs.isReplacement) {
                        dropCourseList.add(crs);
                    }
                }

            }

            for (int j = start; j < end; j++) {

                str = String.valueOf(j + 1);

                courseArray = courseJson.has(str) ? courseJson.getJSONArray(str)
                        : new JSONArray();
                optionalArray = optionalJson.has(str) ? optionalJson.getJSONArray(str)
                        : new JSONArray();
                // Each day gets its own arrays but shares the same dropCourseList.
                days[j] = new DaySchedule(courseArray, optionalArray, week, j + 1,
                        isOptAvailable, shouldCompareTimePos, dropCourseList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DaySchedule getDay(int day) {

        // Returns null for a day outside 1 to 7 and for a day that was not built.
        if (day < 8 && day >= 1) {
            return days[day - 1];

        }

        return null;
    }
}
