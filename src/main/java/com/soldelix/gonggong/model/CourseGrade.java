/*
 * Reads one course's grades, credit, type and term from JSON, filling "-" or an empty string for
 * absent or null values, and exposes the shown fields as a map.
 */
package com.soldelix.gonggong.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CourseGrade {

    public String course;
    public double creditValue;
    public String creditText;
    public String completeGrade;
    public String examGrade;
    public String dailyGrade;
    public String type;
    public int term;


    /**
     * 课程成绩对象构建方法
     *
     * @param obj 课程成绩相关信息
     */
    public CourseGrade(JSONObject obj) {
        // Defaults are set before the try so that any field reached by an exception still has a
        // display value; course and term have no default and stay null and 0.
        creditValue = 0.0;
        creditText = "-";
        completeGrade = "-";
        examGrade = "-";
        dailyGrade = "-";
        type = "";
        try {
            course = obj.getString("course");
            // Only a present, non-null credit is used; for example "3.0 " becomes creditText "3.0"
            // and creditValue 3.0. Text that does not parse throws, keeps the trimmed text but
            // leaves creditValue 0.0, and skips every field after it.
            if (obj.has("credit")) {

                if (!obj.isNull("credit")) {
                    creditText = obj.getString("credit").trim();
                    creditValue = Double.parseDouble(creditText);
                }
            }
            if (obj.has("daily_grade")) {
                if (!obj.isNull("daily_grade"))
                    dailyGrade = obj.getString("daily_grade");
            }
            if (obj.has("exam_grade")) {
                if (!obj.isNull("exam_grade")) {
                    examGrade = obj.getString("exam_grade");
                }
            }
            if (obj.has("comp_grade")) {
                if (!obj.isNull("comp_grade")) {

                    completeGrade = obj.getString("comp_grade");
                }
            }
            if (obj.has("type")) {
                if (!obj.isNull("type"))
                    type = obj.getString("type");
            }
            // Term is read last, so a missing or non-numeric term leaves it 0 without affecting
            // the fields above.
            term = Integer.parseInt(obj.getString("term").trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The map has course, the three grades and credit as text; creditValue, type and term are left
     * out.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("course", course);
        map.put("examGrade", examGrade);
        map.put("completeGrade", completeGrade);
        map.put("dailyGrade", dailyGrade);
        map.put("credit", creditText);
        return map;
    }
}
