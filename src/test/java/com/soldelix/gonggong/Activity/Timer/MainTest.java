/*
 * Tests the countdown list Main and its form Modify, logged in through LoggedInUser against the
 * replacement server, with one own timer, 实验报告 dated tomorrow, uploaded in setUp. Rows are found
 * by name after populating the ListView's children, and waitFor polls that search until a timer
 * appears or disappears. Modify is built from the intent Main started, so the form gets what Main
 * passed, and the server is stopped after each test.
 */
package com.soldelix.gonggong.Activity.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import gonggong.server.GongGongServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/** The countdown list as SchoolLife's countdown card opens it, and its add, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private GongGong app;
    /**
     * Tomorrow in yyyy-MM-dd, so the uploaded timer lies one day ahead.
     */
    private final String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));

    @Before
    public void setUp() throws Exception {
        app = LoggedInUser.logIn("2021001", "gonggong123");
        // A JSON array string whose only entry is the user's own timer with id 1 and empty time,
        // location and other fields.
        final String timers = "[{\"id\":1,\"name\":\"实验报告\",\"start_date\":\"" + tomorrow + "\",\"start_time\":\"\",\"location\":\"\",\"other\":\"\"}]";
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.setSubscribe(timers, h, 2); }
        });
    }

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    /** The row showing the timer called name, or null. */
    private static View row(Main main, String name) {
        ListView list = (ListView) main.findViewById(R.id.timer_list);
        // Robolectric does no layout here, so populateItems makes the child views from the adapter
        // before the search.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.timer_name);
            // Children without a timer_name view are skipped by the null check.
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static void waitFor(final Main main, final String name, final boolean shown) throws Exception {
        LoggedInUser.until(new Callable<Boolean>() {
            // Comparing presence with shown lets one poll wait for a row to appear or to vanish.
            public Boolean call() { return (row(main, name) != null) == shown; }
        });
    }

    @Test
    public void listsOwnTimersWithTheReadOnlyOfficialAndExamOnes() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        // The refresh pulls the official and exam timers; 寒假 showing is the wait signal.
        main.onRefresh();
        waitFor(main, "寒假", true);
        View official = row(main, "寒假"), exam = row(main, "数据结构"), own = row(main, "实验报告");
        // Official and exam rows show the read-only strip; the own row hides it with GONE.
        assertEquals(View.VISIBLE, official.findViewById(R.id.timer_readonly_color).getVisibility());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.timer_readonly_color).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.timer_readonly_color).getVisibility());
        // Dated tomorrow, the own timer shows an interval of 1.
        assertEquals("1", ((TextView) own.findViewById(R.id.timer_interval)).getText().toString());
    }

    private Modify openForm(Main main, View button) {
        button.performClick();
        return Robolectric.buildActivity(Modify.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void anAddedTimerTakesItsDateAndTimeFromThePickersAndShowsAfterUpload() throws Exception {
        ActivityController<Main> list = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
        final Modify form = openForm(list.get(), list.get().findViewById(R.id.timer_add));
        ((EditText) form.findViewById(R.id.timer_modify_name)).setText("期末答辩");
        form.findViewById(R.id.timer_modify_time).performClick();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog date =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) form.getFragmentManager().findFragmentByTag("选择日期");
        java.util.Calendar due = java.util.Calendar.getInstance();
        due.add(java.util.Calendar.DATE, 23);
        // Calendar months are zero-based and passed on as such; the date field then reads
        // yyyy-MM-dd for 23 days ahead.
        form.onDateSet(date, due.get(java.util.Calendar.YEAR), due.get(java.util.Calendar.MONTH), due.get(java.util.Calendar.DAY_OF_MONTH));
        form.findViewById(R.id.timer_modify_time_detail).performClick();
        com.wdullaer.materialdatetimepicker.time.TimePickerDialog time =
                (com.wdullaer.materialdatetimepicker.time.TimePickerDialog) form.getFragmentManager().findFragmentByTag("选择时间");
        // 9, 5, 0 shows as 9:05:00: the hour is not zero-padded, minutes and seconds are.
        form.onTimeSet(time, 9, 5, 0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()), ((EditText) form.findViewById(R.id.timer_modify_time)).getText().toString());
        assertEquals("9:05:00", ((EditText) form.findViewById(R.id.timer_modify_time_detail)).getText().toString());
        form.findViewById(R.id.timer_modify_button).performClick();
        // The upload is asynchronous, so right after the tap the form is still open; it finishes
        // once the server answers.
        assertFalse(form.isFinishing());
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return form.isFinishing(); }
        });
        assertEquals(app.getString(R.string.success_submit), ShadowToast.getTextOfLatestToast());
        // Clearing first makes index 0 the broadcast sent when the list is paused and resumed.
        shadowOf(app).clearBroadcastIntents();
        list.pause().resume();
        assertNotNull(row(list.get(), "期末答辩"));
        // the timer widget is told to redraw
        assertEquals("com.soldelix.gonggong.WIDGET_TIMER", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theFormStaysOpenAndUnlocksWhenTheUploadFails() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        final Modify form = openForm(main, row(main, "实验报告").findViewById(R.id.timer_modify));
        assertEquals("实验报告", ((EditText) form.findViewById(R.id.timer_modify_name)).getText().toString());
        // With the server down the upload fails; the form must re-enable its button and stay open.
        GongGongServer.stop();
        form.findViewById(R.id.timer_modify_button).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return form.findViewById(R.id.timer_modify_button).isEnabled(); }
        });
        assertFalse(form.isFinishing());
    }

    @Test
    public void aDeletedTimerLeavesTheListAfterConfirmation() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
        row(main, "实验报告").findViewById(R.id.timer_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main, "实验报告", false);
        // After the delete the local timer store holds an empty JSON array.
        assertEquals("[]", app.settings.getSettingValue(R.string.DATA_TIMER_LOCAL));
    }
}
