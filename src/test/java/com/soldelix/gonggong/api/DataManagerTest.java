/*
 * Exercises DataManager against the replacement server with a logged-in user. A first fetch of the
 * course table answers through the registered callback. A second fetch within the freshness
 * interval reads the stored copy, and a stored copy that is not JSON fails with -3102 under the
 * DATA_COURSE flag. After unbinding, a plain fetch of the official timers is not answered at once,
 * while fetchWithOptions with its extra true does answer. Got records whatever reached it and
 * exposes done for LoggedInUser.until to poll.
 */
package com.soldelix.gonggong.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** DataManager's rules: load once, then the stored copy; a broken copy; guests. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    static class Got implements ResponseHandler {
        volatile JSONObject answer;
        /**
         * These fields are volatile because the handler may write them off the test thread while
         * until polls.
         */
        volatile int flag, code;
        volatile boolean done;
        public void onSuccess(JSONObject object) { answer = object; done = true; }
        public void onFailure(int step, int responseCode, String content) { flag = step; code = responseCode; done = true; }
        Callable<Boolean> isDone() {
            return new Callable<Boolean>() { public Boolean call() { return done; } };
        }
    }

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    @Test
    public void loadsThenServesTheStoredCopyAndKeepsGuestsOut() throws Exception {
        GongGong app = LoggedInUser.logIn("2021001", "gonggong123");
        Got course = new Got();
        app.dataManager.addCallback(R.string.DATA_COURSE, course);
        app.dataManager.fetch(R.string.DATA_COURSE, false);
        LoggedInUser.until(course.isDone());
        assertNotNull(course.answer.getJSONObject("data"));

        // Within the freshness interval the stored copy is read, not loaded: a broken one is -3102.
        app.settings.saveTimedValue(R.string.DATA_COURSE, "broken");
        // done is reset before the refetch, or until would return at once on the earlier answer.
        course.done = false;
        app.dataManager.fetch(R.string.DATA_COURSE, false);
        LoggedInUser.until(course.isDone());
        assertEquals(-3102, course.code);
        assertEquals(R.string.DATA_COURSE, course.flag);

        app.settings.setBind(false);
        Got timers = new Got();
        app.dataManager.addCallback(R.string.DATA_OFFICALTIMER, timers);
        app.dataManager.fetch(R.string.DATA_OFFICALTIMER, true);
        // This is checked immediately, with no waiting, right after the unbound fetch.
        assertFalse(timers.done);
        app.dataManager.fetchWithOptions(R.string.DATA_OFFICALTIMER, true, true);
        LoggedInUser.until(timers.isDone());
        assertNotNull(timers.answer.getJSONArray("data"));
    }
}
