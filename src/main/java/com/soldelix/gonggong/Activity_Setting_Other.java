/*
 * Settings screen with four switches for sync, timer, plan and exam, each loaded from
 * app.settings. save writes the switch states back, starts a settings upload, refreshes
 * app.scheduler, returns result code 70 to the caller and closes. The upload-sync button starts a
 * separate upload and reports its outcome with a toast only while the shared app.showToast flag is
 * set. refreshListener acts only while app.currentActivity names this screen, showing its message
 * when app.showToast is set, clearing the flag and re-enabling the controls.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import org.json.JSONObject;

public class Activity_Setting_Other extends BaseActivity {

    private GongGong app;
    private Button saveButton;
    private Button uploadSyncButton;
    private Switch planSwitch;
    private Switch syncSwitch;
    private Switch timerSwitch, examSwitch;
    /**
     * The view work is posted with runOnUiThread so it runs on the main thread whatever thread
     * calls onError.
     */
    private ErrorCallback refreshListener = new ErrorCallback() {
        @Override
        public void onError(int code, int mode, String message) {
            if (app.currentActivity.equals(Activity_Setting_Other.this.getClass().getSimpleName())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (app.showToast && !message.isEmpty()) {
                            // 在修改设置的时候，处于当前界面才显示信息
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        app.showToast = false;
                        refreshControls();
                    }
                });
            }
        }
    };

    private void initViews() {
        findViewById(R.id.setting_other_back).setOnTouchListener(TouchFeedback.getListener());
        findViewById(R.id.setting_other_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        syncSwitch = (Switch) findViewById(R.id.setting_other_sync_switch);
        planSwitch = (Switch) findViewById(R.id.setting_other_plan_switch);
        timerSwitch = (Switch) findViewById(R.id.setting_other_timer_switch);
        examSwitch = (Switch) findViewById(R.id.setting_other_exam_switch);

        saveButton = (Button) findViewById(R.id.setting_other_button);
        uploadSyncButton = (Button) findViewById(R.id.setting_other_uploadSync);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        uploadSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label switches to its in-progress text. Both result paths below set it
                // back.
                uploadSyncButton.setText(app.getString(R.string.setting_other_label_syncuping));
                // Set before the request so the result callback below shows its toast; each
                // callback clears it afterward, so any later callback reading the shared flag
                // stays silent.
                app.showToast = true;

                // Uses the base context rather than this activity; both callbacks post to the main
                // thread because they change the button label.
                new ApiClient(getBaseContext()).uploadSync("0|1|2", new ApiCallback() {
                    @Override
                    public void onError(int a, int b, String c) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadSyncButton.setText(app.getString(R.string.setting_other_label_syncup));
                                if (app.showToast)
                                    Toast.makeText(getBaseContext(), app.getString(R.string.fail_uploading), Toast.LENGTH_SHORT).show();
                                app.showToast = false;
                            }
                        });
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadSyncButton.setText(app.getString(R.string.setting_other_label_syncup));
                                if (app.showToast)
                                    Toast.makeText(getBaseContext(), app.getString(R.string.setting_other_label_syncupok), Toast.LENGTH_SHORT).show();
                                app.showToast = false;
                            }
                        });
                    }
                });
            }
        });
    }

    private void loadSettings() {
        // Each switch shows its stored flag; no listeners are attached, so nothing is written
        // until save runs.
        syncSwitch.setChecked(app.settings.isSyncEnabled());
        timerSwitch.setChecked(app.settings.isTimerEnabled());
        planSwitch.setChecked(app.settings.isPlanEnabled());
        examSwitch.setChecked(app.settings.isExamEnabled());
    }

    /**
     * Brings back the controls that save disables and restores the button label to the modify
     * text.
     */
    private void refreshControls() {
        syncSwitch.setEnabled(true);
        timerSwitch.setEnabled(true);
        planSwitch.setEnabled(true);
        examSwitch.setEnabled(true);
        saveButton.setEnabled(true);
        saveButton.setText(app.getString(R.string.setting_other_modify));
    }

    private void save() {
        // Controls are disabled first so the switch states cannot change while they are being
        // written and uploaded.
        syncSwitch.setEnabled(false);
        timerSwitch.setEnabled(false);
        planSwitch.setEnabled(false);
        examSwitch.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(app.getString(R.string.setting_other_submitting));

        // The states are stored before the upload starts and before the scheduler is refreshed.
        app.settings.setSyncEnabled(syncSwitch.isChecked());
        app.settings.setTimerEnabled(timerSwitch.isChecked());
        app.settings.setPlanEnabled(planSwitch.isChecked());
        app.settings.setExamEnabled(examSwitch.isChecked());

        app.showToast = true;
        // Started and not awaited: the callbacks leave this screen unchanged, and the screen
        // closes right after.
        new ApiClient(this).uploadSettings(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onError(int a, int b, String c) {
            }
        }, 0);

        app.scheduler.refresh();
        Toast.makeText(getBaseContext(), app.getString(R.string.setting_alert_modify_ok), Toast.LENGTH_SHORT).show();
        // The result code is set before finish so the calling activity receives 70.
        setResult(70);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app must be set before initViews and loadSettings, which both read it.
        app = (GongGong) getApplication();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_other);
        initViews();
        loadSettings();
    }

    @Override
    protected void onResume() {
        // Lets refreshListener tell that this screen is the one in front.
        app.currentActivity = getClass().getSimpleName();
        super.onResume();
    }

}
