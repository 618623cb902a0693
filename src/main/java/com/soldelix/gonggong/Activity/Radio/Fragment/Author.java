/*
 * Shows one radio author's page: a header with the author's cover, name, join date and program
 * count, above a list of that author's programs. The data comes from
 * app.radioService.state.detail. loadAuthor parses it on a worker thread and posts every view
 * change to rootView. registerData subscribes to DATA_RADIO updates, and pull-to-refresh asks the
 * data manager to fetch again. The success and failure callbacks stop the spinner, and they show a
 * toast only when app.animated is set. onCreateView must run first because it sets app and
 * rootView; onActivityCreated then builds the views and registers the data. Tapping a row gives
 * the adapter's list to the radio service state and opens the Play activity.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.GaussianImageView;
import com.soldelix.gonggong.Widget.ListViewGetY;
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

/**
 * The fragment is its own SwipeRefreshLayout listener, so a pull gesture reaches onRefresh and
 * then requestRefresh.
 */
public class Author extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener {
    private GongGong app;
    /**
     * Re-read from detail each time the fragment is shown, so it can differ from lastAuthorId
     * until loadAuthor runs again.
     */
    private String authorId;
    /**
     * Only loadAuthor sets this; onHiddenChanged compares it with the id now in detail to decide
     * whether the page must be rebuilt.
     */
    private String lastAuthorId;
    private View rootView;
    private ListViewGetY listView;
    private View headerView;
    private GaussianImageView backgroundImage;
    private SwipeRefreshLayout swipeRefresh;
    private TextView titleView;
    /**
     * Stays null until the first updateAdapter call, and is set back to null on an author change
     * or on destroy so the next updateAdapter creates and attaches a fresh adapter.
     */
    private ProgramAdapter adapter = null;
    private ResponseHandler dataListener;
    private View noticeView;
    private View backButton;
    /**
     * Replaced by a new list on every successful parse in loadAuthor and cleared when the author
     * changes; registerData also synchronizes on it.
     */
    ArrayList<RadioProgram> programs = new ArrayList<>();
    /**
     * Can be invoked from the data manager's callback thread, so all view work is posted to
     * rootView.
     */
    private ErrorCallback errorListener = new ErrorCallback() {
        @Override
        public void onFailure(final int error_type, int http_code, final String message) {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // app.animated is set only by requestRefresh, so the toast appears only
                        // for a user-started refresh; resetting it limits each refresh to one
                        // toast.
                        if (app.animated && !message.isEmpty() && isVisible()) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(swipeRefresh);
                        // With nothing loaded, the notice text switches to the failure message.
                        // Both headers are removed and re-added so the notice sits above the
                        // author header and neither is added twice.
                        if (programs.size() == 0) {
                            listView.setDividerHeight(0);
                            listView.removeHeaderView(noticeView);
                            listView.removeHeaderView(headerView);
                            TextView loadText = (TextView)noticeView.findViewById(R.id.load_text);
                            loadText.setText(app.getString(R.string.fail_notice));
                            listView.addHeaderView(noticeView);
                            listView.addHeaderView(headerView);
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs on the thread that delivered onSuccess, so it also posts to rootView before touching
     * the spinner.
     */
    private Runnable refreshDone = new Runnable() {
        @Override
        public void run() {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated && isVisible()) {
                            Toast.makeText(getContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(swipeRefresh);
                    }
                });
            }
        }
    };

