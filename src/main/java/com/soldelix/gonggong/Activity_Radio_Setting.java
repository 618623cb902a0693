/*
 * Settings screen for the radio player: a night time with an on/off switch, a WLAN-only switch, a
 * download path and a cache size, each filled from app.settings when the screen is built. The
 * night switch and the WLAN switch write their values as soon as they change. The cache size and
 * night time are written only when the user leaves through onBackPressed, which refuses a cache
 * size below 100. onResume records this screen's class name in app.currentActivity and redoes the
 * status bar color and header padding each time the screen comes to the front.
 */
package com.soldelix.gonggong;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

public class Activity_Radio_Setting extends Activity {

    private GongGong app;
    private Button clearCache;
    private EditText cacheSize, downloadEdit, night;
    private Switch switchOnlyWLAN, switchNight;

    private void applyStatusBarPadding() {
        // 透明状态栏，并为标题栏留出状态栏的高度
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout header = (LinearLayout) findViewById(R.id.activity_header);
            header.setPadding(0, AppUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }

    private void initViews() {
        findViewById(R.id.radio_setting_back).setOnTouchListener(TouchFeedback.getListener());
        findViewById(R.id.radio_setting_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cacheSize = (EditText) findViewById(R.id.radio_setting_cache_size);
        night = (EditText) findViewById(R.id.radio_setting_night_time);
        night.setText(String.valueOf(app.settings.getNightTime()));
        switchNight = (Switch) findViewById(R.id.radio_setting_night_on);
        switchNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the typed night time before DownloadChecker.apply runs. If the field does
                // not hold an integer, the stored night time is kept.
                try {
                    app.settings.setNightTime(Integer.parseInt(night.getText().toString()));
                } catch (NumberFormatException e) {
                    // keep the stored night time
                }
                // Setting the switch to b again does not change its state, so the listener is not
                // run a second time.
                switchNight.setChecked(b);
                DownloadChecker.apply(app, getBaseContext(), b);
            }
        });

        downloadEdit = (EditText) findViewById(R.id.radio_setting_download);
        clearCache = (Button) findViewById(R.id.radio_setting_clean_cache);
        switchOnlyWLAN = (Switch) findViewById(R.id.radio_setting_onlywlan_on);
        switchOnlyWLAN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                app.settings.setOnlyWlan(b);
            }
        });

        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.settings.clearCache();
                Toast.makeText(getBaseContext(), app.getString(R.string.radio_alert_clearCache), Toast.LENGTH_SHORT).show();
            }
        });
        downloadEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is refilled from settings right after chooseDownloadPath returns, so
                // it shows whatever path is stored at that moment.
                AppUtils.chooseDownloadPath(Activity_Radio_Setting.this, app);
                downloadEdit.setText(app.settings.getDownloadPath());
            }
        });


        // The listeners are already attached, so these setChecked calls run them when the state
        // changes: turning the night switch on here stores the night time and calls
        // DownloadChecker.apply. A stopTime of -1 or less shows the switch off; any larger value
        // shows it on.
        if (app.radio.player.stopTime > -1)
            switchNight.setChecked(true);
        else
            switchNight.setChecked(false);

        if (app.settings.isOnlyWlan())
            switchOnlyWLAN.setChecked(true);
        else
            switchOnlyWLAN.setChecked(false);

        downloadEdit.setText(app.settings.getDownloadPath());
        cacheSize.setText(String.valueOf(app.settings.getCacheSize()));
    }

    @Override
    public void onBackPressed() {
        // A cache size below 100 keeps the screen open with a warning, and nothing is saved. A
        // cache size that is no integer counts as below 100; a night time that is no integer keeps
        // the stored one.
        int size;
        try {
            // For example "250" saves 250 and closes the screen, while "50" or an empty field
            // shows the warning and the screen stays.
            size = Integer.parseInt(cacheSize.getText().toString());
        } catch (NumberFormatException e) {
            size = 0;
        }
        if (size < 100)
            Toast.makeText(getBaseContext(), app.getString(R.string.radio_alert_cacheSize), Toast.LENGTH_SHORT).show();
        else {
            try {
                app.settings.setNightTime(Integer.parseInt(night.getText().toString()));
            } catch (NumberFormatException e) {
                // keep the stored night time
            }
            app.settings.setCacheSize(size);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is set before super.onCreate, and initViews reads app.settings and app.radio, so it
        // must run after setContentView has created the views.
        app = ((GongGong) getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_setting);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the translucent flag that applyStatusBarPadding adds on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onResume() {
        // The error callbacks of the setting screens compare app.currentActivity with their own
        // class name to tell whether they are in front.
        app.currentActivity = getClass().getSimpleName();
        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadio);
        applyStatusBarPadding();
        super.onResume();
    }
}
