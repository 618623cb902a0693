/*
 * Lists the programs the logged-in user has liked, read from the "radio" field of the cached user
 * info, in a swipeable list where a long press reveals an unlike button. loadData parses on a
 * worker thread and registers a callback on DATA_RADIO, so every fetch of that data parses the
 * user info again; pull-to-refresh and a successful unlike both force such a fetch. parseLikes
 * replaces the programs list and builds likedJson, then the UI thread swaps the empty notice
 * header in or out and refreshes the adapter. Tapping a row gives the adapter's list, the position
 * and likedJson to the radio service and opens the player. onResume parses again when the service
 * reports that likes changed.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.Radio.Main;
import com.soldelix.gonggong.Activity.Radio.Play;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Widget.SwipeListView;
import com.soldelix.gonggong.Widget.SwipeListViewScroll;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.ProgramParser;
import com.soldelix.gonggong.model.RadioProgram;
import com.soldelix.gonggong.radio.RadioData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Likes extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener{

    private GongGong application;
    private View rootView;

    private SwipeRefreshLayout refreshLayout;

    private SwipeListView listView;

    private View emptyView;

    private LikesAdapter adapter = null;

    private ResponseHandler dataListener;

    /**
     * Wraps the liked array as {"programs": [...]} and is handed to the radio service as the
     * playing list's detail; stays null until user info with a liked key has been parsed.
     */
    private JSONObject likedJson = null;

    /**
     * parseLikes assigns a new list rather than clearing this one, so code that kept the old
     * reference keeps the old items.
     */
    ArrayList<RadioProgram> programs = new ArrayList<>();

    /**
     * Toasts only after a user action set animated and while the fragment is visible. An empty
     * message, as sent by parseLikes on bad JSON, skips the toast but still stops the spinner and
     * shows the failure notice.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onFailure(final int statusCode, int requestCode, final String errorMsg) {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (application.animated && !errorMsg.isEmpty()) {
                            if (isVisible()) {
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                application.animated = false;
                            }
                        }
                        AppUtils.stopRefreshing(refreshLayout);
                        // The notice is a list header; removing it first keeps the same header
                        // from being added twice, and divider height 0 hides the line under it.
                        if (programs.size() == 0) {
                            listView.setDividerHeight(0);
                            listView.removeHeaderView(emptyView);
                            ((TextView) emptyView.findViewById(R.id.load_text)).setText(application.getString(R.string.fail_notice));
                            listView.addHeaderView(emptyView);
                        }
                    }
                });
            }
        }
    };

    private Runnable refreshCallback = new Runnable() {
        @Override
        public void run() {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (application.animated) {
                            if (isVisible()) {
                                Toast.makeText(getContext(), application.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                                application.animated = false;
                            }
                        }
                        AppUtils.stopRefreshing(refreshLayout);
                    }
                });
            }
        }
    };

    /**
     * The radio field holds a JSON object encoded as a string, and an empty string is read as no
     * likes. When that object has no liked key, programs and likedJson keep their earlier values,
     * so the previous list stays on screen.
     */
    public void parseLikes() {
        try {
            JSONObject userInfoJson = new JSONObject(application.settings.getSettingValue(R.string.DATA_USERINFO));
            JSONObject dataJson = userInfoJson.getJSONObject("data");

            JSONObject radioListData;
            if (dataJson.getString("radio").equals("")) {
                radioListData = new JSONObject();
            } else {
                radioListData = new JSONObject(dataJson.getString("radio"));
            }

            if (programs == null) {
                return;
            }

            if (radioListData.has("liked")) {
                JSONArray radios = radioListData.getJSONArray("liked");
                // ProgramParser turns the liked array into RadioProgram objects; the raw array is
                // kept as well, so the player gets the same data.
                programs = new ProgramParser(radios).getItems();
                likedJson = new JSONObject();
                likedJson.put("programs",radios);
            }

            // The header is always removed first and added back only when the list is empty, for
            // example after the last program is unliked; divider height then follows whether rows
            // exist.
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.removeHeaderView(emptyView);

                        if (programs.size() == 0) {
                            ((TextView) emptyView.findViewById(R.id.load_text)).setText(application.getString(R.string.nothing_radio_likes));
                            listView.addHeaderView(emptyView);
                            listView.setDividerHeight(0);
                        }else{
                            listView.setDividerHeight(1);
                        }
                        refreshAdapter();
                        AppUtils.stopRefreshing(refreshLayout);
                    }
                });
            }

        } catch (JSONException e) {
            // Malformed user info goes through the failure path with status 0 and an empty
            // message, so the spinner stops and an empty list gets the failure notice, with no
            // toast.
            e.printStackTrace();
            errorCallback.onFailure(0, 0, "");
        }
    }

    /**
     * The adapter keeps a shallow copy of programs. setAdapter runs each time, including when an
     * existing adapter was updated.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.updatePrograms(programs);
        } else {
            adapter = new LikesAdapter(programs);
        }
        listView.setAdapter(adapter);
    }

    /**
     * Shallow copy of the list, so when parseLikes replaces the fragment's list the rows do not
     * change until updatePrograms is called.
     */
    class LikesAdapter extends BaseAdapter {

        private ArrayList<RadioProgram> programs;

        public LikesAdapter(ArrayList<RadioProgram> str) {
            this.programs = (ArrayList<RadioProgram>) str.clone();
        }

        public void updatePrograms(ArrayList<RadioProgram> str) {
            this.programs = (ArrayList<RadioProgram>) str.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return programs.size();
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
            LikesViewHolder viewHolder;
            View view;

            // A new row is inflated and given the app typeface once. The unlike button's original
            // background is saved so recycled rows can restore it.
            if (convertView == null) {
                viewHolder = new LikesViewHolder();
                view = View.inflate(getContext(), R.layout.style_radio_likelist, null);
                ThemeApplier.apply(view, application.typeface);
                viewHolder.titleView = (TextView) view.findViewById(R.id.radio_list_title);
                viewHolder.authorView = (TextView) view.findViewById(R.id.radio_list_author);
                viewHolder.downloadView = (TextView) view.findViewById(R.id.radio_list_download);
                viewHolder.logoView = (RoundedImageView) view.findViewById(R.id.radio_list_logo);
                viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.radio_list_item);

                viewHolder.swipeScroll = (SwipeListViewScroll) view.findViewById(R.id.radio_likelist_scroll);
                viewHolder.dislikeButton = (Button) view.findViewById(R.id.radio_liked_dislike);
                viewHolder.dislikeBackground = viewHolder.dislikeButton.getBackground();

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (LikesViewHolder) view.getTag();
            }
            final RadioProgram program = this.programs.get(position);
            viewHolder.titleView.setText(program.title);
            viewHolder.authorView.setText(program.author);
            // Shows the download badge when RadioData reports this program as downloaded, checked
            // again on every bind.
            if (RadioData.isRadioDownloaded(application, program.id, program.title)) {
                viewHolder.downloadView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloadView.setVisibility(View.GONE);
            }
            Picasso.with(getContext()).load(program.thumbnail).config(Bitmap.Config.RGB_565).fit().centerCrop().into(viewHolder.logoView);
            // A recycled row whose unlike button was pressed would still be disabled and grey;
            // resetting here gives the new program a working button.
            viewHolder.dislikeButton.setEnabled(true);
            viewHolder.dislikeButton.setBackgroundDrawable(viewHolder.dislikeBackground);
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main)getActivity()).showPlayer();
                    // Inside the adapter, programs means the adapter's own copy, not the
                    // fragment's list. The service gets the list that is on screen.
                    int lastIndex = application.radioService.state.playingIndex;
                    // Index, list and detail are written before the check below, so even when
                    // playback continues the service holds the list currently on screen.
                    application.radioService.state.playingIndex = position;
                    application.radioService.state.programs = programs;
                    application.radioService.state.detail = likedJson;
                    // Playback restarts when another list was playing or a different row was
                    // tapped. For example, with title "list:likes" and lastIndex 2, tapping
                    // position 2 leaves playback alone, while position 3 reloads and plays.
                    if (!"list:likes".equals(application.radioService.state.title) || lastIndex != position) {
                        application.radioService.state.title = "list:likes";
                        application.radioService.reloadAndPlay(true);
                    }else if("list:likes".equals(application.radioService.state.title) && lastIndex == position){
                        // this item of the likes list is already the current one
                    }else{
                        application.radioService.state.title = "list:likes";
                    }
                    AppUtils.startActivity(getActivity(),Play.class);
                }
            });
            // A long press opens the row's swipe area to reveal the unlike button without a swipe
            // gesture.
            viewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    viewHolder.swipeScroll.open();
                    return true;
                }
            });
            viewHolder.dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled and greyed at once so this row cannot send the
                    // request twice; it comes back when a later refresh binds the row again.
                    v.setEnabled(false);
                    v.setBackgroundDrawable(new ColorDrawable(application.getResources().getColor(R.color.colorGongGongDisabled)));
                    likeProgram(program.id);
                }
            });

            return view;
        }

        /**
         * Every data change closes all open swipe rows, so no row stays open over a program that
         * has moved or been removed.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            listView.closeAll();
        }
    }

    class LikesViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView downloadView;
        public RoundedImageView logoView;
        public LinearLayout itemLayout;
        public SwipeListViewScroll swipeScroll;
        public Button dislikeButton;
        public Drawable dislikeBackground;
    }

    /**
     * Calls removeLikedRadio for the program. On success it forces a fetch whose listener parses
     * the list again, and animated makes that fetch show a toast.
     */
    private void likeProgram(final int programId) {
        application.animated = true;
        GongGongApi api = new GongGongApi(application);
        api.removeLikedRadio(programId, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                requestRefresh();
            }

            @Override
            public void onFailure(int statusCode, int requestCode, String errorMessage) {
                errorCallback.onFailure(statusCode, requestCode, errorMessage);
            }
        });

    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.radio_main_likes_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorGongGongRadio);

        listView = (SwipeListView) rootView.findViewById(R.id.radio_main_likes_list);

        // The one emptyView serves both the no-likes and failure notices, with its text changed
        // for each.
        emptyView = View.inflate(getContext(), R.layout.style_list_notice, null);
        ((TextView) emptyView.findViewById(R.id.load_text)).setText(application.getString(R.string.nothing_radio_likes));

    }

    private void loadData() {
        AppUtils.startRefreshing(refreshLayout);
        // Cleared so the automatic first load shows no toast.
        application.animated = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both the first parse and listener updates lock on the fragment, since
                // parseLikes replaces the programs object.
                synchronized (Likes.this) {
                    parseLikes();
                }
            }
        }).start();

        // The listener is tied to DATA_RADIO, so each fetch of radio data reads the user info from
        // settings again.
        dataListener = new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int requestCode, String errorMsg) {
                errorCallback.onFailure(statusCode, requestCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject data) {
                synchronized (Likes.this) {
                    parseLikes();
                }
                refreshCallback.run();
            }
        };
        application.dataManager.addCallback(R.string.DATA_RADIO, dataListener);
    }

    private void requestRefresh() {
        application.animated = true;
        application.dataManager.fetchWithOptions(R.string.DATA_RADIO, true, true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        application = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_radio_main_likes, container, false);
        return rootView;
    }

    /**
     * Unregisters the listener so later fetches stop parsing into this fragment, then detaches the
     * adapter.
     */
    @Override
    public void onDestroy() {
        if (dataListener != null) {
            application.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        }
        listView.setAdapter(null);
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        requestRefresh();
    }

    /**
     * The player can change likes while this list is off screen; likesChanged makes it read them
     * again on return. This parse runs on the UI thread and posts its view update to run
     * afterwards.
     */
    @Override
    public void onResume() {
        if (application.radioService.state.likesChanged) {
            parseLikes();
            application.radioService.state.likesChanged = false;
        }
        super.onResume();
    }
}
