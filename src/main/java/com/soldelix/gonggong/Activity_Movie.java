/*
 * Shows movie events from ApiClient.getMovies in a swipe-to-refresh ListView, later dates first,
 * fetched page by page. refreshMovies resets the checkID cursor to 0 and replaces the list, while
 * loadMore, started from the footer row, sends the cursor from the previous reply and appends to
 * the list. Each reply becomes maps keyed title, pic, desc, time, place&time and url, sorted by
 * DateComparator and handed to MovieAdapter as a copy. The load-more footer is shown only after a
 * reply of at least ten items, and a notice header stands in for an empty list. Failures go
 * through statusHandler, gated by app.currentActivity and the one-shot app.toastEnabled flag.
 */
package com.soldelix.gonggong;

import android.graphics.Bitmap;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Movie extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ListView movieList;

    /**
     * Backing list: refreshMovies swaps in a new instance, loadMore appends to the current one,
     * and the adapter sees it only through the copies made in updateAdapter.
     */
    private ArrayList<Map<String, Object>> movies;
    private Activity_Movie.MovieAdapter adapter;
    private LinearLayout loadMoreItem;
    private TextView loadMoreText;
    private View loadMoreFooter;
    private View noticeHeader;
    private ImageView backButton;

    /**
     * True from onCreate until the first successful refresh, so the startup load shows no success
     * toast.
     */
    private boolean firstLoad;

    private GongGong app;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Unlike the profile screen, the one-second sleep runs before the currentActivity check, so it
     * happens even when the result is then ignored.
     */
    private ErrorCallback statusHandler = new ErrorCallback() {
        @Override
        public void onError(int status, int code, String msg) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (app.currentActivity.equals(Activity_Movie.this.getClass().getSimpleName()))
                Activity_Movie.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (app.toastEnabled && !msg.isEmpty()) {
                            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                            app.toastEnabled = false;
                        }
                        AppUtils.hideRefreshing(swipeLayout);
                        // With nothing loaded, the notice header switches to the failure text;
                        // removing it first keeps a second copy from being added.
                        if (movies.size() == 0) {
                            movieList.setDividerHeight(0);
                            movieList.removeHeaderView(noticeHeader);
                            ((TextView) noticeHeader.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
                            movieList.addHeaderView(noticeHeader);
                        }
                        // Resetting the label re-opens the footer click guard so the user can
                        // retry.
                        loadMoreText.setText(app.getString(R.string.loadmore));
                    }
                });
        }
    };

    private void initViews() {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.movie_swipe);
        swipeLayout.setOnRefreshListener(this);
        // The colour resource is looked up by its name.
        swipeLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        movieList = (ListView) findViewById(R.id.movie_list);

		/*初始化加载条*/
        loadMoreFooter = View.inflate(getBaseContext(), R.layout.style_list_load, null);
        // The footer view is inflated once here and later removed and re-added as replies arrive.
        loadMoreItem = (LinearLayout) loadMoreFooter.findViewById(R.id.load_item);

        loadMoreText = (TextView) loadMoreFooter.findViewById(R.id.load_text);
        loadMoreItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as a busy flag: only a tap while it reads loadmore starts a
                // request, and switching it to loading makes repeat taps no-ops until a reply or
                // statusHandler sets it back.
                if (loadMoreText.getText().equals(app.getString(R.string.loadmore))) {
                    swipeLayout.setRefreshing(true);
                    loadMoreText.setText(app.getString(R.string.loading));
                    loadMore();
                }
            }
        });

        backButton = (ImageView) findViewById(R.id.movie_back);
        backButton.setOnTouchListener(TouchFeedback.create());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /*初始化无数据*/
        noticeHeader = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) noticeHeader.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
        // With adapter null this first call creates and attaches an adapter over the empty list.
        updateAdapter();
    }

    /**
     * 更新Adapter
     */
    private void updateAdapter() {
        // Restores the divider that statusHandler sets to 0 while the failure notice is shown.
        movieList.setDividerHeight(1);
        // The first call builds and attaches the adapter; later calls push a fresh copy and notify
        // the ListView.
        if (adapter != null) {
            adapter.updateMovies(movies);
        } else {
            adapter = new Activity_Movie.MovieAdapter(movies);
            movieList.setAdapter(adapter);
        }
    }

    /**
     * Paging cursor: 0 asks for the first page, each reply's checkID is stored here, and the next
     * loadMore sends it back.
     */
    private int checkId = 0;

    private void loadMore() {
        app.toastEnabled = true;
        (new ApiClient(this)).getMovies(String.valueOf(checkId), new ApiCallback() {
            @Override
            public void onError(int status, int code, String msg) {
                statusHandler.onError(status, code, msg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The cursor is updated before the items are read, so a JSONException further
                    // down still leaves it advanced.
                    checkId = Integer.parseInt(json.getString("checkID"));
                    JSONArray data = json.getJSONArray("data");
                    // One-element array so the Runnable can read it; it holds the size of this
                    // page only, not of the whole list.
                    final int[] num = {data.length()};
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject aObject = data.getJSONObject(i);
                        // These keys must match those read by DateComparator (time) and getView.
                        Map item = new HashMap();
                        item.put("title", aObject.getString("title"));
                        item.put("pic", AppUtils.formatUrl(aObject.getString("thumb")));
                        item.put("desc", aObject.getString("description"));
                        item.put("time", aObject.getString("starttime"));
                        // A place of Hall and a starttime of X give the text "Hall • X".
                        item.put("place&time", aObject.getString("place") + " • " + aObject.getString("starttime"));
                        item.put("url", AppUtils.formatUrl(aObject.getString("url")));
                        movies.add(item);
                    }
                    // The whole list is re-sorted, so items of the appended page are merged into
                    // date order rather than kept at the end.
                    Collections.sort(movies, new DateComparator());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (app.currentActivity.equals(Activity_Movie.this.getClass().getSimpleName())) {
                                movieList.removeFooterView(loadMoreFooter);
                                // A page of fewer than ten items is taken as the last one: the
                                // footer stays removed and a nothing_load toast is shown if the
                                // flag is still armed.
                                if (num[0] >= 10) {
                                    loadMoreText.setText(app.getString(R.string.loadmore));
                                    movieList.addFooterView(loadMoreFooter);
                                } else {
                                    if (app.toastEnabled) {
                                        Toast.makeText(getBaseContext(), app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                    }
                                    app.toastEnabled = false;
                                }
                                AppUtils.hideRefreshing(swipeLayout);
                                updateAdapter();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is handled like a request error, with the fail_notice
                    // text.
                    statusHandler.onError(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void refreshMovies() {
        // Restarts paging from the first page.
        checkId = 0;
        app.toastEnabled = true;
        (new ApiClient(this)).getMovies(String.valueOf(checkId), new ApiCallback() {
            @Override
            public void onError(int status, int code, String msg) {
                statusHandler.onError(status, code, msg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Parsed into a separate list and swapped in only after the whole reply succeeds,
                // so a JSONException leaves the shown movies unchanged.
                ArrayList<Map<String, Object>> newMovies = new ArrayList<>();
                try {
                    checkId = Integer.parseInt(json.getString("checkID"));
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject aObject = data.getJSONObject(i);
                        Map item = new HashMap();
                        item.put("title", aObject.getString("title"));
                        item.put("pic", AppUtils.formatUrl(aObject.getString("thumb")));
                        item.put("desc", aObject.getString("description"));
                        item.put("time", aObject.getString("starttime"));
                        item.put("place&time", aObject.getString("place") + " • " + aObject.getString("starttime"));
                        item.put("url", AppUtils.formatUrl(aObject.getString("url")));
                        newMovies.add(item);
                    }
                    Collections.sort(newMovies, new DateComparator());
                    movies = newMovies;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (app.currentActivity.equals(Activity_Movie.this.getClass().getSimpleName())) {
                                movieList.removeFooterView(loadMoreFooter);
                                movieList.removeHeaderView(noticeHeader);
                                // Because the list was just replaced, its size equals this page's
                                // size; ten or more shows the footer, zero shows the notice
                                // header.
                                if (movies.size() >= 10) {
                                    loadMoreText.setText(app.getString(R.string.loadmore));
                                    movieList.addFooterView(loadMoreFooter);
                                } else if (movies.size() == 0) {
                                    movieList.addHeaderView(noticeHeader);
                                }
                                AppUtils.hideRefreshing(swipeLayout);
                                updateAdapter();
                                // The startup refresh only clears firstLoad; later refreshes toast
                                // success once if the flag is still armed.
                                if (firstLoad) {
                                    firstLoad = false;
                                } else {
                                    if (app.toastEnabled) {
                                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                                    }
                                    app.toastEnabled = false;
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    statusHandler.onError(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void startRefresh() {
        // Needed only for the startup load, since a swipe already shows the spinner before
        // onRefresh is called.
        AppUtils.showRefreshing(swipeLayout);
        refreshMovies();
    }

    @Override
    public void onRefresh() {
        refreshMovies();
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) this.getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        // Resets state so the startup refresh runs silently against an empty list with no adapter
        // yet.
        firstLoad = true;
        movies = new ArrayList<>();
        adapter = null;
        initViews();
        startRefresh();
    }

    @Override
    protected void onResume() {
        app.currentActivity = this.getClass().getSimpleName();
        super.onResume();
    }

    /**
     * Orders by the first ten characters of time, parsed as yyyy-MM-dd, so events on the same day
     * tie. It returns the negated difference in seconds: if a's date is one day after b's, time1 -
     * time2 is 86400, giving -86400, so a sorts first. A parse failure yields 0.
     */
    class DateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            Map a = (Map) lhs;
            Map b = (Map) rhs;
            String aDate = (String) a.get("time");
            String bDate = (String) b.get("time");
            aDate = aDate.substring(0, 10);
            bDate = bDate.substring(0, 10);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1;
            Date date2;
            long time1 = 0, time2 = 0;
            try {
                date1 = formatter.parse(aDate);
                date2 = formatter.parse(bDate);
                time1 = date1.getTime() / 1000;
                time2 = date2.getTime() / 1000;
                return (int) -(time1 - time2);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Row views found once per inflated row and stored in its tag, so recycled rows skip
     * findViewById.
     */
    public final class ViewHolder {
        public TextView titleView;
        public TextView descView;
        public TextView placeTimeView;
        public ImageView imageView;
        public LinearLayout itemLayout;
    }

    public class MovieAdapter extends BaseAdapter {
        private ArrayList<Map<String, Object>> items;

        /**
         * A shallow copy: later changes to the activity's list reach the adapter only through
         * updateMovies, but the maps themselves are shared.
         */
        public MovieAdapter(ArrayList<Map<String, Object>> items) {
            this.items = (ArrayList<Map<String, Object>>) items.clone();
        }

        public void updateMovies(ArrayList<Map<String, Object>> items) {
            this.items = (ArrayList<Map<String, Object>>) items.clone();
            this.notifyDataSetChanged();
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

        public View getView(final int position, View convertView, ViewGroup parent) {
            Activity_Movie.ViewHolder holder = null;
            // A null convertView means a new row is inflated; otherwise the recycled row's holder
            // comes from its tag.
            if (convertView == null) {
                holder = new Activity_Movie.ViewHolder();
                convertView = View.inflate(getBaseContext(), R.layout.style_movie_list, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.movie_title);
                holder.descView = (TextView) convertView.findViewById(R.id.movie_desc);
                holder.placeTimeView = (TextView) convertView.findViewById(R.id.movie_place_time);
                holder.imageView = (ImageView) convertView.findViewById(R.id.movie_img);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.movie_item);
                convertView.setTag(holder);
            } else {
                holder = (Activity_Movie.ViewHolder) convertView.getTag();
            }
            if (holder.titleView != null) {
                holder.titleView.setText((String) items.get(position).get("title"));
                holder.descView.setText((String) items.get(position).get("desc"));
                holder.placeTimeView.setText((String) items.get(position).get("place&time"));
                float statusAlpha;
                // Here the full timestamp is parsed, unlike the date-only sort; a start before now
                // dims the row to 0.7 alpha, and a parse failure keeps it fully opaque.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    long activityDate = formatter.parse((String) items.get(position).get("time")).getTime();
                    if (activityDate < System.currentTimeMillis()) {
                        statusAlpha = 0.7f;
                    } else {
                        statusAlpha = 1f;
                    }
                } catch (ParseException e) {
                    statusAlpha = 1f;
                    e.printStackTrace();
                }
                holder.itemLayout.setAlpha(statusAlpha);
                // The listener is set on every bind so the captured position always matches the
                // row's current item.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppUtils.openUrl(Activity_Movie.this, (String) items.get(position).get("url"));
                    }
                });
                String img = (String) items.get(position).get("pic");
                // An empty pic uses the noimage drawable; both branches go through the same t call
                // chain with RGB_565 into the row's image view.
                if (img.equals("")) {
                    com.a.a.t.a(getBaseContext())
                            .a(R.drawable.noimage)
                            .a()
                            .c()
                            .a(Bitmap.Config.RGB_565)
                            .a(holder.imageView);
                } else {
                    com.a.a.t.a(getBaseContext())
                            .a(img)
                            .a()
                            .c()
                            .a(Bitmap.Config.RGB_565)
                            .a(holder.imageView);
                }
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

        }
    }
}
