/*
 * Draws a seven-day course timetable into each instance of a home-screen widget and pages it
 * vertically. Both onUpdate and onReceive load the application object and the block colour list,
 * then call drawWidget. drawWidget reads cached course, week and user JSON from app.settings,
 * builds one column per weekday out of fixed-height blank and course blocks, and publishes the
 * result through AppWidgetManager. The current page of each widget lives in app.idMap. The up and
 * down buttons send the neighbouring page back through onReceive, so each click redraws only that
 * widget.
 */
package com.soldelix.gonggong.AppWidget;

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

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.Timetable;
import com.soldelix.gonggong.model.WeekInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Week timetable widget that scrolls by pages. The up and down buttons send a WIDGET_COURSE
 * broadcast with "id", the app widget id of the widget to redraw, and "pos", the
 * page to show.
 */
public class Course extends AppWidgetProvider {

    /**
     * Reassigned at the start of onReceive and onUpdate; drawWidget uses its own parameter of the
     * same name instead of this field.
     */
    private GongGong app;
    /**
     * Containers for the seven day columns: day d of the loop in drawWidget goes into
     * weekViewIds[d - 1].
     */
    private int[] weekViewIds = {
            R.id.widget_course_week1,
            R.id.widget_course_week2,
            R.id.widget_course_week3,
            R.id.widget_course_week4,
            R.id.widget_course_week5,
            R.id.widget_course_week6,
            R.id.widget_course_week7
    };
    /**
     * Block layouts by height in sections: a block spanning n sections uses blockLayoutIds[n - 1],
     * so n must lie between 1 and 11, the number of sections in a day.
     */
    private int[] blockLayoutIds = {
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
            R.xml.course_block_11
    };
    /**
     * Reloaded from resources in every onReceive and onUpdate before any draw; each course picks
     * one of these by the order in which it first appears, modulo the array length.
     */
    private String[] blockColors;

