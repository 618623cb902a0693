/*
 * Shows the soonest countdown item in a home-screen widget and opens the timer screen on click.
 * Both onUpdate and the WIDGET_TIMER broadcast store the application object in a static field,
 * then call updateTimerWidget for each widget instance. That method merges custom timers from the
 * user payload with cached official and exam timers through TimerListBuilder and displays the
 * first item of the result. The static field must be set before updateTimerWidget runs, because
 * the method reads every setting through it.
 */
package com.soldelix.gonggong.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.model.TimerItem;
import com.soldelix.gonggong.model.TimerListBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timer extends AppWidgetProvider {
    /**
     * Shared by every call, and assigned in onReceive and onUpdate before any widget is redrawn.
     */
    private static GongGong app;


    /**
     * Rebuilds one widget's views from the first item of the merged list. A parse error skips the
     * text fields, but the click intent is still set and the widget is still updated.
     */
    static void updateTimerWidget(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_timer);
        JSONObject user = app.settings.getUserInfoPayload();
        try {
            String json = user.getJSONObject("data").getString("timer");
            // An empty custom-timer string becomes an empty array so that parsing does not throw.
            json = json.equals("") ? "[]" : json;
            JSONArray customTimer = new JSONArray(json);


            JSONArray officalTimer = new JSONArray();
            JSONArray examTimer = new JSONArray();
            // The official and exam lists stay empty when they are turned off in settings or have
            // no cached data.
            if (app.settings.isOfficialTimerEnabled()) {
                String dataOfficalTimer = app.settings.getSettingValue(R.string.DATA_OFFICALTIMER);
                if (!dataOfficalTimer.isEmpty()) {
                    JSONObject cache = new JSONObject(dataOfficalTimer);
                    officalTimer = cache.getJSONArray("data");
                }
            }
            if (app.settings.isExamTimerEnabled()) {
                String dataExamTimer = app.settings.getSettingValue(R.string.DATA_EXAMTIMER);
                if (!dataExamTimer.isEmpty()) {
                    JSONObject cache = new JSONObject(dataExamTimer);
                    examTimer = cache.getJSONArray("data");
                }
            }
            ArrayList<TimerItem> timers = new TimerListBuilder(
                    customTimer,
                    officalTimer,
                    examTimer,
                    true,
                    true
            ).getItems();

            TimerItem item;
            // With no items, the text views keep their defaults from the layout.
            if (timers.size() > 0) {
                item = timers.get(0);
                views.setTextViewText(R.id.timer_name, item.name);
                views.setTextViewText(R.id.timer_start_location, item.location);
                views.setTextViewText(R.id.timer_start_date, item.startDate + " " + item.startTime);
                views.setTextViewText(R.id.timer_interval, String.valueOf(item.daysLeft));
                String type = "自定义";
                // Item id -1 is labelled official and -2 exam; any other id is labelled custom.
                switch (item.id) {
                    case -1:
                        type = "官方";
                        break;
                    case -2:
                        type = "考试";
                }
                views.setTextViewText(R.id.timer_type, type);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        views.setOnClickPendingIntent(
                R.id.widget_timer_item,
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(
                                context,
                                com.soldelix.gonggong.Activity.Timer.Main.class
                        ),
                        0
                )
        );

        appWidgetManager.updateAppWidget(appWidgetId, views);


    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, android.content.Intent intent) {
        app = (GongGong) context.getApplicationContext();
        // The refresh broadcast redraws every instance of this widget; all actions then go on to
        // super.onReceive, which routes the standard update action to onUpdate.
        if (intent.getAction().equals("com.soldelix.gonggong.WIDGET_TIMER")) {

            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                    getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int i = 0; i < appWidgetIds.length; i++) updateTimerWidget(context, appWidgetManager, appWidgetIds[i]);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        app = (GongGong) context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            updateTimerWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
