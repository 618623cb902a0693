/*
 * Theme picker. Each theme label stores a key in selectedTheme and calls applyTheme. If the key
 * differs from app.theme, applyTheme saves it, resets and reloads the skin, sets the status bar
 * color and the activity style, sends a save request and recolors the labels. updateColors paints
 * every label in the plain label color, then highlights the selected one in that theme's primary
 * color. One label is injected by ButterKnife and the rest come from findViewById, so
 * ButterKnife.bind must run before bindViews and initColors.
 */
package com.soldelix.gonggong.Activity.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import org.json.JSONObject;

public class ThemeSetting extends GongGongActivity {

    private GongGong app;
    /**
     * Theme key. An empty string means the default theme. The value must match a case in
     * updateColors and a style named "app_" plus the key.
     */
    private String selectedTheme;

    /**
     * Filled by ThemeSetting_ViewBinding during ButterKnife.bind. It is package-private so that
     * class can assign it.
     */
    @BindView(R.id.setting_theme_special_gonggong_birthday_first_year)
    TextView special_gonggong_birthday_first_year;
    private TextView defaultTheme;
    private TextView blackTheme;
    private TextView redTheme;
    private TextView greenTheme;
    private TextView redFlowerTheme;
    private TextView blueTheme;
    private TextView pinkTheme;
    private TextView purpleTheme;
    private TextView christmasTheme;

    private View backButton;

    /**
     * Failure path that shows the message when the toast flag is armed and msg is not empty,
     * clears the flag and repaints the labels.
     */
    private ErrorCallback errorListener = new ErrorCallback() {
        @Override
        public void onFailure(int code, int subCode, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !msg.isEmpty())
                        Toast.makeText(ThemeSetting.this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    app.animated = false;
                    updateColors();
                }
            });
        }
    };

    /**
     * Every listener follows one pattern: set the key, then applyTheme.
     */
    private void bindViews() {
        backButton = findViewById(R.id.setting_theme_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        blackTheme = (TextView) findViewById(R.id.setting_theme_black);
        redTheme = (TextView) findViewById(R.id.setting_theme_red);
        redFlowerTheme = (TextView) findViewById(R.id.setting_theme_red_flower);
        blueTheme = (TextView) findViewById(R.id.setting_theme_blue);
        greenTheme = (TextView) findViewById(R.id.setting_theme_green);
        pinkTheme = (TextView) findViewById(R.id.setting_theme_pink);
        defaultTheme = (TextView) findViewById(R.id.setting_theme_default);
        purpleTheme = (TextView) findViewById(R.id.setting_theme_purple);
        christmasTheme = (TextView) findViewById(R.id.setting_theme_special_christmas);

        defaultTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty key makes applyTheme pick the plain "app" style and skip loading a
                // skin.
                selectedTheme = "";
                applyTheme();
            }
        });

        blackTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "black";
                applyTheme();
            }
        });

        blueTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "blue";
                applyTheme();
            }
        });

        redFlowerTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "red_flower";
                applyTheme();
            }
        });

        pinkTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "pink";
                applyTheme();
            }
        });

        purpleTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "purple";
                applyTheme();
            }
        });

        greenTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "green";
                applyTheme();
            }
        });

        redTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "red";
                applyTheme();
            }
        });

        christmasTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "special_christmas";
                applyTheme();
            }
        });

        special_gonggong_birthday_first_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = "special_birthday";
                applyTheme();
            }
        });
    }

    /**
     * Used for the first paint, and only delegates.
     */
    private void initColors() {
        updateColors();
    }
    /**
     * Resets all ten labels to colorGongGongLable, then highlights the selected one. For example,
     * "blue" gives blueTheme colorGongGongPrimary_blue, while a key with no matching case leaves
     * every label in the plain color.
     */
    private void updateColors() {
        defaultTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        redTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        blackTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        blueTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        redFlowerTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        greenTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        pinkTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        purpleTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        christmasTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        special_gonggong_birthday_first_year.setTextColor(app.getResources().getColor(R.color.colorGongGongLable));
        // A String switch, so selectedTheme must not be null when this runs.
        switch (selectedTheme) {
            case "":
                defaultTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary));
                break;
            case "red":
                redTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_red));
                break;
            case "blue":
                blueTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_blue));
                break;
            case "black":
                blackTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_black));
                break;
            case "pink":
                pinkTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_pink));
                break;
            case "purple":
                purpleTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_purple));
                break;
            case "red_flower":
                redFlowerTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_red_flower));
                break;
            case "green":
                greenTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_green));
                break;
            case "special_christmas":
                christmasTheme.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_special_christmas));
                break;
            case "special_birthday":
                special_gonggong_birthday_first_year.setTextColor(app.getResources().getColor(R.color.colorGongGongPrimary_special_birthday));
        }
    }

    private void applyTheme() {
        // Choosing the current theme again does nothing: no save, no skin reload and no request.
        if(app.theme.equals(selectedTheme))
            return;
        app.theme = selectedTheme;
        // Persists the key under SETTING_THEME, and app.theme holds the same value in memory.
        app.settings.saveTimedValue(R.string.SETTING_THEME, app.theme);

        // 换肤
        SkinManager.getInstance().restoreDefault();
        // Looks up the color resource named colorGongGongPrimary by name for the status bar.
        com.soldelix.gonggong.AppUtils.setStatusBarColor(this,
                com.soldelix.gonggong.AppUtils.getColorResId(app, "colorGongGongPrimary")
        );
        // 换肤 end

        if(app.theme.isEmpty()) {
            // The style is resolved by name. The empty key gives "app", and "blue" gives
            // "app_blue" below.
            setTheme(app.getResources().getIdentifier(
                    "app",
                    "style",
                    getPackageName()
            ));
        } else {
            // Loads the skin under the same key that is used for the style name.
            SkinManager.getInstance().load(app.theme);
            setTheme(app.getResources().getIdentifier(
                    "app_" + app.theme,
                    "style",
                    getPackageName()
            ));
        }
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
        // Repaints the labels so the newly chosen theme is highlighted.
        updateColors();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = ((GongGong) getApplication());
        // Set before initColors, whose switch needs a non-null key that matches the active theme.
        selectedTheme = app.theme;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_theme);
        // Must precede bindViews and initColors, because both use the injected birthday label.
        ButterKnife.bind(this);
        bindViews();
        initColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
