/*
 * Reads a shared file's record from JSON, where every key is optional, then derives a yyyy-MM-dd
 * upload date and turns em tags into b tags in the name and intro. toMap exposes the fields under
 * partly renamed keys.
 */
package com.soldelix.gonggong.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分享的文件信息
 */
public class SharedFile {
    /**
     * 资源id
     */
    public String fileId;
    /**
     * 文件名
     */
    public String fileName = "";
    /**
     * 文件简短描述
     */
    public String intro = "";
    /**
     * 资源分类
     */
    public String catalog;
    /**
     * 上传者
     */
    public String uploader;
    /**
     * 文件扩展名
     */
    public String extension;
    /**
     * 下载次数
     */
    public int downloads;

    /**
     * 资源页数
     */
    public int pages;

    /**
     * Derived from upTimestamp in the constructor, not read from JSON.
     */
    public String upDate;

    /**
     * Upload time in epoch seconds; 0 when up_date is absent.
     */
    public long upTimestamp;

    public int points;

    /**
     * 构建方法
     *
     * @param obj 文件信息对象
     */
    public SharedFile(JSONObject obj) {
        try {
            // Every key is optional; absent keys leave fileId, catalog, uploader and extension
            // null, and the counters 0.
            if (obj.has("fid"))
                fileId = obj.getString("fid");
            if (obj.has("fname"))
                fileName = obj.getString("fname");
            if (obj.has("intro"))
                intro = obj.getString("intro");
            if (obj.has("catalog"))
                catalog = obj.getString("catalog");
            if (obj.has("nickname"))
                uploader = obj.getString("nickname");
            if (obj.has("extension"))
                extension = obj.getString("extension");
            // down_times that is present but null gives 0; otherwise its text is parsed, and
            // non-numeric text throws and skips every later step.
            if (obj.has("down_times"))
                if (obj.isNull("down_times"))
                    downloads = 0;
                else
                    downloads = Integer.parseInt(obj.getString("down_times"));
            // ranks is used as the download count only when down_times was absent, null or 0.
            if (obj.has("ranks") && downloads == 0)
                downloads = obj.getInt("ranks");
            if (obj.has("pages")) {
                if (obj.isNull("pages"))
                    pages = 0;
                else
                    pages = Integer.parseInt(obj.getString("pages"));
            }
            if (obj.has("up_date")) {
                // up_date is text in seconds; when it is absent, the date below shows the epoch
                // start in the default time zone.
                upTimestamp = Long.parseLong(obj.getString("up_date"));
            }
            if (obj.has("jf")) {
                points = Integer.parseInt(obj.getString("jf"));
            }
            SimpleDateFormat ft =
                    new SimpleDateFormat("yyyy-MM-dd");
            // Seconds are multiplied by 1000 because Date takes milliseconds.
            upDate = ft.format(new Date(upTimestamp * 1000));
            // fileName and intro start as empty strings so these replacements work when their keys
            // are absent; an earlier exception skips them and leaves em tags in place.
            fileName = fileName.replace("<em>", "<b>");
            fileName = fileName.replace("</em>", "</b>");
            intro = intro.replace("<em>", "<b>");
            intro = intro.replace("</em>", "</b>");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件信息字典对象
     *
     * @return 文件信息字典对象
     */
    public Map<String, Object> toMap() {
        // Keys differ from field names: downloads goes out as "downTimes", upTimestamp as
        // "upTimeStamp" and points as "jf".
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("fid", fileId);
        map.put("name", fileName);
        map.put("intro", intro);
        map.put("catalog", catalog);
        map.put("nickname", uploader);
        map.put("extension", extension);
        map.put("downTimes", downloads);
        map.put("pages", pages);
        map.put("upDate", upDate);
        map.put("upTimeStamp", upTimestamp);
        map.put("jf", points);
        return map;
    }
}
