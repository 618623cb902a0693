/*
 * Robolectric tests for application start: the splash screen, the intro pages shown after a
 * version change, the exit broadcast and the boot receiver. Before each test a local
 * GongGongServer is started on the port of api_base_url with the data under stubs/server/data, and
 * LoggedInUser.stopServer runs after each. It also defines the static until and nextStarted
 * helpers that MainTest imports. nextStarted is built on until, and it takes each started Intent
 * out of the queue, so successive calls return successive activities.
 */
package com.soldelix.gonggong.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Service.Notice;

import gonggong.server.GongGongServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The start: the application, the splash screen, the intro pages, the exit broadcast, the receiver. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    private GongGong app;

    @Before
    public void setUp() throws Exception {
        app = (GongGong) RuntimeEnvironment.getApplication();
        // The port comes from the app's configured base URL, so the app's own requests reach this
        // local server without any change to the app.
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));
    }

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    /** Runs the main looper (and its clock) until the condition holds or 15 s of real time pass. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so a condition that already holds causes no
        // clock movement at all.
        boolean reached = false;
        for (int i = 0; i < 1500 && !(reached = condition.call()); i++) {
            // Each round moves the main looper's clock 100 ms, so 1500 rounds cover up to 150 s of
            // looper time, which lets delayed posts and timeouts fire.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The real sleep gives background threads, such as HTTP calls to the local server,
            // time to answer.
            Thread.sleep(10);
        }
        assertTrue("condition not reached", reached);
    }

    /** The next activity the app started, waited for. */
    public static Intent nextStarted(final GongGong app) throws Exception {
        // A one-element array carries the Intent out of the anonymous Callable, which can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the Intent it returns, so an Intent not taken
                // here stays queued for the next call.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    @Test
    public void freshInstallShowsTheIntroOnceThenTheMainScreen() throws Exception {
        // Robolectric starts a fresh application, and its versionChanged flag is expected set,
        // which makes the splash screen open the intro.
        assertTrue(app.versionChanged);
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        // The expected year is the larger of the clock's year and copy_min_year; with a clock year
        // below the minimum, the minimum is what must appear.
        int year = Math.max(Calendar.getInstance().get(Calendar.YEAR), app.getResources().getInteger(R.integer.copy_min_year));
        assertTrue(((TextView) loading.findViewById(R.id.copy_right)).getText().toString().contains(String.valueOf(year)));

        Intent intro = nextStarted(app);
        assertEquals(com.soldelix.gonggong.Activity.Show.Main.class.getName(), intro.getComponent().getClassName());
        com.soldelix.gonggong.Activity.Show.Main show = Robolectric.buildActivity(com.soldelix.gonggong.Activity.Show.Main.class, intro).setup().get();
        show.onBackPressed();
        // Back on the intro is swallowed; the screen does not finish.
        assertFalse(show.isFinishing());
        ((LinearLayout) show.findViewById(R.id.show_indicator)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) show.findViewById(R.id.show_viewpager)).getCurrentItem());
        show.findViewById(R.id.show_entry).performClick();
        Intent main = nextStarted(app);
        assertEquals(com.soldelix.gonggong.Activity.Main.Main.class.getName(), main.getComponent().getClassName());
        assertTrue(show.isFinishing());

        Robolectric.buildActivity(com.soldelix.gonggong.Activity.Main.Main.class, main).setup();
        // A second splash after the intro goes straight to Main, so the intro appears only once.
        Robolectric.buildActivity(Loading.class).setup();
        assertEquals(com.soldelix.gonggong.Activity.Main.Main.class.getName(), nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void splashWithTheServerDownOpensTheMainScreenOnlyOnce() throws Exception {
        // With the server stopped, every request of the splash screen fails.
        LoggedInUser.stopServer();
        app.versionChanged = false;
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        assertEquals(com.soldelix.gonggong.Activity.Main.Main.class.getName(), nextStarted(app).getComponent().getClassName());
        // the failed request left after 1000 ms; run the clock past the loading delay timer too
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(app.getResources().getInteger(R.integer.value_loadingDelayTime)));
        assertTrue(loading.isFinishing());
        // A null here proves the delay timer did not start a second Main after the failed request
        // had already started one.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loggedInSplashReportsTheUpdateAndAnExpiredSession() throws Exception {
        app.settings.setUsername("2021001");
        app.settings.setPassword(AppUtils.encodePassword("gonggong123"));
        app.settings.setBind(true);
        // A stale token forces the bound user's automatic login, which fails here, and the
        // expected toasts report that failure and the update.
        app.settings.saveTimedValue(R.string.TOKEN_PASS, "stale");
        app.versionChanged = false;
        Robolectric.buildActivity(Loading.class).setup();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // showedToast searches every toast shown, so both messages are found whatever
                // their order.
                return ShadowToast.showedToast(app.getString(R.string.load_login_fail))
                        && ShadowToast.showedToast(app.getString(R.string.load_hasupdate));
            }
        });
        // The failed login leaves the stored token empty.
        assertEquals("", app.settings.getSettingValue(R.string.TOKEN_PASS));
        assertTrue(app.skinChanged);
        assertEquals(com.soldelix.gonggong.Activity.Main.Main.class.getName(), nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void exitBroadcastClosesEveryActivity() throws Exception {
        app.versionChanged = false;
        com.soldelix.gonggong.Activity.Main.Main main = Robolectric.buildActivity(com.soldelix.gonggong.Activity.Main.Main.class).setup().get();
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        // Delivery is queued on the main looper, so the idle that follows is what reaches every
        // open activity.
        app.sendBroadcast(new Intent(GongGongActivity.EXIT_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void noticeReceiverRestartsTheNoticeServiceAfterBoot() throws Exception {
        // resourceIds is seeded and noticeService cleared, so the test can see that the receiver
        // empties the map and starts the service again.
        app.resourceIds.put("course", 1);
        app.noticeService = null;
        // The package makes the boot broadcast explicit to this app, so its manifest receiver gets
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.resourceIds.isEmpty());
        Intent started;
        // Services started earlier are skipped until Notice appears; running out of started
        // services fails the assertNotNull.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
        } while (!started.getComponent().getClassName().equals(Notice.class.getName()));
    }
}
