/*
 * Holds GPA, average grade and class and major ranks read from JSON as text.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

/**
 * GPA评级信息
 */
public class GpaSummary {
    public String gpa = "-";
    public String averageGrade = "-";
    public String classRank = "-";
    public String majorRank = "-";

    public GpaSummary(JSONObject obj) {
        // The "-" defaults remain for any field at or after the first missing key.
        try {
            gpa = obj.getString("gpa");
            averageGrade = obj.getString("average_grade");
            classRank = obj.getString("gpa_class_rank");
            majorRank = obj.getString("gpa_major_rank");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
