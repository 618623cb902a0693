/*
 * On every received broadcast, clears the app's resourceIds collection and starts Service_Notice
 * when the app holds no noticeService reference.
 */
package com.soldelix.gonggong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Broadcast_Service extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GongGong app = (GongGong) context.getApplicationContext();
        app.resourceIds.clear();
        if (app.noticeService == null)
            context.startService(new Intent(context, Service_Notice.class));
    }
}
