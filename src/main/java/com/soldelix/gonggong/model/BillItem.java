/*
 * Holds one card bill entry read from JSON, keeping the amount both as text and as a number, and
 * turns it into a map for display.
 */
package com.soldelix.gonggong.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BillItem {
    public String location;
    public String date;
    public String amount;
    public double amountValue;

    public BillItem(JSONObject jsonItem){
        try{
            location = jsonItem.getString("location");
            date = jsonItem.getString("date");
            amount = jsonItem.getString("amount");
            // The amount is parsed as float and widened to double, so amountValue carries float
            // precision; text that is not a number leaves it at 0 while the text fields stay set.
            amountValue = Float.parseFloat(amount);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The location is stored under the key name, and the amount keeps its original text.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> bill = new HashMap<>();
        bill.put("name", location);
        bill.put("date", date);
        bill.put("amount", amount);
        return bill;
    }
}
