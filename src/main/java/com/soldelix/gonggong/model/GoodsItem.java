/*
 * Reads one shop item from JSON, building its image link and page link from fixed URL parts and
 * adding a currency sign to the price.
 */
package com.soldelix.gonggong.model;

import org.json.JSONObject;

/**
 * 商品信息
 */
public class GoodsItem {
    /**
     * 商品标题
     */
    public String title;
    /**
     * 商品描述
     */
    public String describe;
    /**
     * 图片链接
     */
    public String picUrl;
    /**
     * 卖家
     */
    public String seller;
    /**
     * 价格
     */
    public String price;
    /**
     * 链接
     */
    public String link;

    /**
     * 构建方法
     *
     * @param obj 商品信息字典
     */
    public GoodsItem(JSONObject obj) {
        try {
            title = obj.getString("title");
            // The image link joins the base path, picsrc, the "m_" prefix and the "1" entry of the
            // picname object, in that order.
            picUrl = "https://shop.example/fleaapi" +
                    obj.getString("picsrc") +
                    "m_" +
                    obj.getJSONObject("picname").getString("1");
            describe = obj.getString("describe");
            seller = obj.getString("seller");
            // The price is kept as text with ￥ in front; it is never parsed as a number.
            price = "￥" + obj.getString("price");
            // A missing id throws and leaves link null; the fields before it keep their values.
            link = "https://shop.example/show.html?gid=" + obj.getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
