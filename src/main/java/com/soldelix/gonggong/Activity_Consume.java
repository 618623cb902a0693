/*
 * Shows a card's header details and a list of billing records grouped under one summary row per
 * month, filled from cache first and then from the network. requestData registers loader callbacks
 * for the card-info and billing keys, binds whatever is cached, and starts a network refresh when
 * either cache entry has expired. Each loader result rebinds its part and counts toward
 * requiredCount, so refreshDone runs once both results have arrived. Tapping "load more" steps
 * monthOffset back one month and queries that month's billing through ApiClient, appending to the
 * shared records list, which is re-sorted newest first and copied into the adapter. Errors from
 * either path go through errorHandler, which resets the footers and undoes the month step.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.theme.ThemeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Consume extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private GongGong app;
    /**
     * Holds every bill row plus one summary row per loaded month. Only fresh billing from the
     * loader clears it, and the adapter keeps its own copy.
     */
    private ArrayList<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    private ListView listView;
    private View headerView;

    private LinearLayout loadMoreItem;
    private TextView loadMoreText;
    private View loadMoreFooter;
    private View emptyFooter;
    private ImageView backButton;
    private SwipeRefreshLayout swipeRefresh;
    private ConsumeAdapter adapter;
    /**
     * 0 means the current month, -n means n months back. loadMore decrements it before querying
     * and errorHandler increments it back, so a failed month can be requested again.
     */
    private int monthOffset = 0;
    /**
     * Counts loader results since the last network refresh. refreshDone fires only when this
     * reaches requiredCount, which is 2: card info plus billing.
     */
    private int loadedCount = 0;
    private int requiredCount = 2;
    /**
     * Sleeps one second on whatever thread reports the error, then does all view work on the UI
     * thread.
     */
    private ErrorCallback errorHandler = new ErrorCallback() {
        @Override
        public void onError(int error, int http, final String message) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Drops the error once onResume of another screen has changed currentActivity.
            if (!app.currentActivity.equals(Activity_Consume.this.getClass().getSimpleName())) return;
            Activity_Consume.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showToast is set by refresh and loadMore and cleared here, so if both data
                    // keys fail only the first error shows a toast.
                    if (app.showToast && !message.isEmpty()) {
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        app.showToast = false;
                    }
                    AppUtils.stopRefreshing(swipeRefresh);
                    // Both footers are removed before any re-add, so neither can be attached
                    // twice.
                    listView.removeFooterView(emptyFooter);
                    listView.removeFooterView(loadMoreFooter);
                    if (records.size() == 0) {
                        TextView emptyMsg = (TextView) emptyFooter.findViewById(R.id.load_text);
                        emptyMsg.setText(app.getString(R.string.fail_consume));
                        listView.addFooterView(emptyFooter);
                    }
                    // The load-more click handler compares against this exact text, so restoring
                    // it re-enables the button.
                    loadMoreText.setText(app.getString(R.string.loadmore));
                    listView.addFooterView(loadMoreFooter);
                    // Undoes loadMore's decrement; the guard keeps a failed refresh at offset 0
                    // from going positive.
                    if (monthOffset < 0)
                        monthOffset++;
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume);
        initViews();
        // Runs after initViews because binding writes into headerView, listView and swipeRefresh.
        requestData();
    }

    @Override
    public void onRefresh() {
        refreshFromNetwork();
    }

    @Override
    protected void onDestroy() {
        // Removes the two callbacks registered in requestData so results stop reaching this
        // finished screen.
        app.loader.unregister(R.string.DATA_ECARD_INFO);
        app.loader.unregister(R.string.DATA_ECARD_BILLING);
        super.onDestroy();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.consume_list);
        loadMoreFooter = View.inflate(getBaseContext(), R.layout.style_list_load, null);
        loadMoreItem = (LinearLayout) loadMoreFooter.findViewById(R.id.load_item);
        loadMoreText = (TextView) loadMoreFooter.findViewById(R.id.load_text);
        loadMoreItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer text doubles as a state flag: while it reads "loading", taps are
                // ignored, preventing overlapping month requests.
                if (loadMoreText.getText().equals(app.getString(R.string.loadmore))) {
                    swipeRefresh.setRefreshing(true);
                    loadMoreText.setText(app.getString(R.string.loading));
                    loadMore();
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.consume_swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResource(app, "colorGongGongPrimary"));
        
        // The header is inflated here but attached to the list only in bindBilling.
        headerView = View.inflate(getBaseContext(), R.layout.listheader_consume, null);
        ThemeManager.getInstance().apply(headerView);
        emptyFooter = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) emptyFooter.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_consume));
        backButton = (ImageView) findViewById(R.id.consume_back);
        backButton.setOnTouchListener(TouchFeedback.getListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Marks the action as user-visible and resets the result counter. The two refreshes then run
     * one second apart on a new thread, and their results come back through the callbacks
     * registered in requestData.
     */
    private void refreshFromNetwork() {
        app.showToast = true;
        loadedCount = 0;
        // 尝试刷新一卡通数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.loader.refresh(R.string.DATA_ECARD_INFO, true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                app.loader.refresh(R.string.DATA_ECARD_BILLING, true);
            }
        }).start();
    }

    /**
     * If either cached entry fails to parse as JSON, both are fetched from the network. A failure
     * on the first entry also skips binding the second.
     */
    private void loadFromCache() {
        try {
            bindCardInfo(new JSONObject(app.cache.get(R.string.DATA_ECARD_INFO)));
            bindBilling(new JSONObject(app.cache.get(R.string.DATA_ECARD_BILLING)));
        } catch (JSONException e) {
            e.printStackTrace();
            refreshFromNetwork();
        }
    }

    /**
     * card_id is read from the top level, not from "data", and falls back to a fixed placeholder.
     * A missing balance or unclaimed throws, and then nothing in the header changes. Parsing may
     * run off the UI thread, so view updates are posted.
     */
    private void bindCardInfo(JSONObject jsonResult) {
        try {
            JSONObject cardInfo = jsonResult.getJSONObject("data");
            final String balance = cardInfo.getString("balance");
            final String unclaimed = cardInfo.getString("unclaimed");
            final String cardid = jsonResult.has("card_id") ? jsonResult.getString("card_id") : "*******************";
            int status = cardInfo.has("status") ? cardInfo.getInt("status") : -1;

            // Used for a missing status (-1) and for any value other than 0, 1 or 2.
            String statusStr_temp = app.getString(R.string.consume_card_status_1);
            switch (status) {
                case 0:
                    statusStr_temp = app.getString(R.string.consume_card_status0);
                    break;
                case 1:
                    statusStr_temp = app.getString(R.string.consume_card_status1);
                    break;
                case 2:
                    statusStr_temp = app.getString(R.string.consume_card_status2);
                    break;
            }
            final String statusStr = statusStr_temp;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView balanceView = (TextView) headerView.findViewById(R.id.consume_balance);
                    TextView unclaimedView = (TextView) headerView.findViewById(R.id.consume_unclaimed);
                    TextView cardidView = (TextView) headerView.findViewById(R.id.consume_cardid);
                    TextView statusView = (TextView) headerView.findViewById(R.id.consume_card_status);
                    balanceView.setText(app.getString(R.string.consume_label_balance) + balance);
                    unclaimedView.setText(app.getString(R.string.consume_label_unclaimed) + " " + unclaimed);
                    cardidView.setText(AppUtils.formatCardId(cardid, true));
                    statusView.setText(statusStr);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each item into a name/date/amount map, sums income and spending by sign, then appends
     * one summary row and sorts the whole list. Example: amounts "-12.5", "50" and "-3" give
     * allIncome 50 and allSpent -15.5, shown as "充值  50.00  |  支出  15.50". A null "data" yields
     * only a zero summary row.
     */
    private void bindBilling(JSONObject jsonResult) {
        try {
            JSONArray billing = jsonResult.isNull("data") ? new JSONArray() : jsonResult.getJSONArray("data");
            float allIncome = 0.0f;
            float allSpent = 0.0f;
            for (int i = 0; i < billing.length(); i++) {
                JSONObject item = billing.getJSONObject(i);
                Map<String, Object> record = new HashMap<>();
                record.put("name", item.getString("location"));
                record.put("date", item.getString("date"));
                record.put("amount", item.getString("amount"));
                float amount = Float.parseFloat(item.getString("amount"));
                if (amount < 0)
                    allSpent += amount;
                else
                    allIncome += amount;
                records.add(record);
            }
            // 每个月的汇总行，按日期排序后作为月份分隔
            Map<String, Object> extra = new HashMap<>();
            // The current month gets a fixed label; earlier months get their year and month.
            extra.put("name", monthOffset < 0 ? AppUtils.formatMonthOffset(monthOffset, "yyyy年MM月") : "本月");
            extra.put("amount", "充值  " + String.format("%.2f", allIncome)
                    + "  |  支出  " + String.format("%.2f", allSpent < 0 ? -allSpent : allSpent));
            // The date is built from monthOffset + 1 in the same pattern DateComparator parses,
            // and the sort uses it to place this summary row among the month's bills.
            extra.put("date", AppUtils.formatMonthOffset(monthOffset + 1, "yyyy/MM/dd HH:mm:ss"));
            // Any non-null "month" value makes the adapter draw this entry as a separator.
            extra.put("month", true);
            records.add(extra);
            // Re-sorts everything accumulated so far, so months loaded later still land in date
            // order.
            Collections.sort(records, new DateComparator());
            // Only the current month's item count is stored; older pages from loadMore are not
            // counted.
            if (monthOffset == 0)
                app.cache.setCount(R.string.DATA_ECARD_BILLING, billing.length());
            final JSONArray dataArray = billing;
            Activity_Consume.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.removeFooterView(emptyFooter);
                    // Tests only this response's items, so an empty older month also shows the
                    // empty footer.
                    if (dataArray.length() == 0) {
                        listView.setDividerHeight(0);
                        listView.addFooterView(emptyFooter);
                    } else {
                        listView.setDividerHeight(1);
                    }
                    // Removing before adding keeps the header single across repeated binds, and
                    // keeps the load-more footer after the empty footer.
                    listView.removeHeaderView(headerView);
                    listView.addHeaderView(headerView);
                    listView.removeFooterView(loadMoreFooter);
                    listView.addFooterView(loadMoreFooter);
                    showRecords();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the adapter once; later calls hand it a fresh copy of records and notify the list.
     */
    private void showRecords() {
        listView.setDividerHeight(1);
        if (adapter != null)
            adapter.updateRecords(records);
        else {
            adapter = new ConsumeAdapter(records);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Both range bounds come from the same parsed date through rangeStart and rangeEnd. If parsing
     * fails, that date is the current time.
     */
    private void loadMore() {
        // 向后多一个月
        monthOffset--;
        app.showToast = true;
        ApiClient api = new ApiClient(this);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date toDate = new Date(System.currentTimeMillis());
        try {
            toDate = format.parse(AppUtils.formatMonthOffset(monthOffset, "yyyy/MM/dd HH:mm:ss"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date fromDate = toDate;
        api.queryBilling(AppUtils.rangeStart(fromDate.getTime()), AppUtils.rangeEnd(toDate.getTime()), new ApiCallback() {
            @Override
            public void onError(int error, int http, String message) {
                errorHandler.onError(error, http, message);
            }

            @Override
            public void onResult(JSONObject data) {
                // Unlike the loader's billing callback, this does not clear records, so the older
                // month is appended to what is shown.
                bindBilling(data);
                Activity_Consume.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.stopRefreshing(swipeRefresh);
                        listView.removeFooterView(emptyFooter);
                        loadMoreText.setText(app.getString(R.string.loadmore));
                    }
                });
            }
        }, false);
    }


    // ListView 中某一项的内容
    public final class ViewHolder {

        public TextView name;

        public TextView date;

        public TextView amount;

    }

    /**
     * Compares whole seconds and negates the difference, giving newest first. Example: A at
     * 10:00:05 and B at 10:00:00 give diff 5, return -5, so A sorts first. If either date fails to
     * parse, the pair counts as equal.
     */
    class DateComparator implements Comparator {
        @Override
        public int compare(Object o, Object o2) {

            Map<String, Object> compareA = (Map<String, Object>) o;
            Map<String, Object> compareB = (Map<String, Object>) o2;
            String dateA = (String) compareA.get("date");
            String dateB = (String) compareB.get("date");

            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            int ret = 0;
            try {
                Date date1 = format.parse(dateA);
                Date date2 = format.parse(dateB);
                long diff = (date1.getTime() / 1000 - date2.getTime() / 1000);
                ret = (int) -diff;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //降序
            return ret;
        }

    }


    /**
     * Keeps a shallow copy of the list (ArrayList.clone shares the maps), so changes to the
     * activity's records appear only after updateRecords.
     */
    public class ConsumeAdapter extends BaseAdapter {

        private ArrayList<Map<String, Object>> records;

        public ConsumeAdapter(ArrayList<Map<String, Object>> listRecords) {
            this.records = (ArrayList<Map<String, Object>>) listRecords.clone();
        }

        public void updateRecords(ArrayList<Map<String, Object>> listRecords) {
            this.records = (ArrayList<Map<String, Object>>) listRecords.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from records, so no item object or stable id is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Separator rows are recognised by the presence of the "month" key.
            boolean isMonthSeparator = records.get(position).get("month") != null;
            if (!isMonthSeparator) {
                // convertView is always replaced by a fresh inflate, so a recycled view of the
                // other row type is never reused.
                holder = new ViewHolder();
                convertView = View.inflate(app, R.layout.style_consume_list, null);
                holder.name = (TextView) convertView.findViewById(R.id.consume_name);
                holder.date = (TextView) convertView.findViewById(R.id.consume_date);
                holder.amount = (TextView) convertView.findViewById(R.id.consume_amount);
            } else {
                // The month layout has no date view, so holder.date stays null and only name and
                // amount are set.
                holder = new ViewHolder();
                convertView = View.inflate(app, R.layout.style_consume_month, null);
                holder.name = (TextView) convertView.findViewById(R.id.consume_month);
                holder.amount = (TextView) convertView.findViewById(R.id.consume_month_spent);
            }
            if (!isMonthSeparator) {
                holder.name.setText((String) records.get(position).get("name"));
                holder.date.setText((String) records.get(position).get("date"));
                holder.amount.setText((String) records.get(position).get("amount"));
            } else {
                holder.name.setText((String) records.get(position).get("name"));
                holder.amount.setText((String) records.get(position).get("amount"));
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    private void requestData() {
        // The loader delivers card-info results here: the header is rebound and the result counted
        // toward refreshDone.
        app.loader.register(R.string.DATA_ECARD_INFO, new ApiCallback() {
            @Override
            public void onError(int error, int http, String message) {
                errorHandler.onError(error, http, message);
            }

            @Override
            public void onResult(JSONObject data) {
                bindCardInfo(data);
                loadedCount++;
                if (loadedCount == requiredCount)
                    refreshDone.run();
            }
        });
        app.loader.register(R.string.DATA_ECARD_BILLING, new ApiCallback() {
            @Override
            public void onError(int error, int http, String message) {
                errorHandler.onError(error, http, message);
            }

            @Override
            public void onResult(JSONObject data) {
                // Fresh billing replaces everything shown and resets monthOffset, discarding older
                // months loaded with loadMore.
                records.clear();
                monthOffset = 0;
                bindBilling(data);
                loadedCount++;
                if (loadedCount == requiredCount)
                    refreshDone.run();
            }
        });

        // Cleared for the silent cache load; refreshFromNetwork sets it again if a refresh starts.
        app.showToast = false;
        loadFromCache();
        // Refreshes when either entry is older than its own expiry, read from integer resources.
        if (
                app.cache.isExpired(R.string.DATA_ECARD_BILLING, (long) getResources().getInteger(R.integer.expired_ecardbill)) ||
                        app.cache.isExpired(R.string.DATA_ECARD_INFO, (long) getResources().getInteger(R.integer.expired_ecard))
        ) {
            AppUtils.startRefreshing(swipeRefresh);
            refreshFromNetwork();
        }
    }

    /**
     * Runs on the thread that delivered the second result and sleeps there for one second. It then
     * stops the spinner, shows a success toast only for an action that set showToast, and restores
     * the load-more text.
     */
    private Runnable refreshDone = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Activity_Consume.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(swipeRefresh);
                    if (app.showToast) {
                        Toast.makeText(getBaseContext(), getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        app.showToast = false;
                    }
                    listView.removeFooterView(emptyFooter);
                    loadMoreText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    @Override
    protected void onResume() {
        // errorHandler compares against this name to decide whether to report errors.
        app.currentActivity = getClass().getSimpleName();
        super.onResume();
    }

}
