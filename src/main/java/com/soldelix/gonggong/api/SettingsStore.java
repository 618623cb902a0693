/*
 * Keeps the app's settings in one private SharedPreferences file: login credentials, per-user
 * alert and feature switches stored as small JSON strings, radio cache and download bookkeeping,
 * notice id lists, and the user-info and settings blobs used for sync. Keys listed in the
 * USER_PROFILE array get the current username as a prefix, so the username must be stored before
 * per-user values are read or written. saveTimedValue pairs a value with a TIME_ timestamp that
 * isStale and isExpired later read. Every write commits at once through one shared editor.
 * exportSettings packs the per-user switches into the user-info blob, and restoreSettings writes
 * them back from an object whose data.setting holds that string.
 */
package com.soldelix.gonggong.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.model.ProgramParser;
import com.soldelix.gonggong.model.RadioProgram;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is kept for the object's life and reused by every setter; each setter commits
     * right away, so no edits are left pending between calls.
     */
    private SharedPreferences.Editor editor;
    /**
     * Used by setOldLoginType to mirror the login type into the application's notifyEnabled field,
     * and by putUserInfo through app.settings.
     */
    private GongGong app;

    public SettingsStore(Context context) {
        this.context = context;
        // The cast requires the application object to be a GongGong; any other application class
        // throws ClassCastException here.
        this.app = (GongGong) this.context.getApplicationContext();
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from the SETING_FILE string
        // resource.
        this.prefs = this.context.getSharedPreferences(context.getString(R.string.SETING_FILE), 0);
        this.editor = prefs.edit();
    }

    // Profile fields are stored under a key prefixed with the current username.
    public boolean isProfileField(String field) {
        // Linear scan over the USER_PROFILE string array on every call; setCounter, getCounter,
        // saveTimedValue, getSettingValue, isStale and isExpired all call this to decide whether
        // to add the username prefix.
        String[] fields = context.getResources().getStringArray(R.array.USER_PROFILE);
        boolean isProfile = false;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(field)) {
                isProfile = true;
                break;
            }
        }
        return isProfile;
    }

    public void setUsername(String value) {
        // Username, password and download path are global keys without the username prefix, so
        // they survive a change of user, and getUsername itself reads this key.
        editor.putString(context.getString(R.string.USERNAME), value);
        editor.commit();
    }

    public void setPassword(String value) {
        editor.putString(context.getString(R.string.PASSWORD_EDU), value);
        editor.commit();
    }

    public void setRadioDownloadPath(String value) {
        editor.putString(context.getString(R.string.PATH_RADIO_DOWNLOAD), value);
        editor.commit();
    }

    public String getUsername() {
        // Returns "" when nothing is stored, and per-user keys built from it then begin with a
        // bare underscore.
        return prefs.getString(context.getString(R.string.USERNAME), "");
    }

    public String getPassword() {
        return prefs.getString(context.getString(R.string.PASSWORD_EDU), "");
    }

    public String getDownloadPath() {
        // A stored path that no longer exists on disk is swapped for the default for this call
        // only; the stored value is not rewritten, and the default path itself is not checked.
        String path = prefs.getString(context.getString(R.string.PATH_RADIO_DOWNLOAD), AppUtils.getDefaultDownloadPath());
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            path = AppUtils.getDefaultDownloadPath();
        }
        return path;
    }

    // A negative alert time means the alert is disabled.
    public int getCourseAlertTime() {
        try {
            // The key gets the username prefix directly, not through isProfileField, so it matches
            // the key setCourseAlert writes through saveTimedValue only when ALERT_COURSE is
            // listed in USER_PROFILE.
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.ALERT_COURSE), "");
            if (settings.isEmpty()) {
                // With nothing stored the alert counts as on, and its time comes from the
                // value_defaultCourseAlertTime integer resource.
                settings = "{\"status\":1,\"time\":" + context.getResources().getInteger(R.integer.value_defaultCourseAlertTime) + "}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            int time = settingsJson.getInt("time");
            // The sign carries the switch: {"status":1,"time":20} returns 20 and
            // {"status":0,"time":20} returns -20.
            if (settingsJson.getInt("status") == 1) {
                return time;
            } else {
                return -time;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the stored text is not valid JSON or lacks an int status or time.
        return 0;
    }

    public void setCourseAlert(boolean status, int time) {
        try {
            JSONObject settingsJson = new JSONObject();
            // Written in the same status and time shape the getter parses, with status stored as 1
            // or 0 rather than as a boolean.
            settingsJson.put("status", status ? 1 : 0);
            settingsJson.put("time", time);
            saveTimedValue(R.string.ALERT_COURSE, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTimerAlertTime() {
        try {
            // Same scheme as getCourseAlertTime under ALERT_TIMER, with
            // value_defaultTimerAlertTime as the time when nothing is stored.
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.ALERT_TIMER), "");
            if (settings.isEmpty()) {
                settings = "{\"status\":1,\"time\":" + context.getResources().getInteger(R.integer.value_defaultTimerAlertTime) + "}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            int time = settingsJson.getInt("time");
            if (settingsJson.getInt("status") == 1) {
                return time;
            } else {
                return -time;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setTimerAlert(boolean status, int time) {
        try {
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("status", status ? 1 : 0);
            settingsJson.put("time", time);
            saveTimedValue(R.string.ALERT_TIMER, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLibraryAlertTime() {
        try {
            // Same scheme as getCourseAlertTime under ALERT_LIBRARY, with
            // value_defaultLibraryAlertTime as the time when nothing is stored.
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.ALERT_LIBRARY), "");
            if (settings.isEmpty()) {
                settings = "{\"status\":1,\"time\":" + context.getResources().getInteger(R.integer.value_defaultLibraryAlertTime) + "}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            int time = settingsJson.getInt("time");
            if (settingsJson.getInt("status") == 1) {
                return time;
            } else {
                return -time;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setLibraryAlert(boolean status, int time) {
        try {
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("status", status ? 1 : 0);
            settingsJson.put("time", time);
            saveTimedValue(R.string.ALERT_LIBRARY, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOnceAlert(boolean status) {
        try {
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("status", status ? 1 : 0);
            // Stores only a status field, since isOnceAlertEnabled reads no time.
            saveTimedValue(R.string.ALERT_ONCE, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnceAlertEnabled() {
        try {
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.ALERT_ONCE), "");
            if (settings.isEmpty()) {
                settings = "{\"status\":1}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            if (settingsJson.getInt("status") == 1) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Nothing stored means enabled, and unlike isSyncEnabled and the timer switches,
        // unparsable JSON here also reports enabled.
        return true;
    }

    public void clearCredentials() {
        // Removes the username, password, both session ids, the pass token and the bind flag in
        // one commit; keys prefixed with the old username stay in the file.
        editor.remove(context.getString(R.string.USERNAME));
        editor.remove(context.getString(R.string.PASSWORD_EDU));
        editor.remove(context.getString(R.string.SESSION_ID_ECARD));
        editor.remove(context.getString(R.string.SESSION_ID_EDU));
        editor.remove(context.getString(R.string.TOKEN_PASS));
        editor.remove(context.getString(R.string.IS_BIND));
        editor.commit();
    }

    public boolean isLoggedIn() {
        String username = prefs.getString(context.getString(R.string.USERNAME), "");
        String password = prefs.getString(context.getString(R.string.PASSWORD_EDU), "");
        // All three must hold: a non-empty username, a non-empty password and IS_BIND set to true
        // by setBind; clearCredentials removes all of them, so this is false right after it.
        return !username.isEmpty() && !password.isEmpty() && prefs.getBoolean(context.getString(R.string.IS_BIND), false);
    }

    public boolean isSyncEnabled() {
        try {
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.SETTING_SYNC), "");
            if (settings.isEmpty()) {
                settings = "{\"status\":1}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            // An empty value counts as on, but any status other than 1, or unparsable JSON, falls
            // through to false.
            if (settingsJson.getInt("status") == 1) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isOfficialTimerEnabled() {
        try {
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.SETTING_OFFICALTIMER), "");
            if (settings.isEmpty()) {
                settings = "{\"status\":1}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            // Same on-by-default, off-on-error rule as isSyncEnabled.
            if (settingsJson.getInt("status") == 1) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isExamTimerEnabled() {
        try {
            String settings = prefs.getString(getUsername() + "_" + context.getString(R.string.SETTING_EXAMTIMER), "");
            if (settings.isEmpty()) {
                settings = "{\"status\":1}";
            }
            JSONObject settingsJson = new JSONObject(settings);
            // Same on-by-default, off-on-error rule as isSyncEnabled.
            if (settingsJson.getInt("status") == 1) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setSyncEnabled(boolean status) {
        try {
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("status", status ? 1 : 0);
            saveTimedValue(R.string.SETTING_SYNC, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSyncMode(String mode) {
        // A plain string under the username-prefixed key, written without a TIME_ timestamp, so
        // isStale never has a save time for it.
        editor.putString(getUsername() + "_" + context.getString(R.string.SYNC_MODE), mode);
        editor.commit();
    }

    public String getSyncMode() {
        return prefs.getString(getUsername() + "_" + context.getString(R.string.SYNC_MODE), "");
    }

    public void setOfficialTimer(boolean status) {
        try {
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("status", status ? 1 : 0);
            saveTimedValue(R.string.SETTING_OFFICALTIMER, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setExamTimer(boolean status) {
        try {
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("status", status ? 1 : 0);
            saveTimedValue(R.string.SETTING_EXAMTIMER, settingsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBind(boolean status) {
        editor.putBoolean(context.getString(R.string.IS_BIND), status);
        editor.commit();
    }

    public void setFirstLoginDone() {
        // Stores the text "false"; isFirstLogin checks only for emptiness, so any stored value,
        // this one included, means the first login is over.
        saveTimedValue(R.string.STATUS_FIRSTLOGIN_LOCAL, "false");
    }

    public boolean isFirstLogin() {
        String firstlogin = getSettingValue(R.string.STATUS_FIRSTLOGIN_LOCAL);
        return firstlogin.isEmpty();
    }

    public void setCounter(int idx, int value) {
        String key = context.getString(idx);
        // For a profile key K and user U the int lives under COUNTER_U_K; the COUNTER_ prefix
        // keeps it apart from a string saved under the plain key, and a missing counter reads as
        // 0.
        key = isProfileField(key) ? getUsername() + "_" + key : key;
        editor.putInt("COUNTER_" + key, value);
        editor.commit();
    }

    public int getCounter(int idx) {
        String key = context.getString(idx);
        key = isProfileField(key) ? getUsername() + "_" + key : key;
        return prefs.getInt("COUNTER_" + key, 0);
    }

    // Stores the value together with the time it was saved.
    public void saveTimedValue(int idx, String value) {
        String key = context.getString(idx);
        key = isProfileField(key) ? getUsername() + "_" + key : key;
        editor.putString(key, value);
        // The timestamp goes in the same commit as the value, under TIME_ plus the resolved key,
        // so isStale and isExpired see when exactly this value was saved.
        editor.putLong("TIME_" + key, System.currentTimeMillis());
        editor.commit();
    }

    public String getSettingValue(int idx) {
        String key = context.getString(idx);
        // A missing key gives "", which isFirstLogin, isLoginTypeUnset and hasStoredUserInfo treat
        // as not set.
        key = isProfileField(key) ? getUsername() + "_" + key : key;
        return prefs.getString(key, "");
    }

    // True when the value was saved more than 30 minutes ago.
    public boolean isStale(int idx) {
        String key = context.getString(idx);
        key = isProfileField(key) ? getUsername() + "_" + key : key;
        // A key never saved through saveTimedValue has timestamp 0 and is therefore always
        // reported stale.
        long lastUpdate = prefs.getLong("TIME_" + key, 0);
        return (System.currentTimeMillis() - lastUpdate) > 1800000L;
    }

    // The time is given in seconds.
    public boolean isExpired(int idx, long time) {
        String key = context.getString(idx);
        key = isProfileField(key) ? getUsername() + "_" + key : key;
        long lastUpdate = prefs.getLong("TIME_" + key, 0);
        // The seconds are multiplied by 1000 as a long: isExpired(k, 3600) turns true once more
        // than 3,600,000 ms have passed since the save, and an unsaved key counts as saved at 0,
        // so it is expired.
        return (System.currentTimeMillis() - lastUpdate) > time * 1000;
    }

    /**
     * Today in the units of TimerItem.daysLeft (days from today's date), so timers with daysLeft at
     * most this value are due.
     */
    public int getToday() {
        // The date is formatted with the default locale and time zone before it goes to
        // AppUtils.daysSince, and the result is negated.
        return -AppUtils.daysSince(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    // The express guide page follows the synced SETTING_PLAN switch; a missing value counts as on.
    public boolean isExpressGuideEnabled() {
        // Only the exact text {"status":0} turns it off; any other text, including the same JSON
        // spaced differently or with extra fields, leaves the page on.
        return !getSettingValue(R.string.SETTING_PLAN).equals("{\"status\":0}");
    }

    public void setOldLoginType(boolean status) {
        // Sets the application's in-memory notifyEnabled flag to the same value.
        app.notifyEnabled = status;
        // The stored value is inverted: true stores "" and false stores "true", so
        // isLoginTypeUnset returns true after setOldLoginType(true) and false after
        // setOldLoginType(false).
        saveTimedValue(R.string.LOGIN_TYPE_OLD, status ? "" : "true");
    }

    public boolean isLoginTypeUnset() {
        String type = getSettingValue(R.string.LOGIN_TYPE_OLD);
        return type.isEmpty();
    }

    public void clearRadioCache() {
        File sdDir = Environment.getExternalStorageDirectory();
        // The cache is GongGong/RadioCache under the external storage root; mkdir creates only
        // this last directory, so it succeeds only if the GongGong parent already exists.
        File cachePathFile = new File(sdDir, "GongGong/RadioCache");
        if (!cachePathFile.exists()) {
            cachePathFile.mkdir();
        }
        // listFiles gives null when the directory is missing or unreadable, which the loop
        // condition handles; only direct children are deleted.
        File[] files = cachePathFile.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                files[i].delete();
            } catch (Exception e) {
            }
        }
        // The cached-id list is emptied even if some deletes failed.
        editor.putString(context.getString(R.string.RADIO_CACHE_LIST), "");
        editor.commit();
    }

    // Deletes the first cached file in the list and returns its length, or -1.
    public long removeOldestRadioCache() {
        File sdDir = Environment.getExternalStorageDirectory();
        File cachePathFile = new File(sdDir, "GongGong/RadioCache");
        if (!cachePathFile.exists()) {
            cachePathFile.mkdir();
        }
        // RADIO_CACHE_LIST holds id:size entries, each followed by a bar, oldest first because
        // addRadioCache appends; split drops the trailing empty piece, so "5:100|7:200|" gives two
        // entries.
        String[] cacheStrings = prefs.getString(context.getString(R.string.RADIO_CACHE_LIST), "").split("\\|");
        long length = -1;
        if (cacheStrings.length > 0) {
            String[] cacheInfo = cacheStrings[0].split(":");
            // With an empty list this looks for a file named ".temp" and returns -1 unless one
            // exists.
            File file = new File(cachePathFile, cacheInfo[0] + ".temp");
            if (file.exists()) {
                try {
                    // The returned value is the file's size on disk, not the size recorded in the
                    // list.
                    length = file.length();
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
        String newCacheString = "";
        // Rebuilds the list without its first entry, so "5:100|7:200|" becomes "7:200|"; the entry
        // is dropped even when its file was not found.
        for (int i = 1; i < cacheStrings.length; i++) {
            newCacheString += cacheStrings[i] + "|";
        }
        editor.putString(context.getString(R.string.RADIO_CACHE_LIST), newCacheString);
        editor.commit();
        return length;
    }

    public long getCachedRadioLength(int id) {
        String[] list = prefs.getString(context.getString(R.string.RADIO_CACHE_LIST), "").split("\\|");
        for (int i = 0; i < list.length; i++) {
            String[] info = list[i].split(":");
            // The id text must equal the part before the colon exactly; an empty list splits into
            // one empty entry that matches no id, giving -1, and with a repeated id the first
            // entry wins.
            if (info[0].equals(String.valueOf(id))) {
                // The size is parsed with Integer.parseInt and widened to long.
                return Integer.parseInt(info[1]);
            }
        }
        return -1;
    }

    public void addRadioCache(int id, long size) {
        String cacheString = prefs.getString(context.getString(R.string.RADIO_CACHE_LIST), "");
        // Appends without looking for an entry with the same id; new entries go last, which is why
        // removeOldestRadioCache removes the earliest one.
        editor.putString(context.getString(R.string.RADIO_CACHE_LIST), cacheString + id + ":" + size + "|");
        editor.commit();
    }

    public void setRadioCacheSize(int size) {
        editor.putInt(context.getString(R.string.RADIO_CACHE_SIZE), size);
        editor.commit();
    }

    public int getRadioCacheSize() {
        // Defaults when nothing is stored: cache size 100, night time 15, Wi-Fi only true and play
        // mode 1.
        return prefs.getInt(context.getString(R.string.RADIO_CACHE_SIZE), 100);
    }

    public int getRadioNightTime() {
        return prefs.getInt(context.getString(R.string.RADIO_NIGHT_TIME), 15);
    }

    public void setRadioNightTime(int time) {
        editor.putInt(context.getString(R.string.RADIO_NIGHT_TIME), time);
        editor.commit();
    }

    public boolean isRadioOnlyWifi() {
        return prefs.getBoolean(context.getString(R.string.RADIO_ONLYWIFI), true);
    }

    public void setRadioOnlyWifi(boolean status) {
        editor.putBoolean(context.getString(R.string.RADIO_ONLYWIFI), status);
        editor.commit();
    }

    public int getRadioPlayMode() {
        return prefs.getInt(context.getString(R.string.RADIO_PLAYMODE), 1);
    }

    public void setRadioPlayMode(int mode) {
        editor.putInt(context.getString(R.string.RADIO_PLAYMODE), mode);
        editor.commit();
    }

    public String getDownloadList() {
        // The list is a JSON object whose "radio" array holds each downloaded program's raw JSON;
        // an empty store reads as {}.
        return prefs.getString(context.getString(R.string.DOWNLOAD_LIST), "{}");
    }

    public void removeRadioDownload(int id, boolean deleteFile) {
        String downloadString = prefs.getString(context.getString(R.string.DOWNLOAD_LIST), "{}");
        try {
            JSONObject programsJson = new JSONObject(downloadString);
            if (programsJson.has("radio")) {
                JSONArray programs = programsJson.getJSONArray("radio");
                ArrayList<RadioProgram> list = new ProgramParser(programs).getItems();
                for (int i = 0; i < list.size(); i++) {
                    RadioProgram p = list.get(i);
                    if (p.id == id) {
                        // The file is id-title.mp3 under GongGong/RadioDownload in the current
                        // download path, built from the stored entry's title.
                        File f = new File(getDownloadPath() + "/GongGong/RadioDownload/" + id + "-" + p.title + ".mp3");
                        // With deleteFile false the entry leaves the list but the file stays on
                        // disk.
                        if (f.exists() && deleteFile) {
                            try {
                                f.delete();
                            } catch (Exception e) {
                            }
                        }
                        // The index comes from the parsed list but is applied to the JSON array.
                        // This relies on getItems keeping the array's order and count.
                        programs.remove(i);
                        // Only the first entry with this id is removed.
                        break;
                    }
                }
                // The list is written back whenever a radio array exists, even if no entry
                // matched; without one, nothing is written.
                programsJson.put("radio", programs);
                editor.putString(context.getString(R.string.DOWNLOAD_LIST), programsJson.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getDownloadedSize(int id) {
        String downloadString = prefs.getString(context.getString(R.string.DOWNLOAD_LIST), "{}");
        try {
            JSONObject programsJson = new JSONObject(downloadString);
            if (programsJson.has("radio")) {
                JSONArray programs = programsJson.getJSONArray("radio");
                for (int i = 0; i < programs.length(); i++) {
                    // Each element is parsed on its own with RadioProgram(json, true) rather than
                    // through ProgramParser; -1 means no match, no radio array or a parse error.
                    RadioProgram p = new RadioProgram(programs.getJSONObject(i), true);
                    if (p.id == id) {
                        return p.length;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // Replaces the stored entry with the same id, or appends a new one.
    public boolean saveRadioDownload(RadioProgram p) {
        boolean downloaded = false;
        String downloadString = prefs.getString(context.getString(R.string.DOWNLOAD_LIST), "{}");
        try {
            JSONObject programsJson = new JSONObject(downloadString);
            // loaded and length are copied into the raw JSON as strings, so the stored entry
            // carries the program's current progress and size.
            p.raw.put("loaded", String.valueOf(p.loaded));
            p.raw.put("size", String.valueOf(p.length));
            if (!programsJson.has("radio")) {
                programsJson.put("radio", new JSONArray());
            }
            JSONArray programs = programsJson.getJSONArray("radio");
            // The array is rebuilt from the parsed list in its current order: every entry with p's
            // id is replaced in place by p.raw, and a program not yet listed is appended at the
            // end.
            ArrayList<RadioProgram> list = new ProgramParser(programs).getItems();
            JSONArray newPrograms = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                RadioProgram program = list.get(i);
                if (program.id == p.id) {
                    newPrograms.put(p.raw);
                    downloaded = true;
                } else {
                    newPrograms.put(program.raw);
                }
            }
            if (!downloaded) {
                newPrograms.put(p.raw);
            }
            programsJson.put("radio", newPrograms);
            editor.putString(context.getString(R.string.DOWNLOAD_LIST), programsJson.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String[] getNoticeList() {
        // Entries are ids each followed by a bar; an empty list splits into one empty string, not
        // an empty array.
        return prefs.getString(context.getString(R.string.NOTICE_LIST), "").split("\\|");
    }

    public void clearNoticeList() {
        editor.putString(context.getString(R.string.NOTICE_LIST), "");
        editor.commit();
    }

    public void addNotice(int id) {
        String notice = prefs.getString(context.getString(R.string.NOTICE_LIST), "");
        // Appends without checking for duplicates.
        notice = notice + String.valueOf(id) + "|";
        editor.putString(context.getString(R.string.NOTICE_LIST), notice);
        editor.commit();
    }

    public boolean hasNewsNotice(int id) {
        String noticeList = prefs.getString(context.getString(R.string.NOTICE_NEWS), "");
        // Each id is wrapped as |id| so that a search cannot hit part of another id: after adding
        // 3 and 12 the text is "|3||12|", and a search for 1 looks for "|1|" and finds nothing.
        return noticeList.indexOf("|" + id + "|") > -1;
    }

    public void addNewsNotice(int id) {
        String noticeList = prefs.getString(context.getString(R.string.NOTICE_NEWS), "");
        if (noticeList.indexOf("|" + id + "|") == -1) {
            // An id already present is not added again, though the unchanged text is still written
            // back.
            noticeList = noticeList + "|" + id + "|";
        }
        editor.putString(context.getString(R.string.NOTICE_NEWS), noticeList);
        editor.commit();
    }

    public boolean hasWNotice(int id) {
        String noticeList = prefs.getString(context.getString(R.string.NOTICE_W), "");
        // Same |id| scheme as the news list, kept under the separate NOTICE_W key.
        return noticeList.indexOf("|" + id + "|") > -1;
    }

    public void addWNotice(int id) {
        String noticeList = prefs.getString(context.getString(R.string.NOTICE_W), "");
        if (noticeList.indexOf("|" + id + "|") == -1) {
            noticeList = noticeList + "|" + id + "|";
        }
        editor.putString(context.getString(R.string.NOTICE_W), noticeList);
        editor.commit();
    }

    // Only entries recorded today count as shown.
    public boolean isAlertShown(String cardId) {
        // DATA_ALERT_ONCE holds one JSON object: "time" as yyyyMMdd, plus one key per card id that
        // has been shown.
        String settings = getSettingValue(R.string.DATA_ALERT_ONCE);
        if (settings.isEmpty()) {
            settings = "{}";
        }
        try {
            JSONObject settingsJson = new JSONObject(settings);
            // The day string uses the default time zone, so the list counts as out of date from
            // local midnight.
            String time = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
            boolean todayList = true;
            if (settingsJson.has("time")) {
                todayList = settingsJson.getString("time").equals(time);
            }
            if (todayList) {
                // An object with no time field is treated as today's, yet reports nothing as
                // shown, because markAlertShown always writes a time.
                if (settingsJson.has("time")) {
                    if (settingsJson.has(cardId)) {
                        return true;
                    }
                }
            } else {
                // An object from an earlier day means nothing has been shown today, whatever card
                // ids it still holds.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void markAlertShown(String cardId) {
        String settings = getSettingValue(R.string.DATA_ALERT_ONCE);
        if (settings.isEmpty()) {
            settings = "{}";
        }
        try {
            JSONObject settingsJson = new JSONObject(settings);
            String time = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
            boolean todayList = true;
            if (settingsJson.has("time")) {
                todayList = settingsJson.getString("time").equals(time);
            }
            if (!todayList) {
                // On a new day the old card ids are dropped, so the stored object only holds the
                // current day's entries.
                settingsJson = new JSONObject();
            }
            settingsJson.put("time", time);
            settingsJson.put(cardId, 1);
            saveTimedValue(R.string.DATA_ALERT_ONCE, settingsJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCourseData() {
        try {
            // Needs DATA_USERINFO to hold JSON with a data object; an empty or invalid value
            // throws JSONException and nothing is saved.
            JSONObject dataJson = new JSONObject(getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data");
            // The three copies are saved one after another, each with its own commit, so if timer
            // or subscribe is missing, the copies already saved stay saved.
            saveTimedValue(R.string.DATA_COURSE_LOCAL, dataJson.getString("course"));
            saveTimedValue(R.string.DATA_TIMER_LOCAL, dataJson.getString("timer"));
            saveTimedValue(R.string.DATA_SUBSCRIBE_LOCAL, dataJson.getString("subscribe"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the log-in's user info is the newest copy of the courses, timers and subscriptions:
     * stored, and not yet copied into the local copies (saveCourseData) that uploads update.
     */
    public boolean hasStoredUserInfo() {
        return !getSettingValue(R.string.DATA_USERINFO).isEmpty() && getSettingValue(R.string.DATA_COURSE_LOCAL).isEmpty();
    }

    public JSONObject getUserInfoPayload() {
        // Returns code 0 and msg ok, with a data object that mirrors the course, timer and
        // subscribe fields saveCourseData reads, filled from the local copies; a missing copy
        // appears as an empty string.
        JSONObject userInfo = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            userInfo.put("code", 0);
            userInfo.put("msg", "ok");
            data.put("course", getSettingValue(R.string.DATA_COURSE_LOCAL));
            data.put("timer", getSettingValue(R.string.DATA_TIMER_LOCAL));
            data.put("subscribe", getSettingValue(R.string.DATA_SUBSCRIBE_LOCAL));
            userInfo.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    public void restoreSettings(JSONObject jsonObject) {
        try {
            JSONObject dataJson = jsonObject.getJSONObject("data");
            // data.setting must be a JSON string, the form exportSettings stores it in, so it is
            // parsed a second time here.
            JSONObject settingsJson = new JSONObject(dataJson.getString("setting"));
            // Only keys that are present get written, each with a fresh timestamp; absent keys
            // keep their local values, and the gonggong_version that exportSettings adds is not
            // read.
            if (settingsJson.has("card_school")) {
                saveTimedValue(R.string.CARD_SCHOOL, settingsJson.getString("card_school"));
            }
            if (settingsJson.has("card_find")) {
                saveTimedValue(R.string.CARD_FIND, settingsJson.getString("card_find"));
            }
            if (settingsJson.has("alert_course")) {
                saveTimedValue(R.string.ALERT_COURSE, settingsJson.getString("alert_course"));
            }
            if (settingsJson.has("alert_library")) {
                saveTimedValue(R.string.ALERT_LIBRARY, settingsJson.getString("alert_library"));
            }
            if (settingsJson.has("alert_timer")) {
                saveTimedValue(R.string.ALERT_TIMER, settingsJson.getString("alert_timer"));
            }
            if (settingsJson.has("alert_once")) {
                saveTimedValue(R.string.ALERT_ONCE, settingsJson.getString("alert_once"));
            }
            if (settingsJson.has("setting_officaltimer")) {
                saveTimedValue(R.string.SETTING_OFFICALTIMER, settingsJson.getString("setting_officaltimer"));
            }
            if (settingsJson.has("setting_examtimer")) {
                saveTimedValue(R.string.SETTING_EXAMTIMER, settingsJson.getString("setting_examtimer"));
            }
            if (settingsJson.has("setting_sync")) {
                saveTimedValue(R.string.SETTING_SYNC, settingsJson.getString("setting_sync"));
            }
            if (settingsJson.has("setting_plan")) {
                saveTimedValue(R.string.SETTING_PLAN, settingsJson.getString("setting_plan"));
            }
            if (settingsJson.has("setting_theme")) {
                saveTimedValue(R.string.SETTING_THEME, settingsJson.getString("setting_theme"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putUserInfo(String key, String value) {
        try {
            // Throws JSONException and changes nothing when no user info is stored yet.
            JSONObject userInfo = new JSONObject(getSettingValue(R.string.DATA_USERINFO));
            JSONObject data = userInfo.getJSONObject("data");
            data.put(key, value);
            userInfo.put("data", data);
            // Saves through app.settings rather than through this instance.
            app.settings.saveTimedValue(R.string.DATA_USERINFO, userInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String exportSettings() {
        JSONObject settingsJson = new JSONObject();
        // settings starts as "{}" and is replaced only after all eleven settings and the version
        // have been put, so a failure before that returns {}.
        String settings = settingsJson.toString();
        try {
            settingsJson.put("card_school", getSettingValue(R.string.CARD_SCHOOL));
            settingsJson.put("card_find", getSettingValue(R.string.CARD_FIND));
            settingsJson.put("alert_course", getSettingValue(R.string.ALERT_COURSE));
            settingsJson.put("alert_library", getSettingValue(R.string.ALERT_LIBRARY));
            settingsJson.put("alert_timer", getSettingValue(R.string.ALERT_TIMER));
            settingsJson.put("alert_once", getSettingValue(R.string.ALERT_ONCE));
            settingsJson.put("setting_officaltimer", getSettingValue(R.string.SETTING_OFFICALTIMER));
            settingsJson.put("setting_sync", getSettingValue(R.string.SETTING_SYNC));
            settingsJson.put("setting_plan", getSettingValue(R.string.SETTING_PLAN));
            settingsJson.put("setting_examtimer", getSettingValue(R.string.SETTING_EXAMTIMER));
            settingsJson.put("setting_theme", getSettingValue(R.string.SETTING_THEME));
            settingsJson.put("gonggong_version", AppUtils.getVersionName(context));
            // From here on the return value is fixed: if DATA_USERINFO is empty or lacks a data
            // object, the settings string is still returned but not stored.
            settings = settingsJson.toString();
            JSONObject userJson = new JSONObject(getSettingValue(R.string.DATA_USERINFO));
            JSONObject dataJson = userJson.getJSONObject("data");
            // Stored as a string inside data, which is why restoreSettings parses data.setting
            // again.
            dataJson.put("setting", settings);
            userJson.put("data", dataJson);
            saveTimedValue(R.string.DATA_USERINFO, userJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }
}
