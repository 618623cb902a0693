/*
 * Settings screen with three on/off options (sync, official timer, exam timer) and an upload
 * button. loadValues copies the stored booleans onto the switches. Submitting locks the controls,
 * writes the switch states into app.settings, sends a save request, restarts the notice timers,
 * sets result code 36 and closes the screen. The upload button sends a subscribe request, shows an
 * in-progress label, and reports the outcome with a toast gated by app.animated.
 */
package com.soldelix.gonggong.Activity.Setting;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import org.json.JSONObject;

public class OtherSetting extends GongGongActivity {

    private GongGong app;
    private View backButton;
    private SwitchCompat syncSwitch;
    private SwitchCompat timerSwitch;
    private SwitchCompat examSwitch;
    private Button submitButton;
    private Button uploadSyncButton;

    /**
     * Same pattern as the other settings screens: it shows a toast only when the flag is armed and
     * msg is not empty, then clears the flag and re-enables the form.
     */
    private ErrorCallback errorListener = new ErrorCallback() {
        @Override
        public void onFailure(int code, int subCode, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !msg.isEmpty())
                        Toast.makeText(OtherSetting.this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    app.animated = false;
                    enableControls();
                }
            });
        }
    };

    /**
     * Wires the back view, both buttons and the three switches. It must run after setContentView.
     */
    private void bindViews() {

        backButton = findViewById(R.id.setting_other_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        syncSwitch = (SwitchCompat) findViewById(R.id.setting_other_sync_switch);
        timerSwitch = (SwitchCompat) findViewById(R.id.setting_other_timer_switch);
        examSwitch = (SwitchCompat) findViewById(R.id.setting_other_exam_switch);
        submitButton = (Button) findViewById(R.id.setting_other_button);
        uploadSyncButton = (Button) findViewById(R.id.setting_other_uploadSync);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        uploadSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps to the in-progress label, and both callbacks below restore the normal
                // label whatever the result.
                uploadSyncButton.setText(app.getString(R.string.setting_other_label_syncuping));
                app.animated = true;
                // The subscription list is sent as a fixed string.
                new GongGongApi(getBaseContext()).setSubscribe("0|1|2", new ResponseHandler() {
                    @Override
                    public void onFailure(int code, int subCode, String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadSyncButton.setText(app.getString(R.string.setting_other_label_syncup));
                                // The failure toast uses a fixed message and ignores the server's
                                // msg.
                                if (app.animated)
                                    Toast.makeText(getBaseContext(), app.getString(R.string.fail_uploading), Toast.LENGTH_SHORT).show();
                                app.animated = false;
                            }
                        });
                    }

                    @Override
                    public void onSuccess(JSONObject resp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Restores the button label.
                                uploadSyncButton.setText(app.getString(R.string.setting_other_label_syncup));
                                if (app.animated)
                                    Toast.makeText(getBaseContext(), app.getString(R.string.setting_other_label_syncupok), Toast.LENGTH_SHORT).show();
                                app.animated = false;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Only fills the switch states. The listeners that act on them are the buttons wired in
     * bindViews.
     */
    private void loadValues() {
        syncSwitch.setChecked(app.settings.isSyncEnabled());
        timerSwitch.setChecked(app.settings.isOfficialTimerEnabled());
        examSwitch.setChecked(app.settings.isExamTimerEnabled());
    }

    /**
     * Undoes the locking done by saveSettings and restores the submit label.
     */
    private void enableControls() {
        syncSwitch.setEnabled(true);
        timerSwitch.setEnabled(true);
        examSwitch.setEnabled(true);
        submitButton.setEnabled(true);
        submitButton.setText(app.getString(R.string.setting_other_modify));
    }

    /**
     * Disables the controls first, so the form cannot be resubmitted while the save is under way.
     */
    private void saveSettings() {

        syncSwitch.setEnabled(false);
        timerSwitch.setEnabled(false);
        examSwitch.setEnabled(false);
        submitButton.setEnabled(false);
        submitButton.setText(app.getString(R.string.setting_other_submitting));

        // 保存到本地设置
        app.settings.setSyncEnabled(syncSwitch.isChecked());
        app.settings.setOfficialTimer(timerSwitch.isChecked());
        app.settings.setExamTimer(examSwitch.isChecked());

        // Arms the toast flag before the save request.
        app.animated = true;
        new GongGongApi(this).saveSetting(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject resp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onFailure(int code, int subCode, String msg) {
                // ignored;
            }
        }, 0);
        // Restarts the notice service's timers after the new switch states are stored.
        app.noticeService.startTimers();
        Toast.makeText(getBaseContext(), app.getString(R.string.setting_alert_modify_ok), Toast.LENGTH_SHORT).show();
        // The caller receives 36 as the result code, so any check on the caller's side must use
        // the same number.
        setResult(36);
        onBackPressed();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is fetched first because loadValues reads app.settings.
        app = ((GongGong) getApplication());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_other);
        bindViews();
        loadValues();
    }
}
