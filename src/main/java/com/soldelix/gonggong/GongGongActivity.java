/*
 * Base activity that themes itself, tracks itself for app-wide exit and reports analytics
 * sessions. onCreate applies the skin and style before the framework creates the window, resets
 * the database, registers with ActivityCollector and listens for EXIT_ACTION. onDestroy undoes
 * each registration. onPause and onResume report to MobclickAgent, adding page events when
 * pageName is set.
 */
package com.soldelix.gonggong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.soldelix.gonggong.Activity.ActivityCollector;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.database.DatabaseUtil;
import com.umeng.analytics.MobclickAgent;

import okhttp3.OkHttpClient;

import org.litepal.LitePalApplication;

public class GongGongActivity extends Activity {
    /**
     * Read in onCreate, so a subclass must set it before super.onCreate, for example in a field
     * initializer, to skip skinning.
     */
    public boolean useSkin = true;
    /**
     * The same action is registered by GongGongFragmentActivity, so one broadcast closes both
     * kinds of activity.
     */
    public static final String EXIT_ACTION="com.soldelix.com.action.exit";
    /**
     * Left empty, no page start or end events are sent.
     */
    public String pageName = "";
    private GongGong app;
    @Override
    public void onContentChanged(){
        super.onContentChanged();
        ThemeApplier.applyTypeface(this,app.typeface);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        app = (GongGong) getApplicationContext();
        LitePalApplication.initialize(app);
        if(useSkin){
            SkinManager.getInstance().register(this);
            AppUtils.setStatusBarColor(this,AppUtils.getColorResId(app,"colorGongGongPrimary"));
            // setTheme is called before super.onCreate so the style is in place when the window is
            // created.
            if(!app.theme.isEmpty())setTheme(app.getResources().getIdentifier("app_" + app.theme,"style",this.getPackageName()));
            else setTheme(app.getResources().getIdentifier("app","style",this.getPackageName()));
        }
        super.onCreate(savedInstanceState);
        // Closes any open database before initialising it again on every activity creation.
        DatabaseUtil.closeDatabase();
        DatabaseUtil.initDatabase();

        if(app.debugMode){
            Stetho.initializeWithDefaults(this);
            new OkHttpClient.Builder()
                    .addInterceptor(new StethoInterceptor())
                    .build();
        }

        ActivityCollector.getInstance().addActivity(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXIT_ACTION);
        registerReceiver(exitReceiver, filter);
        MobclickAgent.enableEncrypt(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.getInstance().removeActivity(this);
        SkinManager.getInstance().unregister(this);
        // Must stay paired with the registration in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(exitReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page before the session pause, mirroring onResume, which starts the session
        // before the page.
        if(!pageName.isEmpty()) MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!pageName.isEmpty()) MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    private Receiver exitReceiver = new Receiver();
    class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every live base activity receives the broadcast; each one finishes itself and then
            // asks the collector to finish all tracked activities.
            finish();
            ActivityCollector.finishAll();
        }
    }
}
