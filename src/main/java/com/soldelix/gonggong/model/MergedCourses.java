/*
 * Merges a student's original timetable with modification entries: modified courses come first,
 * followed by original courses not replaced by any modification, each group sorted by the same
 * slot key.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表示课程合并的数据
 */
public class MergedCourses {
    /**
     * Modified entries come first, then originals; each part is sorted on its own, so the whole
     * list is not one sorted sequence.
     */
    private ArrayList<CourseItem> courses = new ArrayList<CourseItem>();

    /**
     * 构建方法，将modify与course课程合并，除去重复课程（包含修改的课程）
     *
     * @param course 未修改课程数据
     * @param modify 修改后课程数据
     */
    public MergedCourses(JSONObject course, JSONObject modify) {
        try {
            // One comparator serves both sorts so both groups use the same key.
            CourseListComparator comp = new CourseListComparator();
            ArrayList<CourseItem> modifyCourses = new ArrayList<CourseItem>();
            // Days are the string keys "1" to "7"; a missing day is read as an empty array.
            for (int j = 1; j < 8; j++) {
                String day=String.valueOf(j);
                JSONArray array;
                if (modify.has(day)) {
                    array = modify.getJSONArray(day);
                } else {
                    array = new JSONArray();
                }
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Modification days hold flat arrays of course objects, unlike the original
                    // data below.
                    CourseItem crs = new CourseItem(obj, j);
                    modifyCourses.add(crs);
                }
            }

            // Sorting happens after every day is read, so entries of all days are ordered together
            // by the key.
            Collections.sort(modifyCourses, comp);
            ArrayList<CourseItem> normalCourses = new ArrayList<CourseItem>();
            for (int j = 1; j < 8; j++) {
                String day=String.valueOf(j);
                JSONArray array;
                if (course.has(day)) {
                    array = course.getJSONArray(day);
                } else {
                    array = new JSONArray();
                }
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    // Original days hold arrays of arrays: each inner array lists the courses of
                    // one group.
                    JSONArray timeCourseList = array.getJSONArray(i);
                    int count = timeCourseList.length();
                    for (int k = 0; k < count; k++) {
                        JSONObject obj = timeCourseList.getJSONObject(k);
                        CourseItem crs = new CourseItem(obj, j);
                        // match true means keep; it turns false when any replacement entry names
                        // this course's id.
                        boolean match = true;
                        // An original course is dropped when a replacement entry from any day
                        // names its id in courseCode.
                        for (int v = 0; v < modifyCourses.size(); v++) {
                            CourseItem tmp=modifyCourses.get(v);
                            if (tmp.isReplacement
                                    && crs.key().equals(
                                    tmp.courseCode)) {
                                match = false;
                                break;
                            }
                        }
                        // Original courses with no replacement are kept, and non-replacement
                        // modifications do not remove anything.
                        if (match)
                            normalCourses.add(crs);
                    }
                }
            }
            Collections.sort(normalCourses, comp);
            for (int k = 0; k < modifyCourses.size(); k++) {
                courses.add(modifyCourses.get(k));
            }

            for (int k = 0; k < normalCourses.size(); k++) {
                courses.add(normalCourses.get(k));
            }

        } catch (Exception e) {
            // An exception leaves courses empty, since both groups are copied in only at the end.
            e.printStackTrace();
        }

    }

    /**
     * 获取合并后的课程列表
     *
     * @return 合并后的课程列表数据集
     */
    public ArrayList<CourseItem> getCourses() {

        // Returns the live list, not a copy.
        return courses;
    }

    /**
     * 用于day课程数组的比较时间以升序排列
     */
    class CourseListComparator implements Comparator {
        @Override
        public int compare(Object r1, Object r2) {

            return compareSlots((CourseItem) r1, (CourseItem) r2);

        }

        // 比较时间段，time小则先显示
        public int compareSlots(CourseItem c1, CourseItem c2) {
            // Same key as in DaySchedule: sectionStart*20 + firstWeek + termIndex*220. For example, slot 1,
            // week 5, day 2 gives 20+5+440 = 465.
            return c1.sectionStart * 20 + c1.firstWeek + c1.termIndex
                    * 20 * 11
                    - (c2.sectionStart * 20 + c2.firstWeek + c2.termIndex
                    * 20 * 11);
        }
    }
}
