/*
 * Shows a sorted list of countdown timers that merges the user's own timers from cached user info
 * with official timers and exam times, and lets the user refresh, add, edit or delete their own
 * entries. onResume records this activity as current and calls loadData, which registers callbacks
 * on the app's data loader for three data keys, rebuilds the list from cache at once and starts a
 * refresh only when user info is outdated. Each successful load increments loadedCount, and the
 * third one runs refreshTask; errors go through dataListener, and both paths end in rebuildItems.
 * rebuildItems turns the cached JSON into TimerItem objects, sorts them by days remaining and
 * hands them as maps to TimerAdapter, which draws read-only rows for negative ids and swipeable
 * editable rows otherwise.
 */
package com.soldelix.gonggong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 提醒计时列表
 *
 *
 * */
public class Activity_Timer extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private ImageView backButton;
    private ImageView addButton;
    private GongGong app;
    private ListView timerList;
    private TimerAdapter adapter = null;
    /**
     * Counts successful loads since the last requestRefresh reset it; compared against
     * expectedCount, which matches the three listeners set in loadData.
     */
    private int loadedCount = 0; //已刷新数据
    private int expectedCount = 3; //期待刷新数
    private View emptyView;
    /**
     * Replaced by a new list on every rebuild; the adapter only ever holds a clone of it, so
     * refreshAdapter must run after each replacement.
     */
    private ArrayList<Map<String , Object>> timerItems = new ArrayList<Map<String , Object>>();

    private boolean ready = true;
    /**
     * Shared error path for all three data loads: it does nothing unless app.currentActivity names
     * this class, waits one second on the delivering thread, then on the UI thread shows the
     * message only when a refresh was requested and the text is non-empty, clears the flag, stops
     * the spinner and rebuilds from whatever is cached.
     */
    private ErrorCallback dataListener = new ErrorCallback() {
        @Override
        public void onError(final int requestId, int code, final String message) {
            if (!app.currentActivity.equals(Activity_Timer.this.getClass().getSimpleName())) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Activity_Timer.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.showRefreshMessage && !message.isEmpty()) {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    app.showRefreshMessage = false;
                    AppUtils.stopRefreshing(refreshLayout);
                    rebuildItems();
                }
            });
        }
    };


    /**
     * One row before sorting; interval is the negated AppUtils.daysSince of startDate and is used
     * both as the sort key and as the days-remaining text.
     */
    class TimerItem{
        public String name;
        public String startDate;
        public String startTime;
        public String location;
        public String other;
        public int interval;
        public int id;

        public TimerItem(String name, int interval, String startDate, int id, String startTime, String location, String other) {
            this.name = name;
            this.interval = interval;
            this.id = id;
            this.startDate = startDate;
            this.startTime = startTime;
            this.other = other;
            this.location = location;
        }
    }

    /**
     * Orders rows by ascending interval, so intervals 5, -1 and 12 come out as -1, 5, 12; user
     * timers are not filtered by date, so past ones with negative intervals sort to the top.
     */
    class TimerComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            TimerItem c1 = (TimerItem) o1;
            TimerItem c2 = (TimerItem) o2;
            return (c1.interval - c2.interval);
        }
    }

    /**
     * Run directly by whichever success callback brings loadedCount to expectedCount, so the
     * one-second sleep blocks that callback's thread before the UI work is posted.
     */
    private Runnable refreshTask =  new Runnable() {
        @Override
        public void run() {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Activity_Timer.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(refreshLayout);
                    if (app.showRefreshMessage) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                    }
                    app.showRefreshMessage = false;
                    rebuildItems();
                }
            });
        }
    };
    /**
     * Reads app for colors and strings, so app must be assigned first, as onCreate does.
     */
    private void initViews() {
        timerList = (ListView) findViewById(R.id.timer_list) ;
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.timer_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(AppUtils.getColorId(app, "colorGongGongPrimary"));
        backButton = (ImageView) findViewById(R.id.timer_back) ;
        backButton.setOnTouchListener(TouchFeedback.create());
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        addButton = (ImageView) findViewById(R.id.timer_add) ;
        addButton.setOnTouchListener(TouchFeedback.create());
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openAddTimer();
            }
        });
        // Inflated once and reused: rebuildItems adds it as a list header only when there are no
        // items.
        emptyView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) emptyView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_timer));
        // Creates the adapter over the still-empty list so the ListView has one before any data
        // arrives.
        refreshAdapter();

    }

    private void loadData() {
        // Listeners are registered again on every onResume; each success bumps the shared counter
        // so completion is detected only after all three loads have reported.
        app.dataLoader.setListener(R.string.DATA_OFFICALTIMER, new ApiCallback() {
            @Override
            public void onError(int requestId, int code, String message) {
                dataListener.onError(requestId, code, message);
            }
            @Override
            public void onSuccess(JSONObject response) {
                loadedCount++;
                if (loadedCount == expectedCount) {
                    refreshTask.run();
                }
            }
        });
        app.dataLoader.setListener(R.string.DATA_EXAMTIMER, new ApiCallback() {
            @Override
            public void onError(int requestId, int code, String message) {
                dataListener.onError(requestId, code, message);
            }
            @Override
            public void onSuccess(JSONObject response) {
                loadedCount++;
                if (loadedCount == expectedCount) {
                    refreshTask.run();
                }
            }
        });
        app.dataLoader.setListener(R.string.DATA_USERINFO, new ApiCallback() {
            @Override
            public void onError(int requestId, int code, String message) {
                dataListener.onError(requestId, code, message);
            }
            @Override
            public void onSuccess(JSONObject response) {
                // The exam load is chained after user info succeeds rather than started by
                // requestRefresh, so expectedCount of 3 is reached only after this second request
                // also completes.
                app.dataLoader.load(R.string.DATA_EXAMTIMER, true);
                loadedCount++;
                if (loadedCount == expectedCount) {
                    refreshTask.run();
                }
            }
        });
        // Cleared so the immediate rebuild from cache and any late callback do not show a refresh
        // toast unless requestRefresh sets the flag again.
        app.showRefreshMessage = false;
        rebuildItems();

        // Only outdated user info triggers a network refresh; otherwise the screen shows cached
        // data only.
        if (app.dataCache.isOutdated(R.string.DATA_USERINFO)) {
            AppUtils.startRefreshing(refreshLayout);
            requestRefresh();
        }

    }

    /**
     * Builds the list from the data cache only, never from the callback responses, so it shows
     * whatever the loader last stored.
     */
    private void rebuildItems(){
        try {
            String tmp = app.dataCache.getUserInfo()
                    .getJSONObject("data")
                    .getString("timer");
            // An empty timer string is treated as an empty array so JSONArray parsing does not
            // throw.
            if (tmp.equals("")) tmp = "[]";
            JSONArray cache = new JSONArray(tmp);

            // Official and exam entries are merged in their own try so any failure here, such as a
            // missing cache entry or bad JSON, drops the rest of them but keeps the user's timers.
            try {
                if (app.dataCache.hasOfficialTimer()) {
                    JSONObject groupdata = new JSONObject(app.dataCache.getData(R.string.DATA_OFFICALTIMER));
                    JSONArray group = groupdata.getJSONArray("data");
                    for (int i = 0; i < group.length(); i++) {
                        String date = group.getJSONObject(i).getString("start_date");
                        // Id -1 marks an official entry; the adapter draws negative ids as
                        // read-only rows with a kind-specific color.
                        group.getJSONObject(i).put("id", -1);
                        // Keeps only entries whose interval would be zero or more, so expired
                        // official and exam entries are dropped while expired user timers stay.
                        if (-AppUtils.daysSince(date) >= 0) cache.put(group.getJSONObject(i));
                    }
                }
                if (app.dataCache.hasExamTimer()) {
                    JSONObject examTimer = new JSONObject(app.dataCache.getData(R.string.DATA_EXAMTIMER));
                    JSONArray exams = examTimer.getJSONArray("data");
                    for (int i = 0; i < exams.length(); i++) {
                        String datetime = exams.getJSONObject(i).getString("examtime");
                        // Values of ten characters or fewer are skipped; for a 16-character value
                        // the first ten characters become start_date and the five from index 11
                        // become start_time, skipping the separator at index 10.
                        if (datetime.length() > 10) {
                            String date = datetime.substring(0,10);
                            JSONObject timerSrc = new JSONObject();
                            timerSrc.put("name", exams.getJSONObject(i).getString("examname"));
                            timerSrc.put("location", exams.getJSONObject(i).getString("examroom"));
                            timerSrc.put("start_date", date);
                            timerSrc.put("start_time", datetime.substring(11));
                            // Id -2 marks an exam entry, which getView colors differently from
                            // official ones.
                            timerSrc.put("id", -2);
                            if (-AppUtils.daysSince(date) >= 0) cache.put(timerSrc);
                        }
                    }
                }
            }  catch (Exception ignore) {}

            timerItems = new ArrayList<Map<String, Object>>();

            ArrayList<TimerItem> sortCache = new ArrayList<TimerItem>();



            // Missing location, start_time and other fall back to "-", "" and ""; a missing id
            // falls back to -1, so such a user timer is drawn read-only like an official one; name
            // and start_date are required, and their absence throws to the outer catch.
            for (int i=0; i< cache.length(); i++) {
                String location = "-";
                if (cache.getJSONObject(i).has("location")) location = cache.getJSONObject(i).getString("location");
                String start_time = "";
                if (cache.getJSONObject(i).has("start_time")) start_time = cache.getJSONObject(i).getString("start_time");
                String other = "";
                if (cache.getJSONObject(i).has("other")) other = cache.getJSONObject(i).getString("other");
                int id = -1;
                if (cache.getJSONObject(i).has("id")) id = cache.getJSONObject(i).getInt("id");
                sortCache.add(new TimerItem(cache.getJSONObject(i).getString("name"), -AppUtils.daysSince(cache.getJSONObject(i).getString("start_date")), cache.getJSONObject(i).getString("start_date"), id, start_time, location, other));
            }
            Collections.sort(sortCache, new TimerComparator());
            for (int i=0; i<sortCache.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", sortCache.get(i).name);
                // Stored as a string because the adapter writes it straight into TextViews and
                // parses it back for the week calculation.
                map.put("interval", String.valueOf( sortCache.get(i).interval));
                map.put("id", sortCache.get(i).id);
                map.put("location", sortCache.get(i).location);
                // Date and time joined with a space; with no start_time this leaves a trailing
                // space, and the adapter reads only the first ten characters for the date.
                map.put("start_date", sortCache.get(i).startDate+" "+sortCache.get(i).startTime);
                timerItems.add(map);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing the header first keeps emptyView from being added twice across
                    // rebuilds.
                    timerList.removeHeaderView(emptyView);
                    if (timerItems.size() == 0) {
                        timerList.addHeaderView(emptyView);
                        timerList.setDividerHeight(0);
                    }
                    else timerList.setDividerHeight(1);
                    refreshAdapter();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure to parse the cached user timers asks for a fresh load instead of showing a
            // partial list.
            requestRefresh();
        }
    }

    /**
     * Passing the list to an existing adapter replaces its clone and notifies; the adapter is
     * created only the first time, with the refresh layout its scrollers need.
     */
    private void refreshAdapter(){
        if (adapter != null) {
            adapter.setItems(timerItems);
            timerList.setAdapter(adapter);
        } else {
            adapter = new TimerAdapter(timerItems, refreshLayout);
            timerList.setAdapter(adapter);
        }
    }

    /**
     * Sets the flag so the outcome is toasted, resets the counter for the next three successes and
     * starts two loads; the third, exam times, follows from the user info success.
     */
    private void requestRefresh(){
        app.showRefreshMessage = true;
        loadedCount = 0;
        app.dataLoader.load(R.string.DATA_OFFICALTIMER, true);
        app.dataLoader.load(R.string.DATA_USERINFO, true);
    }

    /**
     * Opens the edit screen with id -1, while openModifyTimer passes the selected timer's id.
     */
    private void openAddTimer(){
        Intent mIntent = new Intent(Activity_Timer.this, Activity_Timer_Modify.class);
        Bundle mBundle = new Bundle();
        mBundle.putInt("id", -1);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }

    private void openModifyTimer(int id){
        Intent mIntent = new Intent(Activity_Timer.this, Activity_Timer_Modify.class);
        Bundle mBundle = new Bundle();
        mBundle.putInt("id", id);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }
    /**
     * Builds the list that will remain after deletion before asking, so confirming sends it as is;
     * every cached timer must have an integer id, or the JSONException is caught and no dialog
     * appears.
     */
    private void confirmDelete(final int deleteId) {
        final ApiClient apiClient = new ApiClient(this);
        try {
            String tmp = app.dataCache.getUserInfo()
                    .getJSONObject("data")
                    .getString("timer");
            if (tmp.equals("")) tmp = "[]";
            String deleteName = "";
            JSONArray schedule = new JSONArray(tmp);
            final JSONArray kept = new JSONArray();
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject item = schedule.getJSONObject(i);
                // Entries sharing deleteId are all removed, and deleteName ends as the last such
                // name, or empty if none matches.
                if (item.getInt("id") != deleteId) {
                    kept.put(item);
                } else {
                    deleteName = item.getString("name");
                }
            }
            new AlertDialog.Builder(this)
                    .setTitle(app.getString(R.string.timer_delete))
                    .setMessage(app.getString(R.string.timer_alert_delete) + "：" + deleteName)
                    .setPositiveButton(app.getString(R.string.timer_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String list = kept.toString();
                            // Set before the save so whichever callback answers shows its toast
                            // once and the flag is then cleared.
                            app.showRefreshMessage = true;
                            apiClient.saveTimers(list, new ApiCallback() {
                                @Override
                                public void onError(int requestId, int code, final String message) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.showRefreshMessage && message != null && !message.isEmpty()) {
                                                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                                            }
                                            app.showRefreshMessage = false;
                                            rebuildItems();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.showRefreshMessage) {
                                                Toast.makeText(getBaseContext(), app.getString(R.string.timer_delete_ok), Toast.LENGTH_SHORT).show();
                                            }
                                            // The list is rebuilt from the data cache, so what it
                                            // shows after deletion depends on that cache.
                                            rebuildItems();
                                            app.showRefreshMessage = false;
                                        }
                                    });
                                }
                            }, 2);
                        }
                    })
                    .setNegativeButton(app.getString(R.string.timer_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        requestRefresh();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else because initViews and every callback read app.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Removes the three listeners registered in loadData so the loader no longer calls into
        // this finished activity.
        app.dataLoader.removeListener(R.string.DATA_OFFICALTIMER);
        app.dataLoader.removeListener(R.string.DATA_USERINFO);
        app.dataLoader.removeListener(R.string.DATA_EXAMTIMER);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Must be set before loading, since dataListener ignores errors while another activity
        // name is recorded; running loadData on each resume also rebuilds the list after returning
        // from the edit screen.
        app.currentActivity = getClass().getSimpleName();
        loadData();
        super.onResume();
    }
    /**
     * A new holder is made on every getView call; it only groups the looked-up views and is not
     * reused between rows.
     */
    public final class ViewHolder{
        public TextView nameView;
        public TextView intervalView;
        public TextView startDateView;
        public TextView locationView;
        public LinearLayout itemLayout;
        public Button modifyButton;
        public Button deleteButton;
        public Widget_SlidingListScroller scroller;
    }
    /**
     * Keeps a clone of the list it is given; the clone is shallow, so the maps, including the
     * "_scroll" entries put into them, are shared with timerItems.
     */
    public class TimerAdapter extends BaseAdapter {
        private ArrayList<Map<String, Object>> items;
        private SwipeRefreshLayout refreshLayout = null;
        
        public TimerAdapter(ArrayList<Map<String, Object>> items, SwipeRefreshLayout swipe) {
            this.items = (ArrayList<Map<String, Object>>)items.clone();
            refreshLayout = swipe;
        }
        /**
         * Closes every scroller recorded under "_scroll", so no row stays slid open after the data
         * changes.
         */
        public void resetScrollers(){
            for (int i=0; i<items.size(); i++) {
                if (items.get(i).get("_scroll")!=null) {
                    ((Widget_SlidingListScroller) items.get(i).get("_scroll")).close();
                }
            }
        }
        public void setItems(ArrayList<Map<String, Object>> items) {
            this.items = (ArrayList< Map<String, Object> >) items.clone();
            notifyDataSetChanged();
        }
        public int getCount() {
            return items.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Inflates a fresh view on every call and ignores convertView; negative ids get the
         * read-only layout, tinted for -2 exam and -1 official entries, and others the swipeable
         * layout with edit and delete buttons.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            int viewid = (Integer)items.get(position).get("id");
            View view;
            if (viewid < 0) {
               view = View.inflate(getBaseContext(), R.layout.style_readonlytimer_list, null);
                switch (viewid){
                    case -2 :
                        view.findViewById(R.id.timer_readonly_color).setBackgroundColor(getResources().getColor(R.color.colorGongGongExamTimer));
                        break;
                    case -1 :
                        view.findViewById(R.id.timer_readonly_color).setBackgroundColor(getResources().getColor(R.color.colorGongGongOfficalTimer));
                        break;
                }
            } else {
                view = View.inflate(getBaseContext(), R.layout.style_timer_list, null);
                holder.scroller = (Widget_SlidingListScroller) view.findViewById(R.id.timer_list_scroll);
                holder.scroller.setSwipe(refreshLayout);
                // The scroller keeps its open state in the row map under "_open" and restores it,
                // so a row slid open survives redraws until resetScrollers closes it.
                holder.scroller.setData(items, position, "_open", "_scroll");
                holder.scroller.restoreState();
                // Recorded in the row map so resetScrollers can find and close this scroller
                // later.
                items.get(position).put("_scroll", holder.scroller);

                holder.modifyButton = (Button) view.findViewById(R.id.timer_modify);
                holder.deleteButton = (Button) view.findViewById(R.id.timer_delete);
                holder.modifyButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        openModifyTimer((Integer) items.get(position).get("id"));
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        confirmDelete((Integer) items.get(position).get("id"));
                    }
                });
            }

            holder.nameView = (TextView) view.findViewById(R.id.timer_name);
            holder.startDateView = (TextView) view.findViewById(R.id.timer_start_date);
            holder.intervalView = (TextView) view.findViewById(R.id.timer_interval);
            holder.locationView = (TextView) view.findViewById(R.id.timer_start_location);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.timer_item);

            String dateString = ((String) items.get(position).get("start_date")).substring(0, 10);

            String timerRemains = "";
            // Turns days remaining into a week offset and weekday from AppUtils.currentWeekday,
            // using weekdays 1 to 7, with 0 after the modulo folded back to 7.
            int todayDate = AppUtils.currentWeekday();
            int dayRemain = Integer.parseInt((String) items.get(position).get("interval"));
            // For today 5 and 10 days left: beforeWeek 1, afterDay 3 + 5 = 8, afterWeek 1 + 1 = 2,
            // weekday 1, giving two weeks later; for today 3 and 4 days left: afterDay 7,
            // afterWeek 1, weekday 0 becomes 7 and afterWeek drops to 0, giving this week;
            // negative intervals get the expired text.
            if (dayRemain >= 0) {
                int beforeWeek = (int) Math.floor(dayRemain / 7);
                int afterDay = (dayRemain % 7) + todayDate;
                int afterWeek = (int) Math.floor(afterDay / 7) + beforeWeek;
                int afterWeekDay = afterDay % 7;
                if (afterWeekDay == 0) {afterWeek--; afterWeekDay = 7;}
                if (afterWeek == 0) {
                    timerRemains = "本周 的";
                } else {
                    timerRemains = afterWeek + "周 后的";
                }
                timerRemains += " 星期" + AppUtils.weekdayName(afterWeekDay);
            } else {
                timerRemains = "已过期";
            }

            final String finalTimerRemains = timerRemains;
            // Tapping a row opens a dialog with its name, location, interval, full start date and
            // time, and the week text worked out above.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder mdialog= new AlertDialog.Builder(Activity_Timer.this);
                    View timerView = View.inflate(Activity_Timer.this, R.layout.dialog_timer_show, null);
                    ((TextView) timerView.findViewById(R.id.dialog_timer_show_name)).setText((String) items.get(position).get("name"));
                    ((TextView) timerView.findViewById(R.id.dialog_timer_show_location)).setText((String) items.get(position).get("location"));
                    ((TextView) timerView.findViewById(R.id.dialog_timer_show_days)).setText((String) items.get(position).get("interval"));
                    ((TextView) timerView.findViewById(R.id.dialog_timer_show_time)).setText((String) items.get(position).get("start_date"));
                    ((TextView) timerView.findViewById(R.id.dialog_timer_show_timeH)).setText(finalTimerRemains);
                    mdialog.setView(timerView);
                    AlertDialog dialog = mdialog.create();
                    dialog.show();
                }
            });

            holder.nameView.setText((String) items.get(position).get("name"));
            holder.locationView.setText((String) items.get(position).get("location"));
            holder.startDateView.setText((String) items.get(position).get("start_date"));
            holder.intervalView.setText((String) items.get(position).get("interval"));
            return view;
        }
        @Override
        public void notifyDataSetChanged(){
            super.notifyDataSetChanged();
            resetScrollers();
        }
    }
}
