/*
 * Holds one radio program read from JSON, trimming text fields, resolving image and audio links
 * through AppUtils.absoluteUrl, and keeping the source object in raw. When asked, it also reads
 * download size and progress.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

import com.soldelix.gonggong.AppUtils;

public class RadioProgram {
    public String title;
    public String updatedAt;
    public String audioSrc;
    public String author;
    public String thumbnail;
    public int id;
    public int totalPlay;
    public int audioId;
    public String cover;
    public String background;
    public long loaded;
    public long length;
    public int progressPercent;
    public long position;
    public boolean playing = false;
    public JSONObject raw;
    public boolean downloading = false;
    public long lastBytes;
    public int timestamp;

    public RadioProgram(JSONObject jsonItem){
        this(jsonItem, false);
    }
    public RadioProgram(JSONObject jsonItem, boolean downloadProgress){
        try{
            // Set first, so the source object is kept even when a later field fails to parse.
            raw = jsonItem;
            title = jsonItem.getString("title").trim();
            // The first ten characters, a yyyy-MM-dd date, are kept, and timestamp drops the
            // dashes to give an eight-digit yyyyMMdd integer, which orders the same way as the
            // dates.
            updatedAt = jsonItem.getString("updated_at").substring(0, 10);
            timestamp = Integer.parseInt(updatedAt.replace("-", ""));
            author = jsonItem.getString("author").trim();
            thumbnail = AppUtils.absoluteUrl(jsonItem.getString("thumbnail"));
            id = Integer.parseInt(jsonItem.getString("id"));
            cover = AppUtils.absoluteUrl(jsonItem.getString("cover").trim());
            background = AppUtils.absoluteUrl(jsonItem.getString("background").trim());
            totalPlay = Integer.parseInt(jsonItem.getString("total_play").trim());
            JSONObject audio = jsonItem.getJSONObject("audio");
            audioId = Integer.parseInt(audio.getString("id"));
            audioSrc = AppUtils.absoluteUrl(audio.getString("src"));
            // 下载返回的另外属性
            if(downloadProgress){
                if(jsonItem.has("length")){
                    length = Long.parseLong(jsonItem.getString("length"));
                }
                if(jsonItem.has("size")){
                    length = Long.parseLong(jsonItem.getString("size"));
                }
                if(jsonItem.has("loaded")){
                    loaded = Long.parseLong(jsonItem.getString("loaded"));
                }
                if(loaded == length){
                    this.progressPercent = 100;
                }
                else {
                    loaded = 0;
                }
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
