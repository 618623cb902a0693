/*
 * Drives each account, profile and settings screen through Robolectric against the replacement
 * server, then checks both the screen and what the server or local settings hold afterwards.
 * Screens come up through open, and network results are awaited with until. Server state is read
 * back through LoggedInUser.await calls on GongGongApi, or through serverSettings, which logs in
 * again. The EATEST test swaps the activity's HTTP client by reflection so the site's answers are
 * scripted.
 */
package com.soldelix.gonggong.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelix.gonggong.Activity.Profile.ClipImage;
import com.soldelix.gonggong.Activity.Setting.AlertSetting;
import com.soldelix.gonggong.Activity.Setting.OtherSetting;
import com.soldelix.gonggong.Activity.Setting.ThemeSetting;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Service.Notice;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The account, profile and settings screens as Me's shortcuts open them (an intent to the screen's
 * class), for a user logged in at the replacement server; the debug pages as their own.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ServerUser {
    /** The notice service the alert and sync settings restart; its timers stop with the test. */
    private ServiceController<Notice> notice;

    @After
    public void stopNotice() {
        // JUnit makes a fresh instance for each test, so notice is null wherever no test created
        // the service.
        if (notice != null) notice.destroy();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
    }

    /**
     * showedToast looks through every toast of the test, not only the latest one.
     */
    private boolean toast(int id) {
        return ShadowToast.showedToast(app.getString(id));
    }

    /** The settings the server keeps for the user, as a new login returns them. */
    private JSONObject serverSettings() throws Exception {
        // login runs through GongGongApi, so besides returning the answer it stores the user info
        // and token and passes the answer to restoreSettings; each serverSettings call has those
        // local side effects.
        JSONObject answer = LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
        // The settings arrive as a JSON string inside data. An empty string means nothing was
        // uploaded and becomes an empty object, so optString then gives "".
        String setting = answer.getJSONObject("data").getString("setting");
        return new JSONObject(setting.isEmpty() ? "{}" : setting);
    }

    @Test
    public void profileUploadsTheNicknameAndTheCroppedPicture() throws Exception {
        logIn("2021001", "gonggong123");
        com.soldelix.gonggong.Activity.Profile.Main profile = open(com.soldelix.gonggong.Activity.Profile.Main.class).get();
        final EditText nickname = profile.findViewById(R.id.me_nikename);
        // The form stays disabled until the profile has loaded from the stub server.
        until(() -> nickname.isEnabled());
        assertEquals("张三", nickname.getText().toString());

        profile.findViewById(R.id.me_header).performClick();
        // Robolectric records started activities without running them, so ClipImage is built from
        // the recorded intent.
        ClipImage clip = Robolectric.buildActivity(ClipImage.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        Intent picker = shadowOf(clip).getNextStartedActivityForResult().intent;
        // The stub avatar file is returned as the picture the picker chose.
        shadowOf(clip).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/server/data/files/img/avatar.png"))));
        clip.findViewById(R.id.clip_button).performClick();
        assertTrue(clip.isFinishing());
        assertNotNull(app.background);

        nickname.setText("新昵称");
        profile.findViewById(R.id.me_modify_button).performClick();
        // The screen finishes only after the upload answer. The stored user info then carries the
        // new nickname, and img holds the server's path for the saved picture.
        until(profile::isFinishing);
        JSONObject info = new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data");
        assertEquals("新昵称", info.getString("nickname"));
        assertTrue(info.getString("img").contains("/files/avatar/"));
    }

    @Test
    public void profileUnlocksTheFormForARetryWhenTheUploadFails() throws Exception {
        logIn("2021001", "gonggong123");
        com.soldelix.gonggong.Activity.Profile.Main profile = open(com.soldelix.gonggong.Activity.Profile.Main.class).get();
        final EditText nickname = profile.findViewById(R.id.me_nikename);
        final TextView submit = profile.findViewById(R.id.me_modify_button);
        until(() -> nickname.isEnabled());
        String submitText = submit.getText().toString();

        // With the server stopped the upload fails, so the screen must re-enable the form, restore
        // the button text and stay open for a retry.
        LoggedInUser.stopServer();
        nickname.setText("新昵称");
        submit.performClick();
        until(() -> submit.isEnabled());
        assertTrue(nickname.isEnabled());
        assertTrue(profile.findViewById(R.id.me_header).isEnabled());
        assertEquals(submitText, submit.getText().toString());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void bindPassportAsksForEachFieldThenBindsTheAccount() throws Exception {
        // Credentials are set directly instead of through logIn, because the unbound account has
        // no token yet.
        app.settings.setUsername("2021003");
        app.settings.setPassword(AppUtils.encodePassword("wangwu3"));
        BindPassport bind = open(BindPassport.class).get();
        // A click with a field still empty only shows that field's toast, library password first
        // and then phone. The third click binds and finishes.
        bind.findViewById(R.id.bind_bindbutton).performClick();
        assertTrue(toast(R.string.bind_alert_library));
        ((EditText) bind.findViewById(R.id.bind_library_password)).setText("lib003");
        bind.findViewById(R.id.bind_bindbutton).performClick();
        assertTrue(toast(R.string.bind_alert_phone));
        ((EditText) bind.findViewById(R.id.bind_phone)).setText("13800000003");
        bind.findViewById(R.id.bind_bindbutton).performClick();
        until(bind::isFinishing);
        assertTrue(toast(R.string.bind_bind_ok));
        LoggedInUser.await(new LoggedInUser.Call() {  // login fails with code 9 before binding
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
    }

    @Test
    public void aboutChecksForAnUpdateDownloadsAndInstallsIt() throws Exception {
        AboutMe about = open(AboutMe.class).get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_updatebutton).performClick();
        // The check is asynchronous; the dialog's message is the server's note for the update.
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());

        // Permissions are granted before confirming, so this path skips the permission request
        // covered by the next test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public Download folder lies inside external storage (FileProvider's root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so the download is enqueued before the shadow is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/update/gonggong.apk"));
        // Completing the request on the shadow and sending the broadcast should make AboutMe start
        // an install intent with the APK MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        until(() -> {
            Intent next = shadowOf(about).peekNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
        assertTrue(toast(R.string.about_install_update));
    }

    @Test
    public void aboutAsksAgainForStorageDeniedBeforeAndInstallsASecondDownloadOnce() throws Exception {
        AboutMe about = open(AboutMe.class).get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Round 0 has no storage permission, so it must toast and request READ_EXTERNAL_STORAGE,
        // and then grants both permissions. Rounds 1 and 2 each download, which gives the count of
        // 2 below.
        for (int i = 0; i < 3; i++) {
            final Dialog before = ShadowDialog.getLatestDialog();
            about.findViewById(R.id.about_updatebutton).performClick();
            // Waiting for a dialog other than the previous one makes each round confirm its own
            // new dialog.
            until(() -> ShadowDialog.getLatestDialog() != before);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (i > 0) continue;
            assertTrue(toast(R.string.about_nopermission));
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        }
        assertEquals(2, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // one completion receiver, so a completed download is installed once
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(AboutMe.class.getName() + "$")).count());
    }

    @Test
    public void eatestStopsItsSpinnerWhenTheUploadListFailsAndAPullRetries() throws Exception {
        // A one-element array lets the lambda keep a count. Because && short-circuits, only
        // upload-list requests increment it.
        final int[] listCalls = {0};
        ActivityController<EATEST> controller = Robolectric.buildActivity(EATEST.class, new Intent(app, EATEST.class));
        // The client is replaced before setup so the first requests already pass through the
        // interceptor.
        java.lang.reflect.Field client = EATEST.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        // the site answers the first upload list with an error page, and the next one in full
        client.set(controller.get(), new okhttp3.OkHttpClient.Builder().addInterceptor(chain -> {
            // Trace: on the first list call 0 > 0 is false and the counter becomes 1, so the
            // answer is 404. On the second call 1 > 0 is true, giving 200 with one video. Every
            // other path gets 404.
            boolean answered = chain.request().url().encodedPath().contains("getSubmitVideos") && listCalls[0]++ > 0;
            return new okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1)
                    .code(answered ? 200 : 404).message(answered ? "OK" : "Not Found")
                    .body(okhttp3.ResponseBody.create(null, answered ? "{\"status\":true,\"data\":{\"vlist\":[{\"pic\":\"//i0/p.jpg\",\"title\":\"t\",\"description\":\"d\",\"length\":\"01:00\"}]}}" : ""))
                    .build();
        }).build());
        EATEST eatest = controller.setup().get();
        final android.support.v4.widget.SwipeRefreshLayout swipe = eatest.findViewById(R.id.eatest_swipe);
        until(() -> !swipe.isRefreshing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unexpected code"));

        // The listener is taken from the private field and called directly, as a pull would call
        // it.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        final android.support.v7.widget.RecyclerView list = eatest.findViewById(R.id.eatest_recyclerView);
        // The retry gets the 200 answer, so the adapter holds the single vlist entry and the
        // spinner stops again.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && !swipe.isRefreshing());
    }

    @Test
    public void alertSettingsSwitchSmsOnTheServerAndKeepTheNumbers() throws Exception {
        logIn("2021001", "gonggong123");
        notice = Robolectric.buildService(Notice.class).create();
        ActivityController<AlertSetting> controller = open(AlertSetting.class);
        AlertSetting alert = controller.get();
        final SwitchCompat sms = alert.findViewById(R.id.setting_alert_library_sms_switch);
        // The switch is enabled once the SMS status has loaded; the stub server starts with SMS
        // on.
        until(sms::isEnabled);
        assertTrue(sms.isChecked());
        sms.performClick();
        until(() -> toast(R.string.me_library_sms_off_ok));
        // A direct API call proves the server changed, not just the screen.
        assertEquals(0, LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.getLibrarySmsStatus(h); }
        }).getInt("status"));

        ((EditText) alert.findViewById(R.id.setting_alert_course)).setText("25");
        alert.findViewById(R.id.setting_alert_once_switch).performClick();
        alert.findViewById(R.id.setting_alert_button).performClick();
        // Saving closes the screen at once, while the server copy is only awaited afterwards with
        // until.
        assertTrue(alert.isFinishing());
        AlertSetting again = open(AlertSetting.class).get();
        assertEquals("25", ((EditText) again.findViewById(R.id.setting_alert_course)).getText().toString());
        assertFalse(((SwitchCompat) again.findViewById(R.id.setting_alert_once_switch)).isChecked());
        until(() -> serverSettings().optString("alert_course").contains("25"));
    }

    @Test
    public void otherSettingsUploadSyncAndReturn36() throws Exception {
        logIn("2021001", "gonggong123");
        notice = Robolectric.buildService(Notice.class).create();
        OtherSetting other = open(OtherSetting.class).get();
        other.findViewById(R.id.setting_other_uploadSync).performClick();
        until(() -> toast(R.string.setting_other_label_syncupok));

        other.findViewById(R.id.setting_other_exam_switch).performClick();
        other.findViewById(R.id.setting_other_button).performClick();
        // 36 goes back as the result code. Because the reopened exam switch is off, the single
        // toggle must have started from on.
        assertEquals(36, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
        assertFalse(((SwitchCompat) open(OtherSetting.class).get().findViewById(R.id.setting_other_exam_switch)).isChecked());
    }

    @Test
    public void themeSettingAppliesTheThemeAndKeepsIt() throws Exception {
        logIn("2021001", "gonggong123");
        ThemeSetting theme = open(ThemeSetting.class).get();
        // One click must recolour the swatch text, the status bar and the theme's colorPrimary,
        // and store "blue" locally at once.
        theme.findViewById(R.id.setting_theme_blue).performClick();
        int blue = app.getResources().getColor(R.color.colorGongGongPrimary_blue);
        assertEquals(blue, ((TextView) theme.findViewById(R.id.setting_theme_blue)).getCurrentTextColor());
        assertEquals(blue, theme.getWindow().getStatusBarColor());
        TypedValue primary = new TypedValue();
        theme.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(blue, primary.data);
        assertEquals("blue", app.settings.getSettingValue(R.string.SETTING_THEME));
        until(() -> "blue".equals(serverSettings().optString("setting_theme")));
    }

    @Test
    public void debugShowsTheThemeAndEatestOpensWithoutItsSite() throws Exception {
        DebugActivity debug = open(DebugActivity.class).get();
        debug.findViewById(R.id.create_db).performClick();
        // The create_db button toasts the current theme name.
        assertEquals(app.theme, ShadowToast.getTextOfLatestToast());
        EATEST eatest = open(EATEST.class).get();
        assertEquals("UID:219486571", ((TextView) eatest.findViewById(R.id.eatest_vmid)).getText().toString());
    }
}
