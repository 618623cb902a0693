/*
 * Callback that receives a notice's id, type, title, content and url.
 */
package com.soldelix.gonggong.Service;

public interface NoticeListener {
    void onNotice(int id, int type, String title, String content, String url);
}
