/*
 * Alert settings screen for three alert values (library, course, timer) and an alert-once switch.
 * loadSettings reads each value as a signed integer: positive means on with that value, negative
 * means off with the magnitude kept, and zero means off with a resource default shown. submit
 * checks the three fields, writes them back with their switch states, starts a settings upload,
 * refreshes app.scheduler and closes the screen. refreshListener is an error callback that acts
 * only while app.currentActivity names this screen; it shows the message when app.showToast is
 * set, clears that shared flag and re-enables the controls through refreshControls.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 设置提醒的界面
 */
public class Activity_Setting_Alert extends BaseActivity {

    private GongGong app;
    private EditText timerEdit, libraryEdit, courseEdit;
    private Switch timerSwitch, librarySwitch, courseSwitch, onceSwitch;
    private Button submitButton;
    private ImageView backButton;
    /**
     * The UI work is posted with runOnUiThread so it runs on the main thread whatever thread calls
     * onError. If another screen is in front nothing happens, and app.showToast stays as it was.
     */
    private ErrorCallback refreshListener = new ErrorCallback() {
        @Override
        public void onError(int code, int mode, String message) {
            if (app.currentActivity.equals(Activity_Setting_Alert.this.getClass().getSimpleName())) {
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
        timerEdit = (EditText) findViewById(R.id.setting_alert_timer);
        libraryEdit = (EditText) findViewById(R.id.setting_alert_library);
        courseEdit = (EditText) findViewById(R.id.setting_alert_course);

        timerSwitch = (Switch) findViewById(R.id.setting_alert_timer_switch);
        librarySwitch = (Switch) findViewById(R.id.setting_alert_library_switch);
        courseSwitch = (Switch) findViewById(R.id.setting_alert_course_switch);
        onceSwitch = (Switch) findViewById(R.id.setting_alert_once_switch);

        submitButton = (Button) findViewById(R.id.setting_alert_button);
        backButton = (ImageView) findViewById(R.id.setting_alert_back);
        backButton.setOnTouchListener(TouchFeedback.getListener());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /*
     * 从Setting中读入数据
     */
    private void loadSettings() {
        // 读入闹钟的值
        int library = app.settings.getLibraryAlert();
        // For example a stored -15 shows "15" in a disabled field with the switch off, so turning
        // the switch on re-enables the field with 15; a stored 0 shows the default from
        // value_defaultLibraryAlertTime instead.
        if (library > 0) {
            // 用户没有关闭设置
            libraryEdit.setText(String.valueOf(library));
            libraryEdit.setEnabled(true);
            librarySwitch.setChecked(true);
        } else if (library < 0) {
            // 用户关闭设置
            libraryEdit.setText(String.valueOf(-library));
            libraryEdit.setEnabled(false);
            librarySwitch.setChecked(false);
        } else {
            libraryEdit.setText(String.valueOf(getResources().getInteger(R.integer.value_defaultLibraryAlertTime)));
            libraryEdit.setEnabled(false);
            librarySwitch.setChecked(false);
        }
        // Listeners are attached after the initial setChecked calls, so loading does not run them;
        // afterwards each switch only enables or disables its own field.
        librarySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                libraryEdit.setEnabled(b);
            }
        });

        int course = app.settings.getCourseAlert();
        // Same signed decoding as the library value, with value_defaultCourseAlertTime as the
        // default.
        if (course > 0) {
            // 用户没有关闭设置
            courseEdit.setText(String.valueOf(course));
            courseEdit.setEnabled(true);
            courseSwitch.setChecked(true);
        } else if (course < 0) {
            // 用户关闭设置
            courseEdit.setText(String.valueOf(-course));
            courseEdit.setEnabled(false);
            courseSwitch.setChecked(false);
        } else {
            courseEdit.setText(String.valueOf(getResources().getInteger(R.integer.value_defaultCourseAlertTime)));
            courseEdit.setEnabled(false);
            courseSwitch.setChecked(false);
        }
        courseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                courseEdit.setEnabled(b);
            }
        });

        int timer = app.settings.getTimerAlert();
        // Same decoding again, with value_defaultTimerAlertTime as the default.
        if (timer > 0) {
            // 用户没有关闭设置
            timerEdit.setText(String.valueOf(timer));
            timerEdit.setEnabled(true);
            timerSwitch.setChecked(true);
        } else if (timer < 0) {
            // 用户关闭设置
            timerEdit.setText(String.valueOf(-timer));
            timerEdit.setEnabled(false);
            timerSwitch.setChecked(false);
        } else {
            timerEdit.setText(String.valueOf(getResources().getInteger(R.integer.value_defaultTimerAlertTime)));
            timerEdit.setEnabled(false);
            timerSwitch.setChecked(false);
        }
        timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timerEdit.setEnabled(b);
            }
        });

        onceSwitch.setChecked(app.settings.isAlertOnce());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    /*
     * 更新本页面控件
     */
    private void refreshControls() {
        // Undoes the disabling done in submit: switches and button come back, each field follows
        // its switch, and the button label returns to the modify text.
        timerSwitch.setEnabled(true);
        courseSwitch.setEnabled(true);
        librarySwitch.setEnabled(true);
        onceSwitch.setEnabled(true);

        timerEdit.setEnabled(timerSwitch.isChecked());
        courseEdit.setEnabled(courseSwitch.isChecked());
        libraryEdit.setEnabled(librarySwitch.isChecked());

        submitButton.setEnabled(true);
        submitButton.setText(app.getString(R.string.setting_alert_modify));
    }

    /**
     * All three fields must be positive, even for alerts that are switched off. Empty or
     * non-numeric text counts as not positive. On success, the screen saves locally, starts an upload
     * without waiting for it, refreshes the scheduler and closes.
     */
    private void submit() {
        // 注意各控件的使能
        if (parseOrZero(courseEdit.getText().toString()) > 0
                && parseOrZero(timerEdit.getText().toString()) > 0
                && parseOrZero(libraryEdit.getText().toString()) > 0) {
            // Every control is disabled and the label shows the submitting text until
            // refreshControls runs or the screen closes.
            onceSwitch.setEnabled(false);
            timerSwitch.setEnabled(false);
            courseSwitch.setEnabled(false);
            librarySwitch.setEnabled(false);
            timerEdit.setEnabled(false);
            courseEdit.setEnabled(false);
            libraryEdit.setEnabled(false);
            submitButton.setEnabled(false);
            submitButton.setText(app.getString(R.string.setting_alert_submitting));

            // Integer.valueOf cannot fail here, because the same texts already parsed as positive
            // in parseOrZero. The switch state and the value are passed separately, so a
            // switched-off alert still passes its typed value.
            app.settings.setCourseAlert(courseSwitch.isChecked(), Integer.valueOf(courseEdit.getText().toString()));
            app.settings.setLibraryAlert(librarySwitch.isChecked(), Integer.valueOf(libraryEdit.getText().toString()));
            app.settings.setTimerAlert(timerSwitch.isChecked(), Integer.valueOf(timerEdit.getText().toString()));
            app.settings.setAlertOnce(onceSwitch.isChecked());

            // app.showToast is shared with the error callbacks of the setting screens, which show
            // a message only while it is set and then clear it.
            app.showToast = true;
            // The upload is started and not awaited; its callbacks leave this screen unchanged,
            // and the second argument is passed as 0.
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

            // The scheduler is refreshed after the new values are in settings, then the screen
            // closes at once through onBackPressed.
            app.scheduler.refresh();
            Toast.makeText(getBaseContext(), app.getString(R.string.setting_alert_modify_ok), Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), app.getString(R.string.setting_alert_alert_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses text as a whole integer and returns 0 when it is empty or not a number; for example
     * "" and "12a" give 0 and "-3" gives -3, and submit rejects all three.
     */
    private int parseOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alert);
        // initViews must run first, because loadSettings fills and wires the views it finds.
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
