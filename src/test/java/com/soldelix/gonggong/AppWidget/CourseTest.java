package com.soldelix.gonggong.AppWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The course widget as the launcher's host runs it: placed, drawn, paged with its buttons, tapped. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    /** Logs the user in and fetches the timetable that the widget draws. */
    private static GongGong logInWithTimetable() throws Exception {
        GongGong app = LoggedInUser.logIn("2021001", "gonggong123");
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.getCourseTable(h); }
        });
        return app;
    }

    @Test
    public void showsTheWeekPagesWithItsButtonsAndOpensTheTimetable() throws Exception {
        GongGong app = logInWithTimetable();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(Course.class, R.layout.widget_course);
        View widget = host.getViewFor(id);
        int week = 14 + 1; // the server's first_week_monday is "@week-14"
        assertEquals("第 " + week + " 周", ((TextView) widget.findViewById(R.id.widget_course_week)).getText().toString());
        // page 0: the week lifted by nothing (two page views) and the week itself
        assertEquals(3, ((ViewGroup) widget.findViewById(R.id.course_allcourse)).getChildCount());

        widget.findViewById(R.id.widget_course_down).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) host.getViewFor(id).findViewById(R.id.course_allcourse)).getChildCount());

        host.getViewFor(id).findViewById(R.id.course_allcourse).performClick();
        assertEquals(com.soldelix.gonggong.Activity.Course.Main.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesTheSecondOfTwoPlacedWidgetsWithItsOwnDownButton() throws Exception {
        GongGong app = logInWithTimetable();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int first = host.createWidget(Course.class, R.layout.widget_course);
        int second = host.createWidget(Course.class, R.layout.widget_course);

        // the launcher fires the second widget's "down" PendingIntent
        host.getViewFor(second).findViewById(R.id.widget_course_down).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the second widget shows page 1, the first stays on page 0
        assertEquals(2, ((ViewGroup) host.getViewFor(second).findViewById(R.id.course_allcourse)).getChildCount());
        assertEquals(3, ((ViewGroup) host.getViewFor(first).findViewById(R.id.course_allcourse)).getChildCount());
    }
}
