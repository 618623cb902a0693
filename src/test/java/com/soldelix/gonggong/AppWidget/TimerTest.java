/*
 * Checks the timer widget from start to finish. It logs in against the replacement server, uploads
 * two countdowns through setSubscribe, places the widget in Robolectric's widget host, and reads
 * its name, interval and type views. It then stores an empty local list and one official
 * countdown, sends WIDGET_TIMER to the Timer receiver, and idles the main looper so the redraw
 * runs. Finally it checks that the widget has switched to the official entry. The day helper
 * builds dates relative to the current clock, so the countdowns stay in the future whenever the
 * test runs.
 */
package com.soldelix.gonggong.AppWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.Date;

/** The timer widget: the soonest countdown, redrawn on WIDGET_TIMER. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    /**
     * Multiplying by the long literal widens offset to long before the product is formed; day(2)
     * is the date two times 86400000 ms from now.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    @Test
    public void showsTheSoonestTimerAndFollowsChanges() throws Exception {
        GongGong app = LoggedInUser.logIn("2021001", "gonggong123");
        // The first countdown is five days out with an empty start time, the second two days out;
        // the assertions expect the two-day one as the soonest, with an interval of 2.
        final String timers = "[{\"id\":1,\"name\":\"实验报告\",\"start_date\":\"" + day(5) + "\",\"start_time\":\"\",\"location\":\"\",\"other\":\"\"},"
                + "{\"id\":2,\"name\":\"体测\",\"start_date\":\"" + day(2) + "\",\"start_time\":\"8:00:00\",\"location\":\"田径场\",\"other\":\"\"}]";
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.setSubscribe(timers, h, 2); }
        });
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(Timer.class, R.layout.widget_timer);
        View widget = host.getViewFor(id);
        assertEquals("体测", ((TextView) widget.findViewById(R.id.timer_name)).getText().toString());
        assertEquals("2", ((TextView) widget.findViewById(R.id.timer_interval)).getText().toString());
        assertEquals("自定义", ((TextView) widget.findViewById(R.id.timer_type)).getText().toString());

        // With the local list emptied, the only candidate left is the official entry three days
        // out, so the type label must change.
        app.settings.saveTimedValue(R.string.DATA_TIMER_LOCAL, "[]");
        app.settings.saveTimedValue(R.string.DATA_OFFICALTIMER, "{\"code\":0,\"data\":[{\"name\":\"寒假\",\"start_date\":\"" + day(3) + "\"}]}");
        // setClass makes the broadcast explicit to Timer, and the idle that follows lets the
        // receiver's work run before the views are read.
        app.sendBroadcast(new Intent("com.soldelix.gonggong.WIDGET_TIMER").setClass(app, Timer.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The view is fetched again so the assertions read what the broadcast redrew.
        widget = host.getViewFor(id);
        assertEquals("寒假", ((TextView) widget.findViewById(R.id.timer_name)).getText().toString());
        assertEquals("官方", ((TextView) widget.findViewById(R.id.timer_type)).getText().toString());
    }
}
