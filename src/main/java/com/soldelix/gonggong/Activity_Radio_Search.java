/*
 * Searches the cached radio program list by keywords and lets a tap start playback of a match.
 * search parses the stored DATA_RADIO JSON, keeps the programs in data.all that match every
 * keyword, then rebuilds results and searchResult and refreshes the list. If that JSON cannot be
 * parsed, it asks ApiClient for fresh data once, and a successful fetch calls search again. The
 * refetched flag limits this to one fetch until a parse succeeds. Tapping a row hands a copy of
 * results and searchResult to app.radio.state and opens the player, while status messages appear
 * as a header view swapped in and out of the list.
 */
package com.soldelix.gonggong;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Radio_Search extends Activity {

    private GongGong app;
    private View emptyView;
    /**
     * Holds id "search:" plus the raw key and the matched programs array; it becomes the player's
     * listData and supplies its listId.
     */
    private JSONObject searchResult = null;
    private ListView listView;
    private EditText keyInput;
    /**
     * The adapter holds this same list, so search clears and refills it in place rather than
     * replacing it.
     */
    private ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    private RadioSearchAdapter adapter = null;
    /**
     * Set when a parse failure has triggered a fetch, and reset once a parse succeeds, so a
     * failing cache causes at most one fetch in a row.
     */
    private boolean refetched = false;
    private void applyImmersiveHeader() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout header = (LinearLayout) findViewById(R.id.activity_header);
            header.setPadding(0, AppUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }
    private void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new RadioSearchAdapter(results);
            listView.setAdapter(adapter);
        }
    }
    private void initViews() {
        listView = (ListView) findViewById(R.id.radio_search_list);
        keyInput = (EditText) findViewById(R.id.radio_search_key);
        findViewById(R.id.radio_search_back).setOnTouchListener(TouchFeedback.create());
        findViewById(R.id.radio_search_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.radio_search_button).setOnTouchListener(TouchFeedback.create());
        findViewById(R.id.radio_search_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });
        // Runs a search on the IME send action or on the Enter key; event can be null for
        // soft-keyboard actions, hence the check. Returning true consumes the action.
        keyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });

        emptyView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        TextView noticeText = (TextView) emptyView.findViewById(R.id.load_text);
        noticeText.setText(app.getString(R.string.nothing_radio_search));

        // Builds the adapter around the empty results, so the list starts empty with no notice
        // header.
        updateAdapter();
    }
    private void search() {
        // Empty input only shows a toast and leaves the list alone; input made only of spaces gets
        // past this check.
        if(keyInput.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), app.getString(R.string.radio_alert_notnull), Toast.LENGTH_SHORT).show();
        } else {
            // Shows the lookup notice while the filter runs.
            listView.setDividerHeight(0);
            listView.removeHeaderView(emptyView);
            TextView noticeText = (TextView) emptyView.findViewById(R.id.load_text);
            noticeText.setText(app.getString(R.string.radio_alert_lookup));
            listView.addHeaderView(emptyView);
            String key = keyInput.getText().toString();
            // Splits on single spaces: "love song" gives ["love", "song"]. Two adjacent spaces
            // leave an empty piece, which indexOf finds at 0 in any title, so it matches every
            // program.
            String[] keys = key.split(" ");
            String data = app.storage.getData(R.string.DATA_RADIO);
            try {
                JSONObject object = new JSONObject(data);
                JSONArray all = object.getJSONObject("data")
                        .getJSONArray("all");
                JSONArray result = new JSONArray();
                // A program matches when every keyword occurs in its title or author
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = all.getJSONObject(i);
                    int matched = 0;
                    for(int j = 0; j < keys.length; j++) {
                        // Matching is a case-sensitive substring test on title or author.
                        if((item.getString("title").indexOf(keys[j]) > -1) || item.getString("author").indexOf(keys[j]) > -1) {
                            matched++;
                        } else {
                            if (keys.equals("")) {
                                matched++;
                            }
                        }
                    }
                    // Example: keys ["love", "song"], with "love" in the title and "song" in the
                    // author, gives matched 2, equal to the key count, so the program is kept; a
                    // title with only "love" gives 1 and is dropped.
                    if(matched == keys.length) {
                        result.put(item);
                    }
                }

                searchResult = new JSONObject();
                searchResult.put("id", "search:" + key);
                searchResult.put("programs", result);
                // A successful parse re-arms the one-time refetch.
                refetched = false;

                results.clear();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject program = result.getJSONObject(i);
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("title", program.getString("title").trim());
                    // Keeps the first ten characters of updated_at, which must be at least ten
                    // long. Each program needs every key read here, because getString throws
                    // JSONException on a missing one and sends control to the refetch path with
                    // results only partly refilled.
                    item.put("time", program.getString("updated_at").substring(0, 10));
                    item.put("author", program.getString("author").trim());
                    item.put("logo", program.getString("thumbnail"));
                    item.put("id", program.getString("id"));
                    item.put("cover", program.getString("cover"));
                    item.put("background", program.getString("background"));
                    item.put("playnum", program.getString("total_play"));
                    JSONObject audio = program.getJSONObject("audio");
                    item.put("pid", audio.getString("id"));
                    item.put("src", audio.getString("src"));
                    results.add(item);
                }

                // Lets the list update also work when search is reached from the fetch callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.removeHeaderView(emptyView);
                        if(results.size() == 0) {
                            listView.setDividerHeight(0);
                            TextView noticeText = (TextView) emptyView.findViewById(R.id.load_text);
                            noticeText.setText(app.getString(R.string.nothing_radio_search));
                            listView.addHeaderView(emptyView);
                        } else {
                            listView.setDividerHeight(1);
                        }
                        updateAdapter();
                    }
                });
            } catch (JSONException e) {
                // Cached data that cannot be parsed triggers one fresh fetch, and its success runs
                // search again.
                e.printStackTrace();
                // Only the first failure in a row fetches, so a response that still does not parse
                // cannot loop search and requestData forever.
                if (!refetched) {
                    refetched = true;
                    requestData();
                }
            }
        }
    }
    private void requestData() {
        // Set before each fetch so its first failure shows a toast; onFailure clears it after
        // showing the failure notice.
        app.showFailToast = true;
        ApiClient radio = new ApiClient(this);
        radio.fetchRadioData(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // Success reruns the whole search, which rereads the stored data and rebuilds the
                // list.
                search();
            }

            @Override
            public void onFailure(int code, int join, String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setDividerHeight(0);
                        listView.removeHeaderView(emptyView);
                        TextView noticeText = (TextView) emptyView.findViewById(R.id.load_text);
                        noticeText.setText(app.getString(R.string.fail_notice));
                        listView.addHeaderView(emptyView);
                        if(app.showFailToast) {
                            Toast.makeText(getBaseContext(), app.getString(R.string.fail_server), Toast.LENGTH_SHORT).show();
                        }
                        app.showFailToast = false;
                    }
                });
            }
        });
    }
    /**
     * Caches a search row's subviews; it is kept as the row's tag so recycled rows are not looked
     * up again.
     */
    class SearchViewHolder {
        public TextView title;
        public TextView author;
        public TextView playCount;
        public LinearLayout item;
        public ImageView downloaded;
        public RoundedImageView logo;
    }
    /**
     * Reads "title", "author", "playnum", "pid" and "logo" from each result map, by position.
     */
    class RadioSearchAdapter extends BaseAdapter {
        private final ArrayList<Map<String, Object>> results;
        public RadioSearchAdapter(ArrayList<Map<String, Object>> results) {
            this.results = results;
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
            SearchViewHolder holder = null;
            if(convertView == null) {
                holder = new SearchViewHolder();
                convertView       = View.inflate(getBaseContext(), R.layout.style_radio_list, null);
                holder.title      = (TextView) convertView.findViewById(R.id.radio_list_title);
                holder.author     = (TextView) convertView.findViewById(R.id.radio_list_author);
                holder.downloaded = (ImageView) convertView.findViewById(R.id.radio_list_download);
                holder.playCount  = (TextView) convertView.findViewById(R.id.radio_list_num);
                holder.logo       = (RoundedImageView) convertView.findViewById(R.id.radio_list_logo);
                holder.item       = (LinearLayout) convertView.findViewById(R.id.radio_list_item);
                convertView.setTag(holder);
            } else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            holder.title.setText(
                    (String) results.get(position).get("title")
            );
            holder.author.setText(
                    (String) results.get(position).get("author")
            );
            holder.playCount.setText(
                    (String) results.get(position).get("playnum")
            );
            String pid = (String) results.get(position).get("pid");
            String title = (String) results.get(position).get("title");
            // The downloaded mark is shown only when DownloadChecker reports this pid and title as
            // downloaded; otherwise it is hidden, which also resets recycled rows.
            if(DownloadChecker.isDownloaded(app, pid, title)) {
                holder.downloaded.setVisibility(View.VISIBLE);
                com.a.a.t.a(getBaseContext())
                        .a(R.drawable.oks).c().a().a(holder.downloaded);
            } else {
                holder.downloaded.setVisibility(View.GONE);
            }
            com.a.a.t.a(getBaseContext())
                    .a((String) results.get(position).get("logo"))
                    .a().c().a(holder.logo);
            // Points the player at the search results. Playback restarts unless the player was
            // already on this search list at this same index. In that case the player screen just
            // opens again.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the previous index so the restart test below can compare it with the
                    // tapped position.
                    int temp = app.radio.state.index;
                    app.radio.state.index = position;
                    // The player gets a copy of the adapter's list, so a later search leaves its
                    // contents alone.
                    app.radio.state.playlist = new ArrayList<Map<String, Object>>(results);
                    app.radio.state.listData = searchResult;
                    String listId = searchResult.optString("id");
                    // Example: the player is on "search:love" at index 2. Searching "love" again
                    // and tapping row 2 only reopens the player, while tapping row 3, or row 2
                    // after searching "song", sets the new listId and restarts playback.
                    if(!listId.equals(app.radio.state.listId) || temp != position) {
                        app.radio.state.listId = listId;
                        app.radio.play(true);
                        AppUtils.openActivity(Activity_Radio_Search.this,Activity_Radio_Play.class);
                    } else {
                        if (listId.equals(app.radio.state.listId) && temp == position) {
                            app.radio.state.listId = listId;
                            AppUtils.openActivity(Activity_Radio_Search.this, Activity_Radio_Play.class);
                        }
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object is cast to GongGong and kept for storage, radio state and
        // strings.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_search);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Clears the translucent status flag set in applyImmersiveHeader.
        super.onDestroy();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onResume() {
        // Records this activity's simple class name in app.currentActivity and reapplies the
        // status bar color and header padding on each resume.
        app.currentActivity = getClass().getSimpleName();
        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadio);
        applyImmersiveHeader();
        super.onResume();
    }
}
