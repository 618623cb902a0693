/*
 * Tests the timetable activity under Robolectric against a local server that LoggedInUser.logIn
 * starts for each test and tearDown stops. open() builds Main and polls until Monday's known block
 * is drawn, block() finds a block by its text in one day column, and greyed() compares a block's
 * background colour with the disabled colour. Asynchronous results are waited for with
 * LoggedInUser.until, which polls a condition. Server state is read back with LoggedInUser.await,
 * which makes one API call. Some tests restart the server with a chosen start day, or change
 * stored settings, before the activity opens.
 */
package com.soldelix.gonggong.Activity.Course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;


import gonggong.server.GongGongServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The timetable as SchoolLife's course card opens it, for 张三 on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The application object after login; one test replaces it by logging in as a second student.
     */
    private GongGong app;
    /**
     * The week number the label should show; tests also use it to predict which courses are
     * greyed.
     */
    private int currentWeek;

    @Before
    public void setUp() throws Exception {
        // Logs in as the default student and keeps the returned app for resources and settings.
        app = LoggedInUser.logIn("2021001", "gonggong123");
        currentWeek = 14 + 1; // the server's first_week_monday is "@week-14"
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including tests that stopped and restarted the server themselves.
        LoggedInUser.stopServer();
    }

    /** Opens the timetable and waits until it has loaded and drawn Monday. */
    private Main open() throws Exception {
        // setup() takes the activity through create, start and resume before it is returned.
        final Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        // The timetable loads asynchronously, so open() returns only once Monday's first known
        // course block has been drawn.
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return block(main, 1, "高等数学@逸夫楼201") != null; }
        });
        return main;
    }

    /** The block of day 1..7 that shows text, or null. */
    private static TextView block(Main main, int day, String text) {
        // The day counts from 1, so child 0 of course_allcourse is never used as a day column.
        LinearLayout column = (LinearLayout) ((LinearLayout) main.findViewById(R.id.course_allcourse)).getChildAt(day);
        for (int i = 0; i < column.getChildCount(); i++) {
            // Children without a course_block_text view give null and are skipped.
            TextView t = (TextView) column.getChildAt(i).findViewById(R.id.course_block_text);
            // Matches the whole block text, which is the course name and location joined by "@".
            if (t != null && text.equals(t.getText().toString())) return t;
        }
        return null;
    }

    private boolean greyed(TextView block) {
        // The cast assumes every block background is a ColorDrawable.
        return ((ColorDrawable) block.getBackground()).getColor() == app.getResources().getColor(R.color.colorGongGongCourseDisable);
    }

    private static String weekLabel(Main main) {
        return ((TextView) main.findViewById(R.id.course_weeknow)).getText().toString();
    }

    @Test
    public void showsTheCurrentWeekWithCoursesOutsideItGreyed() throws Exception {
        Main main = open();
        assertEquals("第" + currentWeek + "周", weekLabel(main));
        // 线性代数 is held in weeks 1-8 only
        assertEquals(currentWeek > 8, greyed(block(main, 3, "线性代数@逸夫楼110")));
    }

    @Test
    public void theFirstWeekStartsOnAMondayWhicheverDayTheServerStartsOn() throws Exception {
        // Stops the login's server so that it can be restarted below with a chosen start day.
        LoggedInUser.stopServer();
        // a day of this week other than Wednesday, the one weekday when 100 days back is a Monday
        Calendar day = Calendar.getInstance();
        // Counts days since Monday: DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives
        // (2+5)%7=0, Wednesday (4+5)%7=2 and Sunday (1+5)%7=6.
        int sinceMonday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Steps back on Tuesday or Sunday and forward on any other day, so the day stays in the
        // same Monday-to-Sunday week and never lands on Wednesday: Tuesday becomes Monday, Sunday
        // becomes Saturday, and Monday becomes Tuesday.
        day.add(Calendar.DAY_OF_MONTH, sinceMonday == 1 || sinceMonday == 6 ? -1 : 1);
        // The port comes from api_base_url so the app reaches this server; the Calendar gives the
        // server its start day.
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"), day);
        Main main = open();
        // The label must match the usual week even though the server's start day is not a Monday.
        assertEquals("第" + currentWeek + "周", weekLabel(main));
        // column 1 (周一) is dated this week's Monday
        Calendar monday = Calendar.getInstance();
        // Walks back by the same days-since-Monday count to reach this week's Monday.
        monday.add(Calendar.DAY_OF_MONTH, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // Child 1 of course_days is the Monday header; its first child holds the date text.
        TextView date = (TextView) ((LinearLayout) ((LinearLayout) main.findViewById(R.id.course_days)).getChildAt(1)).getChildAt(0);
        // Compares only the two-digit day of the month.
        assertEquals(new java.text.SimpleDateFormat("dd").format(monday.getTime()), date.getText().toString());
    }

    @Test
    public void tappingACourseShowsItsDetails() throws Exception {
        ((View) block(open(), 1, "高等数学@逸夫楼201").getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Passing the message as the assertion text shows the whole dialog text if one of the four
        // parts is missing.
        assertTrue(message, message.contains("逸夫楼201") && message.contains("刘明") && message.contains("08:00~09:40") && message.contains("1-2节"));
    }

    @Test
    public void theWeekStripSwitchesWeeksAndReturnsToTheCurrentWeek() throws Exception {
        Main main = open();
        ((LinearLayout) main.findViewById(R.id.course_week_scroll)).getChildAt(1).performClick();
        assertEquals("第2周", weekLabel(main));
        // 大学物理 weeks 9-18, 数据结构 on Thursdays in even weeks
        assertTrue(greyed(block(main, 4, "大学物理@物理楼204")));
        assertTrue(!greyed(block(main, 4, "数据结构@信息楼102")));
        // The current-week button must bring the label back to currentWeek.
        main.findViewById(R.id.course_weekcurrent).performClick();
        assertEquals("第" + currentWeek + "周", weekLabel(main));
    }

    @Test
    public void pastWeek20TheStripHoldsEveryWeek() throws Exception {
        // Fetches the course table through the API before the stored week data is overridden
        // below.
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.getCourseTable(h); }
        });
        // Subtracts 24 weeks (24 × 7 × 24 × 3600 × 1000 ms) from today, so today falls in week 1 +
        // 24 = 25; the date keeps today's weekday and is not necessarily a Monday.
        String monday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(AppUtils.offsetDate(
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), -24L * 3600 * 1000 * 7 * 24));
        // Stores a week response in the {code, data} shape with that date as first_week_monday
        // under DATA_WEEK.
        app.settings.saveTimedValue(R.string.DATA_WEEK, "{\"code\":0,\"data\":{\"first_week_monday\":\"" + monday + "\"}}");
        Main main = open();
        assertEquals("第25周", weekLabel(main));
        // The strip holds one entry for each week up to the current one, so 25 entries.
        assertEquals(25, ((LinearLayout) main.findViewById(R.id.course_week_scroll)).getChildCount());
    }

    @Test
    public void pullingDownRefreshesTheTimetable() throws Exception {
        Main main = open();
        // Calls the refresh callback directly instead of simulating a swipe.
        main.onRefresh();
        // The refresh is judged only by the success toast.
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.success_refresh).equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    private boolean followShown(Main main) {
        // Child 1 of course_follow_all is the followed classmate's entry; this checks whether it
        // is visible.
        return ((LinearLayout) main.findViewById(R.id.course_follow_all)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aFollowedClassmatesTableShowsAndCanBeUnfollowed() throws Exception {
        final Main main = open();
        // The entry only becomes visible after the follows have loaded.
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return followShown(main); }
        });
        ((LinearLayout) main.findViewById(R.id.course_follow_all)).getChildAt(1).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return block(main, 1, "经济学原理@商学院101") != null; }
        });
        // With a follow in place, the add button brings up an AlertDialog; its positive button
        // must lead to course_follow being emptied.
        main.findViewById(R.id.course_follow_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until the stored user info's data.course_follow is exactly the string
                // "[]".
                return new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data").getString("course_follow").equals("[]");
            }
        });
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return !followShown(main); }
        });
        ((LinearLayout) main.findViewById(R.id.course_follow_all)).getChildAt(0).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return block(main, 1, "高等数学@逸夫楼201") != null; }
        });
        // The server must also report no follows.
        JSONObject follows = LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.getCourseFollow(h); }
        });
        assertEquals(0, follows.getJSONArray("data").length());
    }

    private void follow(Main main, String sid, String code) {
        main.findViewById(R.id.course_follow_add).performClick();
        // Finds the dialog's root view through its sid field, then looks up both fields and the
        // button from that root.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_course_follow_sid).getRootView();
        ((EditText) dialog.findViewById(R.id.dialog_course_follow_sid)).setText(sid);
        ((EditText) dialog.findViewById(R.id.dialog_course_follow_code)).setText(code);
        dialog.findViewById(R.id.dialog_course_follow_button).performClick();
    }

    @Test
    public void followingAClassmateNeedsTheirShareCode() throws Exception {
        // Clears the follow on the server and in stored user info, so the test starts with nobody
        // followed.
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.setCourseFollow("", h); }
        });
        app.settings.putUserInfo("course_follow", "");
        final Main main = open();
        // A wrong share code must end in the course_follow_add_none toast.
        follow(main, "2021002", "wrong");
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.course_follow_add_none).equals(ShadowToast.getTextOfLatestToast()); }
        });
        // Dismisses the failed form so the next follow() opens a fresh dialog that getLatestDialog
        // returns.
        ShadowDialog.getLatestDialog().dismiss();
        // With the correct share code, the follow entry must appear.
        follow(main, "2021002", "lisi");
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return followShown(main); }
        });
    }

    @Test
    public void someoneFollowingNobodyCannotFollowThemselves() throws Exception {
        // 李四 follows nobody and shares her timetable under the code "lisi"
        LoggedInUser.stopServer();
        // The second student follows nobody, and her share code matches the one entered below.
        app = LoggedInUser.logIn("2021002", "xtu2021");
        // Opened directly rather than through open(), which waits for a course this student does
        // not have.
        final Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return block(main, 1, "经济学原理@商学院101") != null; }
        });
        // Enters the student's own id and share code.
        follow(main, "2021002", "lisi");
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.course_follow_alert_myself).equals(ShadowToast.getTextOfLatestToast()); }
        });
        // The button stays enabled after the refusal, so the form can be submitted again.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_course_follow_button).isEnabled());
        JSONObject follows = LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.getCourseFollow(h); }
        });
        // The refused attempt must not create a follow on the server.
        assertEquals(0, follows.getJSONArray("data").length());
    }

    @Test
    public void publishingUnderAShareCodeLetsOthersFollow() throws Exception {
        Main main = open();
        main.findViewById(R.id.course_follow_share).performClick();
        // Reaches the share dialog's root through its code field, then finds the button from that
        // root.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_course_share_code).getRootView();
        ((EditText) dialog.findViewById(R.id.dialog_course_share_code)).setText("zs2021");
        dialog.findViewById(R.id.dialog_course_share_button).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return app.getString(R.string.success_submit).equals(ShadowToast.getTextOfLatestToast()); }
        });
        JSONObject check = LoggedInUser.await(new LoggedInUser.Call() {
            // Checks the student's own id with the newly published code; a status of 1 means
            // another user can now follow with it.
            public void run(GongGongApi api, ResponseHandler h) { api.checkCourseFollow("2021001", "zs2021", h); }
        });
        assertEquals(1, check.getJSONObject("data").getInt("status"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the JPEG with ImageDecoder
    public void theTimetableImageIsSavedAndShared() throws Exception {
        // Granting both storage permissions in advance means the shot button saves the image
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Main main = open();
        main.findViewById(R.id.course_shot).performClick();
        // The folder where the saved image is expected.
        final File dir = new File(Environment.getExternalStorageDirectory(), "GongGong");
        // Saving ends by starting another activity, so the test waits for that start.
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(main).peekNextStartedActivity() != null; }
        });
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // Expects exactly one non-empty file with the courseShot_ prefix in the folder.
        File[] shots = dir.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().startsWith("courseShot_") && shots[0].length() > 0);
    }

    @Test
    public void theTimetableImageAsksAgainForStorageDeniedBefore() throws Exception {
        // Setting the rationale flag makes the storage permission count as denied before.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        final Main main = open();
        main.findViewById(R.id.course_shot).performClick();
        // Expects the no-permission toast and a new request whose second permission is
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(app.getString(R.string.course_shot_nopermission), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void anAddedCourseIsUploadedAndShownOnTheTimetable() throws Exception {
        Main main = open();
        // The edit button starts User; its intent is taken and the activity built from it.
        main.findViewById(R.id.course_edit).performClick();
        Intent toUser = shadowOf(main).getNextStartedActivity();
        User user = Robolectric.buildActivity(User.class, toUser).setup().get();
        user.findViewById(R.id.course_user_add).performClick();
        // The add button starts Modify, built the same way from User's started intent.
        Modify modify = Robolectric.buildActivity(Modify.class, shadowOf(user).getNextStartedActivity()).setup().get();
        ((EditText) modify.findViewById(R.id.course_modify_course)).setText("编译原理");
        ((EditText) modify.findViewById(R.id.course_modify_teacher)).setText("钱七");
        ((EditText) modify.findViewById(R.id.course_modify_location)).setText("信息楼201");
        ((android.widget.Spinner) modify.findViewById(R.id.course_modify_weekly)).setSelection(5);
        ((android.widget.Spinner) modify.findViewById(R.id.course_modify_section_start)).setSelection(2);
        ((android.widget.Spinner) modify.findViewById(R.id.course_modify_section_end)).setSelection(3);
        // The week buttons only cover weeks 1-20, hence the clamp; for week 15 the row is
        // (15-1)/5=2 (weeks 11-15) and the child is (15-1)%5=4, the fifth button.
        int week = Math.min(currentWeek, 20);
        int[] rows = {R.id.course_modify_week_1_5, R.id.course_modify_week_6_10, R.id.course_modify_week_11_15, R.id.course_modify_week_16_20};
        ((LinearLayout) modify.findViewById(rows[(week - 1) / 5])).getChildAt((week - 1) % 5).performClick();
        modify.findViewById(R.id.course_modify_button).performClick();
        final Modify form = modify;
        // Modify finishes once the upload has succeeded, so the toast can be checked afterwards.
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return form.isFinishing(); }
        });
        assertEquals(app.getString(R.string.success_add), ShadowToast.getTextOfLatestToast());
        // open() builds a new timetable, which must now include the added course on day 6.
        TextView added = block(open(), 6, "编译原理@信息楼201");
        assertNotNull(added);
        // The course is set only for the clamped week, so it is greyed only when the current week
        // is past 20.
        assertEquals(currentWeek > 20, greyed(added));
        // The login response's data.course must include the added course, so it reached the
        // server.
        JSONObject login = LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
        assertTrue(login.getJSONObject("data").getString("course").contains("编译原理"));
    }
}
