/*
 * Shows five season image tiles, each opening a radio list for a fixed id, and reveals them once
 * the cached DATA_RADIO setting contains a "data" key. onActivityCreated sets up the tile clicks
 * and a notice view. loadData then registers a data-manager callback, checks the cached value on a
 * background thread and requests a fetch. Each successful response runs loadSeasons and then
 * refreshDone, and both post their UI work through rootView. On failure, the notice area shows the
 * failure text only while the tile block is still hidden.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.Radio.Main;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.radio.RadioData;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class Season extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private SwipeRefreshLayout refreshLayout;

    private GongGong app;
    private ResponseHandler dataListener;
    private View noticeView;

    /**
     * Posts to the UI thread, and shows a toast only after a user refresh, with a non-empty
     * message, while the fragment is visible; clearing animated limits it to one toast.
     */
    private ErrorCallback failureListener = new ErrorCallback() {
        @Override
        public void onFailure(int i, final int j, final String m) {
            if (rootView == null)
                return;
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !m.isEmpty()) {
                        if (isVisible()) {
                            Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                    }
                    AppUtils.stopRefreshing(refreshLayout);
                    ViewGroup noticeGroup = (ViewGroup) rootView.findViewById(R.id.radio_main_season_notice);
                    // The failure notice is shown only while the tiles are hidden, so tiles
                    // already shown stay on screen after a failed refresh.
                    if (rootView.findViewById(R.id.radio_main_all).getVisibility() != View.VISIBLE) {
                        ((LinearLayout) rootView.findViewById(R.id.radio_main_season_notice)).removeAllViews();
                        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
                        // noticeView is a single instance, and ViewGroup.addView throws if the
                        // view already has a parent, which is why the group is cleared first.
                        noticeGroup.addView(noticeView);
                    }

                }
            });
        }
    };

    /**
     * On success, it reveals the tile block even when loadSeasons found no "data" key, and it
     * stops the spinner.
     */
    private Runnable refreshDone = new Runnable() {
        @Override
        public void run() {
            if (rootView == null)
                return;
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && isVisible()) {
                        Toast.makeText(getContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(refreshLayout);
                    rootView.findViewById(R.id.radio_main_all).setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.radio_season_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorGongGongRadio);

        // Each tile passes its own fixed id to RadioData.loadDetailById, then asks the Main
        // activity to switch to the list.
        rootView.findViewById(R.id.radio_season_spring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioData.loadDetailById(app, 2);
                ((Main)getActivity()).activeList();
            }
        });

        rootView.findViewById(R.id.radio_season_summer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioData.loadDetailById(app, 3);
                ((Main)getActivity()).activeList();
            }
        });

        rootView.findViewById(R.id.radio_season_autumn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioData.loadDetailById(app, 4);
                ((Main)getActivity()).activeList();
            }
        });

        rootView.findViewById(R.id.radio_season_winter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioData.loadDetailById(app, 5);
                ((Main)getActivity()).activeList();
            }
        });

        rootView.findViewById(R.id.radio_season_youth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioData.loadDetailById(app, 1);
                ((Main)getActivity()).activeList();
            }
        });

        // The notice is inflated once with the no-data text; the failure path changes the text
        // before adding it.
        noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
    }

    private void loadData() {
        // Removes the previous handler by its hashCode, so only one handler per fragment reacts to
        // DATA_RADIO.
        if (dataListener != null)
            app.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        dataListener = new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int errorCode, String errorMsg) {
                failureListener.onFailure(statusCode, errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                loadSeasons();
                refreshDone.run();
            }
        };

        app.dataManager.addCallback(R.string.DATA_RADIO, dataListener);

        AppUtils.startRefreshing(refreshLayout);
        app.animated = false;
        // Checks the cached value off the UI thread, so tiles can appear before the fetch below
        // completes.
        new Thread(new Runnable() {
            public void run() {
                loadSeasons();
            }
        }).start();
        // The initial fetch passes false as its first flag, while refresh passes true.
        app.dataManager.fetchWithOptions(R.string.DATA_RADIO, false, true);
    }

    private void refresh() {
        app.animated = true;
        app.dataManager.fetchWithOptions(R.string.DATA_RADIO, true, true);
    }


    public void loadSeasons() {
        try {
            // An empty or malformed cached string throws JSONException, which is caught below and
            // leaves the tiles hidden.
            JSONObject object = new JSONObject(app.settings.getSettingValue(R.string.DATA_RADIO));
            // Only the presence of "data" is checked; its contents are not read here.
            if (!object.has("data"))
                return;

            if (rootView != null)
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout)rootView.findViewById(R.id.radio_main_season_notice)).removeAllViews();
                        // The tile images are loaded again each time loadSeasons runs, scaled to
                        // each tile and stored at 2 bytes per pixel.
                        Picasso.with(getContext()).load(R.drawable.radio_spring).centerCrop().fit().config(Bitmap.Config.RGB_565).into((RoundedImageView)rootView.findViewById(R.id.radio_season_spring));
                        Picasso.with(getContext()).load(R.drawable.radio_summer).centerCrop().fit().config(Bitmap.Config.RGB_565).into((RoundedImageView)rootView.findViewById(R.id.radio_season_summer));
                        Picasso.with(getContext()).load(R.drawable.radio_autumn).centerCrop().fit().config(Bitmap.Config.RGB_565).into((RoundedImageView)rootView.findViewById(R.id.radio_season_autumn));
                        Picasso.with(getContext()).load(R.drawable.radio_winter).centerCrop().fit().config(Bitmap.Config.RGB_565).into((RoundedImageView)rootView.findViewById(R.id.radio_season_winter));
                        Picasso.with(getContext()).load(R.drawable.radio_youth).centerCrop().fit().config(Bitmap.Config.RGB_565).into((RoundedImageView)rootView.findViewById(R.id.radio_season_youth));
                        rootView.findViewById(R.id.radio_main_all).setVisibility(View.VISIBLE);
                        AppUtils.stopRefreshing(refreshLayout);
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app is set before onActivityCreated, which uses it to set up the views and the
        // callbacks.
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_radio_main_season, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the handler so the data manager no longer calls back into this fragment.
        if (dataListener != null)
            app.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}
