/*
 * Reads card balance, unclaimed amount and status from the nested "data" object and the card
 * number from the outer object, with fallbacks when keys are absent.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

/**
 * 一卡通卡片信息
 */
public class CardInfo {
    /**
     * 账户余额
     */
    public String balance;
    /**
     * 未达账余额
     */
    public String unclaimed;
    /**
     * 卡号
     */
    public String cardId;
    /**
     * 卡片状态
     */
    public int status;

    /**
     * 构建方法
     *
     * @param obj 卡片信息字典对象
     */
    public CardInfo(JSONObject obj) {
        try {
            JSONObject objData = obj.getJSONObject("data");
            balance = objData.getString("balance");
            unclaimed = objData.getString("unclaimed");
            // card_id is read from the outer object, not from data; if it is absent, a fixed
            // string of asterisks is used.
            cardId = obj.has("card_id") ? obj.getString("card_id") : "*******************";
            // An absent status gives -1, while balance and unclaimed must exist or the exception
            // leaves them null.
            status = objData.has("status") ? objData.getInt("status") : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
