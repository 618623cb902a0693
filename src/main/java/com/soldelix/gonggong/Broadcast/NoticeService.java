/*
 * Receives a broadcast, empties the app's notification dedup map for any intent, and starts the
 * Notice service unless one is already registered.
 */
package com.soldelix.gonggong.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.Service.Notice;

public class NoticeService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GongGong app = (GongGong) context.getApplicationContext();

        // clear resource ids history
        app.resourceIds.clear();

        // app.noticeService stays non-null while a Notice instance is alive, so no second start is
        // issued.
        if (app.noticeService == null) {
            context.startService(new Intent(context, Notice.class));
        }
    }

}
