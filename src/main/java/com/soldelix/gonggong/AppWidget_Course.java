/*
 * Renders a home-screen widget with the current teaching week's timetable: seven day columns of
 * eleven sections each, merging the fetched timetable with the user's stored custom courses.
 * onReceive and onUpdate load the colour palette, then pass each widget to drawWidget with a
 * scroll offset. drawWidget parses three JSON documents from the app's user data and works out the
 * current week. For each day it builds a list of candidates and claims their sections in an
 * occupancy array, then adds blank blocks and course blocks to that day's column. It then places
 * the grid after placeholder rows chosen by the offset, and wires up and down buttons that
 * broadcast back to this provider with a new offset.
 */
package com.soldelix.gonggong;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A provider instance may be fresh on each broadcast, so its fields are set by onReceive or
 * onUpdate; colors must be loaded before drawWidget runs because the block colouring reads it from
 * the field.
 */
public class AppWidget_Course extends AppWidgetProvider {
    private GongGong gongGong;
    /**
     * Colour strings passed to Color.parseColor; a course takes the entry at its first-seen name
     * index modulo this length.
     */
    private String colors[];
    /**
     * One column container per weekday; day key i, from 1 to 7, draws into weekID[i - 1].
     */
    private int weekID[] = new int[]{
            R.id.widget_course_week1,
            R.id.widget_course_week2,
            R.id.widget_course_week3,
            R.id.widget_course_week4,
            R.id.widget_course_week5,
            R.id.widget_course_week6,
            R.id.widget_course_week7,
    };
    /**
     * Block layouts indexed by span minus one: a block covering n sections uses blockLayout[n -
     * 1], so every span drawn must lie between 1 and 11.
     */
    private int blockLayout[] = new int[]{
            R.xml.course_block_1,
            R.xml.course_block_2,
            R.xml.course_block_3,
            R.xml.course_block_4,
            R.xml.course_block_5,
            R.xml.course_block_6,
            R.xml.course_block_7,
            R.xml.course_block_8,
            R.xml.course_block_9,
            R.xml.course_block_10,
            R.xml.course_block_11,
    };

    /**
     * Resolves the widget from an index into the id array and redraws it; the same index is passed
     * on as position, so the scroll buttons send it back as their id extra.
     */
    public void updateWidget(Context context, AppWidgetManager widgetManager, int appWidgetIds[], int index, int pos) {
        drawWidget((GongGong) context.getApplicationContext(), context, widgetManager, appWidgetIds[index], index, pos);
    }

