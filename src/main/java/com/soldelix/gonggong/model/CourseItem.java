/*
 * Models one timetable course built from JSON, parsing the comma-separated week list into an array
 * with its first and last weeks. It offers a key that identifies the course within a term, a
 * week-membership test, and toJson, which writes the fields back in the form the JSON constructor
 * reads.
 */
package com.soldelix.gonggong.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseItem {
    public String teacher;
    public String courseName;
    public String weekString;
    public String location;
    public String tag;

    /**
     * Stays -1 when the JSON has no id.
     */
    public int scheduleId = -1;
    public int sectionStart;
    public int sectionEnd;
    public int sectionCount;

    public boolean visible = true;
    public boolean hasCourseCode;
    public String courseCode;
    // An edit entry (id -1) that replaces the timetable course whose key() is in courseCode.
    public boolean isReplacement;

    public int[] weeks;
    public int firstWeek;
    public int lastWeek;

    public int termIndex;

    public CourseItem(){

    }

    /**
     * The tag argument becomes termIndex, which leads every key built by buildKey.
     */
    public CourseItem(JSONObject jsonItem, int tag){
        try{
            this.termIndex = tag;
            courseName = jsonItem.getString("course");
            location = jsonItem.getString("location");
            teacher = jsonItem.getString("teacher");
            // Without week_string, the text is rebuilt from the raw week list, so a week value of
            // 1,3,5 displays as 1,3,5(周).
            weekString= jsonItem.has("week_string")?
                    jsonItem.getString("week_string") :
                    jsonItem.getString("week") + "(周)";
            sectionStart = jsonItem.getInt("section_start");
            sectionEnd = jsonItem.getInt("section_end");
            // Inclusive count, so sections 3 to 4 give 2.
            sectionCount = sectionEnd - sectionStart + 1;
            if(jsonItem.has("id")){
                scheduleId = jsonItem.getInt("id");
            }
            // For 1,3,5 this gives weeks [1,3,5], firstWeek 1 and lastWeek 5; an empty string
            // leaves weeks empty and both bounds at 0. A piece that is not an integer throws,
            // leaving weeks partly filled and course_id unread.
            String weekArray = jsonItem.getString("week");
            if(weekArray.isEmpty()){
                this.weeks = new int[0];
            }
            else {
                String[] weekStrings = weekArray.split(",");
                this.weeks = new int[weekStrings.length];
                int minWeek = 100;
                int maxWeek = 0;
                for (int i = 0; i < weekStrings.length; i++) {
                    this.weeks[i] = Integer.parseInt(weekStrings[i]);
                    if(this.weeks[i] < minWeek) minWeek = this.weeks[i];
                    if(this.weeks[i] > maxWeek) maxWeek = this.weeks[i];
                }
                firstWeek = minWeek;
                lastWeek = maxWeek;
            }
            if(jsonItem.has("course_id")){
                courseCode = jsonItem.getString("course_id");
                hasCourseCode = true;
                // Only an entry without a schedule id and with a non-empty course_id counts as a
                // replacement.
                isReplacement = scheduleId == -1 && !courseCode.isEmpty();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String key(){
        return buildKey(true);
    }

    // 返回标识键
    public String buildKey(boolean includeTime){
        // For term 1, course Math, location A101 and teacher T the key is 1|Math|A101|T, with |3|4
        // appended for sections 3 to 4 when includeTime is true.
        String key = termIndex + "|" + courseName + "|" + location+ "|" + teacher;
        if(includeTime){
            key += "|" + sectionStart + "|" + sectionEnd;
        }
        return key;
    }

    /**
     * Linear scan of weeks; needs weeks to be set, which the no-argument constructor does not do.
     */
    public boolean occursInWeek(int weekNumber){
        for(int i=0; i<weeks.length;  i++){
            if(weekNumber == weeks[i]) return true;
        }
        return false;
    }

    public JSONObject toJson(){
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("course", courseName);
            jsonItem.put("teacher", teacher);
            jsonItem.put("location", location);
            String weekString = "";
            // Rebuilds the comma-separated form the constructor splits, for example [1,3,5]
            // becomes 1,3,5.
            for(int i=0; i<weeks.length; i++){
                weekString += String.valueOf(weeks[i]);
                if(i < weeks.length-1) weekString += ",";
            }
            jsonItem.put("week", weekString);
            jsonItem.put("id", scheduleId);
            jsonItem.put("course_id", courseCode);
            // Sections are written as strings; the constructor reads them back with getInt, which
            // accepts numeric strings.
            jsonItem.put("section_start", String.valueOf(sectionStart));
            jsonItem.put("section_end", String.valueOf(sectionEnd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonItem;
    }
}
