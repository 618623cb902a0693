/*
 * Reads a student's nickname, id and avatar, and parses the embedded course and optional
 * modification JSON strings into objects used by timetable code.
 */
package com.soldelix.gonggong.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生信息
 */
public class Student {
    /**
     * 学生昵称
     */
    public String nickname;

    /**
     * 学生学号
     */
    public String studentId;

    /**
     * 学生头像
     */
    public String avatar;
    /**
     * 学生课程信息
     */
    public JSONObject courseData = new JSONObject();

    /**
     * Modification data, left as an empty object when the key is absent or its string is empty.
     */
    public JSONObject modifyData = new JSONObject();

    /**
     * 构建方法
     *
     * @param obj 学生信息对象
     */
    public Student(JSONObject obj) {
        try {
            // course is read first, so a missing course key throws and leaves nickname, avatar and
            // studentId null; an empty string keeps the empty courseData.
            String courseStr = obj.getString("course");
            if (!courseStr.isEmpty())
                courseData = new JSONObject(
                        courseStr);
            if (obj.has("modify")) {
                // Malformed modify text throws a JSONException, which skips the name, avatar and
                // id below.
                String modifyStr = obj.getString("modify");
                if (!modifyStr.isEmpty())
                    modifyData = new JSONObject(modifyStr);
            }
            nickname = obj.getString("nickname");
            avatar = obj.getString("img");
            studentId = obj.getString("sid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