    /**
     * Rebuilds the whole RemoteViews tree for one widget on every call and pushes it at the end.
     * position is the index echoed back by the scroll buttons, and offset picks how many
     * placeholder rows come before the grid.
     */
    public void drawWidget(GongGong gongGong, Context context, AppWidgetManager appWidgetManager, int appWidgetId, int position, int offset) {
        // The offset is stored only for widget ids that already have an entry in widgetPositions,
        // which onUpdate reads back; ids without an entry start again at 0 on each update.
        if (gongGong.widgetPositions.containsKey(appWidgetId)) {
            gongGong.widgetPositions.put(appWidgetId, offset);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_course);
        views.removeAllViews(R.id.course_allcourse);
        if (gongGong.userData.isLoggedIn()) {
            // Holds the seven day columns; it is filled during parsing and attached to av later,
            // so columns filled before a JSONException are still shown.
            RemoteViews timeTableView = new RemoteViews(context.getPackageName(), R.xml.course_layout_inner);
            float lastTextAreaHeight = 0;
            // Density converts the dp sizes used for the scroll geometry below into pixels.
            float scale = context.getResources().getDisplayMetrics().density;
            JSONObject allCourse;
            JSONObject courseNumber;
            JSONObject aWeek;
            // Placeholder week label, kept when any of the three documents lacks code 0 or parsing
            // fails before the week is computed.
            String weeksDesc = "第 - 周";
            // Distinct course names in the order they are first drawn across all days; a name's
            // index picks its colour, so one course keeps the same colour on every day.
            List<String> courseNameList = new ArrayList<String>();
            try {
                allCourse = gongGong.userData.getCustomCourse();
                courseNumber = new JSONObject(gongGong.userData.getData(R.string.DATA_COURSE));
                aWeek = new JSONObject(gongGong.userData.getData(R.string.DATA_WEEK));
                // All three documents must report code 0 and the timetable must carry a non-null
                // data object; otherwise no block is drawn and only the placeholder label appears.
                if (courseNumber.has("code") && courseNumber.getInt("code") == 0
                        && aWeek.has("code") && aWeek.getInt("code") == 0
                        && allCourse.has("code") && allCourse.getInt("code") == 0
                        && courseNumber.has("data") && !courseNumber.isNull("data")) {
                    // The custom courses arrive as a JSON string nested inside data; an empty
                    // string becomes an empty object, so each day lookup below finds nothing.
                    String oneCourse = allCourse.getJSONObject("data").getString("course");
                    if (oneCourse.equals("")) {
                        oneCourse = "{}";
                    }
                    JSONObject store = new JSONObject(oneCourse);
                    // Week number is whole weeks since first_week_monday plus one: 10 days gives
                    // floor(10/7) = 1, so week 2; any date before that Monday ends up as week 1.
                    Integer dayDiff = (int) Math.floor(AppUtils.daysSince(aWeek.getJSONObject("data").getString("first_week_monday")) / 7);
                    dayDiff = dayDiff >= 0 ? dayDiff + 1 : dayDiff;
                    dayDiff = dayDiff < 0 ? 1 : dayDiff;
                    weeksDesc = "第 " + dayDiff + " 周";
                    // Timetable data maps a day key "1" to "7" to an array of groups, each an
                    // array of entries with week, section_start, section_end, course and location.
                    JSONObject aTimeTable = courseNumber.getJSONObject("data");
                    // Collects names of in-week courses rejected because their sections were
                    // already taken, joined with 、.
                    String coursesNotInWeek = "";
                    SectionStartComparator sectionStartComparator = new SectionStartComparator();
                    // Keys of stored entries with id -1; a timetable entry whose
                    // AppUtils.courseKey for its day equals one of these keys is not added as a
                    // candidate.
                    List<String> customCourses = new ArrayList<String>();
                    // This pass gathers the keys for all seven days before any column is drawn.
                    for (int i = 1; i < 8; i++) {
                        if (!store.has(String.valueOf(i)) || !store.has(String.valueOf(i))) {
                            continue;
                        }
                        JSONArray courseInADay = store.getJSONArray(String.valueOf(i));
                        for (int j = 0; j < courseInADay.length(); j++) {
                            //id 为 -1 的条目记下其 course_id
                            if (courseInADay.getJSONObject(j).getInt("id") == -1 && courseInADay.getJSONObject(j).has("course_id") && !courseInADay.getJSONObject(j).getString("course_id").isEmpty()) {
                                customCourses.add(courseInADay.getJSONObject(j).getString("course_id"));
                            }
                        }
                    }
                    // Second pass builds and draws each day; a day found in neither source is
                    // skipped and its column stays empty.
                    for (int i = 1; i < 8; i++) {
                        if (!aTimeTable.has(String.valueOf(i)) && !store.has(String.valueOf(i))) {
                            continue;
                        }
                        // Starts as an empty array, so a day with only custom courses takes the
                        // no-timetable branch below.
                        JSONArray breakTime = new JSONArray();
                        List<JSONObject> courseShouldShow = new ArrayList<JSONObject>();
                        List<JSONObject> courseList = new ArrayList<JSONObject>();
                        if (aTimeTable.has(String.valueOf(i))) {
                            breakTime = aTimeTable.getJSONArray(String.valueOf(i));
                        }
                        // Stored courses for the day are copied into a list for sorting; the JSON
                        // objects are the same ones, and they are tagged in place later.
                        if (store.has(String.valueOf(i))) {
                            JSONArray aCourse = store.getJSONArray(String.valueOf(i));
                            for (int j = 0; j < aCourse.length(); j++) {
                                JSONObject oCourse = aCourse.getJSONObject(j);
                                courseList.add(oCourse);
                            }
                        }
                        // Sorted by start section so custom courses can be slotted in order, with
                        // lastClass acting as a watermark.
                        Collections.sort(courseList, sectionStartComparator);
                        // Start section of the last in-week custom course added for this day; only
                        // custom courses starting after it qualify, so a placed one is not added
                        // again.
                        int lastClass = 0;
                        // Walks the timetable groups in stored order; each entry is tagged with
                        // its week range and in_week state, then custom courses ending before it
                        // are slotted in.
                        for (int j = 0; j < breakTime.length(); j++) {
                            JSONArray aTime = breakTime.getJSONArray(j);
                            for (int k = 0; k < aTime.length(); k++) {
                                boolean weekAvailable = false;
                                // The week list is comma separated; tokens that do not parse as
                                // integers are skipped for the range, and with no numeric token
                                // the range stays at min 30, max 0.
                                String weekStr = aTime.getJSONObject(k).getString("week");
                                String[] weeks = weekStr.split(",");
                                int maxWeek = 0;
                                int minWeek = 30;
                                for (int z = 0; z < weeks.length; z++) {
                                    int thisWeek;
                                    try {
                                        thisWeek = Integer.parseInt(weeks[z]);
                                    } catch (Exception e) {
                                        continue;
                                    }
                                    if (thisWeek > maxWeek) {
                                        maxWeek = thisWeek;
                                    }
                                    if (thisWeek < minWeek) {
                                        minWeek = thisWeek;
                                    }
                                }
                                // Membership is an exact string match against the current week, so
                                // "3" matches week 3 but " 3" with a leading space does not.
                                for (int z = 0; z < weeks.length; z++) {
                                    if (weeks[z].equals(String.valueOf(dayDiff))) {
                                        weekAvailable = true;
                                        break;
                                    } else {
                                        weekAvailable = false;
                                    }
                                }
                                // The entry is tagged in place: in_week is removed when it runs
                                // this week and set to false otherwise, and all later steps test
                                // only for that key.
                                JSONObject modifiedTime;
                                if (weekAvailable) {
                                    modifiedTime = aTime.getJSONObject(k);
                                    modifiedTime.put("max_week", maxWeek);
                                    modifiedTime.put("min_week", minWeek);
                                    modifiedTime.remove("in_week");
                                } else {
                                    modifiedTime = aTime.getJSONObject(k);
                                    modifiedTime.put("in_week", false);
                                    modifiedTime.put("max_week", maxWeek);
                                    modifiedTime.put("min_week", minWeek);
                                }
                                if (modifiedTime == null) {
                                    continue;
                                }
                                boolean flag = false;
                                // flag marks a timetable entry whose key matches a stored id -1
                                // entry; such an entry still drives the custom-course slotting
                                // below but is not added itself.
                                String newDUID = AppUtils.courseKey(modifiedTime, i);
                                for (String ss : customCourses) {
                                    if (newDUID.equals(ss)) {
                                        flag = true;
                                        break;
                                    }
                                }
                                // This entry's start bounds which custom courses are slotted in
                                // ahead of it.
                                int thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                                int thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                                //自带课程
                                for (int m = 0; m < courseList.size(); m++) {
                                    int thisMasterStart = Integer.parseInt(courseList.get(m).getString("section_start"));
                                    int thisMasterEnd = Integer.parseInt(courseList.get(m).getString("section_end"));
                                    // A custom course qualifies when it ends strictly before this
                                    // entry starts and begins after lastClass; it is tagged like
                                    // the timetable entries and added either way, but only an
                                    // in-week one moves lastClass to its start.
                                    if (thisMasterEnd < thisStart && thisMasterStart > lastClass) {
                                        //在课程范围内
                                        weeks = courseList.get(m).getString("week").split(",");
                                        maxWeek = 0;
                                        minWeek = 30;
                                        for (int z = 0; z < weeks.length; z++) {
                                            int thisWeek;
                                            try {
                                                thisWeek = Integer.parseInt(weeks[z]);
                                            } catch (Exception e) {
                                                continue;
                                            }
                                            if (thisWeek > maxWeek) {
                                                maxWeek = thisWeek;
                                            }
                                            if (thisWeek < minWeek) {
                                                minWeek = thisWeek;
                                            }
                                        }
                                        weekAvailable = false;
                                        for (int z = 0; z < weeks.length; z++) {
                                            if (weeks[z].equals(String.valueOf(dayDiff))) {
                                                weekAvailable = true;
                                                break;
                                            } else {
                                                weekAvailable = false;
                                            }
                                        }
                                        JSONObject masterCourse = courseList.get(m);
                                        masterCourse.put("max_week", maxWeek);
                                        masterCourse.put("min_week", minWeek);
                                        if (weekAvailable) {
                                            masterCourse.remove("in_week");
                                            courseShouldShow.add(masterCourse);
                                        } else {
                                            masterCourse.put("in_week", false);
                                            courseShouldShow.add(masterCourse);
                                            thisMasterStart = lastClass;
                                        }
                                    } else {
                                        thisMasterStart = lastClass;
                                    }
                                    lastClass = thisMasterStart;
                                }
                                if (!flag) {
                                    courseShouldShow.add(modifiedTime);
                                }
                            }
                        }
                        //如果没有时间表，就自带课程
                        if (breakTime.length() == 0) {
                            for (int j=0;j<courseList.size();j++) {
                                boolean weekAvailable = false;
                                String[] weeks = courseList.get(j).getString("week").split(",");
                                int maxWeek = 0;
                                int minWeek = 30;
                                for (int z = 0; z < weeks.length; z++) {
                                    int thisWeek;
                                    try {
                                        thisWeek = Integer.parseInt(weeks[z]);
                                    } catch (Exception e) {
                                        continue;
                                    }
                                    if (thisWeek > maxWeek) {
                                        maxWeek = thisWeek;
                                    }
                                    if (thisWeek < minWeek) {
                                        minWeek = thisWeek;
                                    }
                                }
                                for (int z = 0; z < weeks.length; z++) {
                                    if (weeks[z].equals(String.valueOf(dayDiff))) {
                                        weekAvailable = true;
                                        break;
                                    } else {
                                        weekAvailable = false;
                                    }
                                }
                                JSONObject modifiedTime = courseList.get(j);
                                modifiedTime.put("max_week", maxWeek);
                                modifiedTime.put("min_week", minWeek);
                                if (weekAvailable) {
                                    modifiedTime.remove("in_week");
                                    courseShouldShow.add(modifiedTime);
                                } else {
                                    modifiedTime.put("in_week", false);
                                    courseShouldShow.add(modifiedTime);
                                }
                            }
                        } else {
                            // With a timetable, custom courses after the watermark are added only
                            // if they end before section 12 and run this week; out-of-week ones
                            // are left out here, unlike in the no-timetable branch.
                            for (int j = 0; j < courseList.size(); j++) {
                                int thisEnd = Integer.parseInt(courseList.get(j).getString("section_end"));
                                int thisStart = Integer.parseInt(courseList.get(j).getString("section_start"));
                                if (thisEnd < 12 && thisStart > lastClass) {
                                    //在课程范围内
                                    boolean weekAvailable = false;
                                    String[] weeks = courseList.get(j).getString("week").split(",");
                                    int maxWeek = 0;
                                    int minWeek = 30;
                                    for (int z = 0; z < weeks.length; z++) {
                                        int thisWeek;
                                        try {
                                            thisWeek = Integer.parseInt(weeks[z]);
                                        } catch (Exception e) {
                                            continue;
                                        }
                                        if (thisWeek > maxWeek) {
                                            maxWeek = thisWeek;
                                        }
                                        if (thisWeek < minWeek) {
                                            minWeek = thisWeek;
                                        }
                                    }
                                    for (int z = 0; z < weeks.length; z++) {
                                        if (weeks[z].equals(String.valueOf(dayDiff))) {
                                            weekAvailable = true;
                                            break;
                                        } else {
                                            weekAvailable = false;
                                        }
                                    }
                                    JSONObject modifiedTime = courseList.get(j);
                                    modifiedTime.put("max_week", maxWeek);
                                    modifiedTime.put("min_week", minWeek);
                                    if (weekAvailable) {
                                        modifiedTime.remove("in_week");
                                        courseShouldShow.add(modifiedTime);
                                    } else {
                                        thisStart = lastClass;
                                    }
                                } else {
                                    thisStart = lastClass;
                                }
                                lastClass = thisStart;
                            }
                        }

                        // Collections.sort is stable, so candidates with the same start keep the
                        // order they were added in, and the earlier one has first claim on the
                        // sections below.
                        Collections.sort(courseShouldShow, sectionStartComparator);


                        // blankBetween is the first section not yet drawn in the column, counted
                        // from 1; blankAvailable counts sections not yet drawn and sizes the
                        // trailing blank.
                        int blankBetween = 1;
                        int blankAvailable = 11;
                        // 每节的占用状态：0 空闲，1 已占用，其它值为暂存的周次
                        int aOc[] = new int[11];
                        for (int j = 0; j < courseShouldShow.size(); j++) {
                            JSONObject modifiedTime = courseShouldShow.get(j);
                            if (modifiedTime == null) {
                                continue;
                            }
                            int thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                            int thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                            // Work on a copy so a candidate that fails partway leaves the
                            // committed occupancy unchanged.
                            int[] tmpOc = aOc.clone();
                            boolean failed = false;
                            // Section s maps to slot s - 1. A non-zero slot rejects the candidate
                            // in every branch; a free slot is claimed according to whether the
                            // course runs this week, has finished, or has not yet begun.
                            for (int z = thisStart - 1; z < thisEnd; z++) {
                                // An in-week course takes a free slot outright.
                                if (tmpOc[z] == 0 && !modifiedTime.has("in_week")) {
                                    tmpOc[z] = 1;
                                } else if (tmpOc[z] == 1 && !modifiedTime.has("in_week")) {
                                    failed = true;
                                    if (!coursesNotInWeek.equals("")) {
                                        coursesNotInWeek += "、";
                                    }
                                    coursesNotInWeek += modifiedTime.getString("course");
                                    break;
                                } else if (tmpOc[z] == 1 && modifiedTime.has("in_week") && !modifiedTime.getBoolean("in_week")) {
                                    failed = true;
                                    break;
                                } else if (tmpOc[z] == 0 && modifiedTime.has("in_week") && !modifiedTime.getBoolean("in_week") && modifiedTime.getInt("max_week") <= dayDiff) {
                                    tmpOc[z] = modifiedTime.getInt("max_week");
                                    JSONObject replacement = modifiedTime;
                                    int count1;
                                    for (count1 = j+1; count1 < courseShouldShow.size(); count1++) {
                                        modifiedTime = courseShouldShow.get(count1);
                                        int tstart = Integer.parseInt(modifiedTime.getString("section_start"));
                                        int tend = Integer.parseInt(modifiedTime.getString("section_end"));
                                        // A later in-week course covering this slot wins: the slot
                                        // is cleared, the section range switches to that course,
                                        // and j jumps to it, so candidates skipped in between are
                                        // not drawn.
                                        if (z < tend && z >= tstart - 1 && !modifiedTime.has("in_week")) {
                                            tmpOc[z] = 0;
                                            thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                                            thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                                            j = count1;
                                            break;
                                        } else if ((modifiedTime.getInt("max_week") <= dayDiff) && (modifiedTime.getInt("max_week") > tmpOc[z]) && (z < tend)) {
                                            if (z < tstart - 1 || (!modifiedTime.has("in_week") || modifiedTime.getBoolean("in_week"))) {
                                                modifiedTime = replacement;
                                            } else {
                                                tmpOc[z] = modifiedTime.getInt("max_week");
                                                // Changing thisEnd also changes the bound of the
                                                // enclosing section loop, so the remaining slots are
                                                // checked against the new course's range.
                                                thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                                                thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                                                j = count1;
                                            }
                                        } else {
                                            modifiedTime = replacement;
                                        }
                                        // replacement holds the course currently chosen, for
                                        // comparison with the next candidate.
                                        replacement = modifiedTime;
                                    }

                                    // The increment turns a cleared slot into 1, taken by the
                                    // in-week course, or leaves the held week plus one; either way
                                    // the slot is non-zero and blocks later candidates.
                                    tmpOc[z]++;
                                } else if (tmpOc[z] == 0 && modifiedTime.has("in_week") && !modifiedTime.getBoolean("in_week") && modifiedTime.getInt("min_week") > dayDiff) {
                                    tmpOc[z] = modifiedTime.getInt("min_week");
                                    JSONObject replacement = modifiedTime;
                                    int count2;
                                    for (count2 = j+1; count2 < courseShouldShow.size(); count2++) {
                                        modifiedTime = courseShouldShow.get(count2);
                                        int tstart = Integer.parseInt(modifiedTime.getString("section_start"));
                                        int tend = Integer.parseInt(modifiedTime.getString("section_end"));
                                        // As in the finished case, an in-week course covering the
                                        // slot takes precedence and j jumps to it.
                                        if (z < tend && z >= tstart - 1 && !modifiedTime.has("in_week")) {
                                            tmpOc[z] = 0;
                                            thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                                            thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                                            j = count2;
                                            break;
                                        } else if ((modifiedTime.getInt("min_week") > dayDiff) && (modifiedTime.getInt("min_week") < tmpOc[z]) && (z < tend)) {
                                            if (z < tstart - 1 || (!modifiedTime.has("in_week") || modifiedTime.getBoolean("in_week"))) {
                                                modifiedTime = replacement;
                                            } else {
                                                tmpOc[z] = modifiedTime.getInt("min_week");
                                                thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                                                thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                                                j = count2;
                                            }
                                        } else {
                                            modifiedTime = replacement;
                                        }
                                        replacement = modifiedTime;
                                    }
                                    tmpOc[z]++;
                                } else {
                                    failed = true;
                                    break;
                                }
                            }
                            // On success the copy is committed and courseShouldShow.get(j) is read
                            // again, because j may now point at a replacement found during the
                            // scan.
                            if (!failed) {
                                aOc = tmpOc.clone();
                                modifiedTime = courseShouldShow.get(j);
                                thisStart = Integer.parseInt(modifiedTime.getString("section_start"));
                                thisEnd = Integer.parseInt(modifiedTime.getString("section_end"));
                                // blankAvailable drops by this course's span, and below also by
                                // any leading gap, leaving the count for the trailing blank.
                                blankAvailable = blankAvailable - (thisEnd - thisStart + 1);

                                //头部的空白格
                                if (blankBetween < thisStart) {
                                    RemoteViews rv1 = new RemoteViews(context.getPackageName(), blockLayout[thisStart - blankBetween - 1]);
                                    RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.style_course_block);
                                    rv1.addView(R.id.course_block_layout, rv2);
                                    timeTableView.addView(weekID[i - 1], rv1);
                                    blankAvailable -= (thisStart - blankBetween);
                                }
                                // A course from section 5 to 6 gives thisEnd - thisStart = 1, so
                                // blockLayout[1], the two-section block.
                                RemoteViews rCourseBlock = new RemoteViews(context.getPackageName(), blockLayout[thisEnd - thisStart]);
                                RemoteViews rCourseBlockInner = new RemoteViews(context.getPackageName(), R.layout.style_course_block);
                                boolean courseHadBeenLoaded = false;
                                // courseID defaults to the next free index and is replaced by the
                                // existing index when the name was already drawn on any day.
                                int courseID = courseNameList.size();
                                for (int k = 0; k < courseNameList.size(); k++) {
                                    if (courseNameList.get(k).equals(modifiedTime.getString("course"))) {
                                        courseHadBeenLoaded = true;
                                        courseID = k;
                                        break;
                                    }
                                }
                                if (!courseHadBeenLoaded) {
                                    courseNameList.add(modifiedTime.getString("course"));
                                }
                                float imaginaryWidth = (modifiedTime.getString("course") + "@" + modifiedTime.getString("location")).length() * 12 * scale / (thisEnd - thisStart + 1);
                                if (imaginaryWidth > lastTextAreaHeight) {
                                    lastTextAreaHeight = imaginaryWidth;
                                }
                                int courseIdResourceId = R.id.course_block_course_2;
                                int locationIdResourceId = R.id.course_block_location_2;
                                // Spans of 1, 2 and 3 sections have their own text views; any
                                // longer span reuses the two-section views.
                                switch (thisEnd - thisStart + 1) {
                                    case 1:
                                        courseIdResourceId = R.id.course_block_course_1;
                                        locationIdResourceId = R.id.course_block_location_1;
                                        break;
                                    case 2:
                                        courseIdResourceId = R.id.course_block_course_2;
                                        locationIdResourceId = R.id.course_block_location_2;
                                        break;
                                    case 3:
                                        courseIdResourceId = R.id.course_block_course_3;
                                        locationIdResourceId = R.id.course_block_location_3;
                                        break;
                                    default:
                                        courseIdResourceId = R.id.course_block_course_2;
                                        locationIdResourceId = R.id.course_block_location_2;
                                }
                                rCourseBlockInner.setViewVisibility(courseIdResourceId,View.VISIBLE);
                                rCourseBlockInner.setViewVisibility(locationIdResourceId,View.VISIBLE);

                                // Courses outside the current week get a translucent grey
                                // background and dimmed text; the rest take the palette colour of
                                // their name index.
                                if (modifiedTime.has("in_week") && !modifiedTime.getBoolean("in_week")) {
                                    rCourseBlockInner.setInt(R.id.course_block_bg,"setBackgroundColor",Color.parseColor("#33666666"));
                                    rCourseBlockInner.setInt(courseIdResourceId,"setTextColor",Color.parseColor("#88FFFFFF"));
                                    rCourseBlockInner.setInt(locationIdResourceId,"setTextColor",Color.parseColor("#88FFFFFF"));
                                } else {
                                    rCourseBlockInner.setInt(R.id.course_block_bg,"setBackgroundColor",Color.parseColor(colors[courseID%colors.length]));
                                }
                                rCourseBlockInner.setTextViewText(courseIdResourceId, modifiedTime.getString("course"));
                                rCourseBlockInner.setTextViewText(locationIdResourceId, "@" + modifiedTime.getString("location"));
                                rCourseBlock.addView(R.id.course_block_layout, rCourseBlockInner);

                                timeTableView.addView(weekID[i - 1], rCourseBlock);

                                // Section after this course, used to size the next leading gap.
                                blankBetween = thisEnd + 1;
                            }
                        }
                        //尾部的空白格
                        if (blankAvailable < 11 && blankAvailable > 0) {
                            RemoteViews rv1 = new RemoteViews(context.getPackageName(), blockLayout[blankAvailable - 1]);
                            RemoteViews rv2 = new RemoteViews(context.getPackageName(), R.layout.style_course_block);
                            rv1.addView(R.id.course_block_layout, rv2);
                            timeTableView.addView(weekID[i - 1], rv1);
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed document stops drawing at that point; the widget is still pushed
                // below with whatever columns were filled before it.
                e.printStackTrace();
            }
            // Scroll geometry: steps of 270 dp within a height of 495 dp. The loop below ends with
            // maxPositionTmp 2, because 0 and 270 are below 495 but 540 is not; so maxPosition is
            // 1, and offsets 0 and 1 are the valid steps.
            float heightBlock = 270 * scale;
            int maxPositionTmp = 0;
            RemoteViews av = new RemoteViews(context.getPackageName(), R.xml.course_layout_all_6);
            float maxHeight = 495 * scale;
            // Offset 0 starts at 0, and offset 1 at 270; a negative start clamps to 0, and a start
            // at or past 495 clamps to 495 - 270 = 225.
            float thisHeight = offset * heightBlock;
            if (thisHeight < 0) {
                thisHeight = 0;
            }
            if (maxHeight - thisHeight <= 0) {
                thisHeight = maxHeight - heightBlock;
            }
            while (((maxPositionTmp * heightBlock) < maxHeight)) {
                maxPositionTmp++;
            }
            int maxPosition = maxPositionTmp-1;
            av.addView(R.id.course_layout_all, timeTableView);
            // Adds one placeholder row per step left before 495. Offset 0 adds
            // course_layout_visible (495 left) and then course_layout_visible_6 (225 left); offset
            // 1 adds only the latter, which marks the row with 270 or less left.
            while (thisHeight < maxHeight) {
                boolean isEnd = false;
                float numInThisBreak = maxHeight - thisHeight;
                isEnd = (numInThisBreak <= heightBlock);
                RemoteViews rv;
                if (isEnd) {
                    rv = new RemoteViews(context.getPackageName(), R.xml.course_layout_visible_6);
                } else {
                    rv = new RemoteViews(context.getPackageName(), R.xml.course_layout_visible);
                }
                views.addView(R.id.course_allcourse, rv);
                thisHeight += heightBlock;
            }
            int thisPos = offset;
            // Down moves one step, capped at maxPosition; up moves one step back, floored at 0. So
            // offset 0 and offset 1 both give up 0 and down 1.
            int nextPos = thisPos + 1 > maxPosition ? maxPosition : thisPos + 1;
            // The timetable container goes after the placeholder rows.
            views.addView(R.id.course_allcourse, av);
            views.setTextViewText(R.id.widget_course_week, weeksDesc);
            // Tapping the timetable area opens Activity_Course.
            PendingIntent pendingAllCourse = PendingIntent.getActivity(context, 0, new Intent(context, Activity_Course.class), 0);
            views.setOnClickPendingIntent(R.id.course_allcourse, pendingAllCourse);
            Bundle upDataUp = new Bundle();
            // id carries the index position, not the widget id; onReceive maps it back through
            // getAppWidgetIds.
            upDataUp.putInt("id", position);
            upDataUp.putInt("pos", (thisPos - 1) < 0 ? 0 : thisPos - 1);
            // The explicit class sends the broadcast to this provider, and onReceive filters on
            // the same action string.
            Intent upIntentUp = new Intent("com.soldelix.gonggong.WIDGET_COURSE");
            upIntentUp.setClass(context, getClass());
            upIntentUp.putExtras(upDataUp);

            Bundle upDataDown = new Bundle();
            upDataDown.putInt("id", position);
            upDataDown.putInt("pos", nextPos);
            Intent upIntentDown = new Intent("com.soldelix.gonggong.WIDGET_COURSE");
            upIntentDown.setClass(context, getClass());
            upIntentDown.putExtras(upDataDown);


            // Random request codes keep the two PendingIntents apart: matching ignores extras, so
            // with equal request codes and intents the down button could get the up intent's pos.
            PendingIntent actionPendingUp = PendingIntent.getBroadcast(context,(int)(Math.random()*Integer.MAX_VALUE), upIntentUp, 0);
            PendingIntent actionPendingDown = PendingIntent.getBroadcast(context,(int)(Math.random()*Integer.MAX_VALUE), upIntentDown, 0);
            views.setOnClickPendingIntent(R.id.widget_course_up, actionPendingUp);
            views.setOnClickPendingIntent(R.id.widget_course_down,actionPendingDown);
        } else {
            // Logged out: only a login prompt is shown, a tap opens Activity_Main, and the up and
            // down buttons get no click intent.
            views.setTextViewText(R.id.widget_course_week, "请登录拱拱后使用");
            PendingIntent pendingAllCourse = PendingIntent.getActivity(context, 0, new Intent(context, Activity_Main.class), 0);
            views.setOnClickPendingIntent(R.id.course_allcourse, pendingAllCourse);
        }
        // Pushing the full view tree replaces the widget's previous content.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onDeleted(Context context, int[] ints) {
        super.onDeleted(context, ints);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both fields are loaded before dispatching, because a fresh instance may handle this
        // broadcast and drawWidget needs colors.
        gongGong = (GongGong) context.getApplicationContext();
        colors = context.getResources().getStringArray(R.array.colorGongGongCourseBlock);
        // Handles the scroll broadcast: an id below 0 redraws every instance through onUpdate;
        // otherwise only the widget at that index is redrawn, with the requested pos.
        if (intent.getAction().equals("com.soldelix.gonggong.WIDGET_COURSE")) {
            Bundle data = intent.getExtras();

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
            // id is resolved as an index into this array, the same way it was produced when the
            // scroll intents were built.
            int appWidgetIds[] = manager.getAppWidgetIds(componentName);
            int id = data.getInt("id");
            if (id < 0) {
                onUpdate(context, manager, appWidgetIds);
            } else {
                updateWidget(context, manager, appWidgetIds, id, data.getInt("pos"));
            }
        }
        // super.onReceive runs for every action, passing framework broadcasts such as
        // APPWIDGET_UPDATE on to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        gongGong = (GongGong) context.getApplicationContext();
        colors = context.getResources().getStringArray(R.array.colorGongGongCourseBlock);
        // Each widget is redrawn at its stored offset, or 0 when widgetPositions has no entry; the
        // loop index becomes the position the scroll buttons send back.
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            int thisPosition;
            if (gongGong.widgetPositions.containsKey(appWidgetId)) {
                thisPosition = gongGong.widgetPositions.get(appWidgetId);
            } else {
                thisPosition = 0;
            }
            drawWidget((GongGong) context.getApplicationContext(), context, appWidgetManager, appWidgetId, i, thisPosition);
        }
    }

    /**
     * Orders course entries by section_start ascending; an entry missing the key prints the
     * exception and compares as equal, so it keeps its relative place under the stable sort.
     */
    class SectionStartComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2) {
            JSONObject t1 = (JSONObject) p1;
            JSONObject t2 = (JSONObject) p2;

            int ret = 0;
            try {
                ret = t1.getInt("section_start") - t2.getInt("section_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

}
