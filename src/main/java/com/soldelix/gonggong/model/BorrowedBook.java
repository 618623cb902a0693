/*
 * Reads one borrowed book from JSON and derives how many days remain before its deadline and a
 * state code from the status text and that count.
 */
package com.soldelix.gonggong.model;

import com.soldelix.gonggong.AppUtils;

import org.json.JSONObject;

/**
 * 借阅书籍信息
 */
public class BorrowedBook {
    public String name;
    public String deadline;
    public String bookId;
    public String deptId;
    public String libraryId;
    public int daysLeft;
    public String status;
    public int state;
    public String note;

    /**
     * 构建方法
     *
     * @param obj 已借阅书籍信息
     */
    public BorrowedBook(JSONObject obj) {
        try {
            name = obj.getString("name");
            deadline = obj.getString("deadline");
            bookId = obj.getString("book_id");
            deptId = obj.getString("dept_id");
            libraryId = obj.getString("library_id");
            // daysLeft is the negative of AppUtils.daysSince for a deadline in yyyy/MM/dd form, so
            // the value depends on that helper's result.
            daysLeft = -AppUtils.daysSince(deadline, "yyyy/MM/dd");
            status = obj.getString("status");
            // State 1 is chosen when the status contains 续借, whatever the day count; otherwise
            // daysLeft 0 or more gives 0, and a negative count such as -2 gives -1.
            if (status.indexOf("续借") > -1) {
                state = 1;
            } else if (daysLeft > -1) {
                state = 0;
            } else {
                state = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
