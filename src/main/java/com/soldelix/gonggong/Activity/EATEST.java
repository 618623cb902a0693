/*
 * Shows a profile page for a single account id: a header with banner, avatar, name, id and follow
 * counts, then a list of that account's uploads. onCreate binds the views, then initData installs
 * pull-to-refresh and runs loadData. loadData sends two independent asynchronous HTTP requests on
 * one shared client. It parses each reply with Gson into a field and posts view updates back with
 * runOnUiThread. The upload reply ends in showVideos, which builds a fresh EatestAdapter whose
 * ViewHolders style themselves with the application typeface held in gongGong.
 */
package com.soldelix.gonggong.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Been.BilibiliStatBeen;
import com.soldelix.gonggong.Been.BilibiliSubmitVideosBeen;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Widget.CircleTransformation;
import com.soldelix.gonggong.Widget.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EATEST extends GongGongActivity implements android.support.v7.app.AppCompatCallback {
    /**
     * One client serves both requests of every refresh, so they share its connection pool and
     * dispatcher threads.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Holds only the most recently built request, because loadData overwrites it. The first call
     * is unaffected, since newCall has already taken its request.
     */
    private Request request;
    /**
     * Written on a network thread and read later inside a posted Runnable, so a quick second
     * refresh can replace it before the first Runnable runs.
     */
    private BilibiliStatBeen stat;
    private BilibiliSubmitVideosBeen submitVideos;
    private GongGong gongGong;
    /**
     * The one account id used in the header text, in both request URLs and in the avatar's link.
     */
    private String vmid = "219486571";
    @BindView(R.id.collapsing_toolbar_layout)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView(R.id.eatest_logo)
    ImageView eatestLogo;
    @BindView(R.id.eatest_banner_img)
    ImageView eatestBannerImg;
    @BindView(R.id.eatest_swipe)
    SwipeRefreshLayout eatestSwipe;
    @BindView(R.id.eatest_recyclerView)
    RecyclerView eatestRecyclerView;
    @BindView(R.id.eatest_toolbar)
    Toolbar eatestToolbar;
    @BindView(R.id.eatest_appbar)
    AppBarLayout eatestAppbar;
    @BindView(R.id.eatest_following)
    TextView eatestFollowing;
    @BindView(R.id.eatest_follower)
    TextView eatestFollower;
    @BindView(R.id.eatest_title)
    TextView eatestTitle;
    @BindView(R.id.eatest_role_logo)
    TextView eatestRoleLogo;
    @BindView(R.id.eatest_vmid)
    TextView eatestVmid;

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {

    }

    @Override
    public android.support.v7.view.ActionMode onWindowStartingSupportActionMode(android.support.v7.view.ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
    }

    /**
     * Records the last header position seen by the offset listener, so a repeated callback for the
     * same position skips the state update.
     */
    private enum CollapsingToolbarLayoutState {
        EXPANDED,
        COLLAPSED,
        INTERNEDIATE
    }

    /**
     * Starts as null, so the first offset callback always records a state, whatever the position.
     */
    private CollapsingToolbarLayoutState collapsingState;

    /**
     * The views must already be bound. The pull gesture reruns loadData, and the first load starts
     * at once without waiting for a pull.
     */
    private void initData() {
        eatestSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        loadData();
    }

    /**
     * Runs on the UI thread once the upload list arrives. It sets the header images, the list and
     * the spinner.
     */
    private void showVideos(final List<BilibiliSubmitVideosBeen.DataBean.VlistBean> vlistBean) {
        collapsingToolbarLayout.setTitle("");
        // The title is only shown while the toolbar is fully collapsed
        eatestAppbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // An offset of 0 means fully expanded. Scrolling up makes it negative, so with a
                // total scroll range of 300, an offset of -300 counts as collapsed and -120 as
                // intermediate.
                if (i == 0) {
                    // The title is set before the state check, so every callback reapplies it and
                    // only the state assignment is skipped.
                    collapsingToolbarLayout.setTitle("");
                    if (collapsingState == CollapsingToolbarLayoutState.EXPANDED) {
                        return;
                    }
                    collapsingState = CollapsingToolbarLayoutState.EXPANDED;
                } else if(Math.abs(i) >= appBarLayout.getTotalScrollRange()){
                    collapsingToolbarLayout.setTitle("EATEST");
                    collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.mdtp_white));
                    if (collapsingState == CollapsingToolbarLayoutState.COLLAPSED) {
                        return;
                    }
                    collapsingState = CollapsingToolbarLayoutState.COLLAPSED;
                } else {
                    collapsingToolbarLayout.setTitle("");
                    if (collapsingState == CollapsingToolbarLayoutState.INTERNEDIATE) {
                        return;
                    }
                    if (collapsingState == CollapsingToolbarLayoutState.COLLAPSED) {

                    }
                    collapsingState = CollapsingToolbarLayoutState.INTERNEDIATE;
                }
            }
        });
        // A failed load of either header image falls back to the person drawable.
        Picasso.with(getApplicationContext())
                .load("https://s1.hdslb.com/bfs/static/mult/images/bannerTop.png")
                .error(R.drawable.person)
                .fit()
                .centerCrop()
                .into(eatestBannerImg);
        Picasso.with(getApplicationContext()).load("https://i2.hdslb.com/bfs/face/cfe67913486adf1aec982c0eccf675d4c8eb5e9f.jpg@100w_140h.webp")
                .error(R.drawable.person)
                .fit()
                .transform(new CircleTransformation())
                .into(eatestLogo);
        // Tapping the avatar opens the account's space page built from vmid.
        eatestLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(EATEST.this, "https://space.bilibili.com/" + vmid);
            }
        });
        // Each successful load installs a new layout manager and adapter, replacing the old list
        // instead of updating it.
        eatestRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eatestRecyclerView.setAdapter(new EatestAdapter(getApplicationContext(), vlistBean));
        // The spinner stops here once videos are shown, or when the upload list fails. The
        // follow-count request never stops it.
        AppUtils.stopRefreshing(eatestSwipe);
    }

    private void loadData() {
        // The spinner starts before either request. Only the upload path stops it, in showVideos
        // or in its failure handler.
        AppUtils.startRefreshing(eatestSwipe);
        // The name and id are set before any reply arrives, so they show even when both requests
        // fail.
        eatestTitle.setText("EATEST");
        eatestVmid.setText("UID:"+vmid);
        request = new Request.Builder()
                .url("https://api.bilibili.com/x/relation/stat?jsonp=jsonp&vmid="+vmid)
                .build();
        // Follow-count request. A failure only shows a toast and leaves the spinner running.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status throws here, so the follow counts keep their previous text.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                String json = response.body().string();
                if (json != null) {
                    stat = new Gson().fromJson(json, BilibiliStatBeen.class);
                    // Counts are shown only when the reply parsed and its code is 0; any other
                    // code leaves the header unchanged.
                    if (stat != null && stat.getCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The numbers get fixed suffix labels, for example 12 becomes
                                // "12关注".
                                eatestFollowing.setText(String.valueOf(stat.getData().getFollowing())+"关注");
                                eatestFollower.setText(String.valueOf(stat.getData().getFollower())+"粉丝");
                            }
                        });
                    }
                }
            }
        });
        // Upload request for the first page of 30 items, using the ordering given by the order
        // parameter.
        request = new Request.Builder()
                .url("https://space.bilibili.com/ajax/member/getSubmitVideos?mid="+vmid+"&pagesize=30&tid=0&page=1&keyword=&order=pubdate")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e1) {
                // This handler is also called directly from onResponse on the network thread, so
                // the toast and spinner stop are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                        AppUtils.stopRefreshing(eatestSwipe);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The return keeps the body from being read after the failure has been
                    // reported.
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }
                // string() consumes the whole body, so it can be read only once per response.
                String json = response.body().string();
                if (json != null) {
                    submitVideos = new Gson().fromJson(json, BilibiliSubmitVideosBeen.class);
                    // Only a true status reaches showVideos. Otherwise the list stays as it was and
                    // the failure path stops the spinner.
                    if (submitVideos != null && submitVideos.isStatus()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // submitVideos is read again when the Runnable runs, not when it
                                // was posted.
                                showVideos(submitVideos.getData().getVlist());
                            }
                        });
                    } else {
                        onFailure(call, new IOException("Unexpected status"));
                    }
                }
            }
        });
    }

    /**
     * An inner class so that it can use EATEST.this and gongGong. It keeps the list it is given,
     * and getItemCount calls size() on it, so that list must not be null.
     */
    class EatestAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        List<BilibiliSubmitVideosBeen.DataBean.VlistBean> videos;

        public EatestAdapter(Context context, List<BilibiliSubmitVideosBeen.DataBean.VlistBean> lists) {
            inflater = LayoutInflater.from(context);
            this.videos = lists;
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The cast holds because newViewHolder is the only place holders are made.
            bindViewHolder((ViewHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return newViewHolder(viewGroup, i);
        }

        public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to itself. Passing parent
            // still lets the row's layout params come from it.
            View view = LayoutInflater.from(EATEST.this).inflate(R.layout.style_eatest_list, parent, false);
            return new ViewHolder(view);
        }

        public void bindViewHolder(ViewHolder holder, final int position) {
            Picasso.with(getApplicationContext())
                    .load("https:" + videos.get(position).getPic().toString())
                    .transform(new RoundedTransformation())
                    .fit()
                    .into(holder.vListItemPic);
            holder.vListItemTitle.setText(videos.get(position).getTitle());
            holder.vListItemDescription.setText(videos.get(position).getDescription());
            holder.vListItemPlay.setText(String.valueOf(videos.get(position).getPlay()));
            holder.vListItemReview.setText(String.valueOf(videos.get(position).getReview()));
            holder.vListItemTime.setText(videos.get(position).getLength());
            // The listener captures this bind's position and reads that item again when tapped, so
            // it opens the video id held there at click time.
            holder.vListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "https://www.bilibili.com/video/av" + videos.get(position).getAid();
                    AppUtils.openUrl(EATEST.this, url);
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.vlist_item)
            LinearLayout vListItem;
            @BindView(R.id.vlist_item_pic)
            ImageView vListItemPic;
            @BindView(R.id.vlist_item_title)
            TextView vListItemTitle;
            @BindView(R.id.vlist_item_description)
            TextView vListItemDescription;
            @BindView(R.id.vlist_item_play)
            TextView vListItemPlay;
            @BindView(R.id.vlist_item_review)
            TextView vListItemReview;
            @BindView(R.id.vlist_item_time)
            TextView vListItemTime;

            /**
             * Fields are bound first, then the application typeface is applied to the row, which
             * requires gongGong to have been set in onCreate.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                ThemeApplier.apply(itemView, gongGong.typeface);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly with finish().
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is set up and gongGong is fetched before super.onCreate. gongGong must be set
        // before any ViewHolder is built.
        AppUtils.setupWindow(this);
        gongGong = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eatest);
        // Binding must follow setContentView, because the views are looked up in the window's
        // content.
        ButterKnife.bind(this);
        ThemeApplier.apply(LayoutInflater.from(this).inflate(R.layout.activity_eatest, null, false), gongGong.typeface);
        // Runs last because initData and loadData touch the bound views straight away.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
