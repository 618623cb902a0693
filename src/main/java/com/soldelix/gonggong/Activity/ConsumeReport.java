/*
 * Shows a card's balance and a month-by-month bill list in a pull-to-refresh ListView. On
 * creation, requestData registers card-info and billing callbacks with app.dataManager, renders
 * cached JSON through loadBalance and parseBills, and starts refreshBills when either cache has
 * expired; onDestroy pops the same two callbacks. parseBills appends bill rows plus one
 * month-summary row to the shared records list, sorts everything newest first, and rebuilds the
 * header and footers on the UI thread. Older months come from loadMoreBills, which steps
 * monthOffset back one month per tap and calls the API directly, while loadedCount delays the
 * refresh-complete toast until both fetches succeed.
 */
package com.soldelix.gonggong.Activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.BillItem;
import com.soldelix.gonggong.model.CardInfo;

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

public class ConsumeReport extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private GongGong app;
    /**
     * Months back from the current month that the list reaches: 0 is the current month and -1 adds
     * the month before it. A successful billing fetch resets it to 0, and each load-more
     * decrements it.
     */
    private int monthOffset = 0;
    /**
     * Counts successful dataManager callbacks since the last refreshBills; refreshRunnable runs
     * when the count equals requiredCount, i.e. once card info and billing have both succeeded.
     */
    private int loadedCount = 0, requiredCount = 2;

    /**
     * Mutated by network callbacks inside synchronized (records); updateList hands the adapter a
     * shallow copy, so the adapter's list only changes through setRecords.
     */
    private ArrayList<Map<String, Object>> records = new ArrayList<>();
    private ListView listView;
    /**
     * emptyView holds the empty or failure notice and loadMoreView the tappable footer; both, like
     * the header, are removed before being re-added so each appears at most once.
     */
    private View headerView, emptyView, loadMoreView;//listView头部
    private LinearLayout loadItem;
    private TextView loadText;
    private SwipeRefreshLayout refreshLayout;
    private Button backButton;
    private ConsumeAdapter adapter;

    /**
     * Shared failure path for both dataManager callbacks and for load-more. The toast shows only
     * while app.animated is set, and clearing the flag stops a second failure in the same round
     * from toasting again. The empty notice is switched to the failure text and shown only when no
     * records exist; the load-more footer is reset to its clickable text.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onFailure(int errorCode, int errorSubCode, final String message) {
            // Callbacks can arrive on a background thread, so every view change is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !message.isEmpty()) {
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(refreshLayout);
                    listView.removeFooterView(emptyView);
                    listView.removeFooterView(loadMoreView);

                    if (records.size() == 0) {
                        ((TextView) emptyView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_consume));
                        listView.addFooterView(emptyView);
                    }

                    loadText.setText(app.getString(R.string.loadmore));
                    listView.addFooterView(loadMoreView);
                }
            });
        }
    };

    /**
     * Runs once both refresh fetches have succeeded: it stops the spinner, toasts success once,
     * and resets the footer. records is left alone because the billing callback has already
     * rebuilt it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(refreshLayout);
                    if (app.animated) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }

                    listView.removeFooterView(emptyView);
                    loadText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume);

        // initViews must run first because the cached render in requestData uses headerView,
        // listView and refreshLayout.
        initViews();
        requestData();
    }

    @Override
    protected void onDestroy() {
        // Pops the two handlers that requestData registered.
        app.dataManager.popCallback(R.string.DATA_ECARD_INFO);
        app.dataManager.popCallback(R.string.DATA_ECARD_BILLING);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.consume_back:
                onBackPressed();
                break;
            case R.id.load_item:
                // The footer label doubles as a busy flag: a tap starts a load only while it reads
                // the load-more text, so taps during loading are ignored until a success or
                // failure path resets the label.
                if (loadText.getText().equals(app.getString(R.string.loadmore))) {
                    refreshLayout.setRefreshing(true);
                    loadText.setText(app.getString(R.string.loading));
                    loadMoreBills();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        refreshBills();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.consume_list);

        loadMoreView = View.inflate(getBaseContext(), R.layout.style_list_load, null);
        loadItem = (LinearLayout) loadMoreView.findViewById(R.id.load_item);
        loadText = (TextView) loadMoreView.findViewById(R.id.load_text);
        loadItem.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.consume_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        headerView = View.inflate(getBaseContext(), R.layout.listheader_consume, null);
        SkinManager.getInstance().apply(headerView);

        emptyView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) emptyView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_consume));

        backButton = (Button) findViewById(R.id.consume_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
    }


    /**
     * Turns one month's billing response into rows. A negative amountValue counts as spending and
     * any other value as income; for example, amounts -12.5, -3 and 50 give income 50.00 and spent
     * 15.50, with the sign dropped for display. Every caller holds the records lock; a refresh
     * clears records first, while load-more appends, so each month adds its own summary row.
     */
    private void parseBills(JSONObject response) {
        try {
            // isNull is true for a missing field and for JSON null, and either case is treated as
            // an empty month that adds only the summary row.
            final JSONArray data = response.isNull("data") ? new JSONArray() : response.getJSONArray("data");

            float income = 0, spent = 0;
            for (int i = 0; i < data.length(); i++) {
                BillItem bill = new BillItem(data.getJSONObject(i));
                if (bill.amountValue < 0)
                    spent += bill.amountValue;
                else
                    income += bill.amountValue;
                records.add(bill.toMap());
            }

            Map<String, Object> monthAmount = new HashMap<>();
            // Earlier months get a yyyy年MM月 label from AppUtils.formatMonth, while offset 0 uses
            // the fixed 本月 label.
            monthAmount.put("name", monthOffset < 0 ? AppUtils.formatMonth(monthOffset, "yyyy" + "年" + "MM" + "月") : "本月");
            monthAmount.put("amount", "充值  " + String.format("%.2f", income) + "  |  支出  " + String.format("%.2f",
                    spent < 0 ? -spent : spent));
            // This date decides where the summary row lands in the sort below. The month key is
            // only tested against null by ConsumeAdapter.getView to choose the month layout.
            monthAmount.put("date", AppUtils.formatMonth(monthOffset + 1, "yyyy/MM/dd HH:mm:ss"));
            monthAmount.put("month", true);
            records.add(monthAmount);

            // The whole list, across all loaded months, is re-sorted after every append.
            Collections.sort(records, new DateComparator());

            // Only a current-month response updates the stored billing counter.
            if (monthOffset == 0) {
                app.settings.setCounter(R.string.DATA_ECARD_BILLING, data.length());
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.removeFooterView(emptyView);
                    if (data.length() == 0) {
                        listView.setDividerHeight(0);
                        listView.addFooterView(emptyView);
                    } else
                        listView.setDividerHeight(1);

                    // Removing each view before adding it again keeps exactly one header and one
                    // load-more footer, with load-more last, however often parseBills runs.
                    listView.removeHeaderView(headerView);
                    listView.addHeaderView(headerView);

                    listView.removeFooterView(loadMoreView);
                    listView.addFooterView(loadMoreView);

                    updateList();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Forces both fetches on a background thread, card info first and billing about a second
     * later. Resetting loadedCount lets the two success callbacks count up to requiredCount again,
     * and setting app.animated enables the toasts for this round.
     */
    private void refreshBills() {
        app.animated = true;
        loadedCount = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.dataManager.fetch(R.string.DATA_ECARD_INFO, true);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                app.dataManager.fetch(R.string.DATA_ECARD_BILLING, true);
            }
        }).start();
    }

    /**
     * Renders what settings hold from the last fetch, without any network call. An empty stored
     * string means nothing is cached and leaves the list untouched.
     */
    private void loadCachedBills() {
        loadBalance();
        try {
            String billData = app.settings.getSettingValue(R.string.DATA_ECARD_BILLING);
            if (billData.isEmpty())
                return;
            synchronized (records) {
                parseBills(new JSONObject(billData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls keep that
     * adapter and give it a fresh copy plus a change notification.
     */
    private void updateList() {
        synchronized (records) {
            if (adapter != null) {
                adapter.setRecords(records);
            } else {
                adapter = new ConsumeAdapter(records);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * Fetches one month older than the oldest month shown: monthOffset drops from 0 to -1, for
     * example, and that month is formatted, parsed back into a Date, and its start and end are
     * passed to getEcardBilling. If parsing fails, month stays at the current time.
     */
    private void loadMoreBills() {
        monthOffset--;
        app.animated = true;
        GongGongApi api = new GongGongApi(this);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date month = new Date(System.currentTimeMillis());

        try {
            month = formatter.parse(AppUtils.formatMonth(monthOffset, "yyyy/MM/dd HH:mm:ss"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        api.getEcardBilling(AppUtils.getMonthStart(month.getTime()), AppUtils.getMonthEnd(month.getTime()), new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, int errorSubCode, String message) {
                // Undoes the decrement done above, so the next "load more" retries the same month.
                if (monthOffset < 0)
                    monthOffset++;
                errorCallback.onFailure(errorCode, errorSubCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Appends under the lock and, unlike the billing callback, does not clear records,
                // so earlier months stay listed. loadedCount is not touched here.
                synchronized (records) {
                    parseBills(response);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.stopRefreshing(refreshLayout);
                        listView.removeFooterView(emptyView);
                        loadText.setText(app.getString(R.string.loadmore));
                    }
                });
            }
        }, false);
    }

    //载入卡片余额
    private void loadBalance() {
        try {
            // An empty cached string means there is no card info yet. Any failure while building
            // CardInfo or setting the views is only logged.
            String cardData = app.settings.getSettingValue(R.string.DATA_ECARD_INFO);
            if (cardData.isEmpty())
                return;
            JSONObject cardBody = new JSONObject(cardData);
            final CardInfo card = new CardInfo(cardBody);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView balanceView = (TextView) headerView.findViewById(R.id.consume_balance);
                    TextView unclaimedView = (TextView) headerView.findViewById(R.id.consume_unclaimed);
                    TextView cardIdView = (TextView) headerView.findViewById(R.id.consume_cardid);
                    TextView statusView = (TextView) headerView.findViewById(R.id.consume_card_status);
                    // Status codes 0, 1 and 2 have their own strings; any other code keeps the
                    // consume_card_status_1 default.
                    String status = app.getString(R.string.consume_card_status_1);
                    switch (card.status) {
                        case 0:
                            status = app.getString(R.string.consume_card_status0);
                            break;
                        case 1:
                            status = app.getString(R.string.consume_card_status1);
                            break;
                        case 2:
                            status = app.getString(R.string.consume_card_status2);
                            break;
                    }

                    balanceView.setText(app.getString(R.string.consume_label_balance) + card.balance);
                    unclaimedView.setText(app.getString(R.string.consume_label_unclaimed) + " " + card.unclaimed);
                    cardIdView.setText(AppUtils.formatCardId(card.cardId, true));
                    statusView.setText(status);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Wires both dataManager callbacks, renders cached data, then refreshes only when a cache is
     * older than its expiry setting. Both success paths increment loadedCount, so refreshRunnable
     * fires only after card info and billing have both succeeded in the same round.
     */
    private void requestData() {
        app.dataManager.addCallback(R.string.DATA_ECARD_INFO, new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, int errorSubCode, String message) {
                errorCallback.onFailure(errorCode, errorSubCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                loadBalance();
                loadedCount++;
                if (loadedCount == requiredCount)
                    refreshRunnable.run();
            }
        });

        app.dataManager.addCallback(R.string.DATA_ECARD_BILLING, new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, int errorSubCode, String message) {
                errorCallback.onFailure(errorCode, errorSubCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                synchronized (records) {
                    // A billing fetch replaces the whole list and sets monthOffset back to 0, so
                    // the next load-more starts again from the previous month.
                    records.clear();
                    monthOffset = 0;
                    parseBills(response);
                }
                loadedCount++;
                if (loadedCount == requiredCount)
                    refreshRunnable.run();
            }
        });

        app.animated = false;
        loadCachedBills();

        // If either cache has expired, both are refreshed; the spinner is started in code because
        // no swipe started it.
        if (app.settings.isExpired(R.string.DATA_ECARD_BILLING, app.getResources().getInteger(R.integer.expired_ecardbill)) || app.settings.isExpired(R.string.DATA_ECARD_INFO, app.getResources().getInteger(R.integer.expired_ecard))) {
            AppUtils.startRefreshing(refreshLayout);
            refreshBills();
        }
    }


    /**
     * Holds one row's text views; month rows leave dateView unset.
     */
    public final class ViewHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView amountView;
    }

    /**
     * Works on its own shallow copy of records, replaced whole by setRecords. getView inflates a
     * new row on every call, choosing the bill layout or the month-summary layout by the month
     * key, so convertView is not reused.
     */
    public class ConsumeAdapter extends BaseAdapter {

        private ArrayList<Map<String, Object>> records;

        public ConsumeAdapter(ArrayList<Map<String, Object>> list) {
            this.records = (ArrayList<Map<String, Object>>) list.clone();
        }

        public void setRecords(ArrayList<Map<String, Object>> list) {
            records = (ArrayList<Map<String, Object>>) list.clone();
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> item = records.get(position);

            boolean isMonth = item.get("month") != null;

            ViewHolder holder;
            if (!isMonth) {
                holder = new ViewHolder();
                convertView = View.inflate(app, R.layout.style_consume_list, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.consume_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.consume_date);
                holder.amountView = (TextView) convertView.findViewById(R.id.consume_amount);
            } else {
                holder = new ViewHolder();
                convertView = View.inflate(app, R.layout.style_consume_month, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.consume_month);
                holder.amountView = (TextView) convertView.findViewById(R.id.consume_month_spent);
            }

            if (!isMonth) {
                holder.nameView.setText((String) item.get("name"));
                holder.dateView.setText((String) item.get("date"));
            } else {
                holder.nameView.setText((String) item.get("name"));
            }
            holder.amountView.setText((String) item.get("amount"));
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Orders row maps by their date string (yyyy/MM/dd HH:mm:ss), newest first. Times are cut to
     * seconds before the difference is taken; for example, a row one hour newer than another
     * compares as -3600 and sorts ahead of it. A date that fails to parse compares as equal.
     */
    class DateComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            Map passedLeft = (Map) lhs;
            Map passedRight = (Map) rhs;
            String leftDate = (String) passedLeft.get("date"),
                    rightDate = (String) passedRight.get("date");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            Date firstDate, secondDate;
            long firstTime, secondTime;
            try {
                firstDate = formatter.parse(leftDate);
                secondDate = formatter.parse(rightDate);
                firstTime = firstDate.getTime() / 1000;
                secondTime = secondDate.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }

            long diff = -(firstTime - secondTime);
            return (int) diff;
        }
    }
}
