/*
 * Shows a refreshable, paged list of items fetched from a URL given in the launching Intent,
 * themed with a color string from the same Intent. onCreate reads the extras, initViews builds the
 * header, list, load-more footer and empty-notice header, and startLoading runs the first
 * loadData. loadData resets the cursor checkId to 0 and replaces the item list, while loadMore
 * sends the current cursor and appends; both take the next cursor from the response field checkID.
 * Every UI update goes through runOnUiThread and runs only while the application's currentActivity
 * equals this class's simple name. The adapter holds its own shallow copy of the list, so new data
 * shows only after refreshAdapter.
 */
package com.soldelix.gonggong;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Subscribe extends Activity
        implements SwipeRefreshLayout.OnRefreshListener {

    private GongGong app;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Cleared by the first successful loadData; while it stays true, a load that succeeds shows no
     * toast.
     */
    private boolean firstLoad=true;
    private View loadMoreView;
    private LinearLayout loadItem;
    private TextView loadText;
    private View noticeView;
    private ListView listView;
    private ImageView backButton;

    private String title;
    private String icon;
    private String subscribeUrl;
    private String color;
    private String addition;

    /**
     * Picks the row layout for items with a picture in getView: 0 gives the small-picture row, 2
     * the big-picture row.
     */
    private int subId=0;

    /**
     * Paging cursor sent as the last fetchList argument: 0 for a fresh load, then whatever checkID
     * the last successful response carried.
     */
    private int checkId=0;
    private ItemAdapter adapter=null;
    /**
     * Master item list; loadData swaps in a new list and loadMore appends to the current one.
     */
    private ArrayList<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
    /**
     * Shared failure path for network errors and JSON parse errors from both loaders.
     */
    private ErrorCallback errorCallback=new ErrorCallback() {

        @Override
        public void onError(int code, int subcode, final String message) {
            try{
                // Blocks the calling thread for one second before anything is shown.
                Thread.sleep(1000);
            }catch(InterruptedException ie){
                ie.printStackTrace();
            }
            // Only update the UI while this activity is still the current one
            if(app.currentActivity.equals(Activity_Subscribe.this.getClass().getSimpleName())){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // toastEnabled is set true when a load starts and cleared after the first
                        // toast, so one load shows at most one toast across its error and success
                        // paths.
                        if (app.toastEnabled && !message.isEmpty()) {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                            app.toastEnabled = false;
                        }

                        AppUtils.stopRefreshing(swipeRefresh);
                        // The notice header is removed before being re-added so it never appears
                        // twice, and its text is switched to the failure notice when the list is
                        // empty.
                        if(items.size()==0){
                            listView.removeHeaderView(noticeView);
                            ((TextView)noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
                            listView.addHeaderView(noticeView);
                        }
                        // Resetting the footer text re-arms the load-more tap so the user can
                        // retry.
                        loadText.setText(app.getString(R.string.loadmore));

                    }
                });
            }
        }
    };

    private void initViews(){
        swipeRefresh=(SwipeRefreshLayout)findViewById(R.id.subscribe_swipe);
        swipeRefresh.setOnRefreshListener(this);
        // The Intent's color string must be in a format Color.parseColor accepts, or these calls
        // throw.
        swipeRefresh.setColorSchemeColors(Color.parseColor(color));

        findViewById(R.id.subscribe_header).setBackgroundColor(Color.parseColor(color));

        AppUtils.applyThemeColor(this,color);

        ((TextView)findViewById(R.id.subscribe_title)).setText(title);
        // An empty icon string hides the icon view instead of loading an image.
        if(!icon.isEmpty()) {
            com.a.a.t.a(this).a(icon).a().c().a((ImageView) findViewById(R.id.subscribe_icon));
        }else{
            findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
        }


        listView=(ListView)findViewById(R.id.subscribe_list);

        loadMoreView= View.inflate(getBaseContext(),R.layout.style_list_load,null);
        loadItem=(LinearLayout)loadMoreView.findViewById(R.id.load_item);
        loadText=(TextView)loadMoreView.findViewById(R.id.load_text);
        loadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer text doubles as a state flag: a tap starts loadMore only when it
                // reads loadmore and no refresh is running, so taps while loading or during a pull
                // refresh start no second request.
                if(loadText.getText().equals(app.getString(R.string.loadmore))&&!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                    loadText.setText(app.getString(R.string.loading));
                    loadMore();
                }
            }
        });

        backButton=(ImageView)findViewById(R.id.subscribe_back);
        backButton.setOnTouchListener(TouchFeedback.getListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The notice header starts with the empty-data text; the error path may later overwrite it
        // with the failure text.
        noticeView= View.inflate(getBaseContext(),R.layout.style_list_notice,null);
        ((TextView)noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));


        // The first call creates the adapter over the still-empty list and attaches it to the list
        // view.
        refreshAdapter();

    }

    /**
     * The first call creates and attaches the adapter; later calls hand it a fresh copy of items
     * and notify the list.
     */
    private void refreshAdapter(){
        if(adapter!=null){
            adapter.updateItems(items);
        }else{
            adapter=new ItemAdapter(items);
            listView.setAdapter(adapter);
        }
    }

    private void loadMore(){
        app.toastEnabled=true;
        ApiClient apiClient=new ApiClient(this);
        // One-element array so the count parsed in the callback can be read by the UI runnable.
        // Example: 20 parsed items re-add the footer, 7 show the nothing-to-load toast instead.
        final int[] loadedCount = new int[1];
        apiClient.fetchList(subscribeUrl,20,addition,String.valueOf(checkId), new ApiCallback() {
            @Override
            public void onError(int code, int subcode, String message) {
                errorCallback.onError(code,subcode,message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // The next request continues from the cursor returned here.
                    checkId=Integer.parseInt(response.getString("checkID"));
                    JSONArray list=response.getJSONArray("data");
                    loadedCount[0]=list.length();

                    for(int i=0;i<list.length();i++){
                        JSONObject tempNode=list.getJSONObject(i);
                        Map<String, Object> temp = new HashMap<String, Object>();
                        temp.put("title", tempNode.getString("title"));
                        temp.put("pic", AppUtils.formatUrl(tempNode.getString("thumb")));
                        temp.put("desc", tempNode.getString("description"));
                        temp.put("url", AppUtils.formatUrl(tempNode.getString("url")));
                        // bigpic is optional; getView treats a missing value as "0".
                        if (tempNode.has("bigpic")) {
                            temp.put("bigpic", tempNode.getString("bigpic"));
                        }
                        // Items are appended even if the activity is no longer current; the
                        // runnable then skips only the view updates.
                        items.add(temp);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(app.currentActivity.equals(Activity_Subscribe.this.getClass().getSimpleName())) {
                                // The footer is removed first so it is added at most once, and it
                                // stays removed when fewer than 20 items came back.
                                listView.removeFooterView(loadMoreView);
                                // A full page means more items may follow
                                if (loadedCount[0] >= 20) {
                                    loadText.setText(app.getString(R.string.loadmore));
                                    listView.addFooterView(loadMoreView);
                                } else {
                                    // The toast appears only if no other toast has fired during
                                    // this load.
                                    if (app.toastEnabled) {
                                        Toast.makeText(getBaseContext(), app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                    }
                                    app.toastEnabled = false;
                                }
                                AppUtils.stopRefreshing(swipeRefresh);
                                refreshAdapter();
                            }
                        }
                    });
                }catch(JSONException je){
                    je.printStackTrace();
                    // Parse failures reuse the error path, with its one-second wait and failure
                    // notice.
                    errorCallback.onError(0,0,app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void loadData(){
        // Resetting the cursor makes the request ask for the first page again.
        checkId=0;
        app.toastEnabled=true;
        ApiClient apiClient=new ApiClient(this);
        apiClient.fetchList(subscribeUrl,20,addition,String.valueOf(checkId), new ApiCallback() {
            @Override
            public void onError(int code, int subcode, String message) {
                errorCallback.onError(code, subcode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // A new list replaces the old one before parsing; the adapter keeps showing its
                // old copy until refreshAdapter runs.
                items=new ArrayList<Map<String,Object>>();
                try{
                    checkId=Integer.parseInt(response.getString("checkID"));
                    JSONArray list=response.getJSONArray("data");
                    for(int i=0;i<list.length();i++){
                        JSONObject tempNode=list.getJSONObject(i);
                        Map<String,Object> temp=new HashMap<String, Object>();
                        temp.put("title",tempNode.getString("title"));
                        temp.put("pic", AppUtils.formatUrl(tempNode.getString("thumb")));
                        temp.put("desc",tempNode.getString("description"));
                        if(tempNode.has("bigpic")) {
                            temp.put("bigpic", tempNode.getString("bigpic"));
                        }
                        temp.put("url", AppUtils.formatUrl(tempNode.getString("url")));
                        items.add(temp);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(app.currentActivity.equals(Activity_Subscribe.this.getClass().getSimpleName())) {
                                listView.removeFooterView(loadMoreView);
                                listView.removeHeaderView(noticeView);
                                // Example: 20 items show the load-more footer, 0 items show the
                                // notice header, and 1 to 19 items show neither.
                                if (items.size() >= 20) {
                                    loadText.setText(app.getString(R.string.loadmore));
                                    listView.addFooterView(loadMoreView);
                                } else if (items.size() == 0) {
                                    listView.addHeaderView(noticeView);
                                }
                                AppUtils.stopRefreshing(swipeRefresh);
                                refreshAdapter();
                                // No "refreshed" toast for the initial load
                                if (!firstLoad) {
                                    if (app.toastEnabled) {
                                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                                    }
                                    app.toastEnabled = false;
                                } else {
                                    firstLoad = false;
                                }
                            }
                        }
                    });
                }catch(JSONException je){
                    je.printStackTrace();
                    errorCallback.onError(0,0,app.getString(R.string.fail_notice));
                }
            }
        });
    }

    /**
     * Shows the spinner for the first load; a pull refresh goes straight to loadData through
     * onRefresh.
     */
    private void startLoading(){
        AppUtils.startRefreshing(swipeRefresh);
        loadData();
    }

    @Override
    public void onRefresh(){
        loadData();
    }

    /**
     * Binds each item map to a row view chosen by its picture fields and by subId.
     */
    public class ItemAdapter extends BaseAdapter{
        private ArrayList<Map<String,Object>> items;

        public ItemAdapter(ArrayList<Map<String,Object>> items){
            // clone copies only the list, so the item maps are shared with the activity's list.
            this.items=(ArrayList<Map<String,Object>>)items.clone();
        }

        public void updateItems(ArrayList<Map<String,Object>> items){
            this.items=(ArrayList<Map<String,Object>>)items.clone();
            notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            ViewHolder holder = new ViewHolder();
            View view=convertView;
            String pic=(String)items.get(position).get("pic");
            // Items without a bigpic entry default to "0", so only an explicit "1" can force the
            // big layout.
            String bigpic=items.get(position).get("bigpic")!=null?(String)items.get(position).get("bigpic"):"0";

            // Layout depends on the picture flags and the subscription type
            if(bigpic.equals("1")&&!pic.isEmpty()){
                // bigpic "1" with a non-empty picture picks the big-picture row whatever subId is.
                view= View.inflate(getBaseContext(),R.layout.style_subscribe_list_bigpic,null);
                holder.picView=(ImageView)view.findViewById(R.id.subscribe_list_img);
            }else if(!pic.isEmpty()){
                switch(subId){
                    case 0:
                        view= View.inflate(getBaseContext(),R.layout.style_subscribe_list_pic,null);
                        break;
                    case 2:
                        view= View.inflate(getBaseContext(),R.layout.style_subscribe_list_bigpic,null);
                        break;
                }

                holder.picView = (ImageView) view.findViewById(R.id.subscribe_list_img);
            }else{
                view = View.inflate(getBaseContext(), R.layout.style_subscribe_list_nopic, null);
            }
            holder.titleView=(TextView) view.findViewById(R.id.subscribe_list_title);
            holder.descView=(TextView) view.findViewById(R.id.subscribe_list_desc);
            holder.itemLayout=(LinearLayout)view.findViewById(R.id.subscribe_list_item);
            // Text, click handling and the picture are bound only when the inflated layout has a
            // title view.
            if(holder.titleView!=null){
                holder.titleView.setText((String)items.get(position).get("title"));
                holder.descView.setText((String)items.get(position).get("desc"));
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is captured at bind time and looked up in the adapter's own
                        // copy, which updateItems replaces.
                        AppUtils.openUrl(Activity_Subscribe.this, (String) items.get(position).get("url"), color);
                    }
                });
                // picView is set only in the branches that inflate a picture layout.
                if(holder.picView!=null)
                    com.a.a.t.a(getBaseContext()).a(pic).a().c().a(Bitmap.Config.RGB_565).a(holder.picView);
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged(){
            super.notifyDataSetChanged();
        }

    }

    public final class ViewHolder {
        public ImageView picView;
        public TextView descView;
        public TextView titleView;
        public LinearLayout itemLayout;
    }

    @Override
    public void onBackPressed(){
        // Finishes directly, so the back button in the header and the system back key both close
        // the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application and Intent are taken before super.onCreate; the extras are read after
        // the layout is set.
        app=(GongGong)getApplication();

        Intent intent=getIntent();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        try{
            title=intent.getStringExtra("title");
            icon=intent.getStringExtra("icon");
            subscribeUrl=intent.getStringExtra("subscribe");
            color=intent.getStringExtra("color");
            addition=intent.getStringExtra("addition");
            // A missing subid extra gives 0, the small-picture layout.
            subId=intent.getIntExtra("subid",0);

        }catch(Exception e){
            finish();
        }

        initViews();
        // Runs after initViews because loading needs the swipe layout, list and footer views built
        // there.
        startLoading();
    }

    @Override
    protected void onResume(){
        // Setting the name on resume lets pending load callbacks update this screen again.
        app.currentActivity=getClass().getSimpleName();
        super.onResume();

    }
}
