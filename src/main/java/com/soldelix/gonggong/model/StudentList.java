/*
 * Wraps a JSON array of student objects as a list of Student, keeping their order.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class StudentList {
    private ArrayList<Student> students = new ArrayList<Student>();

    /**
     * 构建方法
     *
     * @param array 学生信息列表
     */
    public StudentList(JSONArray array) {
        try {
            // Student handles its own JSON errors, so only a non-object element stops the loop.
            for (int j = 0; j < array.length(); j++) {

                students.add(new Student(array.getJSONObject(j)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取学生信息列表
     *
     * @return 学生信息列表数据集
     */
    public ArrayList<Student> getStudents() {
        // Returns the live list, not a copy.
        return students;
    }

}
