/*
 * Turns a JSON array into BorrowedBook objects in array order; a non-object element ends the loop,
 * and items read before it are kept.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class BookListParser {

    // JSONArray -> BorrowedBook[]
    public BookListParser(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(new BorrowedBook(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取集合
    public ArrayList<BorrowedBook> getItems(){
        // Returns the live list, not a copy.
        return items;
    }

    private ArrayList<BorrowedBook> items = new ArrayList<>();
}
