/*
 * Reads a place's name, address, phone, link and coordinates from JSON, parsing the coordinates
 * from text.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

/**
 * 地点位置信息
 */
public class Place {
    /**
     * 名称
     */
    public String title;

    /**
     * 地址
     */
    public String address;

    /**
     * 联系电话
     */
    public String phone;

    /**
     * 链接
     */
    public String url;

    /**
     * 经度
     */
    public double longitude;

    /**
     * 纬度
     */
    public double latitude;

    /**
     * 构建方法
     *
     * @param obj 地点位置信息JSON对象
     */
    public Place(JSONObject obj) {
        try {
            title = obj.getString("title");
            address = obj.getString("address");
            phone = obj.getString("phone");
            url = obj.getString("url");
            // Coordinates arrive as text; a missing or non-numeric value throws and leaves that
            // coordinate and any later one at 0.0.
            longitude = Double.parseDouble(obj.getString("longitude"));
            latitude = Double.parseDouble(obj.getString("latitude"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
