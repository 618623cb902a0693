package com.soldelix.gonggong.Activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import gonggong.server.GongGongServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the screen tests: the replacement server runs on the app's api_base_url, and logIn leaves
 * the settings as Login does after a successful login.
 */
public abstract class ServerUser {
    protected GongGong app;

    @Before
    public void startServer() throws Exception {
        app = (GongGong) RuntimeEnvironment.getApplication();
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));
    }

    @After
    public void stopServer() throws Exception {
        LoggedInUser.stopServer();
    }

    protected void logIn(String sid, String password) throws Exception {
        app.settings.setUsername(sid);
        app.settings.setPassword(AppUtils.encodePassword(password));
        final boolean[] done = {false};
        new GongGongApi(app).login(new ResponseHandler() {
            public void onSuccess(JSONObject object) { done[0] = true; }
            public void onFailure(int step, int code, String content) { }
        });
        until(() -> done[0]);
        app.settings.setBind(true);
    }

    /** Runs the main looper (answers are posted to it) until the condition holds, 10 s at most. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** The row view the list's adapter makes for position (headers count). */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Today plus days, as the replacement server resolves its "@today" dates. */
    protected static String day(int days, String format) {
        return new java.text.SimpleDateFormat(format).format(new java.util.Date(System.currentTimeMillis() + days * 86400000L));
    }
}
