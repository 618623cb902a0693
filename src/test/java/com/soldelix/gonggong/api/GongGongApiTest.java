/*
 * Drives GongGongApi one request at a time against the replacement server, which setUp starts on
 * api_base_url's port with a stored username and encoded password. Result records the single
 * answer, or the failure's flag and code. Its await runs the main looper in 10 ms steps for up to
 * 500 rounds, about five seconds, before failing. The tests cover a wrong password, timers
 * uploaded and returned at the next login, electives paged by a checkID cursor, the course table
 * and week start stored under their flags, and a book renewal that succeeds once and fails when
 * repeated.
 */
package com.soldelix.gonggong.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;

import gonggong.server.GongGongServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** GongGongApi against the replacement server (stubs/server) at the app's api_base_url. */
@RunWith(RobolectricTestRunner.class)
public class GongGongApiTest {
    private GongGong app;
    private GongGongApi api;

    /** What reached the handler: the answer, or the failure's flag and code. */
    static class Result implements ResponseHandler {
        JSONObject answer;
        /**
         * code starts at Integer.MIN_VALUE so that a real failure code of 0 can be told apart from
         * no failure at all.
         */
        int flag, code = Integer.MIN_VALUE;
        boolean done;
        public void onSuccess(JSONObject object) { answer = object; done = true; }
        public void onFailure(int step, int responseCode, String content) { flag = step; code = responseCode; done = true; }

        Result await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (GongGong) RuntimeEnvironment.getApplication();
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));
        api = new GongGongApi(app);
        app.settings.setUsername("2021001");
        app.settings.setPassword(AppUtils.encodePassword("gonggong123"));
    }

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    private JSONObject login() throws Exception {
        Result r = new Result();
        api.login(r);
        return r.await().answer;
    }

    @Test
    public void loginChecksThePasswordAndStoresTheUserInfo() throws Exception {
        // A wrong password must fail with code 1 under the DATA_USERINFO flag.
        app.settings.setPassword(AppUtils.encodePassword("wrong"));
        Result wrong = new Result();
        api.login(wrong);
        wrong.await();
        assertEquals(1, wrong.code);
        assertEquals(R.string.DATA_USERINFO, wrong.flag);

        app.settings.setPassword(AppUtils.encodePassword("gonggong123"));
        JSONObject info = login();
        assertEquals("张三", info.getJSONObject("data").getString("nickname"));
        assertEquals("张三", new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data").getString("nickname"));
        assertEquals(info.getJSONObject("data").getString("timer"), app.settings.getSettingValue(R.string.DATA_TIMER_LOCAL));
    }

    @Test
    public void uploadedTimersComeBackOnTheNextLogin() throws Exception {
        login();
        String timers = "[{\"id\":1,\"name\":\"期末考试\",\"start_date\":\"2027-01-08\",\"start_time\":\"\",\"location\":\"\",\"other\":\"\"}]";
        Result upload = new Result();
        api.setSubscribe(timers, upload, 2);
        // The local copy is written when the request is made, before its answer is awaited.
        assertEquals(timers, app.settings.getSettingValue(R.string.DATA_TIMER_LOCAL));
        assertEquals(0, upload.await().answer.getInt("code"));
        // The next login returns exactly the uploaded string as its timer field.
        assertEquals(timers, login().getJSONObject("data").getString("timer"));
    }

    @Test
    public void electivesComeInPagesFromTheCursor() throws Exception {
        Result first = new Result(), next = new Result();
        api.getElectiveCourses("0", first);
        // The first page holds 15 entries; passing its checkID asks for the rest, 5 here, and the
        // new checkID is the running total, 15 + 5 = 20.
        assertEquals(15, first.await().answer.getJSONArray("data").length());
        api.getElectiveCourses(first.answer.getString("checkID"), next);
        JSONArray rest = next.await().answer.getJSONArray("data");
        assertEquals(5, rest.length());
        assertEquals(first.answer.getJSONArray("data").length() + rest.length(), Integer.parseInt(next.answer.getString("checkID")));
    }

    @Test
    public void courseTableAndLibraryAreStoredUnderTheirFlagsAndARenewalCountsOnce() throws Exception {
        login();
        Result course = new Result();
        api.getCourseTable(course);
        assertEquals(course.await().answer.toString(), app.settings.getSettingValue(R.string.DATA_COURSE));
        // The expected week start is this week's Monday moved back 14 weeks; setting the first day
        // of the week to Monday keeps set(DAY_OF_WEEK) on the current week's Monday even on a
        // Sunday.
        java.util.Calendar monday = java.util.Calendar.getInstance();
        monday.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        monday.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        monday.add(java.util.Calendar.WEEK_OF_YEAR, -14);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(monday.getTime()), new JSONObject(app.settings.getSettingValue(R.string.DATA_WEEK))
                .getJSONObject("data").getString("first_week_monday"));

        Result renew = new Result(), again = new Result(), library = new Result();
        api.renewBook("B0001", "D01", "L01", renew);
        // A successful renewal moves the deadline to 34 days from now, in yyyy/MM/dd form.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(System.currentTimeMillis() + 34 * 86400000L)), renew.await().answer.getJSONObject("data").getString("deadline"));
        api.renewBook("B0001", "D01", "L01", again);
        // Renewing the same book a second time must fail with code 2.
        assertEquals(2, again.await().code);
        api.getLibraryInfo(library);
        library.await();
        // After the library refresh, the stored first entry carries the renewed status string.
        JSONObject stored = new JSONObject(app.settings.getSettingValue(R.string.DATA_LIBRARY));
        assertEquals("续借", stored.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("status"));
    }
}
