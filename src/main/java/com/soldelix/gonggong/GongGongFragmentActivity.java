/*
 * FragmentActivity counterpart of GongGongActivity, with the same skin, style, collector,
 * exit-broadcast and analytics session handling. It has no database reset, debug tooling or
 * page-name events.
 */
package com.soldelix.gonggong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.soldelix.gonggong.Activity.ActivityCollector;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.umeng.analytics.MobclickAgent;

public class GongGongFragmentActivity extends FragmentActivity {
    /**
     * Read in onCreate, so a subclass must set it before super.onCreate for it to take effect.
     */
    public boolean useSkin = true;
    /**
     * Package-private; it is assigned in onCreate before onContentChanged can use it.
     */
    GongGong app;
    @Override
    public void onContentChanged(){
        super.onContentChanged();
        ThemeApplier.applyTypeface(this,app.typeface);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        app = (GongGong) getApplicationContext();
        if(useSkin){
            SkinManager.getInstance().register(this);
            AppUtils.setStatusBarColor(this,AppUtils.getColorResId(app,"colorGongGongPrimary"));
            // Same style-name rule as the application: "app" for the default, "app_" plus the
            // theme otherwise.
            if(!app.theme.isEmpty())setTheme(app.getResources().getIdentifier("app_" + app.theme,"style",this.getPackageName()));
            else setTheme(app.getResources().getIdentifier("app","style",this.getPackageName()));
        }
        super.onCreate(savedInstanceState);
        ActivityCollector.getInstance().addActivity(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(GongGongActivity.EXIT_ACTION);
        // Listens for GongGongActivity's action, so one exit broadcast reaches both base classes.
        registerReceiver(exitReceiver, filter);
        MobclickAgent.enableEncrypt(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.getInstance().removeActivity(this);
        SkinManager.getInstance().unregister(this);
        // Must stay paired with the registration in onCreate, or the receiver leaks or the
        // unregister throws.
        unregisterReceiver(exitReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only session-level analytics here; no page events are sent from this class.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private Receiver exitReceiver = new Receiver();
    class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes itself, then asks the collector to finish every tracked activity, including
            // those of the other base class.
            finish();
            ActivityCollector.finishAll();
        }
    }
}
