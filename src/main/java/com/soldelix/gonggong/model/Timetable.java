package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Timetable {
    /**
     * An entry stays null for days that were not built, or when parsing failed before that day.
     */
    private DaySchedule days[] = new DaySchedule[7];

    public Timetable(JSONObject json1, JSONObject json2) {
        // Week 0 and day 0: all seven days are built, with no week filter and no conflict pass.
        this(json1, json2, 0, 0, true, true);
    }

    public Timetable(JSONObject json1, JSONObject json2, int week) {
        // All seven days are built for the given week, with optional data included and the
        // conflict pass on.
        this(json1, json2, week, 0, true, false);
    }

    public Timetable(JSONObject json1, JSONObject json2, int week, int day,
                     boolean isOptAvailable, boolean shouldCompareTimePos) {
        try {

            String str;
            JSONArray array1, array2;
            int start = 0, end = days.length;

            ArrayList<CourseItem> dropCourseList = new ArrayList<CourseItem>();
            // Day 1 to 7 builds only that day. Any other value builds all seven.
            if (day > 0 && day < 8) {
                start = day - 1;
                end = day;
            }
            // 收集一周内所有替换原有课程的修改项
            for (int j = 0; j < 7; j++) {
                str = String.valueOf(j + 1);
                if (json2.has(str)) {
                    array2 = json2.getJSONArray(str);
                } else
                    array2 = new JSONArray();
                int length = array2.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array2.getJSONObject(i);
                    CourseItem crs = new CourseItem(obj,
                            j + 1);

                    if (crs.isReplacement) {
                        dropCourseList.add(crs);
                    }
                }

            }

            for (int j = start; j < end; j++) {

                str = String.valueOf(j + 1);

                array1 = json1.has(str) ? json1.getJSONArray(str)
                        : new JSONArray();
                array2 = json2.has(str) ? json2.getJSONArray(str)
                        : new JSONArray();
                days[j] = new DaySchedule(array1, array2, week, j + 1,
                        isOptAvailable, shouldCompareTimePos, dropCourseList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DaySchedule getDay(int day) {

        // Takes 1 to 7. It returns null for any other value, or for a day that was not built.
        if (day < 8 && day >= 1) {
            return days[day - 1];

        }

        return null;
    }
}
