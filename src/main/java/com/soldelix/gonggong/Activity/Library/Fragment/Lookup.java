/*
 * Searches the library catalogue by book name and lists the matches, and each row loads that
 * book's copies when tapped. A click on either lookup button runs doLookup, which sends the query
 * through GongGongApi. Replies arrive off the UI thread and are posted onto rootView, where
 * results is swapped in, the notice area is updated and the buttons are re-enabled. Tapping a row
 * calls loadDetails, which uses BookInfo.expanded to mark a request in flight and stores the
 * fetched holdings on the BookInfo so getView can redraw them. The app-wide animated flag limits
 * each request to one status toast.
 */
package com.soldelix.gonggong.Activity.Library.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.ListViewAutoHeight;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.BookCopyList;
import com.soldelix.gonggong.model.BookInfo;
import com.soldelix.gonggong.model.ItemList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lookup extends GongGongFragment implements View.OnClickListener {
    private View rootView;
    private GongGong app;

    private EditText nameInput;
    private Button lookupButton, smallLookupButton;
    private LinearLayout noticeLayout;
    private View noticeView;
    private ListView resultList;

    /**
     * True until the first search reply, success or failure; while set, the large lookup button is
     * shown and doLookup shows no loading notice.
     */
    private boolean firstLoad = true;
    /**
     * Created lazily by updateAdapter on the first successful search, and kept across view
     * recreation so initViews can reattach it.
     */
    private SearchResultAdapter adapter = null;
    /**
     * SearchResultAdapter reads this field directly, so replacing the reference on success is
     * enough for the adapter to see the new list.
     */
    private ArrayList<BookInfo> results = new ArrayList<BookInfo>();

    /**
     * Failure path shared by the search. An empty message, as passed after a JSON parse error,
     * skips the toast but still shows the failure notice.
     */
    private ErrorCallback failListener = new ErrorCallback() {
        @Override
        public void onFailure(int code, int subCode, final String message) {
            if (rootView != null)
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // At most one toast per request: animated is set true when a request
                        // starts and cleared here, and the toast shows only while the fragment is
                        // visible.
                        if (app.animated && !message.isEmpty() && isVisible()) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }

                        // A failed first search still switches to the small button, just as a
                        // successful one does.
                        if (firstLoad) {
                            smallLookupButton.setVisibility(View.VISIBLE);
                            lookupButton.setVisibility(View.GONE);
                            firstLoad = false;
                        }
                        // noticeView is a single reused view. It is detached before being added
                        // again because a view can have only one parent, and addView would throw
                        // otherwise.
                        noticeLayout.removeAllViews();
                        ((TextView) noticeView.findViewById(R.id.load_text)).setText(
                                app.getString(R.string.fail_library_search));
                        noticeLayout.addView(noticeView);
                        resetButtons();
                    }
                });
        }
    };

    /**
     * Runs from onActivityCreated, after onCreateView has set rootView.
     */
    private void initViews() {
        nameInput = (EditText) rootView.findViewById(R.id.library_lookup_name);
        lookupButton = (Button) rootView.findViewById(R.id.library_lookup_button);

        smallLookupButton = (Button) rootView.findViewById(R.id.library_lookup_smallbutton);
        smallLookupButton.setOnTouchListener(ThemeTouch.getTouchListener());

        lookupButton.setOnClickListener(this);
        smallLookupButton.setOnClickListener(this);

        resultList = (ListView) rootView.findViewById(R.id.library_lookup_list);
        // When the fragment's view is rebuilt, the surviving adapter goes back onto the new
        // ListView so earlier results reappear.
        if (adapter != null)
            resultList.setAdapter(adapter);
        noticeLayout = (LinearLayout) rootView.findViewById(R.id.library_lookup_notice);
        noticeLayout.setAlpha((float) 0.6);

        // Inflated with no parent so the search callbacks can move it in and out of noticeLayout.
        noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
    }

    /**
     * Binds results to rows showing title, author and publisher. Each row has a copies section
     * that fills in after loadDetails succeeds.
     */
    class SearchResultAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SearchResultAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Fetches the copies of the book at position from bookUrl. view is the clicked row
         * element, and the loading indicator and copies list are looked up under it.
         */
        private void loadDetails(String bookUrl, final View view, final int position) {
            view.findViewById(R.id.library_search_result_details_loading).setVisibility(View.VISIBLE);

            // Guards against a position left over after a newer, shorter search replaced results.
            if (position >= results.size()) return;

            final BookInfo info = results.get(position);
            // expanded marks a request in flight: getView keeps the loading indicator visible for
            // it, and the click handler refuses a second request.
            info.expanded = true;
            results.set(position, info);
            app.animated = true;
            new GongGongApi(app).getBookDetails(bookUrl, new ResponseHandler() {
                @Override
                public void onFailure(int code, int subCode, final String message) {
                    if (rootView != null) {
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                view.findViewById(R.id.library_search_result_details_loading).setVisibility(View.GONE);
                                // Resetting both fields lets a later tap on the same row try
                                // again.
                                info.expanded = false;
                                info.holdings = null;
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Copies are read from data.restbooks; a missing key throws and falls into
                        // the failure path below.
                        JSONArray holdingsArray = jsonObject.getJSONObject("data").getJSONArray("restbooks");
                        BookCopyList holdings = new BookCopyList(holdingsArray);
                        info.expanded = false;
                        info.holdings = holdings;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reuses the failure handler with an empty message, which hides the
                        // indicator and clears expanded. holdings stays null, so the block below
                        // is skipped.
                        onFailure(0, 0, "");
                    }

                    // position is checked again because a new search may have shrunk results while
                    // the request was out.
                    if (info.holdings != null && rootView != null && position < results.size()) {
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                app.animated = false;
                                view.findViewById(R.id.library_search_result_details_loading).setVisibility(View.GONE);
                                info.expanded = false;
                                ListViewAutoHeight detailList = (ListViewAutoHeight) view.findViewById(R.id.library_search_result_list);
                                view.findViewById(R.id.library_search_result_details).setVisibility(View.VISIBLE);
                                // SimpleAdapter maps the keys id, location, status and backTime
                                // from each holdings map onto the four text views of a copy row,
                                // in that order.
                                detailList.setAdapter(new SimpleAdapter(
                                        view.getContext(), info.holdings.toMaps(), R.layout.style_library_search_result_list,
                                        new String[]{"id", "location", "status", "backTime"},
                                        new int[]{R.id.library_search_result_list_id,
                                                R.id.library_search_result_list_location,
                                                R.id.library_search_result_list_status,
                                                R.id.library_search_result_list_backtime}
                                ));
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return results.size();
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
            // A new row is inflated on every call and convertView is ignored, so no state from a
            // previously shown book carries into this row.
            final ResultViewHolder holder = new ResultViewHolder();
            final View rowView = inflater.inflate(R.layout.style_library_search_result, null);

            holder.title = (TextView) rowView.findViewById(R.id.library_search_result_title);
            holder.author = (TextView) rowView.findViewById(R.id.library_search_result_author);
            holder.publisher = (TextView) rowView.findViewById(R.id.library_search_result_publisher);
            holder.item = (LinearLayout) rowView.findViewById(R.id.library_search_result_item);
            holder.detailList = (ListViewAutoHeight) rowView.findViewById(R.id.library_search_result_list);

            rowView.setTag(holder);

            final BookInfo info = results.get(position);
            if (holder.title != null) {
                holder.title.setText(info.name);
                holder.author.setText(info.author);
                holder.publisher.setText(info.publisher);
                rowView.findViewById(R.id.library_search_result_details_loading).setVisibility(View.GONE);
                // A row redrawn while its details request is pending keeps showing the loading
                // indicator.
                if (info.expanded)
                    rowView.findViewById(R.id.library_search_result_details_loading).setVisibility(View.VISIBLE);
                // Holdings already fetched are drawn straight away, so a row scrolled out and back
                // in needs no new request.
                if (info.holdings != null) {
                    BookCopyList holdings = info.holdings;
                    ListViewAutoHeight detailList = (ListViewAutoHeight) rowView.findViewById(R.id.library_search_result_list);
                    rowView.findViewById(R.id.library_search_result_details).setVisibility(View.VISIBLE);
                    detailList.setAdapter(new SimpleAdapter(
                            rowView.getContext(), holdings.toMaps(), R.layout.style_library_search_result_list,
                            new String[]{"id", "location", "status", "backTime"},
                            new int[]{R.id.library_search_result_list_id,
                                    R.id.library_search_result_list_location,
                                    R.id.library_search_result_list_status,
                                    R.id.library_search_result_list_backtime}
                    ));
                }
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fetch starts only from a row with no request in flight and no stored
                        // holdings; once holdings are stored, further taps do nothing.
                        if (!info.expanded && info.holdings == null)
                            loadDetails(info.url, view, position);
                    }
                });
            }
            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    class ResultViewHolder {
        public TextView title, author, publisher;
        public LinearLayout item;
        public ListViewAutoHeight detailList;
    }

    /**
     * Undoes the disabled state set at the start of doLookup; both the success and the failure
     * paths call it.
     */
    private void resetButtons() {
        lookupButton.setEnabled(true);
        smallLookupButton.setEnabled(true);
        smallLookupButton.setAlpha(1);
        lookupButton.setText(app.getString(R.string.library_lookup_lookup));
    }

    /**
     * The first successful search creates and attaches the adapter; later searches only notify it.
     */
    private void updateAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        else {
            adapter = new SearchResultAdapter(getContext());
            resultList.setAdapter(adapter);
        }
    }

    private void doLookup() {
        // An empty query is rejected with a toast before any button state changes, so nothing
        // needs undoing.
        if (nameInput.getText().toString().equals("")) {
            Toast.makeText(getContext(), app.getString(R.string.library_lookup_alert_name), Toast.LENGTH_SHORT).show();
            return;
        }

        lookupButton.setEnabled(false);
        lookupButton.setText(app.getString(R.string.library_lookup_lookup_ing));
        smallLookupButton.setEnabled(false);
        smallLookupButton.setAlpha(0.6f);

        // On the very first search the notice area stays empty while waiting.
        if (!firstLoad) {
            noticeLayout.removeAllViews();
            ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.loading_library_search));
            noticeLayout.addView(noticeView);
        }

        // Clearing here empties the visible list at once; the reply then replaces the list object
        // entirely.
        results.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        app.animated = true;
        new GongGongApi(app).searchLibrary(nameInput.getText().toString(), new ResponseHandler() {
            @Override
            public void onFailure(int code, int subCode, final String message) {
                failListener.onFailure(code, subCode, message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray listArray = jsonObject.getJSONArray("data");
                    final ArrayList<BookInfo> books = new ItemList(listArray).getItems();
                    for (int i=0; i<books.size(); i++) {
                        BookInfo info = books.get(i);
                        // Books with an empty author get "-", so the author field is never blank.
                        if (info.author.isEmpty()) info.author = "-";
                        books.set(i, info);
                    }
                    if (rootView != null)
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Assigned on the UI thread, so the adapter never sees the list
                                // change during layout.
                                results = books;
                                noticeLayout.removeAllViews();

                                if (firstLoad) {
                                    smallLookupButton.setVisibility(View.VISIBLE);
                                    lookupButton.setVisibility(View.GONE);
                                    firstLoad = false;
                                }

                                if (results.size() == 0) {
                                    ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_library_search));
                                    noticeLayout.addView(noticeView);
                                } else {
                                    // The count toast appears only if animated is still set. For
                                    // example, with 4 matches the text is library_lookup_finf_1,
                                    // then 4, then library_lookup_finf_2, joined by single spaces.
                                    if (app.animated)
                                        Toast.makeText(getContext(), app.getString(R.string.library_lookup_finf_1)
                                                + " " + results.size() + " " + app.getString(R.string.library_lookup_finf_2),
                                                Toast.LENGTH_SHORT).show();
                                    app.animated = false;
                                }

                                updateAdapter();
                                resetButtons();
                            }
                        });
                } catch (JSONException e) {
                    // A malformed reply is reported through failListener with an empty message, so
                    // the failure notice shows without a toast.
                    e.printStackTrace();
                    failListener.onFailure(0, 0, "");
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews runs before super.onActivityCreated and after onCreateView, which provides
        // rootView and app.
        initViews();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.library_lookup_button:
            case R.id.library_lookup_smallbutton:
                doLookup();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app is taken here because initViews and every callback read it.
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_library_lookup, container, false);
        return rootView;
    }
}
