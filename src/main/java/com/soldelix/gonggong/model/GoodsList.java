/*
 * Wraps a JSON array of item objects as a list of GoodsItem, keeping their order.
 */
package com.soldelix.gonggong.model;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 商品列表
 */
public class GoodsList {

    /**
     * 构建方法
     *
     * @param goodsArray 商品数组信息对象
     */
    public GoodsList(JSONArray goodsArray) {
        // items is declared below the constructor, but field initializers run before the
        // constructor body, so the list exists here.
        try {
            for (int j = 0; j < goodsArray.length(); j++) {
                items.add(new GoodsItem(goodsArray
                        .getJSONObject(j)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 商品信息列表
     */
    ArrayList<GoodsItem> items = new ArrayList<GoodsItem>();

    /**
     * 获取商品信息列表
     *
     * @return 商品信息列表
     */
    public ArrayList<GoodsItem> getItems() {
        // Returns the live list, not a copy.
        return items;
    }
}
