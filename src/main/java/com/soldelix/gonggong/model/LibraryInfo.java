/*
 * Holds a library reader's name, sex, debt and validity dates read from JSON as text.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

public class LibraryInfo {
    public String name;
    public String sex;
    public String debt;
    public String validDateStart;
    public String validDateEnd;

    /**
     * A missing key throws and is caught, leaving that field and those after it null.
     */
    public LibraryInfo(JSONObject jarray){
        try{
            name = jarray.getString("name");
            sex = jarray.getString("sex");
            debt = jarray.getString("debt");
            validDateStart = jarray.getString("valid_date_start");
            validDateEnd = jarray.getString("valid_date_end");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
