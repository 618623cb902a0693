/*
 * Tests the course list activity (User) against the local server, after setUp logs in and fetches
 * the course table. row() forces the ListView to create its rows and finds one by name and
 * location. choose() opens a row's popup menu and runs one item, and confirm() presses the
 * positive button of the latest dialog. Edits and additions go through Modify activities built
 * from the intents that User starts. The tests then pause and resume User so the list reflects the
 * change. Results are checked in the list, in local settings and in the login response from the
 * server.
 */
package com.soldelix.gonggong.Activity.Course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.Callable;

/** The course list (Course/User) that the timetable's edit button opens: edits, deletes, restores. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private GongGong app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInUser.logIn("2021001", "gonggong123");
        // Fetches the timetable once so the list has server courses to show.
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.getCourseTable(h); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Shuts the server down after every test.
        LoggedInUser.stopServer();
    }

    /** The list row of the course name at location, or null. */
    private static View row(User user, String name, String location) {
        ListView list = (ListView) user.findViewById(R.id.course_user_list);
        // Without populateItems, a Robolectric ListView creates no children and getChildCount
        // stays 0.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            TextView n = (TextView) r.findViewById(R.id.course_user_list_course), l = (TextView) r.findViewById(R.id.course_user_list_location);
            // Both the name and the location must match; the location view is read only when the
            // name view exists.
            if (n != null && name.equals(n.getText().toString()) && location.equals(l.getText().toString())) return r;
        }
        return null;
    }

    private static void choose(View row, int item) {
        // Clicking the row's item view shows its popup menu; the action is then run by its menu
        // id.
        row.findViewById(R.id.course_user_list_item).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aTimetableCourseCanBeChangedAndRestored() throws Exception {
        // Keeps the controller so the list can be paused and resumed after the form closes.
        ActivityController<User> controller = Robolectric.buildActivity(User.class, new Intent(app, User.class)).setup();
        final User user = controller.get();
        // The modify item opens Modify filled in with the chosen course.
        choose(row(user, "线性代数", "逸夫楼110"), R.id.menu_course_user_modify);
        final Modify form = Robolectric.buildActivity(Modify.class, shadowOf(user).getNextStartedActivity()).setup().get();
        assertEquals("孙丽", ((EditText) form.findViewById(R.id.course_modify_teacher)).getText().toString());
        ((EditText) form.findViewById(R.id.course_modify_location)).setText("逸夫楼303");
        form.findViewById(R.id.course_modify_button).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return form.isFinishing(); }
        });
        // Pausing and resuming User brings the edited course into the list.
        controller.pause().resume();
        assertNull(row(user, "线性代数", "逸夫楼110"));
        View changed = row(user, "线性代数", "逸夫楼303");
        // The edited row carries the course_list_modified label.
        assertEquals(app.getString(R.string.course_list_modified), ((TextView) changed.findViewById(R.id.course_user_list_label)).getText().toString());

        // Recovering and confirming must bring back the original location and remove the edited
        // row.
        choose(changed, R.id.menu_course_user_recover);
        confirm();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return row(user, "线性代数", "逸夫楼110") != null; }
        });
        assertNull(row(user, "线性代数", "逸夫楼303"));
    }

    @Test
    public void anOwnCourseCanBeDeleted() throws Exception {
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) {
                // Puts one own course directly on the server before the list opens, under day "6",
                // with id 1 and an empty course_id.
                api.setSubscribe("{\"6\":[{\"course\":\"编译原理\",\"teacher\":\"钱七\",\"location\":\"信息楼201\",\"week\":\"1,2\",\"id\":1,\"course_id\":\"\",\"section_start\":\"3\",\"section_end\":\"4\"}]}", h, 1);
            }
        });
        final User user = Robolectric.buildActivity(User.class, new Intent(app, User.class)).setup().get();
        View own = row(user, "编译原理", "信息楼201");
        // A course the user added carries the course_list_user label.
        assertEquals(app.getString(R.string.course_list_user), ((TextView) own.findViewById(R.id.course_user_list_label)).getText().toString());
        choose(own, R.id.menu_course_user_delete);
        confirm();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return row(user, "编译原理", "信息楼201") == null; }
        });
        // Deleting also removes the course from the locally stored course data.
        assertFalse(app.settings.getSettingValue(R.string.DATA_COURSE_LOCAL).contains("编译原理"));
    }

    /** Adds an own course in week 1 through the list's add button, as the user fills the form. */
    private static void add(User user, String name) throws Exception {
        user.findViewById(R.id.course_user_add).performClick();
        final Modify form = Robolectric.buildActivity(Modify.class, shadowOf(user).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.course_modify_course)).setText(name);
        ((EditText) form.findViewById(R.id.course_modify_teacher)).setText("钱七");
        ((EditText) form.findViewById(R.id.course_modify_location)).setText("体育馆");
        ((LinearLayout) form.findViewById(R.id.course_modify_week_1_5)).getChildAt(0).performClick();
        form.findViewById(R.id.course_modify_button).performClick();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return form.isFinishing(); }
        });
    }

    @Test
    public void twoAddedCoursesGetTheirOwnIdsSoDeletingOneKeepsTheOther() throws Exception {
        ActivityController<User> controller = Robolectric.buildActivity(User.class, new Intent(app, User.class)).setup();
        final User user = controller.get();
        add(user, "宏观经济学");
        // Resumes between the two additions so the second form starts from the refreshed list.
        controller.pause().resume();
        add(user, "篮球俱乐部");
        controller.pause().resume();
        // Deletes only the second course; the first must survive, which shows the two were kept
        // apart by their ids.
        choose(row(user, "篮球俱乐部", "体育馆"), R.id.menu_course_user_delete);
        confirm();
        LoggedInUser.until(new Callable<Boolean>() {
            public Boolean call() { return row(user, "篮球俱乐部", "体育馆") == null; }
        });
        assertNotNull(row(user, "宏观经济学", "体育馆"));
        // The login response carries the server's course data, so it shows which course the server
        // still holds.
        String onServer = LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        }).getJSONObject("data").getString("course");
        assertTrue(onServer, onServer.contains("宏观经济学") && !onServer.contains("篮球俱乐部"));
    }
}
