/*
 * Holds mutable radio playback state as public fields, plus static helpers that work on the state
 * reached through activity.radioService.state. loadDetailById and loadAuthor parse the radio JSON
 * cached in settings and store a found or built object into that state's detail field.
 * setSleepMode sets sleepTimerEnd and shows a toast. isRadioDownloaded compares a file under the
 * download path with the size recorded in settings. Every helper dereferences the activity's
 * settings and radioService, so both must be set before any call.
 */
package com.soldelix.gonggong.radio;

import android.content.Context;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.model.RadioProgram;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioData {
    public String title = null;
    public String subtitle = null;
    public int currentIndex = 0;
    /**
     * Starts at -1, a value that no list index takes.
     */
    public int playingIndex = -1;
    public boolean isPlaying = false;
    public boolean isLoading = false;
    public int position = 0;
    public ArrayList<RadioProgram> programs = null;

    public PlaybackListener progressListener = null;
    public PlaybackListener downloadListener = null;

    public JSONObject detail = null;
    public ArrayList<RadioProgram> playlist = new ArrayList<>();
    /**
     * Wall-clock time in milliseconds when sleep mode ends, or -1 when sleep mode is off, as
     * setSleepMode writes it.
     */
    public long sleepTimerEnd = -1;
    public boolean likesChanged = false;
    public PlaybackListener stateListener = null;

    /**
     * Searches seasons first, then activities, and the first entry whose id matches becomes
     * detail. If there is no match, or a key is missing or the JSON fails to parse, the stack
     * trace is printed and detail keeps its previous value.
     */
    public static void loadDetailById(GongGong activity, int id) {

        try {
            JSONObject data = new JSONObject(activity.settings.getSettingValue(R.string.DATA_RADIO)).getJSONObject("data");
            JSONArray seasons = data.getJSONArray("seasons");
            String sid = String.valueOf(id);
            for (int i = 0; i < seasons.length(); i++) {
                JSONObject season = seasons.getJSONObject(i);
                // Ids are compared as strings, so id 7 matches "7" but not "07".
                if (season.getString("id").equals(sid)) {
                    activity.radioService.state.detail = season;
                    return;
                }
            }

            JSONArray activities = data.getJSONArray("activities");
            for (int i = 0; i < activities.length(); i++) {
                JSONObject event = activities.getJSONObject(i);
                if (event.getString("id").equals(sid)) {
                    activity.radioService.state.detail = event;
                    return;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setSleepMode(GongGong activity, Context context, boolean enabled){
        String msg;
        if (enabled) {
            // Converts the setting from minutes to milliseconds: 30 minutes gives now + 30*60*1000
            // = now + 1,800,000 ms.
            activity.radioService.state.sleepTimerEnd = System.currentTimeMillis() + activity.settings.getRadioNightTime() * 60 * 1000;
            msg = "睡眠模式:" + activity.settings.getRadioNightTime() + "分钟后停止播放";
        } else {
            activity.radioService.state.sleepTimerEnd = -1;
            msg = "已取消睡眠模式";
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds an author object with name, id, cover, type "author", created_at and the programs
     * crediting this author, then stores it as detail.
     */
    public static void loadAuthor(GongGong activity, String authorID) {


        try {
            JSONObject data = new JSONObject(activity.settings.getSettingValue(R.string.DATA_RADIO)).getJSONObject("data");
            JSONArray authors = data.getJSONArray("authors");
            String authorName = "";
            String cover = "";
            String created_at = "";
            for (int i = 0; i < authors.length(); i++) {
                JSONObject author = authors.getJSONObject(i);
                // authorID carries an "author:" prefix, so author id 12 matches "author:12". The
                // loop has no break, so the last matching entry wins when ids repeat.
                if (authorID.equals("author:" + author.getString("id"))) {
                    authorName = author.getString("nickname");
                    cover = author.getString("avatar");
                    created_at = author.getString("created_at");
                }
            }
            JSONArray programs = data.getJSONArray("all");
            JSONObject jo = new JSONObject();
            jo.put("name", authorName);
            jo.put("id", authorID);
            jo.put("cover", cover);
            jo.put("type", "author");
            JSONArray ja = new JSONArray();
            boolean hasAuthor;
            for (int i = 0; i < programs.length(); i++) {
                JSONObject program = programs.getJSONObject(i);
                hasAuthor = false;
                // The author field may list several names joined by &. For example, "A & B" splits
                // into "A " and " B", and each part is trimmed before it is compared with the
                // name.
                String[] aus = program.getString("author").split("&");
                for (String author : aus) {
                    if (author.trim().equals(authorName.trim())) {
                        hasAuthor = true;
                        break;
                    }
                }
                if (hasAuthor) {
                    ja.put(program);
                }
            }
            jo.put("created_at", created_at);
            jo.put("programs", ja);
            activity.radioService.state.detail = jo;
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    // A download counts only if the local file size matches the recorded size.
    public static boolean isRadioDownloaded(GongGong activity, int id, String format) {
        String sid = String.valueOf(id);
        // Creates the directory if it is missing, so even this check can change the disk.
        File file = new File(activity.settings.getDownloadPath() + "/GongGong/RadioDownload");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file is named id-format.mp3, so id 5 with format f gives 5-f.mp3.
        file = new File(file, sid + "-" + format + "." + "mp3");
        // Returns false when the recorded size is -1 or when the file length differs from it,
        // which is the case for a partially written file.
        return (file.exists() && activity.settings.getDownloadedSize(id) != -1 && activity.settings.getDownloadedSize(id) == file.length());
    }

}
