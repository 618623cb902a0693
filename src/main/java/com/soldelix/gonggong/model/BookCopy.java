/*
 * Holds one library copy's call number, location, available-from time and status, read from a JSON
 * object and turned back into a map with partly renamed keys.
 */
package com.soldelix.gonggong.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 图书副本信息
 */
public class BookCopy {
    /**
     * 索引号
     */
    public String callNumbers;

    /**
     * 位置
     */
    public String location;

    /**
     * 可借时间
     */
    public String endTime;

    /**
     * 状态
     */
    public String status;

    /**
     * 构建方法
     *
     * @param obj 图书副本信息字典
     */
    public BookCopy(JSONObject obj) {
        try {
            // Each getString throws when its key is missing, so the fields from that key onward
            // stay null and the exception is only printed.
            callNumbers = obj.getString("callNumbers");
            location = obj.getString("location");
            endTime = obj.getString("endTime");
            status = obj.getString("status");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取图书副本字典对象
     *
     * @return 图书副本字典对象
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The map keys differ from the field names: callNumbers goes out as "id" and endTime as
        // "backTime", so readers of the map must use these keys.
        map.put("id", callNumbers);
        map.put("location", location);
        map.put("backTime", endTime);
        map.put("status", status);
        return map;
    }
}
