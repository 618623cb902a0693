/*
 * Shows the radio authors as a grid of avatars and names, read from the cached radio data held in
 * settings. loadData parses the cached JSON on a worker thread and registers a data-manager
 * callback, so every later fetch of that data is parsed again; pull-to-refresh forces such a
 * fetch. Parsing refills the shared authors list under its own lock, then posts to the UI thread,
 * which hands a copy to the adapter. The application-wide animated flag decides whether a toast is
 * shown, so only refreshes the user started produce one. Tapping an author loads that author and
 * asks the hosting activity to switch to the author view.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Author extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener {

    private GongGong application;
    private View rootView;

    private SwipeRefreshLayout refreshLayout;

    private GridView gridView;
    private View emptyView;

    /**
     * Created on the first UI refresh after a parse, so the grid gets an adapter only once data
     * exists; cleared in onDestroy.
     */
    private AuthorAdapter adapter = null;

    /**
     * Written by parseAuthors on worker or callback threads and also used as the lock object; each
     * entry maps name, time, logo, id and list_id to strings.
     */
    private ArrayList<Map<String, Object>> authors = new ArrayList<>();

    private ResponseHandler dataListener;


    /**
     * Failure path shared with the data listener. It moves to the UI thread and shows the message
     * only when a user refresh set animated and the fragment is visible, then clears animated so
     * the message appears once.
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
                        // Authors already on screen stay in place after a failed refresh; only an
                        // empty grid gets the failure notice. removeAllViews runs first so
                        // emptyView is never added while it still has a parent, which Android
                        // rejects.
                        if (authors.size() == 0) {
                            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.radio_main_author_notice);
                            container.removeAllViews();
                            ((TextView) emptyView.findViewById(R.id.load_text)).setText(application.getString(R.string.fail_notice));
                            container.addView(emptyView);
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs after a successful fetch, with the same animated and visibility gating as the failure
     * path but a success toast and no change to the grid.
     */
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
     * Expects the DATA_RADIO JSON to hold data.authors, an array of objects with nickname,
     * created_at, avatar and id. A missing key or malformed JSON throws JSONException, which is
     * only printed; entries already added stay in the list and no UI update is posted. Callers
     * hold the authors lock.
     */
    public void parseAuthors() {
        try {
            JSONObject wholeRadioData = new JSONObject(application.settings.getSettingValue(R.string.DATA_RADIO));
            JSONObject dataJson = wholeRadioData.getJSONObject("data");
            JSONArray authorArray = dataJson.getJSONArray("authors");
            if (authors == null) {
                return;
            }
            authors.clear();
            for (int k = 0; k < authorArray.length(); k++) {
                JSONObject authorObj = authorArray.getJSONObject(k);
                Map<String, Object> item = new HashMap<>();
                // list_id prefixes the id, so id "12" gives "author:12"; this is the value handed
                // to selectAuthor on tap.
                item.put("name", authorObj.getString("nickname").trim());
                item.put("time", authorObj.getString("created_at"));
                item.put("logo", AppUtils.absoluteUrl(authorObj.getString("avatar")));
                item.put("id", authorObj.getString("id"));
                item.put("list_id", "author:" + authorObj.getString("id"));
                if (authors == null) {
                    return;
                }
                authors.add(item);
            }
            // Sorts by numeric id, so "9" comes before "12", where string order would put "12"
            // first. An id that is not an integer makes parseInt throw NumberFormatException,
            // which is not a JSONException and leaves this method.
            Collections.sort(authors, new AuthorIdComparator());
            // The view work is posted because parsing runs off the UI thread; clearing the notice
            // container removes any earlier empty or failure notice before the grid is filled.
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.radio_main_author_notice);
                        container.removeAllViews();
                        refreshAdapter();
                        AppUtils.stopRefreshing(refreshLayout);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter keeps its own shallow copy of the list; authors is kept for a second load posted
     * before this runs.
     */
    private void refreshAdapter() {
        // Takes the same lock as the parsers, so the adapter never copies a list that is half
        // cleared or half refilled.
        synchronized (authors) {
            if (adapter != null) {
                // An existing adapter swaps in a fresh copy and notifies the grid instead of being
                // replaced with setAdapter.
                adapter.updateAuthors(authors);
            } else {
                adapter = new AuthorAdapter(authors);
                gridView.setAdapter(adapter);
            }
        }
    }

    /**
     * Needs rootView and application, which onCreateView sets before onActivityCreated calls this.
     * The one emptyView serves both the no-data and failure notices by changing its text.
     */
    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.radio_main_author_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorGongGongRadio);

        gridView = (GridView) rootView.findViewById(R.id.radio_main_author);

        emptyView = View.inflate(getContext(), R.layout.style_list_notice, null);
        ((TextView) emptyView.findViewById(R.id.load_text)).setText(application.getString(R.string.nothing_data));

    }

    /**
     * The first parse shows whatever is already cached without waiting for the network. animated
     * is cleared so this automatic load shows no toast.
     */
    private void loadData() {
        AppUtils.startRefreshing(refreshLayout);
        application.animated = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (authors) {
                    parseAuthors();
                }
            }
        }).start();

        // Removes the previous listener, matched by its hash code, so repeated calls never leave
        // two listeners on the same data.
        if (dataListener != null) {
            application.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        }
        dataListener = new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int requestCode, String errorMsg) {
                errorCallback.onFailure(statusCode, requestCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject data) {
                synchronized (authors) {
                    parseAuthors();
                }
                // parseAuthors posts its grid update before refreshCallback posts the toast and
                // spinner stop, and both run on the UI thread in that order.
                refreshCallback.run();
            }
        };
        application.dataManager.addCallback(R.string.DATA_RADIO, dataListener);
    }

    /**
     * animated is set before the fetch, so the callbacks this fetch triggers show their toast.
     */
    private void requestRefresh() {
        application.animated = true;
        application.dataManager.fetchWithOptions(R.string.DATA_RADIO, true, true);
    }

    /**
     * id is the list_id value such as "author:12", not the bare author id.
     */
    private void selectAuthor(String id) {
        RadioData.loadAuthor(application,id);
        ((Main)getActivity()).activeAuthor();
    }

    /**
     * Runs after onCreateView, so rootView and application are set before initViews and loadData
     * use them.
     */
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
        rootView = inflater.inflate(R.layout.fragment_radio_main_author, container, false);
        return rootView;
    }

    /**
     * Unregisters the data listener so later fetches stop parsing into this fragment, then
     * detaches the adapter from the grid.
     */
    @Override
    public void onDestroy() {
        if (dataListener != null) {
            application.dataManager.removeCallback(R.string.DATA_RADIO, dataListener.hashCode());
        }
        gridView.setAdapter(null);
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        requestRefresh();
    }

    /**
     * Keeps a shallow copy of the list: a background parse that clears and refills the fragment's
     * list does not change what the grid draws until updateAuthors runs on the UI thread.
     */
    class AuthorAdapter extends BaseAdapter {

        private ArrayList<Map<String, Object>> authors;

        public AuthorAdapter(ArrayList<Map<String, Object>> str) {
            this.authors = (ArrayList<Map<String, Object>>) str.clone();
        }

        public void updateAuthors(ArrayList<Map<String, Object>> str) {
            this.authors = (ArrayList<Map<String, Object>>) str.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return authors.size();
        }

        /**
         * getItem and getItemId return fixed values; rows are bound straight from the adapter's
         * copy by position.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Recycled rows are reused through the holder stored in the view tag. Each bind resets the
         * name, image and click listener, because a recycled row still carries the previous
         * author's.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AuthorViewHolder viewHolder;
            View view;

            if (convertView == null) {
                viewHolder = new AuthorViewHolder();
                view = View.inflate(getContext(), R.layout.style_radio_author, null);
                viewHolder.nameView = (TextView) view.findViewById(R.id.radio_author_name);
                viewHolder.logoView = (RoundedImageView) view.findViewById(R.id.radio_author_logo);
                viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.radio_author_item);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (AuthorViewHolder) view.getTag();
            }
            viewHolder.nameView.setText((String) this.authors.get(position).get("name"));
            // RGB_565 uses half the memory of ARGB_8888 per pixel; fit and centerCrop scale the
            // avatar to the view's measured size.
            Picasso.with(getContext()).load((String) this.authors.get(position).get("logo"))
                    .config(Bitmap.Config.RGB_565).fit().centerCrop().into(viewHolder.logoView);

            final String listId = (String) this.authors.get(position).get("list_id");
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAuthor(listId);
                }
            });

            return view;
        }
    }

    class AuthorViewHolder {
        public TextView nameView;
        public RoundedImageView logoView;
        public LinearLayout itemLayout;
    }

    /**
     * Raw Comparator over the author maps; each id must be an integer string.
     */
    class AuthorIdComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Map<String, Object> p1 = (Map<String, Object>) o1;
            Map<String, Object> p2 = (Map<String, Object>) o2;

            String id1 = (String) p1.get("id");
            String id2 = (String) p2.get("id");

            return Integer.parseInt(id1) - Integer.parseInt(id2);
        }
    }

}
