/*
 * Process-wide application state that the base activities and fragments read by casting the
 * application context, mainly the chosen theme and the loaded typeface. onCreate runs four steps
 * in a fixed order. initSettings first creates the settings store and reads the saved theme, which
 * applyTheme needs. applyTheme then validates that theme and applies a style. checkVersion
 * migrates the login type after an upgrade, and startServices then creates the data manager and
 * starts the notice and radio services.
 */
package com.soldelix.gonggong;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.soldelix.gonggong.Service.Notice;
import com.soldelix.gonggong.Service.NoticeListener;
import com.soldelix.gonggong.Service.Radio;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.api.DataManager;
import com.soldelix.gonggong.api.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GongGong extends Application {
    public String theme;
    public Bitmap background = null;
    public SettingsStore settings = null;
    public String version = null;
    public String label = null;
    public boolean notified = false;
    //公告服务
    public Notice noticeService = null;
    public ArrayList<NoticeListener> serviceItems = new ArrayList<>();
    public Map<String,Integer> resourceIds = new HashMap<>();
    public boolean animated = true;
    public Map<Integer,Integer> idMap = new HashMap<>();
    public boolean skinChanged = false;
    public Radio radioService = null;
    public boolean versionChanged = false;
    public boolean hasUpdate = false;
    public boolean isReady = false;
    public boolean notifyEnabled = true;
    public DataManager dataManager = null;
    public Typeface typeface = null;
    public boolean debugMode = false;

    private void initSettings(){
        settings = new SettingsStore(getApplicationContext());
        notifyEnabled = settings.isLoginTypeUnset();
        // The saved value is only a candidate; applyTheme may still clear it to the empty string,
        // which means the default style.
        theme = settings.getSettingValue(R.string.SETTING_THEME);
    }

    private void applyTheme(){
        typeface = AppUtils.loadTypeface(getBaseContext());
        SkinManager.getInstance().init(this);
        SkinManager.getInstance().loadSkin();
        // A logged-out user always gets the default theme, whatever was saved.
        if(!settings.isLoggedIn()) theme = "";
        // Fall back to the default theme when the saved one is not a known theme
        if(!theme.isEmpty()){
            String[] themes = this.getResources().getStringArray(R.array.colorGongGongTheme);
            boolean found = false;
            // Linear scan of the theme array; for example, a saved name absent from
            // colorGongGongTheme resets theme to "" so the plain "app" style is used.
            for(int i = 0; i < themes.length; i++)if(themes[i].equals(theme)){
                found = true; break;
            }
            if(!found)theme = "";
        }
        // Style names follow the pattern "app" or "app_" plus the theme name, so theme "x"
        // resolves to style app_x; the activities use the same rule.
        if(theme.isEmpty()){
            setTheme(this.getResources().getIdentifier("app","style",this.getPackageName()));
        }
        else{
            SkinManager.getInstance().load(theme);
            setTheme(this.getResources().getIdentifier("app_" + theme,"style",this.getPackageName()));
        }
    }

    private void checkVersion() {
        String appVersion = AppUtils.getVersionName(this);
        String localVersion = settings.getSettingValue(R.string.VERSION);
        // Migration and the version write happen only when this comparison of stored and installed
        // version names reports a change.
        versionChanged = AppUtils.isVersionUpdated(localVersion, appVersion);
        if(versionChanged)
        {
            // Migrate the login type of users upgrading from older versions
            switch (localVersion){
                // An empty stored version marks a user with no recorded version, and a logged-in
                // one gets old login type false. The two listed beta versions get true, and any
                // other stored version leaves the login type untouched.
                case "":
                    if(settings.isLoggedIn()) settings.setOldLoginType(false);
                    break;
                case "1.1.0.20161224_Beta":
                    if(settings.isLoggedIn()) settings.setOldLoginType(true);
                    break;
                case "1.1.0.20161224_Beta.1":
                    if(settings.isLoggedIn()) settings.setOldLoginType(true);
                    break;
            }
            // Storing the installed version means the next launch compares against it rather than
            // the old value.
            settings.saveTimedValue(R.string.VERSION, AppUtils.getVersionName(this));
        }
    }

    private void startServices() {
        dataManager = new DataManager(getApplicationContext());
        startService(new Intent(this, Notice.class));
        startService(new Intent(this, Radio.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSettings();
        applyTheme();
        checkVersion();
        startServices();
    }
}
