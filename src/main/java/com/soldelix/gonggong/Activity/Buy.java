/*
 * Shows a pull-to-refresh list of goods fetched page by page through GongGongApi.getFleaGoods, and
 * opens a goods link or the add page with AppUtils.openUrl when tapped. refresh restarts at page 0
 * and replaces the shared items list, while loadMore appends the next page to it. Both post their
 * view changes with runOnUiThread and then call updateList, which hands the adapter a cloned copy
 * of items. A load-more footer is attached only after a result of at least 20 entries, and a
 * notice header appears when the list is empty. The app-wide animated flag is set before each
 * request and cleared once a toast has been shown.
 */
package com.soldelix.gonggong.Activity;

import android.graphics.Bitmap;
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
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.GoodsItem;
import com.soldelix.gonggong.model.GoodsList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Buy extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{

    private SwipeRefreshLayout swipeRefresh;
    private GongGong app;
    private ListView buyList;
    private View loadFooter;
    private View noticeHeader;
    private LinearLayout loadItem;
    private TextView loadText;
    private View backButton;
    /**
     * Cleared by the first refresh whose response parses; a refresh that ends in the JSON error
     * path leaves it true.
     */
    private boolean firstLoad = true;
    /**
     * Computed in onCreate from the buy color and then passed to the status bar and to openUrl; it
     * stays empty until then.
     */
    private String source = "";

    /**
     * Holds one row's child views as the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public final class ViewHolder {
        public TextView title;
        public TextView price;
        public TextView author;
        public TextView desc;
        public ImageView image;
        public LinearLayout item;
    }

    /**
     * Created by the first updateList call and reused after that.
     */
    private BuyListAdapter adapter = null;

    /**
     * refresh replaces this list and loadMore appends to it. The adapter reads a clone, so changes
     * show only after updateList.
     */
    private ArrayList<GoodsItem> items = new ArrayList<GoodsItem>();

    /**
     * Shared failure path for both requests. A toast appears only while animated is set and
     * errorInfo is non-empty.
     */
    private ErrorCallback errorListener = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, int errorCode, final String errorInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(app.animated && !errorInfo.isEmpty()) {
                        Toast.makeText(getBaseContext(), errorInfo, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(swipeRefresh);
                    // The failure notice is swapped in only when nothing is listed yet. Removing
                    // the header first keeps a single copy attached.
                    if(items.size() == 0) {
                        buyList.removeHeaderView(noticeHeader);
                        TextView item = (TextView) noticeHeader.findViewById(R.id.load_text);
                        item.setText(app.getString(R.string.fail_notice));
                        buyList.addHeaderView(noticeHeader);
                    }
                    // Restores the label that onClick checks, so the footer accepts another tap
                    // after it showed the loading text.
                    loadText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    /**
     * Needs app and source set first, because it reads both. The footer and header are inflated
     * here but attached later by refresh, loadMore or errorListener. The final updateList attaches
     * an empty adapter.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.buy_swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorGongGongBuy));
        AppUtils.setStatusBarColor(this, source);
        buyList = (ListView) findViewById(R.id.buy_list);
        loadFooter = View.inflate(getBaseContext(), R.layout.style_list_load, null);
        loadItem = (LinearLayout) loadFooter.findViewById(R.id.load_item);
        loadText = (TextView) loadFooter.findViewById(R.id.load_text);
        loadItem.setOnClickListener(this);
        backButton = findViewById(R.id.buy_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        noticeHeader = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        TextView item = (TextView) noticeHeader.findViewById(R.id.load_text);
        item.setText(app.getString(R.string.nothing_data));
        findViewById(R.id.buy_add).setVisibility(View.VISIBLE);
        findViewById(R.id.buy_add).setOnTouchListener(ThemeTouch.getTouchListener());
        findViewById(R.id.buy_add).setOnClickListener(this);
        updateList();
    }

    private void updateList() {
        // With no items the divider height is 0, so an empty list shows no divider lines.
        buyList.setDividerHeight(items.size() > 0 ? 1 : 0);
        // The adapter takes a fresh clone of items each time, so it never shares the list that the
        // callbacks change.
        if(adapter != null) {
            adapter.setItems(items);
        } else {
            adapter = new BuyListAdapter(items);
            buyList.setAdapter(adapter);
        }
    }
    /**
     * Counts pages already received. refresh sets it to 0 and each parsed response adds one, so
     * after two pages loadMore asks for "2".
     */
    private int page = 0;
    private void loadMore() {
        app.animated = true;
        final GongGongApi gongGongApi = new GongGongApi(app);
        // The page index is sent as a string.
        gongGongApi.getFleaGoods(String.valueOf(page), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int errorCode, String errorInfo) {
                errorListener.onFailure(statusCode, errorCode, errorInfo);
            }
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The page counter goes up only once the response has been parsed. After
                    // refresh, page is 1, so the next loadMore asks for page "1".
                    final JSONArray jsonArray = response.getJSONArray("data");
                    GoodsList goodsList = new GoodsList(jsonArray);
                    final ArrayList<GoodsItem> list = goodsList.getItems();
                    page++;
                    for(int i = 0; i < list.size(); i++) {
                        items.add(list.get(i));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The footer is removed before the conditional re-add, so it is never
                            // attached twice.
                            buyList.removeFooterView(loadFooter);
                            // A full page of 20 means more may follow
                            if(list.size() >= 20) {
                                loadText.setText(app.getString(R.string.loadmore));
                                buyList.addFooterView(loadFooter);
                            } else if(app.animated) {
                                Toast.makeText(Buy.this, app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                app.animated = false;
                            }
                            AppUtils.stopRefreshing(swipeRefresh);
                            updateList();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // items is unchanged here. The footer comes back only if at least 20 items are
                    // already held, and the header only if none are.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buyList.removeFooterView(loadFooter);
                            buyList.removeHeaderView(noticeHeader);
                            if(items.size() >= 20) {
                                loadText.setText(app.getString(R.string.loadmore));
                                buyList.addFooterView(loadFooter);
                            } else if(items.size() == 0) {
                                buyList.addHeaderView(noticeHeader);
                            }
                            updateList();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts again from page 0, and the response replaces items instead of adding to it.
     */
    private void refresh() {
        page = 0;
        app.animated = true;
        final GongGongApi gongGongApi = new GongGongApi(app);
        gongGongApi.getFleaGoods(String.valueOf(page), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int errorCode, String errorInfo) {
                errorListener.onFailure(statusCode, errorCode, errorInfo);
            }
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Runs before the data is read, so page becomes 1 even when "data" is missing
                    // and the catch path runs.
                    page++;
                    final JSONArray jsonArray = response.getJSONArray("data");
                    GoodsList goodsList = new GoodsList(jsonArray);
                    // Binds items to a new list object. The adapter keeps showing its old clone
                    // until updateList below.
                    items = goodsList.getItems();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buyList.removeFooterView(loadFooter);
                            // Both views are cleared first, so each is re-added at most once
                            // according to the new result.
                            buyList.removeHeaderView(noticeHeader);
                            if(items.size() >= 20) {
                                loadText.setText(app.getString(R.string.loadmore));
                                buyList.addFooterView(loadFooter);
                            } else if(items.size() == 0) {
                                // Resets the text, because errorListener may have left fail_notice
                                // in this header.
                                TextView notice = (TextView) noticeHeader.findViewById(R.id.load_text);
                                notice.setText(app.getString(R.string.nothing_data));
                                buyList.addHeaderView(noticeHeader);
                            }
                            updateList();
                            swipeRefresh.setRefreshing(false);
                            // The initial load shows no success toast
                            if(firstLoad) {
                                firstLoad = false;
                            } else if (app.animated) {
                                Toast.makeText(Buy.this, app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                                app.animated = false;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buyList.removeFooterView(loadFooter);
                            buyList.removeHeaderView(noticeHeader);
                            if(items.size() >= 20) {
                                loadText.setText(app.getString(R.string.loadmore));
                                buyList.addFooterView(loadFooter);
                            } else if(items.size() == 0) {
                                buyList.addHeaderView(noticeHeader);
                            }
                            updateList();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns on the spinner by code for the initial load. onRefresh skips this step, because the
     * pull gesture shows the spinner itself.
     */
    private void loadData() {
        AppUtils.startRefreshing(swipeRefresh);
        refresh();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_back:
                onBackPressed();
                break;
            case R.id.load_item:
                // Proceeds only when the label reads loadmore and no refresh is running. Switching
                // the label to loading blocks repeat taps until a callback restores it.
                if(loadText.getText().equals(app.getString(R.string.loadmore)) && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                    loadText.setText(app.getString(R.string.loading));
                    loadMore();
                }
                break;
            case R.id.buy_add:
                AppUtils.openUrl(this, app.getString(R.string.buy_url), source);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is assigned before super.onCreate, and initViews reads it later.
        app = (GongGong) getApplication();
        getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        // Must run before initViews, which passes source to setStatusBarColor.
        source = AppUtils.getColorSource(getResources().getColor(R.color.colorGongGongBuy));
        initViews();
        loadData();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Keeps its own copy of the goods, replaced through setItems.
     */
    public class BuyListAdapter extends BaseAdapter {

        private ArrayList<GoodsItem> items;
        public BuyListAdapter(ArrayList<GoodsItem> items) {
            // Cloning keeps getCount in step with the data the adapter was last told about, even
            // while the activity's list grows.
            this.items = (ArrayList<GoodsItem>)items.clone();
        }

        public void setItems(ArrayList<GoodsItem> items) {
            this.items = (ArrayList<GoodsItem>)items.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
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
            ViewHolder holder = null;
            // Inflates and tags a new row only when there is no recycled view; otherwise the
            // recycled row's holder is reused.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(Buy.this, R.layout.style_subscribe_list_buy_list, null);
                holder.title = (TextView) convertView.findViewById(R.id.find_buy_title);
                holder.price = (TextView) convertView.findViewById(R.id.find_buy_price);
                holder.author = (TextView) convertView.findViewById(R.id.find_buy_author);
                holder.desc = (TextView) convertView.findViewById(R.id.find_buy_desc);
                holder.image = (ImageView) convertView.findViewById(R.id.find_buy_image);
                holder.item = (LinearLayout) convertView.findViewById(R.id.find_buy_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final GoodsItem item = items.get(position);

            holder.title.setText(item.title);
            holder.price.setText(item.price);
            holder.author.setText(item.seller);
            holder.desc.setText(item.describe);

            // A new listener is set on every bind, so a recycled row opens the link of the item it
            // now shows.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUrl(Buy.this, item.link, source);
                }
            });
            // Loads the picture scaled and cropped to the image view's size, decoded in RGB_565.
            // Loading into a recycled view replaces that view's previous Picasso request.
            Picasso.with(Buy.this).load(item.picUrl).centerCrop().fit().config(Bitmap.Config.RGB_565).into(holder.image);
            return convertView;
        }
    }
}
