/*
 * Theme picker with nine labels, one per theme name; tapping a label sets selectedTheme and calls
 * applyTheme. applyTheme does nothing when the name equals app.theme; otherwise it stores the name
 * in app.theme and settings, resets the skin, loads the named skin and style, starts a settings
 * upload and recolors the labels. highlightSelectedTheme paints every label in the plain label
 * color and then the selected one in its theme's primary color. refreshListener acts only while
 * app.currentActivity names this screen, showing its message when app.showToast is set, clearing
 * that flag and repainting the labels.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.loader.SkinManager;

import org.json.JSONObject;

public class Activity_Setting_Theme extends BaseActivity {

    private GongGong app;
    private TextView blackText, defaultText, redText, blueText, redFlowerText, greenText, pinkText, purpleText, christmasText;
    /**
     * Theme name the labels are colored for; it starts as app.theme and changes on each tap, even
     * when applyTheme then finds nothing to do.
     */
    private String selectedTheme;
    /**
     * Posted with runOnUiThread so the repaint runs on the main thread whatever thread calls
     * onError.
     */
    private ErrorCallback refreshListener = new ErrorCallback() {
        @Override
        public void onError(int code, int mode, String message) {
            if (app.currentActivity.equals(Activity_Setting_Theme.this.getClass().getSimpleName())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (app.showToast && !message.isEmpty()) {
                            // 在修改设置的时候，处于当前界面才显示信息
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        app.showToast = false;
                        highlightSelectedTheme();
                    }
                });
            }
        }
    };

    private void initViews() {
        findViewById(R.id.setting_theme_back).setOnTouchListener(TouchFeedback.getListener());
        findViewById(R.id.setting_theme_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        blackText = (TextView) findViewById(R.id.setting_theme_black);
        redText = (TextView) findViewById(R.id.setting_theme_red);
        redFlowerText = (TextView) findViewById(R.id.setting_theme_red_flower);
        blueText = (TextView) findViewById(R.id.setting_theme_blue);
        greenText = (TextView) findViewById(R.id.setting_theme_green);
        pinkText = (TextView) findViewById(R.id.setting_theme_pink);
        defaultText = (TextView) findViewById(R.id.setting_theme_default);
        purpleText = (TextView) findViewById(R.id.setting_theme_purple);
        christmasText = (TextView) findViewById(R.id.setting_theme_special_christmas);

        // The default label selects the empty name, which applyTheme maps to the plain "app" style
        // with no skin loaded.
        defaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "";
                applyTheme();
            }
        });
        blackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "black";
                applyTheme();
            }
        });
        blueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "blue";
                applyTheme();
            }
        });
        redFlowerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "red_flower";
                applyTheme();
            }
        });
        pinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "pink";
                applyTheme();
            }
        });
        purpleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "purple";
                applyTheme();
            }
        });
        greenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "green";
                applyTheme();
            }
        });
        redText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "red";
                applyTheme();
            }
        });
        christmasText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "special_christmas";
                applyTheme();
            }
        });
    }

    /**
     * Only repaints the labels from selectedTheme, so it must run after initViews has found them.
     */
    private void initThemeView() {
        highlightSelectedTheme();
    }

    /**
     * Resetting all nine labels first leaves at most one highlighted; a name with no case below
     * leaves every label in the plain color.
     */
    private void highlightSelectedTheme() {
        defaultText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        redText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        blackText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        blueText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        redFlowerText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        greenText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        pinkText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        purpleText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        christmasText.setTextColor(getResources().getColor(R.color.colorGongGongLable));
        // Each case uses that theme's own primary color, for example "blue" paints blueText with
        // colorGongGongPrimary_blue.
        switch (selectedTheme) {
            case "":
                defaultText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary));
                break;
            case "red":
                redText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_red));
                break;
            case "blue":
                blueText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_blue));
                break;
            case "black":
                blackText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_black));
                break;
            case "pink":
                pinkText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_pink));
                break;
            case "purple":
                purpleText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_purple));
                break;
            case "red_flower":
                redFlowerText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_red_flower));
                break;
            case "green":
                greenText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_green));
                break;
            case "special_christmas":
                christmasText.setTextColor(getResources().getColor(R.color.colorGongGongPrimary_special_christmas));
                break;
        }
    }

    private void applyTheme() {
        // Tapping the label of the current theme therefore changes nothing and starts no upload.
        // For example with app.theme "blue", tapping the red label stores "red", calls
        // restoreDefault, loads the "red" skin and sets the style named "app_red".
        if (!app.theme.equals(selectedTheme)) {
            app.theme = selectedTheme;
            app.settings.putString(R.string.SETTING_THEME, app.theme); // 保存设置
            // restoreDefault runs before any new skin loads, so choosing the default name loads no
            // skin after it.
            SkinManager.getInstance().restoreDefault();
            // 应用主题
            AppUtils.setStatusBarColor(this, AppUtils.getThemeColor(app, "colorGongGongPrimary"));
            if (app.theme.isEmpty()) {
                // Styles are found by name at run time: "app" for the empty name and "app_" plus
                // the name otherwise.
                setTheme(getResources().getIdentifier("app", "style", getPackageName()));
            } else {
                SkinManager.getInstance().load(app.theme);
                setTheme(getResources().getIdentifier("app_" + app.theme, "style", getPackageName()));
            }
            // The upload is started and not awaited; its callbacks leave this screen unchanged.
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
            // Repaints after the theme change so the newly selected label gets its theme's color.
            highlightSelectedTheme();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        // selectedTheme is taken from app.theme before initThemeView, so the stored theme is
        // highlighted when the screen opens.
        selectedTheme = app.theme;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_theme);
        initViews();
        initThemeView();
    }

    @Override
    protected void onResume() {
        // Lets refreshListener tell that this screen is the one in front.
        app.currentActivity = getClass().getSimpleName();
        super.onResume();
    }

}
