/*
 * Collects timers, courses and exams from three JSON arrays into TimerItem objects tagged 0, -1
 * and -2, optionally drops entries whose day count is negative, and sorts all of them by start
 * time for display.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TimerListBuilder {
    private ArrayList<TimerItem> items = new ArrayList<>();

    /**
     * Keeps every custom timer, past ones included, but drops courses and exams with a negative
     * day count.
     */
    public TimerListBuilder(JSONArray timer, JSONArray course, JSONArray exam){
        this(timer, course, exam, false, true);
    }

    // JSONArray -> TimerItem[]
    public TimerListBuilder(JSONArray timer, JSONArray course, JSONArray exam,
                            boolean hasOfficalTimer, boolean hasExamAndCourse) {
        try {
            if(timer != null){
                for (int i = 0; i < timer.length(); i++) {
                    TimerItem item = new TimerItem(timer.getJSONObject(i), 0);
                    // A false hasOfficalTimer keeps every timer; a true one keeps only those with
                    // daysLeft of 0 or more.
                    if(item.daysLeft >= 0 || !hasOfficalTimer) items.add(item);
                }
            }

            if(course != null){
                for (int i = 0; i < course.length(); i++) {
                    TimerItem item = new TimerItem(course.getJSONObject(i), -1);
                    // A null array is skipped, so any of the three sources may be absent.
                    if(item.daysLeft >= 0 || !hasExamAndCourse) items.add(item);
                }
            }

            if(exam != null){
                for (int i = 0; i < exam.length(); i++) {
                    TimerItem item = new TimerItem(exam.getJSONObject(i), -2);
                    if(item.daysLeft >= 0 || !hasExamAndCourse) items.add(item);
                }
            }
            // Sorting runs only if no array element failed to load; such a failure skips the
            // remaining elements and the sort.
            Collections.sort(items, new TimeComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取集合
    public ArrayList<TimerItem> getItems(){
        return items;
    }

    /**
     * One map per item, in sorted order; the cast holds because TimerItem.toMap builds a HashMap.
     */
    public ArrayList<Map<String, Object>> toMaps(){
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for(int i=0; i<items.size(); i++){
            list.add((HashMap<String, Object>)items.get(i).toMap());
        }
        return list;
    }

    class TimeComparator implements Comparator {
        public int compareTime(TimerItem l, TimerItem r){
            // Orders by start time in whole seconds, so items less than a second apart compare as
            // equal.
            return (int)((l.timestampMillis - r.timestampMillis)/1000);
        }
        @Override
        public int compare(Object lhs, Object rhs){
            TimerItem l = (TimerItem) lhs;
            TimerItem r = (TimerItem) rhs;
            return compareTime(l, r);
        }
    }
}
