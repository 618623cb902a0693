/*
 * Wraps a JSON array of file objects as a list of SharedFile, returning it directly or as a list
 * of maps built by SharedFile.toMap.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 分享文件列表信息
 */
public class SharedFileList {
    ArrayList<SharedFile> files = new ArrayList<>();

    /**
     * 构建方法
     *
     * @param array 文件列表信息
     */
    public SharedFileList(JSONArray array) {
        try {
            // SharedFile catches its own errors, so only a non-object element stops the loop,
            // keeping earlier files.
            for (int j = 0; j < array.length(); j++) {

                files.add(new SharedFile(array.getJSONObject(j)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取分享文件列表数据集
     *
     * @return 分享文件列表数据集
     */
    public ArrayList<SharedFile> getFiles() {
        // Returns the live list, not a copy.
        return files;
    }

    /**
     * 获取资源文件列表字典数据集
     *
     * @return 资源文件列表字典数据集
     */
    public ArrayList<Map<String, Object>> toMaps() {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Each call builds new maps, so changing them does not change the files.
        for (int j = 0; j < files.size(); j++) {
            list.add(files.get(j).toMap());
        }
        return list;
    }
}