    /**
     * Must run on the UI thread. The adapter keeps its own copy of programs, so a later
     * reassignment of programs changes nothing on screen until this is called again.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.setItems(programs);
        } else {
            adapter = new ProgramAdapter(programs);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Needs rootView and app from onCreateView. setupStatusBar runs first so the fixed header
     * already has its final height.
     */
    private void initViews() {
        setupStatusBar();
        headerView = View.inflate(getContext(), R.layout.listheader_radio_author, null);
        listView = (ListViewGetY)rootView.findViewById(R.id.radio_author_list);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.radio_author_swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorGongGongRadio);
        titleView = (TextView)rootView.findViewById(R.id.activity_header_fix_title);
        backgroundImage = (GaussianImageView)rootView.findViewById(R.id.activity_header_bg);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // fade the fixed header in as the list scrolls
                float headerHeight = app.getResources().getDimension(R.dimen.activity_header);
                // For example, with a 200px header and 100px scrolled, the alpha is 0.5; anything
                // past the header's height is capped at 1.
                float scroll = listView.getScrolledY() / headerHeight;
                if (scroll > 1) {
                    scroll = 1;
                }
                // Alpha is only set when it changes, which skips redundant view updates during
                // continuous scroll events.
                if (titleView.getAlpha() != scroll) {
                    titleView.setAlpha(scroll);
                    rootView.findViewById(R.id.activity_header_bg_cover).setAlpha(scroll);
                    backgroundImage.setAlpha(scroll);
                }
            }
        });
        // Starts with the no-data text; errorListener later replaces it with the failure text.
        noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
        TextView loadText = (TextView)noticeView.findViewById(R.id.load_text);
        loadText.setText(app.getString(R.string.nothing_data));
        backButton = rootView.findViewById(R.id.radio_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main)getActivity()).activityGoback();
            }
        });
    }

    /**
     * Every later DATA_RADIO success re-parses detail and then stops the spinner. The first parse
     * runs once on its own thread, because detail may already be filled before any callback
     * arrives.
     */
    private void registerData() {
        // 注册监听
        dataListener = new ResponseHandler() {
            @Override
            public void onFailure(int error_type, int http_code, String message) {
                errorListener.onFailure(error_type, http_code, message);
            }
            @Override
            public void onSuccess(JSONObject response) {
                synchronized (programs) {
                    loadAuthor();
                }
                refreshDone.run();
            }
        };
        app.dataManager.addCallback(R.string.DATA_RADIO, dataListener);

        // init data
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (programs) {
                    loadAuthor();
                }
            }
        }).start();
    }

    /**
     * Returns without touching the UI when detail is null. A missing id, name, programs, cover or
     * created_at key throws JSONException, which is printed and returned from, so the page keeps
     * its previous contents.
     */
    private synchronized void loadAuthor() {
        JSONObject data = app.radioService.state.detail;
        if (data == null)
            return;
        JSONArray json;
        try {
            authorId = data.getString("id");
            lastAuthorId = authorId;
            final String name = data.getString("name");
            json = data.getJSONArray("programs");
            final String cover = AppUtils.absoluteUrl(data.getString("cover"));
            final String time = data.getString("created_at");
            final TextView nameText = (TextView)headerView.findViewById(R.id.radio_author_name);
            final TextView timeText = (TextView)headerView.findViewById(R.id.radio_author_time);
            final TextView numberText = (TextView)headerView.findViewById(R.id.radio_author_counter);
            // First post fills the header. Its program count still reflects the old list, and the
            // second post below corrects it after parsing.
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        RoundedImageView logoImage = (RoundedImageView)headerView.findViewById(R.id.radio_author_cover);
                        GaussianImageView bgImage = (GaussianImageView)headerView.findViewById(R.id.radio_author_bg);
                        // An empty cover skips all three image loads, so the views keep whatever
                        // they already show.
                        if (!cover.isEmpty()) {
                            Picasso.with(getContext()).load(cover).placeholder(R.drawable.radio_summer).config(Bitmap.Config.RGB_565)
                                    .centerCrop()
                                    .fit().into(bgImage);
                            Picasso.with(getContext()).load(cover).placeholder(R.drawable.radio_summer).config(Bitmap.Config.RGB_565)
                                    .centerCrop()
                                    .fit().into(backgroundImage);
                            Picasso.with(getContext()).load(cover).placeholder(R.drawable.radio_logo_default).config(Bitmap.Config.RGB_565)
                                    .centerCrop()
                                    .fit().into(logoImage);
                        }
                        // Shows the first ten characters of created_at.
                        timeText.setText("入驻时间:" + time.substring(0, 10));
                        nameText.setText(name);
                        titleView.setText(name + "的节目");
                        numberText.setText("节目:" + programs.size());
                        // On KitKat and later the status bar is translucent, so the header grows
                        // by the status bar height; for example, a 200px dimension with a 24px bar
                        // gives 224px.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            RelativeLayout layout = (RelativeLayout)headerView.findViewById(R.id.radio_author_header);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                            layoutParams.height = (int)app.getResources().getDimension(R.dimen.radio_author_header) +
                                    AppUtils.getStatusBarHeight(getContext());
                            layout.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
            if (programs == null) {
                return;
            }
            // Assigned before the next post is queued, so that runnable reads the newly parsed
            // list.
            programs = new ProgramParser(json).getItems();
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        numberText.setText("节目:" + programs.size());
                        // Removing and then re-adding keeps exactly one copy of the header, even
                        // when loadAuthor runs several times.
                        listView.removeHeaderView(headerView);
                        listView.addHeaderView(headerView);
                        updateAdapter();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Sets the translucent status bar flag and extends the fixed title bar by the status bar
     * height. It is called again each time the fragment is shown, because hiding clears the flag.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.activity_header_fix);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            layoutParams.height = (int)app.getResources().getDimension(R.dimen.activity_header) +
                    AppUtils.getStatusBarHeight(getContext());
            layout.setLayoutParams(layoutParams);
        }
    }

    private void requestRefresh() {
        // Marks this refresh as user-started, so the next success or failure callback may show a
        // toast.
        app.animated = true;
        app.dataManager.fetchWithOptions(R.string.DATA_RADIO, true, true);
    }

    /**
     * Views must exist before registerData, because its callbacks and first parse post into
     * headerView, listView and the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.setStatusBarColor(getActivity(), "#000000");
        initViews();
        registerData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Captured here because every other method uses app, and this is the earliest lifecycle
        // call shown.
        app = (GongGong)getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_radio_author, container , false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters by the listener's hashCode, which assumes registerData ran and set
        // dataListener.
        app.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        listView.setAdapter(null);
        adapter = null;
        super.onDestroy();
    }

    /**
     * When the fragment is shown and detail names a different author, the list is detached and
     * emptied, then reloaded on a worker thread. If the id cannot be read, a reload is started
     * anyway. When the fragment is hidden, the translucent status bar flag is cleared.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            AppUtils.setStatusBarColor(getActivity(), "#000000");
            setupStatusBar();
            JSONObject detail = app.radioService.state.detail;
            if (detail != null) {
                try {
                    authorId = detail.getString("id");
                    if (!authorId.equals(lastAuthorId)) {
                        listView.setAdapter(null);
                        adapter = null;
                        programs.clear();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadAuthor();
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadAuthor();
                        }
                    }).start();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onRefresh() {
        requestRefresh();
    }

    /**
     * Holds one row's view lookups so a recycled row skips findViewById; it is stored on the row
     * with setTag.
     */
    class ViewHolder {
        public RoundedImageView logoView;
        public TextView titleView;
        public TextView authorView;
        public TextView numView;
        public TextView downloadView;
        public LinearLayout itemLayout;
    }

    /**
     * Works from its own copy of the program list; getItem and getItemId return fixed values, and
     * getView reads items directly.
     */
    class ProgramAdapter extends BaseAdapter {
        private ArrayList<RadioProgram> items;

        public ProgramAdapter(ArrayList<RadioProgram> programList) {
            super();
            // ArrayList.clone is shallow: the list is new but the RadioProgram objects are shared.
            items = (ArrayList<RadioProgram>)programList.clone();
        }

        public void setItems(ArrayList<RadioProgram> programList) {
            items = (ArrayList<RadioProgram>)programList.clone();
            // Tells the ListView to rebuild its visible rows from the new copy.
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

        /**
         * A recycled row keeps its holder from getTag; a new row is inflated, themed with
         * app.typeface and tagged once.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            } else {
                holder = new ViewHolder();
                view = View.inflate(getContext(), R.layout.style_radio_list, null);
                ThemeApplier.apply(view, app.typeface);
                holder.titleView = (TextView)view.findViewById(R.id.radio_list_title);
                holder.authorView = (TextView)view.findViewById(R.id.radio_list_author);
                holder.downloadView = (TextView)view.findViewById(R.id.radio_list_download);
                holder.numView = (TextView)view.findViewById(R.id.radio_list_num);
                holder.logoView = (RoundedImageView)view.findViewById(R.id.radio_list_logo);
                holder.itemLayout = (LinearLayout)view.findViewById(R.id.radio_list_item);
                view.setTag(holder);
            }
            RadioProgram program = items.get(position);
            holder.titleView.setText(program.title);
            holder.authorView.setText(program.author);
            holder.numView.setText(String.valueOf(program.totalPlay));
            Picasso.with(getContext())
                    .load(program.cover)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop().into(holder.logoView);
            // The download marker is shown only when RadioData reports this program as already
            // stored.
            holder.downloadView.setVisibility(RadioData.isRadioDownloaded(app, program.id, program.title) ?
                    View.VISIBLE : View.GONE);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main)getActivity()).showPlayer();
                    // The previous playingIndex is kept before the new index and this adapter's
                    // list are saved. If the player already holds this author and the same index,
                    // nothing is reloaded; otherwise the title becomes authorId and
                    // reloadAndPlay(true) restarts playback. Both paths then open the Play
                    // activity.
                    int lastIndex = app.radioService.state.playingIndex;
                    app.radioService.state.playingIndex = position;
                    app.radioService.state.programs = items;
                    // only reload the player when another program was picked
                    if (authorId.equals(app.radioService.state.title) &&
                            lastIndex == position) {
                        if (authorId.equals(app.radioService.state.title) &&
                                lastIndex == position) {
                            // Re-assigns the same author id; playback continues without a reload.
                            app.radioService.state.title = authorId;
                        } else
                            return;
                    } else {
                        // The title marks which author's list is loaded, and the check above
                        // compares against it on the next tap.
                        app.radioService.state.title = authorId;
                        app.radioService.reloadAndPlay(true);
                    }
                    AppUtils.startActivity(getActivity(), Play.class);
                }
            });
            return view;
        }
    }
}
