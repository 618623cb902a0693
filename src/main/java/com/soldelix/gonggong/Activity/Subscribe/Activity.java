/*
 * Shows a pull-to-refresh list of activity items for one subscription, whose id, title, icon,
 * color and extra parameter come from the launching intent. Data is fetched in pages of 20 via
 * getCmsList, using checkId as a cursor returned by the server. A swipe or the initial load resets
 * the cursor and replaces the list, while the footer item appends the next page. Both paths share
 * requestCallback for failures and hand the list to the adapter through refreshAdapter. The
 * app-wide animated flag is set at the start of each request and cleared after its first toast, so
 * a request shows at most one message.
 */
package com.soldelix.gonggong.Activity.Subscribe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.ActivityItem;
import com.soldelix.gonggong.model.ActivityParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private GongGong app;
    private SwipeRefreshLayout swipeRefresh;
    private String subscribeId;
    private String addition;
    private String title;
    private String icon;
    private String color;
    /**
     * Stays true until the first successful refresh completes, so the automatic load on open shows
     * no success toast.
     */
    private boolean firstLoad = true;

    private SubscribeAdapter adapter = null;
    /**
     * A fresh holder is made for every row and is not stored on the view; it only groups the
     * lookups in getView.
     */
    public final class SubscribeViewHolder {
        public TextView title;
        public ImageView image;
        public TextView desc;
        public TextView place;
        public TextView time;
        public LinearLayout itemLayout;
    }
    public class SubscribeAdapter extends BaseAdapter {
        public SubscribeAdapter(ArrayList<ActivityItem> activities) {
            // The adapter keeps its own shallow copy, so replacing or appending to the activity's
            // list is seen only after setItems.
            this.items = (ArrayList<ActivityItem>) activities.clone();
        }

        public void setItems(ArrayList<ActivityItem> items) {
            this.items = (ArrayList<ActivityItem>) items.clone();
            notifyDataSetChanged();
        }

        ArrayList<ActivityItem> items;
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SubscribeViewHolder holder = new SubscribeViewHolder();
            final ActivityItem item = items.get(i);
            View itemView;
            if (!item.thumb.isEmpty()) {
                itemView = View.inflate(Activity.this, R.layout.style_subscribe_activity_list_pic, null);
                holder.image = (ImageView) itemView.findViewById(R.id.find_activity_img);
            } else {
                itemView = View.inflate(Activity.this, R.layout.style_subscribe_activity_list_nopic, null);
            }
            ThemeApplier.apply(itemView, app.typeface);
            holder.title = (TextView) itemView.findViewById(R.id.find_activity_title);
            holder.desc = (TextView) itemView.findViewById(R.id.find_activity_desc);
            holder.place = (TextView) itemView.findViewById(R.id.find_activity_place);
            holder.time = (TextView) itemView.findViewById(R.id.find_activity_time);
            holder.itemLayout = (LinearLayout) itemView.findViewById(R.id.find_activity_item);
            // The text views and item layout are filled only when the title view exists, and the
            // others are expected to be present alongside it.
            if (holder.title != null) {
                holder.title.setText(item.title);
                holder.desc.setText(item.description);
                holder.place.setText(item.place);
                holder.time.setText(item.actTime);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the item's link, passing the subscription color along.
                        AppUtils.openUrl(Activity.this, item.url, color);
                    }
                });
                if (holder.image != null) {
                    // RGB_565 stores two bytes per pixel instead of ARGB_8888's four, at the cost
                    // of alpha.
                    Picasso.with(getBaseContext()).load(item.thumb).fit().centerCrop().config(Bitmap.Config.RGB_565).into(holder.image);
                }
            }
            return itemView;
        }
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls only copy the
     * current list into it.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setItems(activities);
        } else {
            adapter = new SubscribeAdapter(activities);
            listView.setAdapter(adapter);
        }
    }

    private ErrorCallback requestCallback = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, int type, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first failure of a request toasts, since animated is cleared after
                    // it; an empty message shows nothing and leaves the flag set.
                    if (app.animated) {
                        if (!message.isEmpty()) {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                    }
                    AppUtils.stopRefreshing(swipeRefresh);
                    // When nothing has loaded, the notice header switches to failure text;
                    // removing it before adding keeps a single header.
                    if (activities.size() == 0) {
                        listView.removeHeaderView(noticeView);
                        TextView notice = (TextView) noticeView.findViewById(R.id.load_text);
                        notice.setText(app.getString(R.string.fail_notice));
                        listView.addHeaderView(noticeView);
                    }
                    // Resetting the footer text to loadmore re-enables the footer tap check in
                    // onClick.
                    loadMoreText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    private ArrayList<ActivityItem> activities = new ArrayList<>();
    /**
     * The paging cursor is taken from the server's checkID and sent with the next request; 0 asks
     * for the first page.
     */
    private int checkId = 0;

    private View loadMoreView;
    private LinearLayout loadMoreItem;
    private TextView loadMoreText;
    private ListView listView;
    private View backButton;
    private View noticeView;

    private void initViews() {
        listView = (ListView) findViewById(R.id.subscribe_list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.subscribe_swipe);
        swipeRefresh.setOnRefreshListener(this);
        // Color.parseColor throws on a null or malformed string, so the color extra must be a
        // valid color such as "#RRGGBB".
        swipeRefresh.setColorSchemeColors(Color.parseColor(color));
        findViewById(R.id.subscribe_header).setBackgroundColor(Color.parseColor(color));
        AppUtils.setStatusBarColor(this, color);
        TextView textView = (TextView) findViewById(R.id.subscribe_title);
        textView.setText(title);
        // The icon extra must be non-null; an empty string hides the icon view instead of loading
        // it.
        if (!icon.isEmpty()) {
            Picasso.with(this).load(icon).fit().centerCrop().into((ImageView) findViewById(R.id.subscribe_icon));
        } else {
            findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
        }
        // The footer and notice views are inflated once and reused, and are only added to or
        // removed from the list afterwards.
        loadMoreView = View.inflate(getBaseContext(), R.layout.style_list_load, null);
        loadMoreItem = (LinearLayout) loadMoreView.findViewById(R.id.load_item);
        loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_text);
        loadMoreItem.setOnClickListener(this);
        backButton = findViewById(R.id.subscribe_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        noticeView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
        // The adapter starts over the empty list, so the list is attached before the first
        // response arrives.
        refreshAdapter();
    }

    private void loadMore() {
        app.animated = true;
        // Asks for 20 items after the current cursor. A full page of 20 keeps the footer because
        // more may follow, while a short page, e.g. 7 items, drops the footer and toasts
        // nothing_load once.
        new GongGongApi(this).getCmsList(subscribeId, 20, addition, String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int type, String message) {
                requestCallback.onFailure(statusCode, type, message);
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The cursor is advanced before the items are appended, so the next tap
                    // continues from this page.
                    checkId = Integer.parseInt(json.getString("checkID"));
                    JSONArray jsonArray = json.getJSONArray("data");
                    final ArrayList<ActivityItem> items = new ActivityParser(jsonArray).getItems();
                    for (int i = 0; i < items.size(); i++) {
                        activities.add(items.get(i));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The footer is removed before any re-add, so addFooterView never
                            // stacks a second copy.
                            listView.removeFooterView(loadMoreView);
                            if (items.size() >= 20) {
                                loadMoreText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(loadMoreView);
                            } else {
                                if (app.animated) {
                                    Toast.makeText(getBaseContext(), app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                }
                                app.animated = false;
                            }
                            AppUtils.stopRefreshing(swipeRefresh);
                            refreshAdapter();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported through the same failure path with the generic
                    // failure text.
                    requestCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void refreshData() {
        // Resetting the cursor makes the server return the first page, and the result replaces the
        // list instead of being appended.
        checkId = 0;
        app.animated = true;
        new GongGongApi(this).getCmsList(subscribeId, 20, addition, String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int type, String message) {
                requestCallback.onFailure(statusCode, type, message);
            }
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    checkId = Integer.parseInt(json.getString("checkID"));
                    JSONArray jsonArray = json.getJSONArray("data");
                    // The list reference is replaced here, and refreshAdapter later copies it into
                    // the adapter.
                    activities = new ActivityParser(jsonArray).getItems();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.removeFooterView(loadMoreView);
                            listView.removeHeaderView(noticeView);
                            // Worked cases: 20 items show the footer, 0 items show the
                            // nothing_data notice, and 1 to 19 items show neither, since that is
                            // the whole list.
                            if (activities.size() >= 20) {
                                loadMoreText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(loadMoreView);
                            } else if (activities.size() == 0) {
                                ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
                                listView.addHeaderView(noticeView);
                            }
                            AppUtils.stopRefreshing(swipeRefresh);
                            refreshAdapter();
                            // The first completed refresh, started from onCreate, stays silent;
                            // later swipe refreshes toast success_refresh once.
                            if (firstLoad) {
                                firstLoad = false;
                            } else {
                                if (app.animated) {
                                    Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                                }
                                app.animated = false;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void startInitialRefresh() {
        // The spinner is started by code because onRefresh fires only on a user swipe.
        AppUtils.startRefreshing(swipeRefresh);
        refreshData();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onClick(View view) {
        // The back button and the footer's load item both route here, told apart by view id.
        switch (view.getId()) {
            case R.id.subscribe_back: {
                onBackPressed();
                break;
            }
            case R.id.load_item: {
                // The footer text doubles as state: a load starts only when it reads loadmore and
                // no refresh is running, and switching it to loading blocks repeat taps until
                // success or failure resets it.
                if (loadMoreText.getText().equals(app.getString(R.string.loadmore)) && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                    loadMoreText.setText(app.getString(R.string.loading));
                    loadMore();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is assigned before initViews and the requests, which all read it.
        app = (GongGong) getApplication();
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        // A missing extra comes back as null rather than throwing, and initViews needs color and
        // icon to be non-null.
        try {
            title = intent.getStringExtra("title");
            icon = intent.getStringExtra("icon");
            subscribeId = intent.getStringExtra("subscribe");
            color = intent.getStringExtra("color");
            addition = intent.getStringExtra("addition");
        } catch (Exception e) {
            finish();
        }
        initViews();
        startInitialRefresh();
    }
}
