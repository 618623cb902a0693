/*
 * Robolectric tests for the main screen, always opened the way the splash screen opens it, against
 * a local GongGongServer restarted for each test. They cover the tab bar, logging in and out, the
 * school-life cards, the Find tab's banner and subscription boxes, notices, update dialogs, and
 * the card and box ordering saved by drags. The helpers feed the shared until and nextStarted. tap
 * sends a raw ACTION_UP, assertEachOpens and shown read the screen's state, and controller keeps
 * the activity so tests can pause, resume or recreate it. Tests that need a stored user call logIn
 * before open, because the splash screen reads those settings.
 */
package com.soldelix.gonggong.Activity.Main;

import static com.soldelix.gonggong.Activity.LoadingTest.nextStarted;
import static com.soldelix.gonggong.Activity.LoadingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.Activity.ConsumeReport;
import com.soldelix.gonggong.Activity.ElectiveGuide;
import com.soldelix.gonggong.Activity.GradeReport;
import com.soldelix.gonggong.Activity.Main.Fragment.Find;
import com.soldelix.gonggong.Activity.Main.Fragment.Login;
import com.soldelix.gonggong.Activity.Main.Fragment.Me;
import com.soldelix.gonggong.Activity.MovieGuide;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Service.NoticeListener;
import com.soldelix.gonggong.Widget.DraggableBox;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import cn.refactor.lib.colordialog.PromptDialog;
import gonggong.server.GongGongServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The main screen, reached from the splash screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * A fresh folder for each test holds server data that a test edits before restarting the
     * server.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GongGong app;
    /**
     * open sets this controller, so later lifecycle calls act on the same Main instance.
     */
    private org.robolectric.android.controller.ActivityController<Main> controller;

    @Before
    public void setUp() throws Exception {
        app = (GongGong) RuntimeEnvironment.getApplication();
        // Without the version-change flag the splash screen goes to Main rather than the intro.
        app.versionChanged = false;
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));
    }

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    /**
     * This stores credentials and the bind flag directly, without a request; the password is kept
     * in encoded form, as the login test later checks.
     */
    private void logIn() {
        app.settings.setUsername("2021001");
        app.settings.setPassword(AppUtils.encodePassword("gonggong123"));
        app.settings.setBind(true);
    }

    /** The main screen as the splash screen opens it. */
    private Main open() throws Exception {
        // Main is built from the splash screen's own Intent, so it receives whatever extras the
        // splash screen adds.
        Robolectric.buildActivity(com.soldelix.gonggong.Activity.Loading.class).setup();
        Intent intent = nextStarted(app);
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        return controller.get();
    }

    private void tap(Main main, int navId) {
        long now = SystemClock.uptimeMillis();
        // The navigation views act on a single ACTION_UP at (1, 1), not on performClick; the idle
        // then commits the fragment switch.
        main.findViewById(navId).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps each {view id, screen class} pair's view and checks that it starts that screen. */
    private void assertEachOpens(Main main, Object[][] pairs) throws Exception {
        for (Object[] p : pairs) {
            // nextStarted takes each Intent from the queue, so every pair is checked against the
            // activity its own tap started.
            main.findViewById((Integer) p[0]).performClick();
            assertEquals(((Class) p[1]).getName(), nextStarted(app).getComponent().getClassName());
        }
    }

    private Fragment shown(Main main) {
        // The result is the first fragment in manager order that is not hidden, or null when all
        // are hidden.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (!f.isHidden()) return f;
        return null;
    }

    private boolean toast(int id) {
        return ShadowToast.showedToast(app.getString(id));
    }

    private Callable<Boolean> toastShown(final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return toast(id);
            }
        };
    }

    @Test
    public void tabsShowEachScreenAndAThemeChangeRebuildsThem() throws Exception {
        final Main main = open();
        tap(main, R.id.nav_find);
        assertTrue(shown(main) instanceof Find);
        tap(main, R.id.nav_me);
        // No user is stored, so the Me tab shows the Login fragment.
        assertTrue(shown(main) instanceof Login);
        assertEquals(app.getResources().getColor(R.color.colorGongGongNavSelected), ((TextView) main.findViewById(R.id.nav_txt_me)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.colorGongGongNav), ((TextView) main.findViewById(R.id.nav_txt_find)).getCurrentTextColor());
        // Back on the main screen does not finish it here.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        tap(main, R.id.nav_find);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.main_find_item).getVisibility() == View.VISIBLE;
            }
        });
        Fragment find = shown(main);
        // After a theme change, pause and resume rebuild the tabs: the shown fragment is still a
        // Find, but a new instance.
        app.theme = "blue";
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof Find);
        assertTrue(shown(main) != find);
    }

    @Test
    public void logInWithAWrongThenTheRightPasswordThenLogOut() throws Exception {
        final Main main = open();
        tap(main, R.id.nav_me);
        boolean notice = false;
        // Opening the Me tab while logged out shows a PromptDialog among the dialogs shown so far.
        for (Dialog d : ShadowDialog.getShownDialogs()) notice |= d instanceof PromptDialog;
        assertTrue(notice);
        main.findViewById(R.id.main_login_leader).performClick();
        assertEquals(app.getString(R.string.xxmh_url), nextStarted(app).getStringExtra("url"));
        main.findViewById(R.id.main_login_loginbutton).performClick();
        // With both fields empty, the button only shows the student-id alert.
        assertTrue(toast(R.string.login_alert_sid));
        ((EditText) main.findViewById(R.id.main_login_input_username)).setText("2021001");
        ((EditText) main.findViewById(R.id.main_login_input_password)).setText("wrong");
        main.findViewById(R.id.main_login_loginbutton).performClick();
        until(toastShown(R.string.login_login_fail));
        // The failed login clears the stored password and leaves the button enabled for another
        // try.
        assertEquals("", app.settings.getPassword());
        assertTrue(main.findViewById(R.id.main_login_loginbutton).isEnabled());
        ((EditText) main.findViewById(R.id.main_login_input_username)).setText("2021003");
        ((EditText) main.findViewById(R.id.main_login_input_password)).setText("wangwu3");
        main.findViewById(R.id.main_login_loginbutton).performClick();
        // This account's login opens BindPassport rather than completing on the main screen.
        assertEquals(com.soldelix.gonggong.Activity.BindPassport.class.getName(), nextStarted(app).getComponent().getClassName());
        ((EditText) main.findViewById(R.id.main_login_input_username)).setText("2021001");

        ((EditText) main.findViewById(R.id.main_login_input_password)).setText("gonggong123");
        main.findViewById(R.id.main_login_loginbutton).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // main_me_login appears once the Me fragment has been added, which signals the
                // successful login.
                return main.findViewById(R.id.main_me_login) != null;
            }
        });
        assertTrue(app.settings.isLoggedIn());
        assertEquals(AppUtils.encodePassword("gonggong123"), app.settings.getPassword());

        tap(main, R.id.nav_me);
        assertTrue(shown(main) instanceof Me);
        assertEquals("张三", ((TextView) main.findViewById(R.id.main_me_username)).getText().toString());
        assertEquals("2021001", ((TextView) main.findViewById(R.id.main_me_sid)).getText().toString());
        main.findViewById(R.id.main_me_login).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.settings.isLoggedIn());
        assertTrue(main.findViewById(R.id.main_login_loginbutton) != null);
    }

    @Test
    public void schoolLifeCardsFillFromTheServerAndTheRefreshRoundCompletes() throws Exception {
        logIn();
        final Main main = open();
        // The refresh toast comes before the swipe indicator stops, so both waits are needed
        // before the cards are read.
        until(toastShown(R.string.success_refresh));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !((SwipeRefreshLayout) main.findViewById(R.id.main_schoollife_swipe)).isRefreshing();
            }
        });
        assertTrue(((ViewGroup) main.findViewById(R.id.main_course)).getChildCount() > 0);
        assertTrue(((TextView) main.findViewById(R.id.main_account_ecard)).getText().toString().startsWith("￥"));
        assertFalse(((TextView) main.findViewById(R.id.main_library_timer)).getText().toString().isEmpty());
        assertTrue(((android.widget.ListView) main.findViewById(R.id.main_timer_list)).getAdapter().getCount() > 0);
    }

    @Test
    public void functionButtonsOpenTheirScreens() throws Exception {
        logIn();
        Main main = open();
        // Each pair is a function button id and the screen class it must start.
        Object[][] buttons = {
                {R.id.main_func_course, com.soldelix.gonggong.Activity.Course.Main.class},
                {R.id.main_func_grade, GradeReport.class},
                {R.id.main_func_library, com.soldelix.gonggong.Activity.Library.Main.class},
                {R.id.main_func_consume, ConsumeReport.class},
                {R.id.main_func_timer, com.soldelix.gonggong.Activity.Timer.Main.class},
                {R.id.main_func_elective, ElectiveGuide.class},
                {R.id.main_func_movie, MovieGuide.class},
                {R.id.main_func_doc, com.soldelix.gonggong.Activity.Doc.Main.class},
                {R.id.main_func_guide, com.soldelix.gonggong.Activity.Guide.Main.class},
                {R.id.main_func_radio, com.soldelix.gonggong.Activity.Radio.Main.class}};
        assertEachOpens(main, buttons);
    }

    @Test
    public void findShowsTheBannerAndTheSubscriptionBoxes() throws Exception {
        final Main main = open();
        tap(main, R.id.nav_find);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.main_find_item).getVisibility() == View.VISIBLE;
            }
        });
        ViewPager banner = (ViewPager) main.findViewById(R.id.find_slidingImage);
        // The banner shows 4 pages over 2 dots, as it shows 3 pages over 1 dot in the one-banner
        // test: two pages beyond the dot count.
        assertEquals(4, banner.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.find_slidingImageLeader)).getChildCount());
        // Jumping to the last page and back to the first runs the page-change handling at both
        // ends without animation.
        banner.setCurrentItem(3, false);
        banner.setCurrentItem(0, false);
        ViewGroup boxes = (ViewGroup) main.findViewById(R.id.main_find_boxes);
        assertEquals(3, boxes.getChildCount());
        boxes.getChildAt(0).performClick();
        Intent box = nextStarted(app);
        assertEquals(com.soldelix.gonggong.Activity.Subscribe.Main.class.getName(), box.getComponent().getClassName());
        // The first box opens Subscribe.Main with "news" in its subscribe extra.
        assertEquals("news", box.getStringExtra("subscribe"));

        main.findViewById(R.id.main_find_boxes_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.dialog_subscribe_list);
        long now = SystemClock.uptimeMillis();
        // The operate view of row 2 reacts to ACTION_UP; confirming adds that subscription, so the
        // box count goes from 3 to 4 and id 3 is saved locally.
        list.getAdapter().getView(2, null, list).findViewById(R.id.dialog_subscribe_operate)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        dialog.findViewById(R.id.dialog_subscribe_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, boxes.getChildCount());
        assertTrue(app.settings.getSettingValue(R.string.DATA_SUBSCRIBE_LOCAL).contains("\"id\":3"));
    }

    @Test
    public void findWithOneFocusBannerShowsItsOneDotSelected() throws Exception {
        // The server is restarted on the same port with a copy of its data in which element 1 of
        // app.json's focus array is removed.
        File dir = LoggedInUser.serverDataWith(tmp, "app.json", appData -> appData.getJSONArray("focus").remove(1));
        GongGongServer.stop();
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), dir);
        final Main main = open();
        tap(main, R.id.nav_find);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.main_find_item).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(3, ((ViewPager) main.findViewById(R.id.find_slidingImage)).getAdapter().getCount());
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.find_slidingImageLeader);
        assertEquals(1, dots.getChildCount());
        // With a single dot, that dot is drawn with the selected background.
        assertEquals(R.drawable.bk_banner_pop_selected, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void noticeBarShowsTheBroadcastAndCloseDismissesIt() throws Exception {
        Main main = open();
        // The last registered listener receives notice 7 with its text and link, as the notice
        // service would deliver it.
        app.serviceItems.get(app.serviceItems.size() - 1).onNotice(7, 1, "期末考试安排已发布", "", "https://campus.example/notice/1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_notice).getVisibility());
        assertEquals("期末考试安排已发布", ((TextView) main.findViewById(R.id.main_notice_text)).getText().toString());
        main.findViewById(R.id.main_notice_text).performClick();
        assertEquals("https://campus.example/notice/1", nextStarted(app).getStringExtra("url"));
        main.findViewById(R.id.main_notice_close).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.main_notice).getVisibility());
        // Closing the bar records notice 7 in the settings.
        assertTrue(app.settings.hasWNotice(7));
    }

    @Test
    public void syncPromptAfterUserInfoTurnsSyncOn() throws Exception {
        logIn();
        // With sync off, the prompt appears once the user's info has loaded; confirming it turns
        // sync on and ends the first-login state.
        app.settings.setSyncEnabled(false);
        open();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog;
            }
        });
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.settings.isSyncEnabled());
        assertFalse(app.settings.isFirstLogin());
    }

    /** Waits for the update dialog and taps its download button. */
    private void downloadTheUpdate() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The update dialog is a platform AlertDialog, not the support one, and must be
                // showing before its button is tapped.
                return d instanceof android.app.AlertDialog && d.isShowing();
            }
        });
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndDownloads() throws Exception {
        // Both storage permissions are granted, so tapping download starts it and shows the
        // downloading toast.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        downloadTheUpdate();
        assertTrue(toast(R.string.about_downloading));
    }

    @Test
    public void anUpdateDownloadAfterADeniedStorageRequestAsksAgain() throws Exception {
        // No permission is granted and a rationale is due, so tapping download shows the
        // no-permission toast and requests the permissions again, with WRITE_EXTERNAL_STORAGE at
        // index 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Main main = open();
        downloadTheUpdate();
        assertTrue(toast(R.string.about_nopermission));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void aRecreatedMainShowsOneTabOverTheOther() throws Exception {
        open();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0, tabs = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // Only fragments in the main container count; after recreation it holds exactly two
            // tabs, and only one is visible.
            if (f.getId() != R.id.main_fragment) continue;
            tabs++;
            if (!f.isHidden()) shown++;
        }
        assertEquals(2, tabs);
        assertEquals(1, shown);
    }

    @Test
    public void aMandatoryUpdatesExitButtonClosesTheApp() throws Exception {
        // This account gets a mandatory update, whose negative button is the exit button.
        app.settings.setUsername("2021002");
        app.settings.setPassword(AppUtils.encodePassword("xtu2021"));
        app.settings.setBind(true);
        Main main = open();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog;
            }
        });
        android.widget.Button exit = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.about_exit), exit.getText().toString());
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void meRefreshLogsInAgainAndItsShortcutsOpenTheirScreens() throws Exception {
        logIn();
        final Main main = open();
        until(toastShown(R.string.success_refresh));
        tap(main, R.id.nav_me);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_me_update_pop).getVisibility());
        // Clearing the cached user info and library data forces the refresh to fetch both again;
        // the profile upload first changes the nickname on the server.
        app.settings.saveTimedValue(R.string.DATA_USERINFO, "");
        app.settings.saveTimedValue(R.string.DATA_LIBRARY_SMS, "");
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.uploadProfile("张三丰", null, h); }
        });
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.main_me_swipe);
        swipe.setRefreshing(true); // as the pull does before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        assertEquals("张三丰", ((TextView) main.findViewById(R.id.main_me_username)).getText().toString());
        assertFalse(app.settings.getSettingValue(R.string.DATA_LIBRARY_SMS).isEmpty());
        Object[][] shortcuts = {
                {R.id.main_me_about, com.soldelix.gonggong.Activity.AboutMe.class},
                {R.id.main_me_header, com.soldelix.gonggong.Activity.Profile.Main.class},
                {R.id.main_me_rebind, com.soldelix.gonggong.Activity.BindPassport.class},
                {R.id.main_me_setting_alert, com.soldelix.gonggong.Activity.Setting.AlertSetting.class},
                {R.id.main_me_setting_theme, com.soldelix.gonggong.Activity.Setting.ThemeSetting.class},
                {R.id.main_me_setting_other, com.soldelix.gonggong.Activity.Setting.OtherSetting.class}};
        assertEachOpens(main, shortcuts);
        main.findViewById(R.id.main_me_shortcut).performClick();
        // The shortcut button pins exactly one launcher shortcut.
        assertEquals(1, app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
    }

    @Test
    public void eachOfTwoProfileEditsFromMeShowsItsNicknameOnMe() throws Exception {
        logIn();
        final Main main = open();
        until(toastShown(R.string.success_refresh));
        tap(main, R.id.nav_me);
        for (final String nickname : new String[]{"小李同学", "李同学2"}) {
            main.findViewById(R.id.main_me_header).performClick();
            // Profile is started for a result, and the test builds it from that very Intent.
            Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
            final com.soldelix.gonggong.Activity.Profile.Main profile =
                    Robolectric.buildActivity(com.soldelix.gonggong.Activity.Profile.Main.class, edit).setup().get();
            final EditText input = profile.findViewById(R.id.me_nikename);
            until(input::isEnabled);
            input.setText(nickname);
            profile.findViewById(R.id.me_modify_button).performClick();
            until(profile::isFinishing);
            // The result is RESULT_CANCELED with no data, yet the new nickname must still appear
            // on Me, and it must appear again for the second edit.
            shadowOf(main).receiveResult(edit, android.app.Activity.RESULT_CANCELED, null);
            until(() -> nickname.equals(((TextView) main.findViewById(R.id.main_me_username)).getText().toString()));
        }
    }

    @Test
    public void draggingACardSavesTheNewCardOrder() throws Exception {
        Main main = open();
        View course = main.findViewById(R.id.main_card_course);
        course.performLongClick();
        long now = SystemClock.uptimeMillis();
        // After the long click, a down then a move of 5000 px downward drags the course card below
        // the account card, which gives the saved order account 0, course 1, timer 2.
        course.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        course.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 5000, 0));
        org.json.JSONObject order = new org.json.JSONObject(app.settings.getSettingValue(R.string.CARD_SCHOOL));
        assertEquals(1, order.getInt("course"));
        assertEquals(0, order.getInt("account"));
        assertEquals(2, order.getInt("timer"));
    }

    @Test
    public void aStudentWithoutALibraryRecordLogsInAndSchoolLifeShowsNoLoans() throws Exception {
        final Main main = open();
        tap(main, R.id.nav_me);
        ((EditText) main.findViewById(R.id.main_login_input_username)).setText("2021005");
        ((EditText) main.findViewById(R.id.main_login_input_password)).setText("sunqi5");
        main.findViewById(R.id.main_login_loginbutton).performClick();
        until(new Callable<Boolean>() { // the last request of the refresh round has answered, the library card is drawn
            public Boolean call() {
                return !app.settings.getSettingValue(R.string.DATA_EXAMTIMER).isEmpty()
                        && ((TextView) main.findViewById(R.id.main_account_library)).getText().length() > 0;
            }
        });
        assertEquals("￥0.00", ((TextView) main.findViewById(R.id.main_account_library)).getText().toString());
        assertEquals(app.getString(R.string.nothing_schoollife_library), ((TextView) main.findViewById(R.id.main_library_timer)).getText().toString());
    }

    @Test
    public void draggingABoxFirstSavesEveryShownBoxInTheShownOrder() throws Exception {
        // A login request for this account is awaited before the bind flag is set and the screen
        // opens.
        app.settings.setUsername("2021002");
        app.settings.setPassword(AppUtils.encodePassword("xtu2021"));
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
        app.settings.setBind(true);
        final Main main = open();
        tap(main, R.id.nav_find);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.main_find_item).getVisibility() == View.VISIBLE;
            }
        });
        main.findViewById(R.id.main_find_boxes_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.dialog_subscribe_list);
        long now = SystemClock.uptimeMillis();
        for (int row = 2; row < 4; row++) { // 跳蚤市场, 学术讲座
            list.getAdapter().getView(row, null, list).findViewById(R.id.dialog_subscribe_operate)
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        dialog.findViewById(R.id.dialog_subscribe_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DraggableBox boxes = (DraggableBox) main.findViewById(R.id.main_find_boxes);
        // Child 3 is the newly added 学术讲座 box, the last of the four.
        View lecture = boxes.getChildAt(3);
        assertEquals("学术讲座", ((TextView) lecture.findViewById(R.id.main_find_boxes_title)).getText().toString());
        now = SystemClock.uptimeMillis();
        lecture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The one-second idle while the finger is down lets the long press start the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held: the long press starts the drag
        lecture.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_MOVE, 10, -1000, 0));
        lecture.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, 10, -1000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        org.json.JSONArray shown = new org.json.JSONArray();
        int[] order = boxes.getListOrder();
        // With four boxes the loop reads four titles, so order has five slots and its last slot is
        // skipped.
        for (int slot = 0; slot < order.length - 1; slot++) {
            shown.put(((TextView) boxes.getChildAt(order[slot]).findViewById(R.id.main_find_boxes_title)).getText().toString());
        }
        // The dragged lecture box moves to the front; the other three keep their relative order.
        assertEquals("[\"学术讲座\",\"校园活动\",\"校园新闻\",\"跳蚤市场\"]", shown.toString());
        LoggedInUser.awaitRequests(); // the order's upload has answered
        JSONObject login = LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
        // A fresh login returns the uploaded order by id: 4 is 学术讲座, 2 is 校园活动, 1 is 校园新闻 and 3 is
        // 跳蚤市场, with listorder 0 to 3 matching the shown order.
        assertEquals("[{\"id\":4,\"listorder\":0},{\"id\":2,\"listorder\":1},{\"id\":1,\"listorder\":2},{\"id\":3,\"listorder\":3}]",
                login.getJSONObject("data").getString("subscribe"));
    }
}
