/*
 * Shows a pull-to-refresh list of elective course notices, fetched page by page from
 * GongGongApi.getElectiveCourses. Each request sends checkId as a cursor and stores the checkID
 * the server returns. refreshList restarts from 0 and replaces the list, while loadMore appends
 * the next page. A page of 15 or more items adds a tappable load-more footer, and a shorter page
 * ends paging. The shared app.animated flag gates toasts so each request shows at most one
 * message, and both network and parse failures go through loadCallback on the UI thread.
 */
package com.soldelix.gonggong.Activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.soldelix.gonggong.model.NewsItem;
import com.soldelix.gonggong.model.NewsList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectiveGuide extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
    private SwipeRefreshLayout swipeRefresh;
    private Button backButton;
    private GongGong app;
    private ListView listView;
    private LinearLayout loadItem;
    private TextView loadText;
    private View noticeHeader;
    /**
     * Stays null until the first updateAdapter call, which creates it once; later calls only feed
     * it new copies of electives.
     */
    private ElectiveAdapter adapter = null;
    /**
     * Holds every loaded item. refreshList replaces this reference and loadMore appends to it,
     * while the adapter only sees clones pushed through updateAdapter.
     */
    private ArrayList<NewsItem> electives=new ArrayList<>();
    private View loadFooter;
    /**
     * Paging cursor, sent as a string. 0 asks for the first page, and each successful response
     * overwrites it with its checkID.
     */
    private int checkId=0;
    /**
     * Suppresses the success toast for the initial automatic refresh only.
     */
    private boolean firstLoad=true;
    /**
     * Shared failure path for both requests and for unparsable responses. The message toast
     * appears only while app.animated is still set and the message is non-empty, then the flag is
     * cleared so a second failure in the same cycle stays silent.
     */
    private ErrorCallback loadCallback = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, int responseCode, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !message.isEmpty()) {
                        Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(swipeRefresh);
                    // With nothing loaded, the list shows the notice header with the failure text.
                    // Removing the header first keeps one added earlier from being attached twice.
                    if (electives.size()==0) {
                        listView.setDividerHeight(0);
                        listView.removeHeaderView(noticeHeader);
                        TextView textView = (TextView) noticeHeader.findViewById(R.id.load_text);
                        textView.setText(app.getString(R.string.fail_notice));
                        listView.addHeaderView(noticeHeader);
                    }
                    // Puts the footer text back from loading to load more, which re-enables the
                    // tap check in onClick.
                    loadText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    /**
     * Inflates the footer and notice header once so they can be attached and detached repeatedly;
     * the header starts with the no-data text. This must run before any request, since the
     * callbacks touch these views.
     */
    private void initViews(){
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.elective_swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));
        listView=(ListView)findViewById(R.id.elective_list);
        loadFooter = View.inflate(app, R.layout.style_list_load, null);
        loadItem = (LinearLayout) loadFooter.findViewById(R.id.load_item);
        loadText = (TextView) loadFooter.findViewById(R.id.load_text);
        loadItem.setOnClickListener(this);
        noticeHeader = View.inflate(app, R.layout.style_list_notice, null);
        TextView textView = (TextView) noticeHeader.findViewById(R.id.load_text);
        textView.setText(app.getString(R.string.nothing_data));
        backButton=(Button)findViewById(R.id.elective_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        // Attaches an empty adapter so the list exists before the first response arrives.
        updateAdapter();
    }

    /**
     * The divider is hidden when the list is empty so the notice header stands alone. Each call
     * hands the adapter a fresh clone, so later changes to electives stay invisible until the next
     * call.
     */
    private void updateAdapter() {
        listView.setDividerHeight(electives.size() > 0 ? 1 : 0);
        if (adapter != null) {
            adapter.setItems(electives);
        } else {
            adapter = new ElectiveAdapter(electives);
            listView.setAdapter(adapter);
        }
    }


    /**
     * Fetches the page after checkId and appends it; setting app.animated arms the one-shot toast
     * for this request.
     */
    private void loadMore() {
        app.animated = true;
        GongGongApi api = new GongGongApi(ElectiveGuide.this);
        api.getElectiveCourses(String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int responseCode, final String message) {
                loadCallback.onFailure(statusCode, responseCode, message);
            }
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    checkId=Integer.parseInt(response.getString("checkID"));
                    JSONArray statuses = response.getJSONArray("data");
                    NewsList newsList = new NewsList(statuses);
                    final ArrayList<NewsItem> items = newsList.getItems();
                    // Items are appended here, before the UI runnable is posted. The display only
                    // changes when updateAdapter runs inside that runnable.
                    for(int i = 0; i< items.size(); i++) electives.add(items.get(i));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The footer is always detached first and re-added only for a full
                            // page, so it never appears twice. For example, a page of 15 items
                            // keeps it, while 14 items removes it and shows the nothing-to-load
                            // toast.
                            listView.removeFooterView(loadFooter);
                            if (items.size() >= 15) {
                                loadText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(loadFooter);
                            } else {
                                if (app.animated) {
                                    Toast.makeText(app, app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                }
                                app.animated = false;
                            }
                            updateAdapter();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response takes the same route as a network failure, carrying the
                    // generic failure text.
                    loadCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    /**
     * Restarts paging from cursor 0 and replaces electives wholesale with the first page. Both the
     * swipe gesture and the initial autoRefresh use it.
     */
    private void refreshList() {
        checkId=0;
        app.animated=true;
        GongGongApi api = new GongGongApi(ElectiveGuide.this);
        api.getElectiveCourses(String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int responseCode, final String message) {
                loadCallback.onFailure(statusCode, responseCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    checkId=Integer.parseInt(response.getString("checkID"));
                    JSONArray statuses = response.getJSONArray("data");
                    NewsList newsList = new NewsList(statuses);
                    // electives now points to a new list object; the adapter keeps its old clone
                    // until updateAdapter runs below.
                    electives=newsList.getItems();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.removeFooterView(loadFooter);
                            // Footer and header are both cleared so each case starts from a bare
                            // list. 15 or more items restores the footer, zero items restores the
                            // header reset to the no-data text, and 1 to 14 items shows neither.
                            listView.removeHeaderView(noticeHeader);
                            if (electives.size() >= 15) {
                                loadText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(loadFooter);
                            }
                            else if (electives.size()==0){
                                ((TextView) noticeHeader.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
                                listView.addHeaderView(noticeHeader);
                            }
                            updateAdapter();
                            swipeRefresh.setRefreshing(false);
                            // The first successful refresh returns here without the success toast
                            // and without clearing app.animated.
                            if (firstLoad)
                            {
                                firstLoad=false;
                                return;
                            }
                            if (app.animated) {
                                Toast.makeText(app, app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                            }
                            app.animated = false;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    /**
     * refreshList does not start the spinner itself, so it is started here before the request.
     */
    private void autoRefresh() {
        AppUtils.startRefreshing(swipeRefresh);
        refreshList();
    }

    @Override
    public void onBackPressed() {
        finish();
    }//按返回

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.elective_back:
                onBackPressed();
                break;
            case R.id.load_item: {
                // The text check acts as a busy guard. Once the text reads loading, further taps
                // do nothing until a full page or a failure puts load more back. Nothing starts
                // while the spinner shows another request in progress.
                if (loadText.getText().equals(app.getString(R.string.loadmore)) && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                    loadText.setText(app.getString(R.string.loading));
                    loadMore();
                }
            }
        }
    }

    /**
     * Adapter over its own cloned list, so it changes only through setItems.
     */
    public class ElectiveAdapter extends BaseAdapter {
        private ArrayList<NewsItem> items;

        public ElectiveAdapter(ArrayList<NewsItem> items) {
            // The clone is shallow: NewsItem objects are shared with electives, and only the list
            // itself is separate.
            this.items = (ArrayList<NewsItem>) items.clone();
        }

        public void setItems(ArrayList<NewsItem> items) {
            this.items = (ArrayList<NewsItem>) items.clone();
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles rows through the holder stored as each row's tag, so findViewById runs only
         * when a new row is inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ElectiveViewHolder holder;
            if (convertView == null) {
                holder=new ElectiveViewHolder();
                convertView = View.inflate(app, R.layout.style_elective_list, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.elective_title);
                holder.timeView = (TextView) convertView.findViewById(R.id.elective_time);
                holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.elective_item);
                convertView.setTag(holder);
            }else {
                holder = (ElectiveViewHolder)convertView.getTag();
            }

            if (holder.titleView!=null) {
                holder.titleView.setText(items.get(position).title);
                holder.timeView.setText(items.get(position).date);
                // A fresh listener is bound on every bind, so a click reads the url at the current
                // position and not the one a recycled row first showed.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击跳转
                        String url = items.get(position).url;
                        AppUtils.openUrl(ElectiveGuide.this, url);
                    }
                });
            }


            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
    /**
     * Caches one row's views from style_elective_list; each row keeps its instance in its tag.
     */
    public final class ElectiveViewHolder{
        public LinearLayout itemLayout;
        public TextView titleView;
        public TextView timeView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is read first because initViews and both requests use it.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elective);
        initViews();
        // Loads the first page as soon as the views exist.
        autoRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

}
