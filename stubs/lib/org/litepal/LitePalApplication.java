/*
 * Stand-in for LitePal's org.litepal.LitePalApplication (LitePal is not served by any Maven
 * repository). Only the members the app calls: initialize keeps the context the database is
 * opened with.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
