package com.soldelix.gonggong.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/** Week filtering, replacement and conflicts of the timetable, and the countdown days. */
public class CourseAndTimerRulesTest {

    private static JSONObject course(String name, String weeks, int start, int end) throws Exception {
        return new JSONObject().put("course", name).put("teacher", "王老师").put("location", "一教101")
                .put("week", weeks).put("section_start", start).put("section_end", end);
    }

    private static String names(ArrayList<CourseItem> list) {
        StringBuilder s = new StringBuilder();
        for (CourseItem c : list) s.append(c.courseName).append(c.visible ? "" : "?").append(' ');
        return s.toString().trim();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    @Test
    public void timetableFiltersWeeksReplacesAndFindsConflicts() throws Exception {
        JSONObject a = course("高数", "1,2,3", 1, 2);
        JSONObject table = new JSONObject()
                .put("1", new JSONArray().put(new JSONArray().put(a)).put(new JSONArray().put(course("英语", "2", 3, 4))))
                .put("2", new JSONArray().put(new JSONArray().put(course("物理", "1,2", 1, 2)).put(course("化学", "1,2", 2, 3))));
        // An edit entry (id -1) naming the key of 高数 on Monday replaces it; a user course (id 1) is added.
        JSONObject edits = new JSONObject().put("1", new JSONArray()
                .put(course("高数习题", "1,2,3", 5, 6).put("id", -1).put("course_id", new CourseItem(a, 1).key()))
                .put(course("社团", "2", 7, 8).put("id", 1).put("course_id", "")));

        Timetable week2 = new Timetable(table, edits, 2);
        assertEquals("英语 高数习题 社团", names(week2.getDay(1).getCourses()));
        assertEquals("物理", names(week2.getDay(2).getCourses()));
        assertEquals("化学", names(week2.getDay(2).getConflicts()));
        // In week 1 the courses of other weeks fill free slots, marked as not this week's.
        assertEquals("英语? 高数习题 社团?", names(new Timetable(table, edits, 1).getDay(1).getCourses()));
        // The merged list puts the edits first and leaves out the replaced course.
        assertEquals("高数习题 社团 英语 物理 化学", names(new MergedCourses(table, edits).getCourses()));
    }

    @Test
    public void aCourseLeftOutForAClashFreesTheSectionsItHadTaken() throws Exception {
        // 英语 takes sections 2 and 3, then meets 高数 at 4 and goes to conflicts; 物理 needs only 2 and 3.
        JSONObject table = new JSONObject().put("1", new JSONArray()
                .put(new JSONArray().put(course("高数", "1", 4, 5)))
                .put(new JSONArray().put(course("英语", "1", 2, 4)))
                .put(new JSONArray().put(course("物理", "1", 2, 3))));
        DaySchedule monday = new Timetable(table, new JSONObject(), 1).getDay(1);
        assertEquals("物理 高数", names(monday.getCourses()));
        assertEquals("英语", names(monday.getConflicts()));
    }

    @Test
    public void timersCountDaysAndDropPastOnes() throws Exception {
        JSONArray user = new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "四级").put("start_date", day(1)).put("start_time", "09:00:00"))
                .put(new JSONObject().put("id", 2).put("name", "已过").put("start_date", day(-1)));
        JSONArray official = new JSONArray().put(new JSONObject().put("name", "放假").put("start_date", day(3)));
        JSONArray exam = new JSONArray().put(new JSONObject().put("examname", "线代").put("examroom", "一教101").put("examtime", day(0) + " 10:00"));

        ArrayList<TimerItem> items = new TimerListBuilder(user, official, exam, true, true).getItems();
        assertEquals(3, items.size());
        assertEquals("线代", items.get(0).name);
        assertEquals(-2, items.get(0).id);
        assertEquals(0, items.get(0).daysLeft);
        assertEquals("10:00", items.get(0).startTime);
        assertEquals("四级", items.get(1).name);
        assertEquals("1 天", items.get(1).daysLeftText);
        assertEquals(-1, items.get(2).id);
        assertEquals(3, items.get(2).daysLeft);
        // Without the flag past user timers stay in the list.
        assertEquals(4, new TimerListBuilder(user, official, exam, false, true).getItems().size());
    }
}
