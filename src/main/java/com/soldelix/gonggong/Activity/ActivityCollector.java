/*
 * Keeps a static list of activities that callers add and remove through the singleton, so
 * finishAll can finish each listed activity at once and then empty the list.
 */
package com.soldelix.gonggong.Activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录已打开的Activity，可通过 ActivityCollector.finishAll() 全部关闭
 * **/
public class ActivityCollector {

    private static ActivityCollector instance = new ActivityCollector();
    private static List<Activity> activities = new ArrayList<>();

    private ActivityCollector() {
    }

    public static ActivityCollector getInstance() {
        return instance;
    }


    /**
     * 关闭所有Activity
     */
    public static void finishAll() {
        // Size is read once, and the list is cleared only after the loop, so every entry is
        // finished before removal.
        for (int i = 0, size = activities.size(); i < size;
                i++){
            if (null != activities.get(i)){

                activities.get(i).finish();
            }
        }
        activities.clear();
    }
    public void addActivity(Activity activity){
        activities.add(activity);
    }

    public void removeActivity(Activity activity){
        activities.remove(activity);
    }

}
