/*
 * Radio settings screen: fields and switches are filled from app.settings and the radio service
 * state, and edits are written back either at once or when leaving. The sleep timer switch and the
 * Wi-Fi-only switch save on each toggle. The download path is chosen through AppUtils and shown
 * again afterwards, and a button clears the cache. The cache size and the typed sleep time are
 * saved only by onBackPressed, which refuses to leave while the cache size is below 100.
 */
package com.soldelix.gonggong.Activity.Radio;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.radio.RadioData;

public class Setting extends GongGongActivity {
    private GongGong app;
    private SwitchCompat nightModeSwitch;
    private EditText cacheSizeInput;
    private EditText nightTimeInput;
    private EditText downloadPathInput;
    private SwitchCompat wlanOnlySwitch;
    private Button cleanCacheButton;
    private View backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) this.getApplication();
        // Assigned before super.onCreate, so the value is in place while the base class is
        // created.
        useSkin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_setting);

        initViews();
    }

    /**
     * Same status bar handling as the search screen: a translucent bar on KitKat and later, with
     * the header padded down by the bar height.
     */
    private void applyTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout barLayout = (LinearLayout) findViewById(R.id.activity_header);
            barLayout.setPadding(0, AppUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }

    @Override
    protected void onResume() {
        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadio);
        applyTranslucentStatus();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the flag set in applyTranslucentStatus, under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.radio_setting_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        cacheSizeInput = (EditText) findViewById(R.id.radio_setting_cache_size);
        nightTimeInput = (EditText) findViewById(R.id.radio_setting_night_time);
        // The sleep time field is filled before the switch listener is attached, so the listener
        // reads the stored value if it runs during the setup further down.
        nightTimeInput.setText(String.valueOf(app.settings.getRadioNightTime()));
        nightModeSwitch = (SwitchCompat) findViewById(R.id.radio_setting_night_on);
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the typed sleep time before the timer is switched on or off. If the field
                // does not hold an integer, the stored sleep time is kept.
                try {
                    app.settings.setRadioNightTime(Integer.parseInt(nightTimeInput.getText().toString()));
                } catch (NumberFormatException e) {
                    // keep the stored sleep time
                }
                nightModeSwitch.setChecked(isChecked);
                // Runs only after the typed sleep time has been offered to the settings, so the
                // switch state is applied with that value already saved.
                RadioData.setSleepMode(app, getBaseContext(), isChecked);
            }
        });

        downloadPathInput = (EditText) findViewById(R.id.radio_setting_download);
        cleanCacheButton = (Button) findViewById(R.id.radio_setting_clean_cache);

        wlanOnlySwitch = (SwitchCompat) findViewById(R.id.radio_setting_onlywlan_on);
        wlanOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once on each toggle, unlike the cache size, which waits for
                // onBackPressed.
                app.settings.setRadioOnlyWifi(isChecked);
            }
        });

        cleanCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears after clearRadioCache returns.
                app.settings.clearRadioCache();
                Toast.makeText(getBaseContext(), app.getString(R.string.radio_alert_clearCache), Toast.LENGTH_SHORT)
                        .show();
            }
        });
        downloadPathInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Runnable refreshes the field from the stored download path. It is handed to
                // AppUtils.selectDownloadPath, which decides when it runs.
                AppUtils.selectDownloadPath(Setting.this, app, new Runnable() {
                    @Override
                    public void run() {
                        downloadPathInput.setText(app.settings.getDownloadPath());
                    }
                });
            }
        });

        // A sleepTimerEnd above -1 is taken as a running timer. The listeners are already
        // attached, so if this call changes the switch state, the listener above runs: it saves
        // the typed sleep time and calls setSleepMode.
        if(app.radioService.state.sleepTimerEnd > -1) {
            nightModeSwitch.setChecked(true);
        } else {
            nightModeSwitch.setChecked(false);
        }

        // The same applies here: a change of state runs the Wi-Fi listener, which stores the value
        // that was just read.
        if(app.settings.isRadioOnlyWifi()) {
            wlanOnlySwitch.setChecked(true);
        } else {
            wlanOnlySwitch.setChecked(false);
        }

        downloadPathInput.setText(app.settings.getDownloadPath());
        // The cache size is only shown here; onBackPressed writes it back.
        cacheSizeInput.setText(String.valueOf(app.settings.getRadioCacheSize()));


    }

    @Override
    public void onBackPressed() {
        // Leaving is refused with a toast while the cache size is below 100. A value of exactly
        // 100 is accepted, and a field that holds no integer counts as below 100. Sleep time and
        // cache size are saved only on a successful exit; a sleep time that is no integer is not.
        int cacheSize;
        try {
            cacheSize = Integer.parseInt(cacheSizeInput.getText().toString());
        } catch (NumberFormatException e) {
            cacheSize = 0;
        }
        // For "80" or an empty field, the toast shows and the screen stays. For "150", both values
        // are saved and the activity finishes.
        if(cacheSize < 100) {
            Toast.makeText(getBaseContext(), app.getString(R.string.radio_alert_cacheSize), Toast.LENGTH_SHORT)
                    .show();
        } else {
            try {
                app.settings.setRadioNightTime(Integer.parseInt(nightTimeInput.getText().toString()));
            } catch (NumberFormatException e) {
                // keep the stored sleep time
            }
            app.settings.setRadioCacheSize(cacheSize);
            finish();
        }
    }
}
