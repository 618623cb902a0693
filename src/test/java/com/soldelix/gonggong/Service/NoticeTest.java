/*
 * Starts the Notice service through Robolectric's ServiceController with a user logged in against
 * the replacement server, then watches what it produces. Notifications are read back from the
 * shadow NotificationManager as "title: text", and broadcasts are caught by listeners added to
 * app.serviceItems. The tests cover news posted once per id even when the timers run again, and a
 * class reminder with the local clock set ten minutes before section 1. They also cover due-book
 * and countdown reminders, and a boot broadcast restarting the service after it was destroyed.
 * tearDown destroys any started service, stops the server and restores the time zone that one test
 * replaces.
 */
package com.soldelix.gonggong.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The notice service as Android starts it: its three timers' work against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * The zone is saved so tearDown can restore it after the class-reminder test replaces the
     * default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GongGong app;
    private ServiceController<Notice> service;

    @Before
    public void setUp() throws Exception {
        app = LoggedInUser.logIn("2021001", "gonggong123");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        LoggedInUser.stopServer();
        TimeZone.setDefault(zone);
    }

    /** Titles and texts of the posted notifications, as "title: text". */
    private List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            out.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        return out;
    }

    private void waitForNotification(final String start) throws Exception {
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() {
                for (String n : notifications()) if (n.startsWith(start)) return true;
                return false;
            }
        });
    }

    private Notice start() {
        // create then startCommand(0, 1) runs onCreate and onStartCommand; the controller is kept
        // so tearDown can destroy the service.
        service = Robolectric.buildService(Notice.class).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void postsNewsOncePerIdAndHandsBroadcastsToTheListeners() throws Exception {
        // A one-element array lets the anonymous listener write the title it received.
        final String[] broadcast = {null};
        app.serviceItems.add(new NoticeListener() {
            public void onNotice(int id, int type, String title, String content, String url) { broadcast[0] = title; }
        });
        Notice notice = start();
        waitForNotification("图书馆寒假开放时间: ");
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return "期末考试安排已发布".equals(broadcast[0]); }
        });
        // The slot is cleared so the wait below counts only a broadcast from the second
        // startTimers run.
        broadcast[0] = null;
        notice.startTimers();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return broadcast[0] != null; }
        });
        // After the timers have run twice, the news notification must still appear exactly once.
        int news = 0;
        for (String n : notifications()) if (n.startsWith("图书馆寒假开放时间")) news++;
        assertEquals(1, news);
    }

    @Test
    public void remindsOfAClassStartingWithinTheAlertTime() throws Exception {
        // local time 07:50, ten minutes before section 1
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Picks a zone offset that makes local time 07:50: target minus UTC time since midnight,
        // plus 36 h, mod 24 h, minus 12 h, lands in -12..+12 h; at UTC 03:00, 470-180 = 290 min,
        // plus 2160 = 2450, mod 1440 = 1010, minus 720 = 290, so +04:50.
        long sinceMidnight = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60000L;
        long offset = ((7 * 60 + 50) * 60000L - sinceMidnight + 36 * 3600000L) % (24 * 3600000L) - 12 * 3600000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "GongGongTest"));
        // today's timetable; the user has no courses of their own (course "")
        app.settings.saveTimedValue(R.string.DATA_WEEK, "{\"code\":0,\"data\":{\"first_week_monday\":\"2026-09-07\"}}");
        // The teaching week is whole days since the first Monday divided by 7, plus 1, so the
        // entry's week matches today.
        int week = AppUtils.daysSince("2026-09-07") / 7 + 1;
        // The course list is keyed by today's day of week, so the service finds it in today's
        // timetable.
        app.settings.saveTimedValue(R.string.DATA_COURSE, "{\"code\":0,\"data\":{\"" + AppUtils.getDayOfWeek()
                + "\":[[{\"course\":\"晨读\",\"teacher\":\"陈静\",\"location\":\"外语楼101\",\"week\":\"" + week
                + "\",\"section_start\":1,\"section_end\":1}]]}}");
        start();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() {
                // The expected text joins section 1's time range with the location.
                for (String n : notifications()) if (n.equals("晨读: 08:00~08:45 / 外语楼101")) return true;
                return false;
            }
        });
    }

    @Test
    public void remindsOfDueBooksAndCountdowns() throws Exception {
        // Due tomorrow, the countdown falls inside the reminder window.
        final String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) {
                api.setSubscribe("[{\"id\":1,\"name\":\"实验报告\",\"start_date\":\"" + tomorrow + "\",\"start_time\":\"\",\"location\":\"\",\"other\":\"\"}]", h, 2);
            }
        });
        start();
        // The test waits for any reminder first, then keeps polling until both are present, since
        // they may be posted at different times.
        waitForNotification("你有 ");
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() {
                boolean books = false, timers = false;
                for (String n : notifications()) {
                    // Using |= means a match in any one notification sets the flag.
                    books |= n.matches("你有 \\d+ 本书即将或已到期: .*平凡的世界.*");
                    timers |= n.matches("你有 \\d+ 个倒计时即将或已到期: .*实验报告.*");
                }
                return books && timers;
            }
        });
    }

    @Test
    public void aBootAfterTheServiceWasDestroyedStartsItAgain() {
        start();
        service.destroy();
        service = null;
        // After this, getNextStartedService can only return what the boot broadcast asks for.
        shadowOf(app).clearStartedServices();   // the one the app's start asked for
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver handle the broadcast before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(Notice.class.getName(), started.getComponent().getClassName());
    }
}
