/*
 * Shows one subscription as a paged, pull-to-refresh list of items fetched with
 * GongGongApi.getCmsList. onCreate reads the subscription's title, icon, feed URL, color, extra
 * parameter and subId from the Intent, builds the views in initViews, then starts the first load
 * with beginRefresh. refresh() fetches the first page again and replaces the list, and loadMore()
 * appends the next page using the checkID cursor the server returned last. Both requests share
 * items, checkId and the app-wide animated flag, which decides whether a toast is shown. Their
 * callbacks hand all view changes to runOnUiThread and finish with updateAdapter, because the
 * adapter keeps its own copy of the list.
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
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.SubscribeItem;
import com.soldelix.gonggong.model.SubscribeItemParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener {
    private GongGong app;
    private ListView listView;
    private LinearLayout loadItem;
    private TextView loadText;
    private SwipeRefreshLayout swipeLayout;
    private View footerView;
    private View noticeView;
    private View backButton;

    /**
     * Stays true until the first successful refresh, so the load started from onCreate shows no
     * success toast.
     */
    private boolean firstLoad = true;

    /**
     * Filled from Intent extras in onCreate; color is passed to Color.parseColor, which throws if
     * the string is not a color it accepts.
     */
    private String title,iconUrl,subscribeUrl,color,addition;
    private int subId = 0;

    private SubscribeAdapter adapter = null;

    /**
     * Activity-side list: refresh() swaps in a new list, loadMore() appends to it, and the adapter
     * sees changes only after updateAdapter copies it.
     */
    private ArrayList<SubscribeItem> items = new ArrayList<>();

    // call back in failure
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onFailure(int status, int code, final String message) {
            // The UI changes below run through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A toast appears only if a request set app.animated and the message is
                    // non-empty; clearing the flag means later callbacks for the same request show
                    // no second toast.
                    if (app.animated && !message.isEmpty()) {
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(swipeLayout);
                    // With nothing loaded, the notice header is removed and added back with the
                    // failure text, so it never appears twice.
                    if(items.size()==0){
                        listView.removeHeaderView(noticeView);
                        TextView notice = (TextView) noticeView.findViewById(R.id.load_text);
                        notice.setText(app.getString(R.string.fail_notice));
                        listView.addHeaderView(noticeView);
                    }
                    // Putting back the loadmore text lets the footer's click guard accept another
                    // tap.
                    loadText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    private void initViews(){
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.subscribe_swipe);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.parseColor(color));

        findViewById(R.id.subscribe_header).setBackgroundColor(Color.parseColor(color));
        AppUtils.setStatusBarColor(this,color);

        ((TextView)findViewById(R.id.subscribe_title)).setText(title);

        if(!iconUrl.isEmpty()) {
            Picasso.with(this).
                load(iconUrl).
                fit().
                centerCrop().
                into((ImageView)findViewById(R.id.subscribe_icon));
        } else {
            findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.subscribe_list);

        // The footer is created here but only added to the list after a page comes back full.
        footerView = View.inflate(getBaseContext(),R.layout.style_list_load,null);
        loadItem = (LinearLayout) footerView.findViewById(R.id.load_item);
        loadText = (TextView) footerView.findViewById(R.id.load_text);
        loadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard compares the footer text. Once it reads loading, further taps are
                // ignored until a success or failure puts loadmore back, and taps are also ignored
                // while a refresh is running.
                if(loadText.getText().equals(app.getString(R.string.loadmore)) && !swipeLayout.isRefreshing()){
                    swipeLayout.setRefreshing(true);
                    loadText.setText(app.getString(R.string.loading));
                    loadMore();
                }
            }
        });

        backButton = findViewById(R.id.subscribe_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Notice header with the default empty-list text; it is only added when a refresh returns
        // no items or a request fails with the list still empty.
        noticeView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        TextView notice = (TextView) noticeView.findViewById(R.id.load_text);
        notice.setText(app.getString(R.string.nothing_data));

        updateAdapter();
    }

    /**
     * The adapter holds a copy of items, so this must run after every change to items, or the list
     * keeps showing the old rows.
     */
    private void updateAdapter(){
        if(adapter!=null){
            adapter.setItems(items);
        } else {
            adapter = new SubscribeAdapter(items);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Asks for 20 items after the current cursor. For example, if a refresh returned checkID "57",
     * this call sends "57" and stores whatever checkID comes back for the next tap.
     */
    private void loadMore(){
        app.animated = true;
        GongGongApi gongGongApi = new GongGongApi(this);
        gongGongApi.getCmsList(subscribeUrl, 20, addition, String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int status, int code, String message) {
                errorCallback.onFailure(status,code,message);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int nextId = Integer.parseInt(result.getString("checkID"));
                    checkId = nextId;

                    // 获得JSON中数据的数组
                    JSONArray json_data_array = result.getJSONArray("data");
                    // 通过 SubscribeItemParser 解析数据
                    final ArrayList<SubscribeItem> list = new SubscribeItemParser(json_data_array).getItems();
                    // New items are appended in server order after the rows already loaded.
                    for (int i=0;i<list.size();i++) {
                        items.add(list.get(i));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The footer is removed and added back only for a full page. 20 items
                            // means more may follow; 13 means the end was reached and a
                            // nothing_load toast is shown instead.
                            listView.removeFooterView(footerView);
                            if(list.size()>=20){
                                loadText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(footerView);
                            }else{
                                if(app.animated) {
                                    Toast.makeText(getBaseContext(),app.getString(R.string.nothing_load),Toast.LENGTH_SHORT).show();
                                }
                                app.animated =false;
                            }
                            AppUtils.stopRefreshing(swipeLayout);
                            updateAdapter();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response missing checkID or data goes to the same failure path as a
                    // network error, with the generic failure text.
                    errorCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    /**
     * Paging cursor: 0 asks for the first page, and each success replaces it with the server's
     * checkID.
     */
    private int checkId = 0;

    /**
     * Starts over from cursor 0 and replaces items with the returned page instead of appending, so
     * rows added by loadMore are dropped.
     */
    private void refresh(){
        checkId = 0;
        app.animated = true;
        GongGongApi gongGongApi = new GongGongApi(this);
        gongGongApi.getCmsList(subscribeUrl, 20, addition, String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int status, int code, String message) {
                errorCallback.onFailure(status,code,message);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int nextId = Integer.parseInt(result.getString("checkID"));
                    checkId = nextId;

                    // 获得JSON中数据的数组
                    JSONArray json_data_array = result.getJSONArray("data");

                    // 通过 SubscribeItemParser 解析数据
                    items = new SubscribeItemParser(json_data_array).getItems();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both footer and notice are removed first and then chosen by size: 20
                            // or more gets the load-more footer, 0 gets the empty notice, and 1 to
                            // 19 gets neither.
                            listView.removeFooterView(footerView);
                            listView.removeHeaderView(noticeView);
                            if(items.size()>=20){
                                loadText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(footerView);
                            }else if(items.size()==0){
                                ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
                                listView.addHeaderView(noticeView);
                            }
                            AppUtils.stopRefreshing(swipeLayout);
                            updateAdapter();
                            // The first refresh only clears firstLoad; later ones, such as a
                            // pull-to-refresh, show success_refresh while animated is still set.
                            if(firstLoad){
                                firstLoad=false;
                            }else {
                                if(app.animated) {
                                    Toast.makeText(getBaseContext(),app.getString(R.string.success_refresh),Toast.LENGTH_SHORT).show();
                                }
                                app.animated =false;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    /**
     * Turns the spinner on in code, because only a swipe gesture starts it by itself; onRefresh
     * therefore calls refresh() directly.
     */
    private void beginRefresh(){
        AppUtils.startRefreshing(swipeLayout);
        refresh();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is set before super.onCreate and before anything else reads it.
        app = (GongGong)getApplication();
        Intent intentData = getIntent();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        // Any exception while reading extras calls finish(); a missing "subid" simply gives 0.
        try {
            title = intentData.getStringExtra(("title"));
            iconUrl = intentData.getStringExtra("icon");
            subscribeUrl = intentData.getStringExtra("subscribe");
            color = intentData.getStringExtra("color");
            addition = intentData.getStringExtra("addition");
            // subId chooses the row layout for items that have a picture but are not marked
            // bigPic.
            subId = intentData.getIntExtra("subid",0);
        } catch (Exception e){
            finish();
        }

        initViews();
        beginRefresh();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Builds one row per item from its own copy of the list.
     */
    public class SubscribeAdapter extends BaseAdapter{

        private ArrayList<SubscribeItem> items;

        public SubscribeAdapter(ArrayList<SubscribeItem> items){
            // clone() makes a shallow copy, so later changes to the activity's list do not reach
            // the adapter until setItems is called.
            this.items = (ArrayList<SubscribeItem>)items.clone();
        }

        public void setItems(ArrayList<SubscribeItem> items){
            this.items = (ArrayList<SubscribeItem>)items.clone();
            this.notifyDataSetChanged();
        }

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
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new holder and a newly inflated layout are made for every call; convertView is
            // never reused.
            final ViewHolder holder=new ViewHolder();
            final SubscribeItem item = items.get(i);

            // Items with no image always get the no-picture layout, even when bigPic is set.
            if(!item.bigPic || item.thumb.isEmpty()) {
                if (item.thumb.isEmpty()) {
                    convertView = View.inflate(getBaseContext(), R.layout.style_subscribe_list_nopic, null);
                } else {
                    switch(subId){
                        // Any other subscription gets the small-picture layout of subscription 0.
                        default:
                        case 0:
                            convertView = View.inflate(getBaseContext(), R.layout.style_subscribe_list_pic, null);
                            break;
                        case 2:
                            convertView = View.inflate(getBaseContext(), R.layout.style_subscribe_list_bigpic, null);
                            break;
                    }
                    holder.image = (ImageView)convertView.findViewById(R.id.subscribe_list_img);
                }
            }else{
                convertView = View.inflate(getBaseContext(), R.layout.style_subscribe_list_bigpic, null);
                holder.image = (ImageView)convertView.findViewById(R.id.subscribe_list_img);
            }

            holder.title = (TextView)convertView.findViewById(R.id.subscribe_list_title);
            holder.desc = (TextView)convertView.findViewById(R.id.subscribe_list_desc);
            holder.item = (LinearLayout)convertView.findViewById(R.id.subscribe_list_item);

            // The text and click setup runs only when the inflated layout contains the title view;
            // otherwise the row is returned blank.
            if(holder.title!=null){
                holder.title.setText(item.title);
                holder.desc.setText(item.description);

                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the item's URL tinted with this subscription's color.
                        AppUtils.openUrl(Main.this,item.url,color);
                    }
                });

                if(holder.image!=null) {
                    // RGB_565 drops alpha and uses 2 bytes per pixel instead of ARGB_8888's 4, so
                    // thumbnails use about half the memory.
                    Picasso.with(getBaseContext()).
                            load(item.thumb).
                            fit().
                            centerCrop().
                            config(Bitmap.Config.RGB_565).
                            into(holder.image);
                }
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged (){
            super.notifyDataSetChanged();

        }
    }

    /**
     * Holds the views of one row while getView fills it; it is not stored on the view for later
     * reuse.
     */
    public final class ViewHolder{
        public TextView title,desc;
        public ImageView image;
        public LinearLayout item;
    }
}
