/*
 * Holds one book's name, author, publisher and link read from JSON, plus a display flag and a copy
 * list that the constructor never fills.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

/**
 * 图书信息
 */
public class BookInfo {
    /**
     * 图书名
     */
    public String name;

    /**
     * 作者
     */
    public String author;

    /**
     * 出版社
     */
    public String publisher;

    /**
     * 图书链接
     */
    public String url;

    /**
     * 是否展开
     */
    public boolean expanded = false;

    /**
     * 馆藏书籍副本信息
     */
    public BookCopyList holdings = null;

    /**
     * 构建方法
     *
     * @param obj 图书信息字典
     */
    public BookInfo(JSONObject obj) {
        try {
            // A missing key throws and leaves that field and the ones after it null; expanded
            // stays false and holdings stays null unless other code sets them.
            name = obj.getString("name");
            author = obj.getString("author");
            publisher = obj.getString("publisher");
            url = obj.getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
