package com.soldelix.gonggong.Theme.ChangeSkin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelix.gonggong.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the current skin (a theme name of R.array.colorGongGongTheme, "" for the default) in its
 * own settings file and recolours views already shown: a background or text in any theme's
 * colorGongGongPrimary takes the current skin's colorGongGongPrimary (colour names follow
 * AppUtils.getColorResId: "name" for the default, "name_theme" for a theme).
 */
public class SkinManager {
    private static final String PREFS = "skin";
    private static final String KEY_SKIN = "skin_name";
    private static SkinManager instance = null;

    private Application app = null;
    private String skin = "";
    private final ArrayList<Activity> activities = new ArrayList<>();

    public static synchronized SkinManager getInstance() {
        if (instance == null) instance = new SkinManager();
        return instance;
    }

    public void init(Application application) {
        app = application;
    }

    /** Reads the saved skin name. */
    public void loadSkin() {
        skin = prefs().getString(KEY_SKIN, "");
    }

    /** Switches to the skin name, saves it and recolours the registered activities. */
    public void load(String name) {
        skin = name == null ? "" : name;
        prefs().edit().putString(KEY_SKIN, skin).apply();
        for (final Activity activity : new ArrayList<>(activities)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applySkin(activity);
                }
            });
        }
    }

    public void restoreDefault() {
        load("");
    }

    public void register(Activity activity) {
        if (!activities.contains(activity)) activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    public void applySkin(Activity activity) {
        if (activity == null) return;
        View content = activity.findViewById(android.R.id.content);
        if (content != null) apply(content);
    }

    /** Recolours view and its children from any theme's primary colour to the current skin's. */
    public void apply(View view) {
        if (view == null || app == null) return;
        apply(view, primaryColors(), primaryColor(skin));
    }

    private void apply(View view, Set<Integer> themeColors, int color) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable && themeColors.contains(((ColorDrawable) background).getColor()))
            view.setBackgroundColor(color);
        if (view instanceof TextView && themeColors.contains(((TextView) view).getCurrentTextColor()))
            ((TextView) view).setTextColor(color);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i), themeColors, color);
        }
    }

    private Set<Integer> primaryColors() {
        Set<Integer> colors = new HashSet<>();
        colors.add(primaryColor(""));
        for (String theme : app.getResources().getStringArray(R.array.colorGongGongTheme))
            colors.add(primaryColor(theme));
        return colors;
    }

    private int primaryColor(String theme) {
        int id = 0;
        if (!theme.isEmpty())
            id = app.getResources().getIdentifier("colorGongGongPrimary_" + theme, "color", app.getPackageName());
        if (id == 0) id = R.color.colorGongGongPrimary;
        return ContextCompat.getColor(app, id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
