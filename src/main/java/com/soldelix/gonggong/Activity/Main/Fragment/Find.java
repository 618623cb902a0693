/*
 * Drives a discovery screen with an auto-advancing image banner on top and a draggable grid of
 * subscribed subject boxes below it. requestData fires two independent requests, one for banner
 * images and one for the subject list, and each success handler increments loadedCount. When both
 * have landed during a refresh, finishRefresh reveals the content and stops the spinner. The
 * subscription order comes from cached user info, falling back to subjects flagged default_show.
 * The trailing add box opens a dialog for toggling candidates, and both that dialog and drag
 * reordering send the new order through setSubscribe. View changes are wrapped in rootView.post so
 * they run on the UI thread.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.Buy;
import com.soldelix.gonggong.Activity.Subscribe.Activity;
import com.soldelix.gonggong.Activity.Subscribe.Main;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Widget.BannerIndicator;
import com.soldelix.gonggong.Widget.DraggableBox;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Find extends GongGongFragment{

    /**
     * Set in onCreateView; each asynchronous callback checks it for null before posting work to
     * it.
     */
    private View rootView;
    /**
     * The add tile is appended after all subject boxes, so it is always the last child of
     * draggableBox and the last entry of getListOrder.
     */
    private View addBoxView;
    /**
     * Application object holding the shared animated flag, the settings store and the typeface
     * used by this fragment.
     */
    private GongGong app;
    private DraggableBox draggableBox;
    private AlertDialog subscribeDialog;
    private ScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * After handleSubscribeData runs, each entry's listorder equals its index in this list.
     */
    private ArrayList<Map<String, Object>> subscribed; // listorder, id
    /**
     * One entry per subject in dataArray; "in" starts true when the id is in subscribed, and the
     * dialog flips it.
     */
    private ArrayList<Map<String, Object>> candidates; // id, name, in
    /**
     * The last subject list received; the dialog's confirm button reuses it to rebuild the boxes
     * without a new request.
     */
    private JSONArray dataArray;
    /**
     * A single inflated notice view, reused for both the empty text and the failure text and
     * placed inside noticeLayout.
     */
    private View noticeView;
    private LinearLayout noticeLayout;

    private ViewPager bannerPager;
    private BannerIndicator bannerIndicator;
    /**
     * Pages in order: a copy of the last image, every image, then a copy of the first image.
     */
    private ArrayList<ImageView> bannerViews = new ArrayList<>();
    /**
     * Gates the auto-advance timer; cleared while the indicator is touched, while paused and while
     * hidden.
     */
    private boolean bannerEnabled = true;
    private Timer bannerTimer;
    private TimerTask bannerTask;
    private int counter = 0;
    private ArrayList<String> thumbUrls = new ArrayList<>();
    private ArrayList<String> linkUrls = new ArrayList<>();

    /**
     * Only errorHandler sets this false, so the failure notice appears for the first failed load
     * and no later one.
     */
    private boolean firstLoad = true;
    /**
     * Successful responses counted in the current round; reset by requestData and compared against
     * totalRequests.
     */
    private int loadedCount = 0;
    /**
     * Shared by both requests. A failure never increments loadedCount, so finishRefresh does not
     * run in that round and the spinner is stopped here instead.
     */
    private ErrorCallback errorHandler = new ErrorCallback(){
        @Override
        public void onFailure(int statusCode, int errno, final String errmsg) {
            if (rootView == null) return ;
            rootView.post(new Runnable() { public void run() {
                // Because animated is cleared right after, two failures in one round produce at
                // most one toast; an empty message or a hidden fragment produces none.
                if (app.animated && !errmsg.isEmpty() && Find.this.isVisible()) {
                    Toast.makeText(Find.this.getContext(), errmsg, Toast.LENGTH_SHORT).show();
                }
                app.animated = false;
                AppUtils.stopRefreshing(swipeRefresh);
                // Clearing noticeLayout first keeps noticeView from being added while it already
                // has a parent, which Android rejects with an exception.
                if (firstLoad) {
                    noticeLayout.removeAllViews();
                    TextView content = (TextView) noticeView.findViewById(R.id.load_text);
                    content.setText(app.getString(R.string.fail_notice));
                    noticeLayout.addView(noticeView);
                }
                firstLoad = false;
            }});
        }
    };

    /**
     * Must equal the number of calls made in requestData, or finishRefresh never fires or fires
     * early.
     */
    private int totalRequests = 2;
    private boolean refreshing = false;
    /**
     * Runs once both responses are counted. It shows the content, removes the notice, and clears
     * refreshing so later increments cannot trigger it again.
     */
    private Runnable finishRefresh = new Runnable() { public void run() {
        if (rootView == null) return ;
        rootView.post(new Runnable() { public void run() {
            rootView.findViewById(R.id.main_find_item).setVisibility(View.VISIBLE);
            AppUtils.stopRefreshing(swipeRefresh);
            noticeLayout.removeAllViews();
            // The success toast appears only if no error toast already cleared animated during
            // this round.
            if (app.animated && Find.this.isVisible()){
                Toast.makeText(getContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                app.animated = false;
            }
            refreshing = false;
        }});
    }};

    /**
     * Used for the initial load, where the spinner must be started in code. The swipe gesture
     * calls requestData directly because the layout already shows its own indicator.
     */
    private void beginRefresh(){
        AppUtils.startRefreshing(swipeRefresh);
        requestData();
    }
    /**
     * Starts both requests without waiting on either, so their completion order does not matter;
     * loadedCount tracks how many have arrived.
     */
    private void requestData(){
        refreshing = true;
        app.animated = true;
        loadedCount = 0;
        GongGongApi api = new GongGongApi(app);
        api.getFocusImages(new ResponseHandler(){
            @Override
            public void onFailure(int statusCode, int errno, String errmsg) {
                errorHandler.onFailure(statusCode, errno, errmsg);
            }
            @Override
            public void onSuccess(JSONObject data) {
                handleBannerData(data);
            }
        });
        api.getSubscribe(new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int errno, String errmsg) {
                errorHandler.onFailure(statusCode, errno, errmsg);
            }

            @Override
            public void onSuccess(JSONObject data) {
                handleSubscribeData(data);
            }
        });
    }
    /**
     * Parses "data" before posting. A missing key throws and skips the increment, so that round
     * never reaches finishRefresh.
     */
    private void handleBannerData(JSONObject data){
        try{
            final JSONArray res = data.getJSONArray("data");
            if (rootView == null)
                return;
            rootView.post(new Runnable() { public void run() {
                // An empty array keeps the current banner but still counts as a completed
                // response.
                if (res.length() > 0) {
                    try {
                        thumbUrls.clear();
                        linkUrls.clear();
                        // At most eight entries are used; ten returned items give eight images,
                        // which setupBanner turns into ten pages with the two wrap copies.
                        for (int i = 0; i < res.length() && i < 8; i++) {
                            JSONObject elem = res.getJSONObject(i);
                            thumbUrls.add(elem.getString("thumb"));
                            linkUrls.add(elem.getString("url"));
                        }
                        setupBanner();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The increment runs inside the post, on the UI thread.
                loadedCount++;
                if (loadedCount == totalRequests && refreshing) {
                    finishRefresh.run();
                }
            }});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called both for the network response and by the dialog's confirm button. It rebuilds
     * subscribed from cached user info, recreates every box, recomputes candidates and re-appends
     * the add box.
     */
    private void handleSubscribeData(JSONObject data){
        try{
            JSONArray data2 = data.getJSONArray("data");
            dataArray = data2;
            String subscribeStr;
            subscribed = new ArrayList<>();
            boolean useDefault = false;
            try {
                // The cached "subscribe" field is a JSON array string. An empty string means no
                // saved choice, so the defaults apply and nothing is written back.
                JSONObject cachedJson = app.settings.getUserInfoPayload();
                JSONObject dataJson = cachedJson.getJSONObject("data");
                subscribeStr = dataJson.getString("subscribe");
                if (subscribeStr.isEmpty()){
                    subscribeStr = "[]";
                    useDefault = true;
                }
                JSONArray subscribeList = new JSONArray(subscribeStr);
                for (int i = 0; i < subscribeList.length(); i++){
                    JSONObject elem = subscribeList.getJSONObject(i);
                    Map<String, Object> item = new HashMap<>();
                    item.put("id", elem.getInt("id"));
                    item.put("listorder", elem.getInt("listorder"));
                    subscribed.add(item);
                }
                // After sorting, the order is renumbered to 0..n-1, in memory and in the cache. For
                // example, listorder 3, 7, 5 becomes 0, 1, 2 in that sorted order.
                Collections.sort(subscribed, new ListOrderComparator());
                JSONArray subscribeDest = new JSONArray();
                for (int i = 0; i < subscribed.size(); i++){
                    Map<String, Object> item = subscribed.get(i);
                    item.put("listorder", i);
                    JSONObject elem = new JSONObject();
                    elem.put("id", ((int) item.get("id")));
                    elem.put("listorder", i);
                    subscribeDest.put(elem);
                }
                // Only a list the user actually saved is written to local storage; the defaults
                // never are.
                if (!useDefault){
                    app.settings.saveTimedValue(R.string.DATA_SUBSCRIBE_LOCAL, subscribeDest.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posted runnables run in order on the UI thread, so this clear runs before the box
            // additions posted by addSubjectBox and before the add tile below.
            if (rootView != null){
                rootView.post(new Runnable() { public void run() {
                    draggableBox.removeAllViews();
                }});
            }

            // Every subject with a nonzero default_show is appended with listorder equal to the
            // current size, giving 0, 1, 2 and so on in server order.
            if (useDefault){
                JSONArray subscribeList = new JSONArray();
                for (int i = 0; i < data2.length(); i++){
                    try {
                        JSONObject elem = data2.getJSONObject(i);
                        int dc = elem.getInt("default_show");
                        if (dc != 0){
                            Map<String, Object> listItem = new HashMap<>();
                            listItem.put("id", elem.getInt("id"));
                            listItem.put("listorder", subscribed.size());
                            subscribed.add(listItem);
                            addSubjectBox(elem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Boxes follow subscribed order. An id missing from data2 gets no box but stays in
                // subscribed.
                for(int i = 0; i < subscribed.size(); i++){
                    int id = ((int) subscribed.get(i).get("id"));
                    for (int j = 0; j < data2.length(); j++){
                        try{
                            JSONObject elem = data2.getJSONObject(j);
                            if (elem.getInt("id") == id){
                                addSubjectBox(elem);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Rebuilt on each call, so the dialog always opens with "in" matching the current
            // subscribed list.
            candidates = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++){
                try {
                    JSONObject elem = dataArray.getJSONObject(i);
                    Map<String, Object> item = new HashMap<>();
                    int id = elem.getInt("id");
                    item.put("id", id);
                    item.put("name", elem.getString("showname"));
                    item.put("in", false);
                    for (int j = 0; j < subscribed.size(); j++){
                        if ((int)subscribed.get(j).get("id") == id){
                            item.put("in", true);
                            break;
                        }
                    }
                    candidates.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The add tile is posted after all subject boxes, which keeps it last for getListOrder
            // and the drag handler.
            if (rootView != null){
                rootView.post(new Runnable() { public void run() {
                    draggableBox.addView(addBoxView);
                    draggableBox.initChildren();
                    draggableBox.relayout(false);
                }});
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Counted on the calling thread and even after a parse failure, unlike the banner path,
        // which counts inside its post.
        loadedCount++;
        if (loadedCount == totalRequests  && refreshing) {
            finishRefresh.run();
        }
    }
    /**
     * Needs rootView and app, so it must run after onCreateView; onActivityCreated calls it before
     * the first refresh.
     */
    private void initViews(){
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.main_find_swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                requestData();
            }
        });
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        noticeLayout = (LinearLayout) rootView.findViewById(R.id.main_find_notice);
        // The notice starts with the empty-data text; errorHandler replaces it with the failure
        // text.
        noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
        TextView nothing = (TextView) noticeView.findViewById(R.id.load_text);
        nothing.setText(app.getString(R.string.nothing_data));

        scrollView = (ScrollView) rootView.findViewById(R.id.main_find_scroll);

        addBoxView = View.inflate(getContext(), R.layout.style_main_find_boxes_add, null);
        ThemeApplier.apply(addBoxView, app.typeface);
        // Builds a fresh dialog each time, listing candidates through SubscribeAdapter.
        addBoxView.findViewById(R.id.main_find_boxes_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = View.inflate(Find.this.getContext(), R.layout.dialog_subscribe, null);
                ListView listView = (ListView) view.findViewById(R.id.dialog_subscribe_list);
                listView.setAdapter(new SubscribeAdapter());
                view.findViewById(R.id.dialog_subscribe_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only candidates with "in" true are sent. Already subscribed ones keep
                        // their index j as listorder. New ones get subscribed.size() + i, so with
                        // three subscribed, a new candidate at index 5 gets 8 and lands after the
                        // existing boxes.
                        JSONArray subscribeDest = new JSONArray();
                        for(int i = 0; i < candidates.size(); i++){
                            Map item = candidates.get(i);
                            int id = (int) item.get("id");
                            boolean in = (boolean) item.get("in");
                            if (!in) continue;
                            boolean founded = false;
                            for (int j = 0; j < subscribed.size(); j++){
                                if ((int)subscribed.get(j).get("id") == id){
                                    try {
                                        JSONObject elem = new JSONObject();
                                        elem.put("id", id);
                                        elem.put("listorder", j);
                                        subscribeDest.put(elem);
                                        founded = true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!founded){
                                try {
                                    JSONObject elem = new JSONObject();
                                    elem.put("id", id);
                                    elem.put("listorder", subscribed.size() + i);
                                    subscribeDest.put(elem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The response handlers are empty, so the outcome of saving is not
                        // reported to the user.
                        GongGongApi api = new GongGongApi(getContext());
                        api.setSubscribe(subscribeDest.toString(), new ResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, int errno, String errmsg) {

                            }
                            @Override
                            public void onSuccess(JSONObject data) {

                            }
                        }, 3);
                        // Rebuilds the boxes from dataArray and the cached user info. Its
                        // loadedCount increment has no effect unless a refresh is in progress.
                        try {
                            JSONObject jsonObject = new JSONObject().put("data", dataArray);
                            handleSubscribeData(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        subscribeDialog.cancel();
                    }
                });
                builder.setView(view);
                subscribeDialog = builder.create();
                subscribeDialog.show();
            }
        });
        // Connects the grid to the scroll view and the swipe layout that contain it.
        draggableBox = (DraggableBox)rootView.findViewById(R.id.main_find_boxes);
        draggableBox.setScroll(scrollView);
        draggableBox.setSwipe(swipeRefresh);
        draggableBox.setDontMove(1);
        // After a drag, rebuilds the saved order from the visual order. getListOrder yields the
        // old listorder of each box, which is its original position, as handleSubscribeData
        // renumbers subscribed.
        draggableBox.setOnEndMove(new Runnable() { public void run() {
            try {
                // For three boxes dragged so the third comes first, listOder could be [2, 0, 1,
                // 3]. The subject whose listorder was 2 is saved at 0, and the trailing 3 is the
                // add tile.
                int[] listOder = draggableBox.getListOrder();
                JSONArray subscribeDest = new JSONArray();
                // the last box is the "add" box and is not saved
                for (int index = 0; index < listOder.length -1 ; index ++){
                    // Matches on the in-memory listorder, which handleSubscribeData set equal to
                    // each box's original position.
                    for(int i = 0; i < subscribed.size(); i++){

                        Map item = subscribed.get(i);
                        if ((int)item.get("listorder") == listOder[index]){

                            JSONObject elem = new JSONObject();
                            elem.put("id", (int) item.get("id"));
                            elem.put("listorder", index);
                            subscribeDest.put(elem);
                            break;
                        }
                    }
                }
                GongGongApi api = new GongGongApi(getContext());
                api.setSubscribe(subscribeDest.toString(), new ResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, int errno, String errmsg) {

                    }
                    @Override
                    public void onSuccess(JSONObject data) {

                    }
                }, 3);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }});


    }
    
    /**
     * Reads every required field before building anything, so a missing key throws and no box is
     * added. The caller catches the exception and moves on to the next subject.
     */
    private void addSubjectBox(JSONObject elem) throws JSONException{
        final View box = View.inflate(getContext(), R.layout.style_main_find_boxes, null);
        TextView titleView = ((TextView)box.findViewById(R.id.main_find_boxes_title));
        final ImageView imageView = ((ImageView)box.findViewById(R.id.main_find_boxes_icon));
        final String title = elem.getString("showname");
        final String subscribe = elem.getString("catname");
        final String icon = elem.getString("icon");
        final String iconShow = elem.getString("icon_show");
        final String color = elem.getString("color");
        final String addition = elem.getString("addition");
        // subid arrives as a string and chooses the screen to open: -1 opens Buy, 1 opens
        // Activity, and 0 or any other value opens Main.
        final int subId = Integer.parseInt(elem.getString("subid"));

        titleView.setText(title);
        box.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Class subActivity = Main.class;
                switch(subId){
                    case -1: subActivity = Buy.class; break;
                    case 0: subActivity = Main.class; break;
                    case 1: subActivity = Activity.class; break;
                }
                // The subject's fields are passed as extras so the target screen can show it
                // without another lookup.
                Intent intent = new Intent(getContext(), subActivity);
                intent.putExtra("icon", icon);
                intent.putExtra("title", title);
                intent.putExtra("subscribe", subscribe);
                intent.putExtra("color", color);
                intent.putExtra("addition", addition);
                intent.putExtra("subid", subId);

                startActivity(intent);
            }
        });

        // The box is inflated on the calling thread but its icon load and attachment happen on the
        // UI thread.
        if (rootView != null){
            rootView.post(new Runnable() { public void run() {
                Picasso.with(getContext())
                        .load(iconShow).fit().centerCrop()
                        .into(imageView);
                draggableBox.addView(box);
            }});
        }

    }
    /**
     * Called only from the post in handleBannerData, with thumbUrls non-empty, so reading the
     * first and last entries is in range. The wrap copies at both ends let paging continue past
     * the last real image.
     */
    private void setupBanner(){
        bannerPager = (ViewPager) rootView.findViewById(R.id.find_slidingImage);
        bannerIndicator = (BannerIndicator) rootView.findViewById(R.id.find_slidingImageLeader);
        bannerIndicator.setOnTouchEnd(new Runnable() {
            public void run() {
                bannerEnabled = true;
            }
        });
        bannerIndicator.setOnTouching(new Runnable() { public void run() {
            bannerEnabled = false;
        }});
        // Clearing first keeps pages from an earlier load from piling up when the banner is
        // rebuilt on refresh.
        bannerViews.clear();

        // the pager shows the last image first and the first image last
        ImageView header = new ImageView(bannerPager.getContext());
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.with(getContext()).load(thumbUrls.get(thumbUrls.size() - 1)).fit().centerCrop().into(header);
        bannerViews.add(header);
        for (int i = 0; i < thumbUrls.size(); i++) {
            ImageView imageView = new ImageView(bannerPager.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final String link = linkUrls.get(i);
            // Each real image opens its own link; the two wrap copies have no click listener.
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.openUrl(getActivity(), link);
                }
            });
            Picasso.with(getContext())
                    .load(thumbUrls.get(i))
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop()
                    .into(imageView);
            bannerViews.add(imageView);
        }
        ImageView footer = new ImageView(bannerPager.getContext());
        footer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.with(getContext()).load(thumbUrls.get(0))
                .config(Bitmap.Config.RGB_565)
                .fit().centerCrop()
                .into(footer);
        bannerViews.add(footer);

        // Removes pages left by the previous adapter before attaching the new one.
        bannerPager.removeAllViews();
        PagerAdapter adapter = new PagerAdapter(){
            public int getCount() {
                return bannerViews.size();
            }
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(bannerViews.get(position));
                return bannerViews.get(position);
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };

        bannerPager.setAdapter(adapter);
        bannerIndicator.bindPager(bannerPager, swipeRefresh);
        // Cancelling the previous timer leaves a single timer advancing the pager after a refresh.
        if (bannerTimer != null)
            bannerTimer.cancel();

        if (bannerTimer != null)
            bannerTimer.cancel();

        bannerTimer = new Timer();
        // TimerTask runs on the Timer's background thread, so the page change is posted to the UI
        // thread. With three images there are five pages, and (4 + 1) % 5 goes from the last page
        // back to 0.
        bannerTask = new TimerTask() { public void run() {
            if (bannerEnabled && rootView != null) {
                rootView.post(new Runnable() {
                    public void run() {
                       bannerPager.setCurrentItem((bannerPager.getCurrentItem() + 1) % bannerPager.getAdapter().getCount());
                    }
                });
            }
        }};
        // The same resource value serves as both the first delay and the repeat period.
        bannerTimer.schedule(bannerTask,
                rootView.getResources().getInteger(R.integer.value_mainFindBannerTimer),
                rootView.getResources().getInteger(R.integer.value_mainFindBannerTimer));
    }


    /**
     * initViews must precede beginRefresh because the refresh uses swipeRefresh, noticeLayout and
     * draggableBox.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        initViews();
        beginRefresh();
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * app is set here, before any request can call back, since the handlers read it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_main_find, container, false);
        return rootView;
    }
    /**
     * Hiding stops the banner from advancing; showing it again also restores the status bar color.
     */
    public void onHiddenChanged(boolean hidden) {
        bannerEnabled = !hidden;
        if (!hidden){
            AppUtils.setStatusBarColor(getActivity(), AppUtils.getColorResId(app, "colorGongGongPrimary"));
        }
        super.onHiddenChanged(hidden);
    }
    public void onPause() {
        bannerEnabled = false;
        super.onPause();
    }
    public void onResume() {
        bannerEnabled = true;
        super.onResume();
    }
    /**
     * Stops the banner timer so it no longer posts page changes after the view is torn down.
     */
    public void onDestroyView() {
        if (bannerTimer != null)
            bannerTimer.cancel();
        super.onDestroyView();
    }


    /**
     * Lists candidates in the subscribe dialog, with each row's icon reflecting and toggling that
     * candidate's "in" flag.
     */
    public class SubscribeAdapter extends BaseAdapter {
        public int getCount() { return candidates.size(); }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0; }
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row, so its state is always read from candidates rather
            // than from a recycled view.
            ViewHolder holder = new ViewHolder();
            convertView = View.inflate(Find.this.getContext(), R.layout.dialog_subscribe_list, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.dialog_subscribe_name);
            holder.operateView = (ImageView) convertView.findViewById(R.id.dialog_subscribe_operate);
            holder.nameView.setText((String) candidates.get(position).get("name"));
            boolean in = (boolean) candidates.get(position).get("in");
            holder.operateView.setVisibility(View.INVISIBLE);
            if (in){
                holder.operateView.setImageResource(R.drawable.subscribe_delete);

            } else {
                holder.operateView.setImageResource(R.drawable.subscribe_add);
            }
            holder.operateView.setVisibility(View.VISIBLE);
            // On ACTION_UP the flag flips and the list redraws, swapping the add and delete icons.
            // Returning false leaves the touch event unconsumed.
            holder.operateView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        System.out.println("click");
                        boolean status = (boolean) candidates.get(position).get("in");
                        if (status){
                            candidates.get(position).put("in", false);
                        } else {
                            candidates.get(position).put("in", true);
                        }
                        SubscribeAdapter.this.notifyDataSetChanged();
                    }
                    return false;
                }
            });
            return convertView;
        }
    }
    /**
     * Holds the name and icon views of one dialog row.
     */
    public final class ViewHolder {
        public TextView nameView;
        public ImageView operateView;
    }
    /**
     * Sorts subscription maps by ascending listorder, using the difference of the two values.
     */
    class ListOrderComparator implements Comparator{
        public int compare(Object object1, Object object2){
            Map x = (Map)object1;
            Map y = (Map)object2;

            int value1 = (int)x.get("listorder");
            int value2 = (int)y.get("listorder");
            return (value1 - value2);
        }
    }
}
