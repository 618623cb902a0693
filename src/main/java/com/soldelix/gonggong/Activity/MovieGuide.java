/*
 * Shows a pull-to-refresh list of movies fetched page by page from GongGongApi.getMovies, using
 * the server-supplied checkID as the paging cursor. refreshList replaces the list and resets the
 * cursor to 0, while loadMore appends the next page; both re-sort everything newest first by start
 * date and hand a copy to MovieAdapter through refreshAdapter. A footer "load more" row is shown
 * only after a page of ten or more items, and a notice header stands in for an empty list. Shared
 * failure handling in loadListener resets the refresh spinner and footer text, and the
 * application-wide app.animated flag decides whether result toasts are shown.
 */
package com.soldelix.gonggong.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.MovieItem;
import com.soldelix.gonggong.model.MovieListParser;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieGuide extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private GongGong app;
    private ListView movieList;
    private View footerView, noticeView;
    private LinearLayout footerItem;
    private Button backButton;
    private TextView footerText;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Lets the first refresh, started from onCreate, finish without a "refreshed" toast; only
     * later pull-to-refresh results show it.
     */
    private boolean firstLoad = true;
    private MovieAdapter adapter = null;
    private ArrayList<MovieItem> movies = new ArrayList<MovieItem>();

    /**
     * Shared by both requests and by their JSON error paths: it stops the spinner, puts the footer
     * back to its load-more text so a tap can retry, and swaps in a failure notice only while no
     * movies are held. A toast needs both app.animated and a non-empty message, and then clears
     * app.animated so the message shows once.
     */
    private ErrorCallback loadListener = new ErrorCallback() {
        @Override
        public void onFailure(final int code, int retryCount, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !msg.isEmpty()) {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT)
                                .show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(swipeLayout);
                    if (movies.size() == 0) {
                        movieList.setDividerHeight(0);
                        // Removing the header before adding it keeps the ListView from holding the
                        // notice view twice after repeated failures.
                        movieList.removeHeaderView(noticeView);
                        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
                        movieList.addHeaderView(noticeView);
                    }
                    footerText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    /**
     * Paging cursor sent with each getMovies call; refreshList resets it to 0 and every successful
     * response replaces it with the parsed "checkID".
     */
    private int checkId = 0;

    private void initViews() {
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.movie_swipe);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(AppUtils.getColorResId(app,"colorGongGongPrimary"));
        movieList = (ListView) findViewById(R.id.movie_list);
        footerView = View.inflate(getBaseContext(), R.layout.style_list_load, null);
        footerItem = (LinearLayout) footerView.findViewById(R.id.load_item);
        footerText = (TextView) footerView.findViewById(R.id.load_text);
        footerItem.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.movie_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        noticeView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
        refreshAdapter();
    }

    private void refreshAdapter() {
        // A divider of 0 while the list is empty keeps a stray line from showing under the notice
        // header.
        movieList.setDividerHeight(movies.size() > 0 ? 1 : 0);
        if (adapter != null) {
            // The adapter works on a clone, so changes to movies appear only after this call.
            adapter.setMovies(movies);
        } else {
            adapter = new MovieAdapter(movies);
            movieList.setAdapter(adapter);
        }
    }

    private void loadMore() {
        app.animated = true;
        GongGongApi api = new GongGongApi(this);
        // A one-element array lets the final inner Runnable read the page size set inside
        // onSuccess.
        final int[] countHolder = new int[1];
        api.getMovies(String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int code, int retryCount, String responseString) {
                loadListener.onFailure(code, retryCount, responseString);
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray data;
                MovieItem movie;
                try {
                    checkId = Integer.parseInt(response.getString("checkID"));
                    data = response.getJSONArray("data");
                    countHolder[0] = data.length();
                    ArrayList<MovieItem> temps = (new MovieListParser(data)).getItems();
                    for (int i = 0; i < temps.size(); i++) {
                        movie = temps.get(i);
                        movies.add(movie);
                    }
                    // The whole list is re-sorted after appending, so a new page may interleave
                    // with older rows instead of landing at the bottom.
                    Collections.sort(movies, new DateComparator());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            movieList.removeFooterView(footerView);
                            // Ten or more items in this page is taken as a sign that more pages
                            // exist; a shorter page removes the footer for good and toasts
                            // "nothing to load" if app.animated is still set.
                            if (countHolder[0] >= 10) {
                                footerText.setText(app.getString(R.string.loadmore));
                                movieList.addFooterView(footerView);
                            } else {
                                if (app.animated) {
                                    Toast.makeText(getBaseContext(), app.getString(R.string.nothing_load), Toast.LENGTH_SHORT)
                                            .show();
                                }
                                app.animated = false;
                            }
                            AppUtils.stopRefreshing(swipeLayout);
                            refreshAdapter();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadListener.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void refreshList() {
        checkId = 0;
        app.animated = true;

        GongGongApi api = new GongGongApi(this);
        api.getMovies(String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int code, int retryCount, String responseString) {
                loadListener.onFailure(code, retryCount, responseString);
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray data = null;
                try {
                    checkId = Integer.parseInt(response.getString("checkID"));
                    data = response.getJSONArray("data");
                    // Replaces the list object rather than clearing it, so entries loaded earlier
                    // by loadMore are dropped.
                    movies = (new MovieListParser(data)).getItems();
                    Collections.sort(movies, new DateComparator());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            movieList.removeFooterView(footerView);
                            movieList.removeHeaderView(noticeView);
                            // Ten or more results bring back the load-more footer; zero results
                            // show the empty notice; 1 to 9 results show neither.
                            if (movies.size() >= 10) {
                                footerText.setText(app.getString(R.string.loadmore));
                                movieList.addFooterView(footerView);
                            } else if (movies.size() == 0) {
                                ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
                                movieList.addHeaderView(noticeView);
                            }
                            AppUtils.stopRefreshing(swipeLayout);
                            refreshAdapter();
                            if (firstLoad) {
                                firstLoad = false;
                            } else {
                                if (app.animated) {
                                    Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT)
                                            .show();
                                }
                                app.animated = false;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadListener.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void startRefresh() {
        AppUtils.startRefreshing(swipeLayout);
        refreshList();
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_item:
                // The footer text doubles as a state flag: only the load-more text accepts a tap,
                // and switching it to the loading text blocks repeat taps until success or
                // loadListener restores it.
                if (footerText.getText().equals(app.getString(R.string.loadmore)) && !swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(true);
                    footerText.setText(app.getString(R.string.loading));
                    loadMore();
                }
                break;
            case R.id.movie_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        initViews();
        startRefresh();
    }

    /**
     * Orders movies newest first by the day part of startTime. Each startTime must be at least ten
     * characters long, otherwise substring throws; if either day fails to parse, r stays 0 and the
     * pair counts as equal.
     */
    class DateComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            MovieItem movie1 = (MovieItem) arg0;
            MovieItem movie2 = (MovieItem) arg1;
            String date1 = movie1.startTime;
            String date2 = movie2.startTime;
            date1 = date1.substring(0, 10);
            date2 = date2.substring(0, 10);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            long r = 0;
            try {
                Date d1 = format.parse(date1);
                Date d2 = format.parse(date2);
                // The difference is taken in seconds: a movie1 one day later than movie2 gives r =
                // 86400, and returning -86400 sorts movie1 first.
                r = d1.getTime() / 1000 - d2.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return (int) (-r);
        }
    }

    public final class ViewHolder {
        public TextView title;
        public TextView desc;
        public TextView placeTime;
        public ImageView image;
        public LinearLayout item;
    }

    public class MovieAdapter extends BaseAdapter {

        private ArrayList<MovieItem> movies;

        public MovieAdapter(ArrayList<MovieItem> movies) {
            // Keeps a shallow copy so later changes to the activity's list do not alter rows until
            // setMovies is called.
            this.movies = (ArrayList<MovieItem>) movies.clone();
        }

        public void setMovies(ArrayList<MovieItem> movies) {
            this.movies = (ArrayList<MovieItem>) movies.clone();
            notifyDataSetChanged();
        }

        public int getCount() {
            return movies.size();
        }

        /**
         * getItem and getItemId return placeholders; rows read their data straight from movies by
         * position in getView.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and themed once, and its views are cached in a ViewHolder tag;
            // recycled rows reuse that holder and are only rebound.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getBaseContext(), R.layout.style_movie_list, null);
                ThemeApplier.apply(convertView,app.typeface);
                holder.title = (TextView) convertView.findViewById(R.id.movie_title);
                holder.desc = (TextView) convertView.findViewById(R.id.movie_desc);
                holder.placeTime = (TextView) convertView.findViewById(R.id.movie_place_time);
                holder.image = (ImageView) convertView.findViewById(R.id.movie_img);
                holder.item = (LinearLayout) convertView.findViewById(R.id.movie_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The click listener and image load are set again on every bind, because a recycled
            // row may show a different movie.
            if (holder.title != null) {
                final MovieItem item = movies.get(position);
                holder.title.setText(item.title);
                holder.desc.setText(item.description);
                holder.placeTime.setText(item.summary);
                // Movies whose start time has passed are dimmed to 0.7 alpha.
                float alpha = item.startTimestamp < System.currentTimeMillis() ? 0.7f : 1.0f;
                // Uses startTimestamp, not the startTime string the comparator sorts by.
                holder.item.setAlpha(alpha);
                holder.item.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       AppUtils.openUrl(MovieGuide.this, item.url);
                                                   }
                                               }
                );
                (item.thumb.equals("")
                        ? Picasso.with(getBaseContext())
                                .load(R.drawable.noimage)
                        : Picasso.with(getBaseContext())
                                .load(item.thumb))
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.image);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