    /**
     * The lifecycle callbacks below only defer to the base class, so no entry of app.idMap is
     * removed or reset here.
     */
    @Override
    public void onDeleted(android.content.Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(android.content.Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(android.content.Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {

        // Both fields are set here because this provider instance starts without them, and
        // onUpdate or drawWidget may run from this call.
        app = (GongGong) context.getApplicationContext();
        blockColors = context.getResources().getStringArray(R.array.colorGongGongCourseBlock);

        // Only the paging broadcast is handled here; standard widget actions fall through to
        // super.onReceive, which dispatches them to onUpdate and the other callbacks.
        if (intent.getAction().equals("com.soldelix.gonggong.WIDGET_COURSE")) {
            Bundle bundle;
            bundle = intent.getExtras();
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                    getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            // A negative id redraws every widget. Otherwise it is the app widget id to redraw.
            int id = bundle.getInt("id");
            if (id < 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else {
                // Redraws just the widget whose button was clicked, at the page carried in that
                // button's intent.
                drawWidget(app, context, appWidgetManager, id, bundle.getInt("pos"));
            }

        }

        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(android.content.Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(android.content.Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget reopens at the page last stored for it in app.idMap, or at page 0 when it
        // has no entry.
        app = (GongGong) context.getApplicationContext();
        blockColors = context.getResources().getStringArray(R.array.colorGongGongCourseBlock);

        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int pos;
            int appWidgetId = appWidgetIds[i];
            if (app.idMap.containsKey(appWidgetId)) {
                pos = app.idMap.get(appWidgetId);
            } else {
                pos = 0;
            }
            drawWidget((GongGong) context.getApplicationContext(), context, appWidgetManager, appWidgetId, pos);

        }

    }

    /**
     * Builds and publishes the whole view tree for one widget at page pos. A logged-in user gets
     * the timetable, the week title and the paging buttons; otherwise the widget gets only a login
     * prompt. When the cached course or week string is empty, the method returns before
     * updateAppWidget, so the widget keeps whatever it showed before.
     */
    public void drawWidget(
            GongGong app,
            android.content.Context context, AppWidgetManager
                    appWidgetManager, int appWidgetId, int pos) {

        // 存入当前的翻页位置
        if (app.idMap.containsKey(appWidgetId)) {
            // Only an existing entry is overwritten; a widget id not yet in the map is never added
            // here, so onUpdate keeps drawing that widget at page 0.
            app.idMap.put(appWidgetId, pos);
        }

        RemoteViews rview;
        rview = new RemoteViews(context.getPackageName(), R.layout.widget_course);
        // Clears children left from an earlier draw, because fresh fillers and the timetable are
        // appended below.
        rview.removeAllViews(R.id.course_allcourse);
        if (app.settings.isLoggedIn()) {
            RemoteViews rviewL2 = new RemoteViews(context.getPackageName(), R.xml.course_layout_inner);
            float scale = context.getResources().getDisplayMetrics().density;
            boolean hasColored;
            // A day has 11 sections; height counts the sections not yet covered by a block in the
            // current column.
            int height = 11;

            // 周数
            String weekTitle = "第 - 周";

            JSONObject cache, week, user;

            ArrayList<String> colors = new ArrayList<String>();
            double maxLength = 0;

            // Used both to select the week's courses and for the title; it stays 1 unless the week
            // data gives a positive week number.
            int today = 1;
            int day;
            try {
                user = app.settings.getUserInfoPayload();

                String dataCourse = app.settings.getSettingValue(R.string.DATA_COURSE);
                if (dataCourse.isEmpty()) return;

                cache = new JSONObject(dataCourse);
                String dataWeek = app.settings.getSettingValue(R.string.DATA_WEEK);
                if (dataWeek.isEmpty()) return;
                week = new JSONObject(dataWeek);

                // All three payloads must report code 0 and the course data must be present;
                // otherwise the columns stay empty and the title keeps its placeholder.
                if (cache.has("code") && cache.getInt("code") == 0
                        && week.has("code") && week.getInt("code") == 0
                        && user.has("code") && user.getInt("code") == 0
                        && cache.has("data")
                        && !cache.isNull("data")
                        ) {
                    String json = user.getJSONObject("data").getString("course");
                    // An empty custom-course string becomes an empty object so that parsing does
                    // not throw.
                    json = json.equals("") ? "{}" : json;
                    JSONObject customCache = new JSONObject(json);
                    WeekInfo weekInfo = new WeekInfo(week.getJSONObject("data"));
                    if (weekInfo.weekNumber > 0) today = weekInfo.weekNumber;
                    weekTitle = "第 " + today + " 周";
                    Timetable ttable = new Timetable(cache.getJSONObject("data"), customCache, today);

                    int start;
                    // Example for one day with courses at sections 1-2 and 5-6: a 2-section course
                    // block, a blank 2-section block, another 2-section course block, then a
                    // trailing blank 5-section block. height goes 11, 9, 5, and the trailing block
                    // fills the last 5.
                    for (day = 1; day < 8; day++) {

                        height = 11;


                        start = 1;
                        ArrayList<CourseItem> items = ttable.getDay(day).getCourses();
                        // Each block starts where the previous one ended, so courses come out in
                        // list order; a gap before a course becomes a blank block.
                        for (int i = 0; i < items.size(); i++) {
                            CourseItem course = items.get(i);
                            height -= course.sectionCount;
                            // 绘制空白部分
                            if (start < course.sectionStart) {
                                // A gap from start to sectionStart - 1 becomes one empty block of
                                // that height; for example, start 3 and sectionStart 5 give a gap
                                // of 2 and use blockLayoutIds[1].
                                RemoteViews rview2 = new RemoteViews(
                                        context.getPackageName(),
                                        blockLayoutIds[course.sectionStart - start - 1]
                                );
                                rview2.addView(
                                        R.id.course_block_layout,
                                        new RemoteViews(context.getPackageName(), R.layout.style_appwidget_course_block)
                                );
                                rviewL2.addView(weekViewIds[day - 1], rview2);
                                height -= course.sectionStart - start;
                            }

                            // Records the next free section, the one after this course's last.
                            start = course.sectionEnd + 1;
                            RemoteViews rview2 = new RemoteViews(
                                    context.getPackageName(),
                                    blockLayoutIds[course.sectionCount - 1]
                            );
                            RemoteViews rview3 = new RemoteViews(
                                    context.getPackageName(),
                                    R.layout.style_appwidget_course_block
                            );
                            hasColored = false;
                            // Colours are keyed by the name and teacher pair in order of first
                            // appearance across the whole week, so one course keeps one colour on
                            // every day; courses A, B, A get indices 0, 1, 0.
                            int colorIndex = colors.size();
                            for (int k = 0; k < colors.size(); k++) {
                                if (colors.get(k).equals(course.courseName + "|" + course.teacher)) {
                                    hasColored = true;
                                    colorIndex = k;
                                    break;
                                }
                            }
                            if (!hasColored) {
                                colors.add(course.courseName + "|" + course.teacher);
                            }

                            double ml = ((course.courseName + "@" + course.location).length() * 12 * scale) / course.sectionCount;
                            if (ml > maxLength) {
                                maxLength = ml;
                            }

                            // Block layouts have separate text views by height: 1 and 3 sections
                            // have their own views, and any other count uses the 2-section views.
                            // Only the chosen pair is made visible.
                            int resNameId = R.id.course_block_course_2;
                            int resLocationId = R.id.course_block_location_2;
                            switch (course.sectionCount) {
                                case 1:
                                    resNameId = R.id.course_block_course_1;
                                    resLocationId = R.id.course_block_location_1;
                                    break;
                                case 3:
                                    resNameId = R.id.course_block_course_3;
                                    resLocationId = R.id.course_block_location_3;
                                    break;
                            }
                            rview3.setViewVisibility(resNameId, View.VISIBLE);
                            rview3.setViewVisibility(resLocationId, View.VISIBLE);

                            // Courses whose visible flag is false get a translucent grey
                            // background and dimmed white text instead of a palette colour.
                            if (!course.visible) {
                                rview3.setInt(
                                        R.id.course_block_bg,
                                        "setBackgroundColor",
                                        Color.parseColor("#33666666")
                                );
                                rview3.setInt(
                                        resNameId,
                                        "setTextColor",
                                        Color.parseColor("#88FFFFFF")
                                );
                                rview3.setInt(
                                        resLocationId,
                                        "setTextColor",
                                        Color.parseColor("#88FFFFFF")
                                );

                            } else {
                                // The modulo reuses the palette once the week has more distinct
                                // courses than colours.
                                rview3.setInt(
                                        R.id.course_block_bg,
                                        "setBackgroundColor",
                                        Color.parseColor(blockColors[colorIndex % blockColors.length])
                                );
                            }

                            rview3.setTextViewText(resNameId, course.courseName);
                            rview3.setTextViewText(resLocationId, "@" + course.location);

                            rview2.addView(R.id.course_block_layout, rview3);

                            rviewL2.addView(weekViewIds[day - 1], rview2);
                        }

                        // 绘制当天剩余的空白部分
                        if (height < 11 && height > 0) {
                            // Sections left after the last course get one trailing blank block. A
                            // day with no courses keeps height 11 and gets none, and a day filled
                            // to the end reaches 0.
                            RemoteViews rview2 = new RemoteViews(
                                    context.getPackageName(),
                                    blockLayoutIds[height - 1]
                            );
                            rview2.addView(
                                    R.id.course_block_layout,
                                    new RemoteViews(context.getPackageName(), R.layout.style_appwidget_course_block)
                            );
                            rviewL2.addView(weekViewIds[day - 1], rview2);
                        }
                    }


                }
            } catch (JSONException e) {
                // After a parse error the columns built so far are kept, and the title, paging and
                // buttons are still drawn with their defaults.
                e.printStackTrace();
            }


            // 每页可见的高度
            float height1 = 270 * scale;
            // 整个星期课表的总高度
            float totalHeight = 495 * scale;

            // A page is 270 dp of a 495 dp timetable; both values are converted to pixels by the
            // display density.
            RemoteViews rviewL = new RemoteViews(context.getPackageName(), R.xml.course_layout_all_6);

            // Pixel offset of page pos, floored at 0 for a negative pos; an offset past the end
            // falls back to totalHeight - height1, which is 225 dp.
            float start = pos * height1;
            if (start < 0) start = 0;
            if (totalHeight - start <= 0) start = totalHeight - height1;
            // viewBlocks ends as the last page index: the loop stops at 2 because 2 × 270 ≥ 495,
            // and the decrement leaves 1.
            int viewBlocks = 0;
            while (viewBlocks * height1 < totalHeight) {
                viewBlocks++;
            }
            viewBlocks--;
            rviewL.addView(
                    R.id.course_layout_all,
                    rviewL2
            );

            // Adds one filler view for each page from the offset to the end, with the last one
            // using the visible_6 layout; the timetable is appended after them. Page 0 yields two
            // fillers and page 1 yields one.
            for (; start < totalHeight; start += height1) {
                RemoteViews rview4;
                if (totalHeight - start <= height1) {
                    rview4 = new RemoteViews(context.getPackageName(), R.xml.course_layout_visible_6);
                    // 底部出来一点
                } else {
                    rview4 = new RemoteViews(context.getPackageName(), R.xml.course_layout_visible);
                }

                rview.addView(R.id.course_allcourse, rview4);


            }
            // The down button's target page, capped at the last page index computed above.
            int nextPos = pos + 1;
            if (nextPos > viewBlocks) nextPos = viewBlocks;
            rview.addView(R.id.course_allcourse, rviewL);

            rview.setTextViewText(R.id.widget_course_week, weekTitle);


            // 点击时打开课表
            rview.setOnClickPendingIntent(
                    R.id.course_allcourse,
                    PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(
                                    context,
                                    com.soldelix.gonggong.Activity.Course.Main.class
                            ),
                            0
                    )
            );

            // 上翻按钮
            Bundle bundleUp = new Bundle();
            // The up target is pos - 1 floored at 0. Both button intents name this class
            // explicitly and carry this widget's id, so onReceive redraws only this widget.
            bundleUp.putInt("id", appWidgetId);
            bundleUp.putInt("pos", pos - 1 < 0 ? 0 : pos - 1);

            Intent intentUp = new Intent("com.soldelix.gonggong.WIDGET_COURSE");
            intentUp.setClass(context, this.getClass());
            intentUp.putExtras(bundleUp);

            // 下翻按钮

            Bundle bundleDown = new Bundle();
            bundleDown.putInt("id", appWidgetId);
            bundleDown.putInt("pos", nextPos);

            Intent intentDown = new Intent("com.soldelix.gonggong.WIDGET_COURSE");
            intentDown.setClass(context, this.getClass());
            intentDown.putExtras(bundleDown);

            // Random request codes keep the up and down PendingIntents apart. With flag 0, intents
            // that differ only in extras would otherwise match one existing PendingIntent and keep
            // its old page.
            rview.setOnClickPendingIntent(
                    R.id.widget_course_up,
                    PendingIntent.getBroadcast(
                            context,
                            (int) (Math.random() * Integer.MAX_VALUE),
                            intentUp,
                            0
                    )
            );
            rview.setOnClickPendingIntent(
                    R.id.widget_course_down,
                    PendingIntent.getBroadcast(
                            context,
                            (int) (Math.random() * Integer.MAX_VALUE),
                            intentDown,
                            0
                    )
            );


        } else {
            // Without a login, only the prompt title and a click target that opens the main
            // activity are set; the course area stays empty because it was cleared above.
            rview.setTextViewText(R.id.widget_course_week, "请登录拱拱后使用");
            // 点击时打开主界面
            rview.setOnClickPendingIntent(
                    R.id.course_allcourse,
                    PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(
                                    context,
                                    com.soldelix.gonggong.Activity.Main.Main.class
                            ),
                            0
                    )
            );
        }

        // Publishes the tree, replacing the widget's previous views entirely.
        appWidgetManager.updateAppWidget(appWidgetId, rview);
    }
}
