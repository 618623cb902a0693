/*
 * Checks under Robolectric that the application comes up with its settings and data manager, and
 * that the launcher intent resolves to Loading. It also checks that the base style and, for every
 * name in colorGongGongTheme, its app_ style and both colors exist. The second test writes
 * per-user settings under one username and reads them back. It then switches usernames to show the
 * values stay with the first user.
 */
package com.soldelix.gonggong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.soldelix.gonggong.Activity.Loading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application and launcher, the theme styles and the per-user settings keys. */
@RunWith(RobolectricTestRunner.class)
public class GongGongAppTest {

    @Test
    public void applicationLauncherAndThemesResolve() {
        GongGong app = (GongGong) RuntimeEnvironment.getApplication();
        assertNotNull(app.settings);
        assertNotNull(app.dataManager);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo start = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(Loading.class.getName(), start.activityInfo.name);

        // getIdentifier answers 0 for a missing resource, so each lookup is checked against 0.
        assertNotEquals(0, app.getResources().getIdentifier("app", "style", app.getPackageName()));
        for (String theme : app.getResources().getStringArray(R.array.colorGongGongTheme)) {
            // The theme name is the failure message, so a missing style or color names the theme
            // it belongs to.
            assertNotEquals(theme, 0, app.getResources().getIdentifier("app_" + theme, "style", app.getPackageName()));
            assertNotEquals(theme, 0, app.getResources().getIdentifier("colorGongGongPrimary_" + theme, "color", app.getPackageName()));
            assertNotEquals(theme, 0, app.getResources().getIdentifier("colorGongGongNavSelected_" + theme, "color", app.getPackageName()));
        }
    }

    @Test
    public void perUserSettingsAreReadWhereTheyAreWritten() {
        GongGong app = (GongGong) RuntimeEnvironment.getApplication();
        app.settings.setUsername("2015551234");
        // Written through saveTimedValue, read under "<username>_" keys: both must be profile fields.
        app.settings.setCourseAlert(false, 20);
        // Disabling the alert with 20 minutes reads back as -20.
        assertEquals(-20, app.settings.getCourseAlertTime());
        app.settings.setSyncEnabled(false);
        assertTrue(!app.settings.isSyncEnabled());
        // The course alert has just been written, so within 60 it must not count as expired.
        assertTrue(!app.settings.isExpired(R.string.ALERT_COURSE, 60));
        // After the switch, the getter falls back to the integer resource default, which shows the
        // earlier value was keyed to the first user.
        app.settings.setUsername("2015559999");
        assertEquals(app.getResources().getInteger(R.integer.value_defaultCourseAlertTime), app.settings.getCourseAlertTime());
    }
}
