package com.soldelix.gonggong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The AppUtils rules that the start-up, update, notice and reminder jobs rest on. */
public class AppUtilsTest {

    @Test
    public void versionRules() {
        // GongGong migrates the login type when the stored version is "" (first run after upgrade).
        assertTrue(AppUtils.isVersionUpdated("", "1.0"));
        assertFalse(AppUtils.isVersionUpdated("1.0", "1.0"));
        assertTrue(AppUtils.isNewerVersion("1.1.0.20161224_Beta", "1.1.0.20161224_Beta.1"));
        assertTrue(AppUtils.isNewerVersion("1.9", "1.10"));
        assertFalse(AppUtils.isNewerVersion("1.2", "1.1.9"));
        assertFalse(AppUtils.isNewerVersion("1.0", "1.0"));
    }

    @Test
    public void filterRules() {
        assertTrue(AppUtils.matchesFilter("", "2015551234"));
        assertTrue(AppUtils.matchesFilter("2014,2015", "2015551234"));
        assertFalse(AppUtils.matchesFilter("2014|2016", "2015551234"));
    }

    @Test
    public void dayAndMinuteOffsets() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(1, AppUtils.daysSince(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime())));
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(-1, AppUtils.daysSince(new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(day.getTime()), "yyyy/MM/dd"));

        // A course starting in 10 minutes is 10 minutes ahead: the reminder window is offset <= 0.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = minute < 1420 ? minute + 10 : minute - 10;
        String range = String.format(Locale.CHINA, "%02d:%02d~23:59", start / 60, start % 60);
        assertEquals(minute - start, AppUtils.getMinuteOffset(range), 1);
        assertEquals("08:00", AppUtils.sectionStartTime(1));
    }
}
