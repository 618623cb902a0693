/*
 * Settings screen for three timed alerts (timer, library, course), a one-shot alert switch and a
 * library SMS switch. onCreate binds the views, and loadValues then fills each input from a signed
 * stored time: a positive value means the alert is on with that value, a negative value means it
 * is off with the absolute value kept, and zero means it is off with the resource default.
 * Submitting checks all three inputs, writes them to app.settings, sends a save request, restarts
 * the notice timers and closes the screen. The SMS switch instead calls the server on each toggle.
 * It stays disabled while a request is pending and is reverted on failure. The shared app.animated
 * flag decides whether a result toast is still shown.
 */
package com.soldelix.gonggong.Activity.Setting;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertSetting extends GongGongActivity {

    private GongGong app;
    private View backButton;
    private Button submitButton;
    private EditText timerInput;
    private EditText libraryInput;
    private EditText courseInput;
    private SwitchCompat timerSwitch;
    private SwitchCompat librarySwitch;
    private SwitchCompat courseSwitch;
    private SwitchCompat onceSwitch;
    private SwitchCompat librarySmsSwitch;

    /**
     * Shared failure path: it shows msg as a toast only when app.animated is set and msg is not
     * empty, then clears the flag and unlocks the form through enableControls. Posting through
     * runOnUiThread lets any callback thread call it.
     */
    private ErrorCallback errorListener = new ErrorCallback() {
        @Override
        public void onFailure(int code, int subCode, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !msg.isEmpty())
                        Toast.makeText(AlertSetting.this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    app.animated = false;
                    enableControls();
                }
            });
        }
    };

    /**
     * Must run after setContentView and before loadValues, which reads and writes every field
     * looked up here.
     */
    private void bindViews() {
        timerInput = (EditText) findViewById(R.id.setting_alert_timer);
        libraryInput = (EditText) findViewById(R.id.setting_alert_library);
        courseInput = (EditText) findViewById(R.id.setting_alert_course);
        timerSwitch = (SwitchCompat) findViewById(R.id.setting_alert_timer_switch);
        librarySwitch = (SwitchCompat) findViewById(R.id.setting_alert_library_switch);
        courseSwitch = (SwitchCompat) findViewById(R.id.setting_alert_course_switch);
        onceSwitch = (SwitchCompat) findViewById(R.id.setting_alert_once_switch);

        submitButton = (Button) findViewById(R.id.setting_alert_button);

        backButton = findViewById(R.id.setting_alert_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // 借阅消息提醒
        librarySmsSwitch = (SwitchCompat) findViewById(R.id.setting_alert_library_sms_switch);
        // The switch starts disabled, so it cannot be toggled until updateSmsSwitch has set its
        // real state.
        librarySmsSwitch.setEnabled(false);
        librarySmsSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 final boolean checked) {
                        // Arms the toast flag before the request, so the callbacks below show
                        // their result once and then clear it.
                        app.animated = true;
                        // The enabled check is what separates user taps from code. updateSmsSwitch
                        // and the failure reverts call setChecked while the switch is disabled, so
                        // those changes send no request.
                        if (librarySmsSwitch.isEnabled()) {
                            // Disabling blocks a second tap while this request is in flight. It
                            // also mutes this listener for the revert that a failure performs.
                            librarySmsSwitch.setEnabled(false);
                            GongGongApi api = new GongGongApi(AlertSetting.this);
                            if (checked) {
                                api.enableLibrarySms(new ResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject resp) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (app.animated)
                                                    Toast.makeText(AlertSetting.this.getBaseContext(),
                                                            app.getString(R.string.me_library_sms_on_ok), Toast.LENGTH_SHORT).show();
                                                app.animated = false;
                                                librarySmsSwitch.setEnabled(true);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int code, int subCode, String msg) {
                                        // Reports a fixed localized message instead of the
                                        // server's msg. errorListener also re-enables the other
                                        // form controls.
                                        errorListener.onFailure(code, subCode, app.getString(R.string.me_library_sms_on_fail));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Puts the switch back to its state before the tap.
                                                // It is still disabled here, so this setChecked does
                                                // not re-enter the listener and start another
                                                // request.
                                                librarySmsSwitch.setChecked(false);
                                                librarySmsSwitch.setEnabled(true);
                                            }
                                        });
                                    }
                                });
                            } else {
                                api.disableLibrarySms(new ResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject resp) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (app.animated)
                                                    Toast.makeText(AlertSetting.this.getBaseContext(),
                                                            app.getString(R.string.me_library_sms_off_ok), Toast.LENGTH_SHORT).show();
                                                app.animated = false;
                                                librarySmsSwitch.setEnabled(true);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int code, int subCode, String msg) {
                                        errorListener.onFailure(code, subCode, app.getString(R.string.me_library_sms_off_fail));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Mirror of the enable case: a failed disable
                                                // returns the switch to checked.
                                                librarySmsSwitch.setChecked(true);
                                                librarySmsSwitch.setEnabled(true);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Fallback for when the stored SMS status cannot be read. It asks the server for the status
     * and, on success, calls updateSmsSwitch again to re-read the stored setting.
     */
    private void refreshSettings() {
        new GongGongApi(this).getLibrarySmsStatus(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject resp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success toast appears only when app.animated was armed, and the flag
                        // is cleared inside the same branch.
                        if (app.animated) {
                            Toast.makeText(AlertSetting.this.getBaseContext(),
                                    app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        updateSmsSwitch();
                    }
                });
            }

            @Override
            public void onFailure(int code, int subCode, String msg) {
                // Passes the server message through, so an empty msg gives no toast.
                errorListener.onFailure(code, subCode, msg);
            }
        });
    }

    /**
     * Sets the SMS switch from the JSON stored under DATA_LIBRARY_SMS. An integer "status" of 1
     * checks it and any other integer unchecks it; for example, {"status":0} turns it off. The
     * switch stays disabled until the posted runnable sets the check state, so the listener sends
     * nothing back to the server.
     */
    private void updateSmsSwitch() {
        try {
            // Clearing the flag here means the refreshSettings call that a parse error triggers
            // shows no success or failure toast.
            app.animated = false;
            librarySmsSwitch.setEnabled(false);
            JSONObject jsonObject = new JSONObject(app.settings.getSettingValue(R.string.DATA_LIBRARY_SMS));
            if (jsonObject.getInt("status") == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        librarySmsSwitch.setChecked(true);
                        librarySmsSwitch.setEnabled(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        librarySmsSwitch.setChecked(false);
                        librarySmsSwitch.setEnabled(true);
                    }
                });
            }
        } catch (JSONException e) {
            // Text that is not JSON, or JSON without an integer "status", lands here and triggers
            // a server refresh.
            e.printStackTrace();
            refreshSettings();
        }
    }

    /**
     * Example for the library row. A stored 30 shows "30" with the input enabled and the switch
     * on. A stored -30 shows "30" with the input disabled and the switch off. A stored 0 shows
     * value_defaultLibraryAlertTime, disabled and off. The course and timer rows below follow the
     * same three cases.
     */
    private void loadValues() {
        int libraryAlertTime = app.settings.getLibraryAlertTime();
        if (libraryAlertTime > 0) {
            libraryInput.setText(String.valueOf(libraryAlertTime));
            libraryInput.setEnabled(true);
            librarySwitch.setChecked(true);
        } else {
            if (libraryAlertTime < 0) {
                libraryInput.setText(String.valueOf(-libraryAlertTime));
            } else {
                libraryInput.setText(String.valueOf(app.getResources().getInteger(R.integer.value_defaultLibraryAlertTime)));
            }
            libraryInput.setEnabled(false);
            librarySwitch.setChecked(false);
        }
        // Attached after the initial setChecked. From now on the input is editable only while its
        // switch is on, and its value is still kept while disabled.
        librarySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                libraryInput.setEnabled(b);
            }
        });

        int courseAlertTime = app.settings.getCourseAlertTime();
        if (courseAlertTime > 0) {
            courseInput.setText(String.valueOf(courseAlertTime));
            courseInput.setEnabled(true);
            courseSwitch.setChecked(true);
        } else {
            if (courseAlertTime < 0) {
                courseInput.setText(String.valueOf(-courseAlertTime));
            } else {
                courseInput.setText(String.valueOf(app.getResources().getInteger(R.integer.value_defaultCourseAlertTime)));
            }
            courseInput.setEnabled(false);
            courseSwitch.setChecked(false);
        }
        courseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                courseInput.setEnabled(b);
            }
        });

        int timerAlertTime = app.settings.getTimerAlertTime();
        if (timerAlertTime > 0) {
            timerInput.setText(String.valueOf(timerAlertTime));
            timerInput.setEnabled(true);
            timerSwitch.setChecked(true);
        } else {
            if (timerAlertTime < 0) {
                timerInput.setText(String.valueOf(-timerAlertTime));
            } else {
                timerInput.setText(String.valueOf(app.getResources().getInteger(R.integer.value_defaultTimerAlertTime)));
            }
            timerInput.setEnabled(false);
            timerSwitch.setChecked(false);
        }
        timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timerInput.setEnabled(b);
            }
        });

        // The one-shot alert has no time input, only a stored boolean.
        onceSwitch.setChecked(app.settings.isOnceAlertEnabled());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        // Done last, so the SMS switch takes its state only after the rest of the form is filled.
        updateSmsSwitch();
    }

    /**
     * Unlocks the form after a failure reported through errorListener. Each input follows its
     * switch again rather than being force-enabled, and the submit label returns to the modify
     * text.
     */
    private void enableControls() {
        timerSwitch.setEnabled(true);
        courseSwitch.setEnabled(true);
        librarySwitch.setEnabled(true);
        onceSwitch.setEnabled(true);
        timerInput.setEnabled(timerSwitch.isChecked());
        courseInput.setEnabled(courseSwitch.isChecked());
        libraryInput.setEnabled(librarySwitch.isChecked());
        submitButton.setEnabled(true);
        submitButton.setText(app.getString(R.string.setting_alert_modify));
    }

    /**
     * Runs in this order: validate, lock the form, write local settings, send a save request,
     * restart the timers, toast and close.
     */
    private void saveSettings() {

        // 检查输入是否合法（>0)
        boolean valid;
        // All three values must parse and be greater than 0, even for alerts that are switched
        // off. For example, "abc" or an empty field throws NumberFormatException, while "0" or
        // "-5" fails the comparison; either case rejects the save.
        try {
            valid = Integer.valueOf(courseInput.getText().toString()) > 0 &&
                    Integer.valueOf(timerInput.getText().toString()) > 0 &&
                    Integer.valueOf(libraryInput.getText().toString()) > 0;
        } catch (NumberFormatException e) {
            valid = false;
        }
        if (!valid) {
            Toast.makeText(getBaseContext(), app.getString(R.string.setting_alert_alert_number), Toast.LENGTH_SHORT).show();
           return;
        }

        // Locks every control and relabels the button, so nothing can be edited or submitted again
        // while saving.
        onceSwitch.setEnabled(false);
        timerSwitch.setEnabled(false);
        courseSwitch.setEnabled(false);
        librarySwitch.setEnabled(false);
        timerInput.setEnabled(false);
        courseInput.setEnabled(false);
        libraryInput.setEnabled(false);
        submitButton.setEnabled(false);
        submitButton.setText(app.getString(R.string.setting_alert_submitting));

        // 保存到本地设置
        app.settings.setCourseAlert(courseSwitch.isChecked(), Integer.valueOf(courseInput.getText().toString()));
        // Each setter, including the course one above, gets its switch state and the parsed value.
        // These parses cannot throw, because validation already accepted the same text.
        app.settings.setLibraryAlert(librarySwitch.isChecked(), Integer.valueOf(libraryInput.getText().toString()));
        app.settings.setTimerAlert(timerSwitch.isChecked(), Integer.valueOf(timerInput.getText().toString()));
        app.settings.setOnceAlert(onceSwitch.isChecked());

        // Arms the flag that gates toasts before the save request starts.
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
        // Restarts the notice service's timers after the local settings have been written.
        app.noticeService.startTimers();
        Toast.makeText(getBaseContext(), app.getString(R.string.setting_alert_modify_ok), Toast.LENGTH_SHORT).show();
        onBackPressed();

    }

    /**
     * Back, whether the hardware key or the back view, just finishes this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is fetched first because every later step, including loadValues, reads app.settings.
        app = ((GongGong) getApplication());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_alert);
        // bindViews must come before loadValues, which uses the bound views.
        bindViews();
        loadValues();
    }
}
