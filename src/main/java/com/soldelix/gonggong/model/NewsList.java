/*
 * Wraps a JSON array of news objects as a list of NewsItem, keeping their order.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 新闻列表
 */
public class NewsList {
    /**
     * 新闻信息列表
     */
    private ArrayList<NewsItem> items = new ArrayList<NewsItem>();

    /**
     * 构建方法
     *
     * @param newsArray 新闻信息数组对象
     */
    public NewsList(JSONArray newsArray) {

        try {

            // NewsItem catches its own errors, so only a non-object element stops the loop,
            // keeping earlier items.
            for (int j = 0; j < newsArray.length(); j++) {

                items.add(new NewsItem(newsArray
                        .getJSONObject(j)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取新闻信息列表
     *
     * @return 新闻信息列表
     */
    public ArrayList<NewsItem> getItems() {

        // Returns the live list, not a copy.
        return items;
    }
}
