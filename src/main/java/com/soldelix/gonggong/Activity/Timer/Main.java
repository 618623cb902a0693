/*
 * Shows the user's countdown timers, merged with optional official and exam timers, in a swipeable
 * list where entries can be added, edited and deleted. Data comes through app.dataManager in three
 * steps: loadData registers callbacks for three data keys, fetchData starts the official and
 * user-info fetches, and the user-info callback then starts the exam fetch, so onAllLoaded runs
 * once all three have succeeded. refreshList rebuilds the rows from JSON stored in app.settings
 * and hands them to TimerAdapter, whose rows open Modify or call deleteTimer. The shared
 * app.animated flag decides whether result toasts appear, and onDestroy pops the callbacks that
 * loadData registered.
 */
package com.soldelix.gonggong.Activity.Timer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.SwipeListView;
import com.soldelix.gonggong.Widget.SwipeListViewScroll;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.TimerItem;
import com.soldelix.gonggong.model.TimerListBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends GongGongActivity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
    private GongGong app;

    private SwipeListView timerList;
    /**
     * Notice row that is a list header only while there are no timers; refreshList removes it and
     * adds it back as needed.
     */
    private View headerView;

    private SwipeRefreshLayout refreshLayout;
    private View backButton;
    private View addButton;

    /**
     * Created on the first refreshAdapter call and reused after that.
     */
    private TimerAdapter adapter = null;

    /**
     * Binds views and listeners and prepares the empty-list notice, then attaches an adapter over
     * the still-empty timers list, so the list has an adapter before any data arrives.
     */
    private void initViews(){
        timerList = (SwipeListView)findViewById(R.id.timer_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.timer_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        backButton = findViewById(R.id.timer_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);

        addButton = findViewById(R.id.timer_add);
        addButton.setOnTouchListener(ThemeTouch.getTouchListener());
        addButton.setOnClickListener(this);

        headerView = View.inflate(getBaseContext(),R.layout.style_list_notice,null);
        ((TextView)headerView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_timer));

        refreshAdapter();
    }

    /**
     * Opens Modify for an existing timer; a non-negative id puts Modify in edit mode, while
     * addTimer passes -1.
     */
    private void editTimer(int id) {
        Intent intent = new Intent(this,Modify.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id",id);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Counts successful callbacks since the last fetchData; onAllLoaded runs when it reaches
     * expectedCount, which is one per registered data key.
     */
    private int loadedCount = 0;
    private int expectedCount = 3;
    /**
     * Registers one handler per data key; each success bumps loadedCount, and each failure goes to
     * errorHandler. A fetch starts here only when settings mark user info as stale; otherwise
     * onResume's refreshList shows the stored data.
     */
    private void loadData(){
        app.dataManager.addCallback(R.string.DATA_OFFICALTIMER, new ResponseHandler(){
            public void onFailure(int unique, int key, String msg) {
                errorHandler.onFailure(unique, key, msg);
            }
            public void onSuccess(JSONObject response){
                loadedCount++;
                if(loadedCount == expectedCount)
                    onAllLoaded.run();
            };
        });

        app.dataManager.addCallback(R.string.DATA_EXAMTIMER, new ResponseHandler(){
            public void onFailure(int unique, int key, String msg) {
                errorHandler.onFailure(unique, key, msg);
            }
            public void onSuccess(JSONObject response){
                loadedCount++;
                if(loadedCount == expectedCount)
                    onAllLoaded.run();
            };
        });

        app.dataManager.addCallback(R.string.DATA_USERINFO, new ResponseHandler(){
            public void onFailure(int unique, int key, String msg) {
                errorHandler.onFailure(unique, key, msg);
            }
            public void onSuccess(JSONObject response){
                // Exam data is requested only from here, after user info succeeds, because
                // fetchData itself asks only for the official and user-info keys.
                app.dataManager.fetch(R.string.DATA_EXAMTIMER, true);
                loadedCount++;
                if(loadedCount == expectedCount)
                    onAllLoaded.run();
            };
        });

        // Cleared first, and fetchData sets it again, so on opening only a stale-data fetch can
        // produce result toasts.
        app.animated = false;
        if(app.settings.isStale(R.string.DATA_USERINFO)) {
            AppUtils.startRefreshing(refreshLayout);
            fetchData();
        }
    }



    /**
     * Shared failure path for every fetch and for delete. On the UI thread it shows the message
     * only while app.animated is set and the text is non-empty, clears the flag, stops the spinner
     * and redraws from stored data.
     */
    private ErrorCallback errorHandler = new ErrorCallback() {
        @Override
        public void onFailure(int unique, int key, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(app.animated && !msg.isEmpty()) {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                    app.animated = false;
                    AppUtils.stopRefreshing(refreshLayout);
                    refreshList();
                }
            });
        }
    };

    /**
     * Runs on the UI thread once all three keys have reported success; the success toast appears
     * only while app.animated is set.
     */
    private Runnable onAllLoaded = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(refreshLayout);
                    if (app.animated) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                    }
                    app.animated = false;
                    refreshList();
                }
            });
        }
    };

    /**
     * Builds the timer list without the chosen id and keeps the removed entry's name for the
     * confirmation text; nothing is sent until the user confirms. On confirm the remaining list is
     * sent through setSubscribe, and both success and failure end in refreshList. A JSON error in
     * the stored payload means no dialog is shown.
     */
    private void deleteTimer(int id) {


        final GongGongApi api = new GongGongApi(this);
        JSONObject userinfo = null;

        try {
            userinfo = app.settings.getUserInfoPayload();
            String deleteItemName = "";
            String timers = userinfo.getJSONObject("data").getString("timer");
            // An empty timer field is treated as an empty array, so the parse below still
            // succeeds.
            timers = timers.equals("")?"[]":timers;
            JSONArray items = new JSONArray(timers);
            final JSONArray round = new JSONArray();
            // Drops each entry whose id matches; if none matches, round is the full list and the
            // dialog shows an empty name.
            for(int i=0;i<items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if(item.getInt("id") != id)
                    round.put(item);
                else
                    deleteItemName = item.getString("name");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(app.getString(R.string.timer_delete))
                    .setMessage(app.getString(R.string.timer_alert_delete)+"："+deleteItemName)
                    .setPositiveButton(app.getString(R.string.timer_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String date = round.toString();
                            app.animated = true;
                            api.setSubscribe(date, new ResponseHandler() {
                                public void onFailure(int unique, int key, final String msg) {
                                    errorHandler.onFailure(unique, key, msg);
                                }

                                public void onSuccess(JSONObject response) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.animated) {
                                                Toast.makeText(getBaseContext(), app.getString(R.string.timer_delete_ok), Toast.LENGTH_SHORT).show();
                                            }
                                            refreshList();
                                            app.animated = false;
                                        }
                                    });
                                }


                            },2);
                        }
                    })
                    .setNegativeButton(app.getString(R.string.timer_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Latest merged rows; refreshList replaces this list and refreshAdapter gives the adapter its
     * own copy.
     */
    private ArrayList<TimerItem> timers = new ArrayList<TimerItem>();
    /**
     * Lets a parse failure start at most one automatic fetch over the activity's life.
     */
    private boolean initialLoad = true;
    /**
     * Rebuilds the rows from stored JSON. User timers are always included; official and exam
     * timers are added only when they are enabled in settings and a stored value exists. It then
     * updates the DATA_TIMER counter and swaps in the rows and the empty-state header on the UI
     * thread.
     */
    private void refreshList() {
        try {
            JSONObject userinfo = app.settings.getUserInfoPayload();
            String timerJson = userinfo.getJSONObject("data").getString("timer");
            timerJson = timerJson.equals("")?"[]":timerJson;

            JSONArray items = new JSONArray(timerJson);
            JSONArray officalItems = new JSONArray();
            JSONArray examItems = new JSONArray();
            if(app.settings.isOfficialTimerEnabled()) {
                String offical = app.settings.getSettingValue(R.string.DATA_OFFICALTIMER);
                if(!offical.isEmpty())
                    officalItems = new JSONObject(offical).getJSONArray("data");
            }
            if(app.settings.isExamTimerEnabled()) {
                String exam = app.settings.getSettingValue(R.string.DATA_EXAMTIMER);
                if(!exam.isEmpty())
                    examItems = new JSONObject(exam).getJSONArray("data");
            }

            ArrayList<TimerItem> timerItems = new TimerListBuilder(items,officalItems,examItems).getItems();
            int today = app.settings.getToday();

            // The counter stores the number of rows whose daysLeft is at most getToday(), plus the
            // total row count; for example, 5 rows with 2 qualifying store 7.
            int left = 0;
            for(int i=0;i<timerItems.size();i++) {
                if(timerItems.get(i).daysLeft <= today)
                    left++;
            }
            app.settings.setCounter(R.string.DATA_TIMER,left + timerItems.size());

            timers = timerItems;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removed first so the notice is never added twice; it is added back only when
                    // the list is empty, with dividers hidden.
                    timerList.removeHeaderView(headerView);
                    if(timers.size() == 0) {
                        timerList.addHeaderView(headerView);
                        timerList.setDividerHeight(0);
                    }
                    else
                        timerList.setDividerHeight(1);

                    refreshAdapter();

                }
            });

            AppUtils.notifyDataChanged(this);
        } catch (JSONException e) {
            // On the first parse failure, such as when user info has not been stored yet, one
            // fetch is started; later failures only log.
            e.printStackTrace();
            if (initialLoad) {
                initialLoad = false;
                fetchData();
            }
            return;
        }
    }

    /**
     * Reuses the existing adapter when there is one; setTimers copies the list and notifies, which
     * also closes any open swipe rows.
     */
    private void refreshAdapter(){
        if(adapter != null){
            adapter.setTimers(timers);
        }
        else {
            adapter = new TimerAdapter(timers);
        }
        timerList.setAdapter(adapter);
    }

    /**
     * Resets the success counter and sets app.animated so the result toasts can show; exam data
     * follows from the user-info callback.
     */
    private void fetchData(){
        app.animated = true;
        loadedCount = 0;
        app.dataManager.fetch(R.string.DATA_OFFICALTIMER,true);
        app.dataManager.fetch(R.string.DATA_USERINFO,true);
    }

    /**
     * An id of -1 tells Modify to create a new timer with a fresh id.
     */
    private void addTimer() {
        Intent intent = new Intent(this,Modify.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id",-1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timer_back:
                onBackPressed();
                break;
            case R.id.timer_add:
                addTimer();
                break;
        }
    }

    /**
     * initViews must run before loadData, because loadData uses refreshLayout when user info is
     * stale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        app.dataManager.popCallback(R.string.DATA_OFFICALTIMER);
        app.dataManager.popCallback(R.string.DATA_USERINFO);
        app.dataManager.popCallback(R.string.DATA_EXAMTIMER);
        super.onDestroy();
    }

    /**
     * Pull-to-refresh runs the same fetch as a stale start.
     */
    @Override
    public void onRefresh() {
        fetchData();
    }

    /**
     * Cached row views, stored as the row view's tag so that recycled rows skip findViewById.
     */
    public final class TimerViewHolder {
        public Button modifyButton;
        public Button deleteButton;
        public TextView nameView;
        public TextView startDateView;
        public TextView intervalView;
        public TextView locationView;
        public LinearLayout itemLayout;
        public SwipeListViewScroll scrollView;
    }


    /**
     * Works on its own shallow copy of the row list, so later changes to Main.timers only show
     * after setTimers.
     */
    public class TimerAdapter extends BaseAdapter {

        private ArrayList<TimerItem> timers;

        public TimerAdapter(ArrayList<TimerItem> timers) {
            this.timers = (ArrayList)timers.clone();
        }


        public void setTimers(ArrayList<TimerItem> timers){
            this.timers = (ArrayList)timers.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return timers.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            TimerViewHolder holderView = new TimerViewHolder();
            final TimerItem item = timers.get(position);

            if(view == null) {
                view = View.inflate(getBaseContext(),R.layout.style_timer_list,null);
                ThemeApplier.apply(view, app.typeface);

                holderView.modifyButton = (Button) view.findViewById(R.id.timer_modify);
                holderView.deleteButton = (Button) view.findViewById(R.id.timer_delete);
                holderView.nameView = (TextView) view.findViewById(R.id.timer_name);
                holderView.startDateView = (TextView) view.findViewById(R.id.timer_start_date);
                holderView.intervalView = (TextView) view.findViewById(R.id.timer_interval);
                holderView.locationView = (TextView) view.findViewById(R.id.timer_start_location);
                holderView.itemLayout = (LinearLayout) view.findViewById(R.id.timer_item);
                holderView.scrollView = (SwipeListViewScroll)view.findViewById(R.id.timer_list_scroll);

                view.setTag(holderView);

            }


            else {
                holderView = (TimerViewHolder)view.getTag();
            }

            final int id = item.id;

            // Negative ids are read-only timers: -1 official, -2 exam
            if(id < 0) {
                view.findViewById(R.id.timer_readonly_color).setVisibility(View.VISIBLE);
                SwipeListViewScroll scroll = (SwipeListViewScroll)view.findViewById(R.id.timer_list_scroll);
                scroll.setCanSwipe(false);
                switch(id){
                    case -1:
                        view.findViewById(R.id.timer_readonly_color).setBackgroundColor(app.getResources().getColor(R.color.colorGongGongOfficalTimer));
                        break;
                    case -2:
                        view.findViewById(R.id.timer_readonly_color).setBackgroundColor(app.getResources().getColor(R.color.colorGongGongExamTimer));
                        break;
                }
            }
            else {
                view.findViewById(R.id.timer_readonly_color).setVisibility(View.GONE);
                SwipeListViewScroll scroll = (SwipeListViewScroll)view.findViewById(R.id.timer_list_scroll);
                scroll.setCanSwipe(true);
                holderView.modifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTimer(item.id);
                    }
                });
                holderView.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteTimer(item.id);
                    }
                });
            }

            // Turn the remaining days into "N weeks later, weekday X" relative to today's weekday
            int week1 = AppUtils.getDayOfWeek();
            String timeH = "";
            if (item.daysLeft >= 0) {
                // Integer division already truncates, so Math.floor changes nothing. Trace with
                // daysLeft 10 and week1 3: s1 = 1, s2 = (3+3)/7 = 0, s3 = 6 and s = 0, which gives
                // 1周 后的 plus weekdayName(6). With daysLeft 4 and week1 3: s1 = 0, s2 = 1, and s3 =
                // 0 becomes 7 with s = -1, so the total is 0 and the text reads 本周 的 with
                // weekdayName(7).
                int s1 = (int) Math.floor(item.daysLeft / 7);
                int s2 = (int) Math.floor((item.daysLeft % 7 + week1) / 7);
                int s3 = (item.daysLeft % 7 + week1) % 7;
                int s = (s3 == 0) ? (-1) : 0;
                s3 = (s3 == 0) ? 7 : s3;
                timeH = s + s1 + s2 == 0 ? "本周 " + "的 " : s + s1 + s2 + "周 " + "后的 ";
                timeH += "星期" + AppUtils.weekdayName(s3);
            } else {
                // A negative daysLeft shows the expired label instead of a week offset.
                timeH = "已过期";
            }
            // Copied into a final local so the click listener below can capture it.
            final String others = timeH;

            holderView.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                    View view = View.inflate(Main.this,R.layout.dialog_timer_show,null);
                    ((TextView) view.findViewById(R.id.dialog_timer_show_name)).setText(item.name);
                    ((TextView)view.findViewById(R.id.dialog_timer_show_location)).setText(item.location);
                    ((TextView)view.findViewById(R.id.dialog_timer_show_days)).setText(String.valueOf(item.daysLeft));
                    ((TextView)view.findViewById(R.id.dialog_timer_show_time)).setText(item.startDate+" "+item.startTime);
                    ((TextView)view.findViewById(R.id.dialog_timer_show_timeH)).setText(others);
                    builder.setView(view);
                    builder.create().show();
                }
            });

            final TimerViewHolder finalHolder = holderView;
            holderView.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    finalHolder.scrollView.open();
                    return true;
                }
            });

            holderView.nameView.setText(item.name);
            holderView.locationView.setText(item.location);
            holderView.startDateView.setText(item.startDate + " " + item.startTime);
            holderView.intervalView.setText(String.valueOf(item.daysLeft));

            return view;
        }

        /**
         * Closes every open swipe row whenever the data changes, including changes made through
         * setTimers.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            timerList.closeAll();
        }

    }



    /**
     * Rebuilds from stored data each time the screen becomes visible, including on return from
     * Modify.
     */
    @Override
    protected void onResume() {
        refreshList();
        super.onResume();
    }
}
