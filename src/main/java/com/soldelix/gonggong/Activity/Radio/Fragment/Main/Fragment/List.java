/*
 * Shows the radio programs stored under the DATA_RADIO setting in a swipe-to-refresh ListView, and
 * passes the tapped program to the shared radio service before opening the player. onCreateView
 * inflates the layout and gets the application object. onActivityCreated then sets up the views
 * and calls loadData, which parses the cached JSON on a background thread and registers a
 * data-manager callback that parses again on each successful fetch. Each parse replaces programs
 * and listData, then posts to the UI thread to remove the notice header and push the new list into
 * the adapter. A pull-to-refresh sets app.animated so that the next result shows one toast.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.ProgramParser;
import com.soldelix.gonggong.model.RadioProgram;
import com.soldelix.gonggong.radio.RadioData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
     * the row's tag.
     */
    class ProgramViewHolder {
        public LinearLayout item;
        public RoundedImageView logo;
        public TextView title;
        public TextView author;
        public TextView download;
        public TextView count;
    }

    class ProgramAdapter extends BaseAdapter {
        /**
         * Holds the adapter's own shallow copy, so replacing the fragment's programs list does not
         * change rows already on screen until setItems is called.
         */
        private ArrayList<RadioProgram> items;
        public ProgramAdapter(ArrayList<RadioProgram> items) {
            this.items = (ArrayList<RadioProgram>) items.clone();
        }

        public void setItems(ArrayList<RadioProgram> items) {
            this.items = (ArrayList<RadioProgram>) items.clone();
            this.notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            final ProgramViewHolder holder;
            // A null convertView means there is no row to recycle: inflate it, theme it, look up
            // its children once and keep them in the tag; otherwise reuse the tag's holder.
            if (convertView == null) {
                holder = new ProgramViewHolder();

                view = View.inflate(getContext(), R.layout.style_radio_list, null);

                ThemeApplier.apply(view, app.typeface);

                holder.title = (TextView) view.findViewById(R.id.radio_list_title);
                holder.author = (TextView) view.findViewById(R.id.radio_list_author);
                holder.download = (TextView) view.findViewById(R.id.radio_list_download);
                holder.count = (TextView) view.findViewById(R.id.radio_list_num);
                holder.logo = (RoundedImageView) view.findViewById(R.id.radio_list_logo);
                holder.item = (LinearLayout) view.findViewById(R.id.radio_list_item);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ProgramViewHolder) view.getTag();
            }

            RadioProgram program = items.get(position);
            holder.title.setText(program.title);
            holder.author.setText(program.author);
            holder.count.setText(String.valueOf(program.totalPlay));

            // The download marker shows only when RadioData reports this program as stored under
            // its id and title.
            if (RadioData.isRadioDownloaded(app, program.id, program.title)) {
                holder.download.setVisibility(View.VISIBLE);
            } else {
                holder.download.setVisibility(View.GONE);
            }

            // Picasso scales the thumbnail to the logo's bounds; RGB_565 uses 2 bytes per pixel
            // instead of ARGB_8888's 4.
            Picasso.with(getContext())
                    .load(program.thumbnail)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.logo);


            // The listener is set again on every bind because a recycled row now stands for a
            // different position.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) getActivity()).showPlayer();
                    // The previous index is kept before it is overwritten, so the check below can
                    // tell whether the same row was tapped again.
                    int oldPosition = app.radioService.state.playingIndex;
                    app.radioService.state.playingIndex = position;
                    // The playlist gets this adapter's snapshot, not the fragment's programs list.
                    app.radioService.state.programs = items;
                    app.radioService.state.detail = listData;
                    // Playback only restarts when another list or another item is chosen
                    if ("list:all".equals(app.radioService.state.title) && oldPosition == position) {
                    } else {
                        // For example, with title "list:all" and playingIndex 3, tapping row 3
                        // again keeps the current playback; tapping row 4, or coming from another
                        // list, sets the title and reloads to play row 4.
                        app.radioService.state.title = "list:all";
                        app.radioService.reloadAndPlay(true);
                    }
                    if ("list:all".equals(app.radioService.state.title) && oldPosition == position) {
                        app.radioService.state.title = "list:all";
                    }
                    // The player activity opens in every case, whether or not playback was
                    // restarted.
                    AppUtils.startActivity(getActivity(), Play.class);
                }
            });

            return view;
        }
    }

    private ProgramAdapter adapter = null;
    /**
     * Runs its UI work through rootView.post so that it happens on the UI thread. A toast shows
     * only after a user refresh, with a non-empty message, while the fragment is visible, and
     * clearing animated limits it to one toast.
     */
    private ErrorCallback failureListener = new ErrorCallback() {
        @Override
        public void onFailure(int i, final int j, final String m) {
            if (rootView==null)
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
                    // The failure notice replaces the list only when nothing has loaded, so an
                    // older list stays visible after a failed refresh.
                    if (programs.size() == 0) {
                        listView.setDividerHeight(0);
                        // Removing before adding keeps repeated failures from adding the same
                        // header twice.
                        listView.removeHeaderView(noticeView);
                        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
                        listView.addHeaderView(noticeView);
                    }
                }
            });
        }
    };
    /**
     * Wraps the parsed array as {"programs": all}; a click hands it to the radio service as the
     * playlist detail.
     */
    private JSONObject listData = null;
    private GongGong app;
    /**
     * Success counterpart of failureListener: it shows the refresh toast once and stops the
     * spinner on the UI thread.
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
                }
            });
        }
    };

    private ResponseHandler dataListener;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private ListView listView;
    /**
     * loadPrograms replaces this list with a new one and never changes it in place; the adapter
     * keeps its own copy.
     */
    private ArrayList<RadioProgram> programs = new ArrayList<>();
    private View noticeView;

    /**
     * The adapter is created once and reused after that. programs is kept: a second load posted
     * before this runs reads the same list.
     */
    private void updateAdapter() {
        if (adapter != null)
            adapter.setItems(programs);
        else {
            adapter = new ProgramAdapter(programs);
            listView.setAdapter(adapter);
        }
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.radio_main_list_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorGongGongRadio);
        listView = (ListView) rootView.findViewById(R.id.radio_main_list);
        // An adapter that already exists is attached again to this view's ListView.
        if (adapter != null)
            listView.setAdapter(adapter);

        // The notice is inflated once, with the no-data text; the failure path changes the text
        // and reuses the same view as a header.
        noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
    }

    private void loadData() {
        AppUtils.startRefreshing(refreshLayout);
        app.animated = false;
        // The first parse reads whatever is already cached. It locks on the fragment, as the
        // callback's parse does, so the two parses never interleave.
        new Thread(new Runnable() {
            public void run() {
                synchronized (List.this) {
                    loadPrograms();
                }
            }
        }).start();
        // The old handler is removed by its hashCode before the new one is added, so a repeated
        // loadData leaves only one handler parsing each response.
        if (dataListener != null)
            app.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        dataListener = new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int errorCode, String errorMsg) {
                failureListener.onFailure(statusCode, errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                synchronized (List.this) {
                    loadPrograms();
                }
                // Runs after the parse, whose UI update has already been posted, so the list
                // updates before the toast and the spinner stop.
                refreshDone.run();
            }
        };
        app.dataManager.addCallback(R.string.DATA_RADIO, dataListener);
    }

    private void refresh() {
        app.animated = true;
        // Results arrive through the dataListener registered in loadData.
        app.dataManager.fetchWithOptions(R.string.DATA_RADIO, true, true);
    }

    public void loadPrograms() {
        try {
            String str = app.settings.getSettingValue(R.string.DATA_RADIO);
            // An empty cached value means nothing has been fetched yet; the list and the notice
            // header stay as they are.
            if (str.isEmpty())
                return;
            // Expects {"data": {"all": [...]}}. A missing key throws JSONException, which is
            // caught below and leaves the previous programs in place.
            JSONObject data = new JSONObject(str).getJSONObject("data");
            JSONArray all = data.getJSONArray("all");

            listData = new JSONObject();
            listData.put("programs", all);

            if (programs == null)
                return;
            programs =
                    new ProgramParser(all).getItems();

            // The UI update is posted only while a view exists.
            if (rootView != null)
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the divider back to 1, since the failure path sets it to 0.
                        listView.setDividerHeight(1);
                        listView.removeHeaderView(noticeView);
                        updateAdapter();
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

        // initViews must run first, because loadData starts the spinner on refreshLayout.
        initViews();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app is set here, before onActivityCreated, and every later method reads it.
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_radio_main_list, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the handler so the data manager no longer calls back into this fragment.
        if (dataListener != null)
            app.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        listView.setAdapter(null);
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
