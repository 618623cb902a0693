/*
 * Wraps a JSON array of copy objects as a list of BookCopy and can turn them into a list of maps
 * through BookCopy.toMap, keeping the array's order.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 图书馆藏列表
 */
public class BookCopyList {
    private ArrayList<BookCopy> copies = new ArrayList<BookCopy>();

    /**
     * 构建方法
     *
     * @param array 图书副本信息列表数据
     */
    public BookCopyList(JSONArray array) {
        try {
            // BookCopy catches its own errors, so only an element that is not a JSON object stops
            // this loop, and the copies added before it are kept.
            for (int j = 0; j < array.length(); j++) {
                copies.add(new BookCopy(array.getJSONObject(j)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建图书副本字典列表数据集合
     *
     * @return 图书副本字典列表数据集合
     */
    public ArrayList<Map<String, Object>> toMaps() {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Each call builds new maps from the current fields, so changing a returned map does not
        // change the copies.
        for (int j = 0; j < copies.size(); j++) {
            list.add(copies.get(j).toMap());
        }
        return list;
    }
}
