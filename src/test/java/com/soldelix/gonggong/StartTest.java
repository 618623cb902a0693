/*
 * Opens the app the way a user first does. It starts the replacement server on api_base_url's
 * port, builds Loading, and follows whichever activity it starts next; if that is the intro pager,
 * it taps the third indicator and the entry button to move on. On Main it touches the Me tab,
 * types credentials, presses log in and waits for the logged-in view. It then opens the
 * school-life tab and waits for the refresh toast. print walks each screen's visible views and
 * writes every non-empty text to standard output, leaving a record of what each screen showed.
 */
package com.soldelix.gonggong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelix.gonggong.Activity.Loading;
import com.soldelix.gonggong.Activity.LoadingTest;
import com.soldelix.gonggong.Activity.Main.Main;

import gonggong.server.GongGongServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The README's start: the replacement server, then the app from its launcher as a user opens it
 * (splash, intro pages, main screen), a log-in from the Me tab, and what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    @Test
    public void startFromTheLauncherAndLogIn() throws Exception {
        final GongGong app = (GongGong) RuntimeEnvironment.getApplication();
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));

        // setup drives the activity through create, start and resume, so print sees it as
        // displayed.
        print(Robolectric.buildActivity(Loading.class).setup().get());
        Intent next = LoadingTest.nextStarted(app);
        // Loading may start the intro pages or Main directly; only the intro path needs the extra
        // taps, and both paths leave next naming Main.
        if (next.getComponent().getClassName().equals(com.soldelix.gonggong.Activity.Show.Main.class.getName())) {
            Activity show = Robolectric.buildActivity(com.soldelix.gonggong.Activity.Show.Main.class, next).setup().get();
            print(show);
            ((ViewGroup) show.findViewById(R.id.show_indicator)).getChildAt(2).performClick();
            // Idling lets the page change posted by the indicator click run before the entry
            // button is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            show.findViewById(R.id.show_entry).performClick();
            next = LoadingTest.nextStarted(app);
        }
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        final Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        print(main);

        long now = SystemClock.uptimeMillis();
        // The tab is reached by dispatching an ACTION_UP MotionEvent at (1,1), with both its down
        // and event times set to now.
        main.findViewById(R.id.nav_me).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.main_login_input_username)).setText("2021001");
        ((EditText) main.findViewById(R.id.main_login_input_password)).setText("gonggong123");
        main.findViewById(R.id.main_login_loginbutton).performClick();
        // Logging in answers asynchronously, so the looper is run until main_me_login can be
        // found.
        LoadingTest.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.main_me_login) != null;
            }
        });
        now = SystemClock.uptimeMillis();
        main.findViewById(R.id.nav_schoollife).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The success_refresh toast is the sign that the school-life tab's request has been
        // answered.
        LoadingTest.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.success_refresh));
            }
        });
        print(main);
    }

    /** Prints the screen's name and the text of each view that shows. */
    private static void print(Activity activity) {
        // Idling first lets layout and posted work finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden
        // children never print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in index order, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
