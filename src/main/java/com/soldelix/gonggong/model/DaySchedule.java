/*
 * Builds the course list of one weekday for a given week from the timetable's nested arrays and
 * the day's add/replace entries. The constructor fills three lists in order: courseArray entries
 * are filtered by week and by the dropped ids, optionalArray entries are merged next, and, when
 * shouldCompareTimePos is false, section slots are claimed first come first served so clashing
 * weekly courses move to conflicts while non-week entries are fitted into the remaining free
 * slots. The final list is sorted by DayCourseComparator. getCourses and getConflicts return the
 * lists themselves, not copies.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表示一天(周几)的课程安排信息
 */
public class DaySchedule {
    /**
     * After construction this is the sorted result; the conflict pass replaces it with a new list.
     */
    private ArrayList<CourseItem> courses = new ArrayList<CourseItem>();
    /**
     * Filled only by the conflict pass, with weekly courses whose sections were already taken.
     */
    private ArrayList<CourseItem> conflicts = new ArrayList<CourseItem>();
    /**
     * Holds hidden (visible = false) courses that are not in the requested week, kept only when
     * isOptAvailable is true.
     */
    private ArrayList<CourseItem> optionalCourses = new ArrayList<CourseItem>();

    /**
     * 构建方法，根据参数对课程信息进行处理
     *
     * @param courseArray          选课页面中课程信息表数据
     * @param optionalArray        补选课程数据
     * @param week                 需要查看的时间周
     * @param day                  周几的课程
     * @param isOptAvailable       是否包含补选数据
     * @param shouldCompareTimePos 是否不计算课程冲突
     * @param dropCourses          (已经退选)不计算的课程
     */
    public DaySchedule(JSONArray courseArray, JSONArray optionalArray, int week, int day,
                       boolean isOptAvailable, boolean shouldCompareTimePos,
                       ArrayList<CourseItem> dropCourses) {
        try {
            int length = courseArray.length();
            int j;
            // courseArray is an array of arrays: each element is a JSONArray of course objects for
            // one group of that day.
            for (j = 0; j < length; j++) {
                JSONArray array = courseArray.getJSONArray(j);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    CourseItem crs = new CourseItem(obj, day);
                    // A positive week sorts each course into this week's courses or, with
                    // isOptAvailable, the hidden optional list. A week of 0 or less keeps every
                    // course with weeks only when shouldCompareTimePos is true. A course with an
                    // empty weeks array is never kept from courseArray.
                    if (week > 0 && crs.weeks.length > 0) {
                        if (crs.occursInWeek(week)) {
                            // 选课页面课程信息
                            boolean match = false;
                            // A course is skipped when its id equals the courseCode of any
                            // drop entry. A null dropCourses skips nothing.
                            if (dropCourses != null) {
                                // The same drop check is repeated in all three branches, so a
                                // course replaced anywhere in the week never reaches either list.
                                for (int k = 0; k < dropCourses.size(); k++) {

                                    if (crs.key().equals(
                                            dropCourses.get(k).courseCode)) {
                                        // 课程已被退选
                                        match = true;
                                        break;
                                    }
                                }
                            }
                            if (!match) {
                                // 匹配当周课程安排
                                courses.add(crs);
                            }
                        } else if (isOptAvailable) {
                            // 非当周课程处理，补选课程
                            crs.visible = false;
                            // A non-week course also goes through the drop check before it is kept
                            // as optional.
                            boolean match = false;
                            if (dropCourses != null) {
                                for (int k = 0; k < dropCourses.size(); k++) {
                                    if (crs.key().equals(
                                            dropCourses.get(k).courseCode)) {
                                        // 课程已被退选
                                        match = true;
                                        break;
                                    }
                                }
                            }
                            if (!match) {
                                optionalCourses.add(crs);
                            }
                        }
                        // 既非当周课程也不考虑补选课程
                    } else if (shouldCompareTimePos && crs.weeks.length > 0) {

                        // This branch keeps courses regardless of week, which is what the
                        // two-argument Timetable constructor relies on with week 0.
                        boolean match = false;
                        if (dropCourses != null) {

                            for (int k = 0; k < dropCourses.size(); k++) {

                                if (crs.key().equals(
                                        dropCourses.get(k).courseCode)) {
                                    match = true;
                                    break;
                                }
                            }
                        }
                        if (!match) {
                            // 不判断课程冲突
                            courses.add(crs);
                        }
                    }
                }
            }

            // 选课页面中补选数据
            length = optionalArray.length();
            // A replacement entry first removes the first course in courses whose id equals its
            // courseCode. Only one match is removed. The entry then joins courses if it has
            // weeks.
            for (j = 0; j < length; j++) {
                // optionalArray is flat: each element is one course object for this day.
                JSONObject opt = optionalArray.getJSONObject(j);
                CourseItem crs = new CourseItem(opt, day);

                // Only courses is searched here, so a matching entry in optionalCourses is handled
                // separately below.
                if (crs.isReplacement) {
                    int k;

                    for (k = 0; k < courses.size()
                            && courses.get(k).key().equals(crs.courseCode) == false; k++)
                        ;

                    // courses中找到与补选一致的课程，移除courses中的该课程
                    if (k < courses.size())
                        courses.remove(k);
                }
                // Any entry with weeks joins courses even when it is outside the week; the
                // conflict pass drops such entries from courses when it runs, but with
                // shouldCompareTimePos true they stay.
                if (crs.weeks.length > 0) {
                    courses.add(crs);
                }
                // Outside-week entries also go to optionalCourses, first removing one optional
                // course with the same id as a replacement target, so the conflict pass can still
                // fit them in.
                if (week > 0 && crs.occursInWeek(week) == false && isOptAvailable && crs.weeks.length > 0) {
                    // 非当周补选课程数据
                    crs.visible = false;
                    if (crs.isReplacement) {
                        int k;
                        for (k = 0; k < optionalCourses.size()
                                && optionalCourses.get(k).key().equals(crs.courseCode) == false; k++)
                            ;
                        if (k < optionalCourses.size())
                            optionalCourses.remove(k);
                    }
                    optionalCourses.add(crs);
                }
            }
            // The slot pass runs only when comparison is requested off, i.e. shouldCompareTimePos
            // is false.
            if (shouldCompareTimePos == false) {

                // One entry per section index 0 to 10: 0 is free, 1 is taken by a weekly course
                // and 2 by a fitted optional course. Sections past 11 cannot be marked, so a
                // course spanning 10 to 12 marks only two slots, misses the count of 3 and counts
                // as a conflict.
                int[] c = new int[11];
                // Collects the non-week optional courses that fit free slots, with overlapping
                // pairs reduced to one.
                ArrayList<CourseItem> conflictCourses = new ArrayList<CourseItem>();
                ArrayList<CourseItem> nonConflictCourses = new ArrayList<CourseItem>();
                // Only courses that occur in the week are considered, so with week 0 or less every
                // entry is dropped and courses ends empty.
                for (int k = 0; k < courses.size(); k++) {
                    CourseItem crs = courses.get(k);

                    if (week > 0 && shouldCompareTimePos == false
                            && crs.occursInWeek(week) &&
                            crs.weeks.length > 0) {

                        int counter = 0, i;
                        // For example, sectionStart 3 and sectionEnd 4 mark c[2] and c[3], and counter
                        // must reach 4-3+1 = 2. Marking stops at the first taken slot. Slots
                        // this course marked are cleared again when it goes to conflicts.
                        for (i = crs.sectionStart - 1; i < crs.sectionEnd
                                && i < c.length && c[i] == 0; i++) {
                            c[i] = 1;
                            counter++;
                        }

                        if (counter == crs.sectionEnd - crs.sectionStart + 1)
                            nonConflictCourses.add(crs);
                        else {
                            conflicts.add(crs);
                            for (int m = crs.sectionStart - 1; m < i; m++)
                                c[m] = 0;
                        }
                    }
                }
                // Earlier entries win: if courses holds 3–4 and then 4–5, the first marks c[2] and
                // c[3], and the second stops at c[3], so it goes to conflicts.
                courses = nonConflictCourses;
                // The optional pass needs a positive week and isOptAvailable; otherwise
                // optionalCourses is left untouched and is not added to courses.
                if (week > 0 && shouldCompareTimePos == false && isOptAvailable) {
                    boolean match;
                    for (int k = 0; k < optionalCourses.size(); k++) {
                        // 遍历选课页面补选数据
                        CourseItem crs = optionalCourses.get(k);

                        int counter = 0, i;
                        for (i = crs.sectionStart - 1; i < crs.sectionEnd
                                && i < c.length && c[i] == 0; i++) {
                            // Marking with 2 lets later optional entries see the slots taken by
                            // earlier ones.
                            c[i] = 2;
                            counter++;

                        }

                        // For example, ranges 3–4 and 4–5 with sectionCount 2 each give val 2+0 =
                        // 2 < 4, an overlap. Ranges 1–2 and 5–6 give val 5+3 = 8, no overlap.
                        if (counter == crs.sectionEnd - crs.sectionStart + 1) {
                            match = false;
                            for (i = 0; i < conflictCourses.size(); i++) {
                                CourseItem zCrs = conflictCourses.get(i);
                                // val sums the distances between opposite ends of the two ranges.
                                // The pair counts as overlapping when val is below the sum of
                                // their sectionCount values.
                                int val = Math.abs(zCrs.sectionEnd - crs.sectionStart)
                                        + Math.abs(crs.sectionEnd - zCrs.sectionStart);
                                int span = crs.sectionCount + zCrs.sectionCount;
                                if (val < span) {
                                    match = true;
                                    // 课程时间段出现重叠
                                    boolean isBefore = false;
                                    // Decides whether crs replaces zCrs. With week 5: first weeks
                                    // 7 and 6, both later than 5 and different, so crs wins. First
                                    // weeks 5 and 8: the later first week wins, so zCrs stays. If
                                    // both started before week 5, the larger lastWeek minus week
                                    // wins, and on a tie the later firstWeek wins.
                                    if (crs.firstWeek >= week
                                            || zCrs.firstWeek >= week) {
                                        if (crs.firstWeek > week
                                                && zCrs.firstWeek > week) {
                                            // 当前选课和待比较课程时间均超过当前周
                                            if (crs.firstWeek != zCrs.firstWeek) {
                                                isBefore = true;
                                            }
                                        } else {
                                            if (crs.firstWeek > zCrs.firstWeek) {
                                                isBefore = true;
                                            }
                                        }
                                    } else {
                                        int diffC = crs.lastWeek
                                                - week;
                                        int diffZ = zCrs.lastWeek
                                                - week;
                                        if (diffC > diffZ) {
                                            isBefore = true;
                                        } else if (diffC == diffZ) {
                                            if (crs.firstWeek
                                                    > zCrs.firstWeek) {
                                                isBefore = true;
                                            } else {
                                                // 否则crs课程暂时无法选择
                                                isBefore = false;
                                            }
                                        }
                                    }
                                    if (isBefore)
                                        conflictCourses.set(i, crs);
                                }
                            }
                            // An optional course with no overlap is simply appended.
                            if (!match)
                                conflictCourses.add(crs);
                        } else {
                            // A course that did not fit frees the slots it marked, up to the first
                            // taken slot i.
                            for (int m = crs.sectionStart - 1; m < i; m++)
                                c[m] = 0;
                        }
                    }
                    // Optional courses that fit come after the weekly ones and are then placed by
                    // the sort; optional courses that did not fit are dropped and do not go to
                    // conflicts.
                    optionalCourses = conflictCourses;

                    for (int k = 0; k < optionalCourses.size(); k++) {
                        courses.add(optionalCourses.get(k));
                    }
                }
            }

            // 排序
            Collections.sort(courses,
                    new DayCourseComparator());
        } catch (Exception ex) {
            // An exception leaves the lists as far as they were built and skips the sort.
            ex.printStackTrace();
        }
    }

    /**
     * 获取冲突课程数据
     *
     * @return 冲突课程数据集
     */
    public ArrayList<CourseItem> getConflicts() {
        // The live list; it stays empty unless the slot pass ran with a positive week.
        return conflicts;
    }

    /**
     * 获取课程列表
     *
     * @return 某一时间点课程列表数据集
     */
    public ArrayList<CourseItem> getCourses() {
        // The live list; callers that change it change this schedule.
        return courses;
    }

    /**
     * 用于day课程数组的比较时间以升序排序
     */
    class DayCourseComparator implements Comparator {
        /**
         * The raw Comparator casts both arguments, so it only works on lists of CourseItem.
         */
        @Override
        public int compare(Object r1, Object r2) {

            return compareSlots((CourseItem) r1, (CourseItem) r2);

        }

        // 比较时间段，time小则先显示
        public int compareSlots(CourseItem c1, CourseItem c2) {
            // Sort key is sectionStart*20 + firstWeek + termIndex*220. For example, slot 2, week 3, day 1
            // gives 40+3+220 = 263. Ties keep insertion order because Collections.sort is stable.
            return c1.sectionStart * 20 + c1.firstWeek + c1.termIndex
                    * 20 * 11
                    - (c2.sectionStart * 20 + c2.firstWeek + c2.termIndex
                    * 20 * 11);
        }
    }
}
