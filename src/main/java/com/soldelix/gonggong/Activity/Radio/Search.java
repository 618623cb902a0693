/*
 * Radio search screen: the typed text is split on spaces and matched against the cached radio
 * program list on a worker thread. The matches are shown in a list whose rows start playback.
 * performSearch resets the list to a lookup notice, filters the cached JSON off the main thread,
 * then binds a fresh adapter on the UI thread. If the cached JSON cannot be read, it asks
 * loadRemoteData for one remote fetch, and a successful fetch calls performSearch again. The
 * results list and the searchResult object are shared by the worker and the row click handler,
 * which passes both to the app's radio service as the current playlist before opening the player.
 */
package com.soldelix.gonggong.Activity.Radio;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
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

public class Search extends GongGongActivity {
    private GongGong app;

    private ListView resultList;
    private EditText keywordInput;
    /**
     * Header row reused for three messages: lookup in progress, no match, and fetch failure. It is
     * removed before each add so the list never holds it twice.
     */
    private View noticeView;

    private SearchResultAdapter adapter = null;
    /**
     * Playlist descriptor built by the last successful search, holding the id "search:" plus the
     * keyword and the matched program JSON. The row click handler compares that id with the
     * service's playlist title.
     */
    private JSONObject searchResult = null;
    /**
     * Replaced by a new list on the worker thread after each search. Adapters take a copy of it,
     * so later changes do not reach an adapter that is already bound.
     */
    private ArrayList<RadioProgram> results = new ArrayList<>();
    /**
     * Guards the fallback to a remote fetch. It is set true before fetching and false after a
     * search that parsed the cache, so a cache that is still unreadable after a fetch leads to no
     * second fetch.
     */
    private boolean refetched = false;

    /**
     * On KitKat and later the status bar becomes translucent, and the header is padded down by the
     * status bar height so its content is not drawn under the bar.
     */
    private void applyTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout barLayout = (LinearLayout) findViewById(R.id.activity_header);
            barLayout.setPadding(0, AppUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }

    @Override
    protected void onResume() {
        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadio);
        applyTranslucentStatus();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag added in applyTranslucentStatus, under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Builds a new adapter over a copy of the current results instead of notifying the old one. It
     * runs at setup, when a search starts with an emptied list, and when the worker's results are
     * ready.
     */
    private void bindAdapter() {
        adapter = new SearchResultAdapter(results);
        resultList.setAdapter(adapter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        // Assigned before super.onCreate, so the value is already in place while the base class is
        // created.
        useSkin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_search);

        initViews();
    }

    private void initViews() {
        resultList = (ListView) findViewById(R.id.radio_search_list);
        keywordInput = (EditText) findViewById(R.id.radio_search_key);
        findViewById(R.id.radio_search_back).setOnTouchListener(ThemeTouch.getTouchListener());
        findViewById(R.id.radio_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.radio_search_button).setOnTouchListener(ThemeTouch.getTouchListener());
        findViewById(R.id.radio_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        // The keyboard's search action starts a search just as the button does. Any other action
        // returns false, so the default handling still happens.
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // Inflated once and reused by every search. It is not added to the list here; it only gets
        // its no-result text.
        noticeView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_radio_search));

        bindAdapter();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Keeps a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder{
        public TextView title;
        public TextView author;
        public TextView num;
        public TextView download;
        public RoundedImageView logo;
        public LinearLayout item;
    }

    class SearchResultAdapter extends BaseAdapter{
        private final ArrayList<RadioProgram> results;

        public SearchResultAdapter(ArrayList<RadioProgram> results) {
            // Shallow copy: the list is new, but the RadioProgram objects are shared with the
            // caller.
            this.results = (ArrayList<RadioProgram>)results.clone();
        }

        @Override
        public int getCount() {
            return results.size();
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A null convertView means there is no row to recycle, so a fresh row is inflated,
            // themed with the app typeface, and its views are cached in the tag.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = View.inflate(getBaseContext(), R.layout.style_radio_list, null);
                ThemeApplier.apply(convertView, app.typeface);

                viewHolder.title = (TextView)convertView.findViewById(R.id.radio_list_title);
                viewHolder.author = (TextView)convertView.findViewById(R.id.radio_list_author);
                viewHolder.download = (TextView)convertView.findViewById(R.id.radio_list_download);
                viewHolder.num = (TextView) convertView.findViewById(R.id.radio_list_num);
                viewHolder.logo = (RoundedImageView)convertView.findViewById(R.id.radio_list_logo);
                viewHolder.item = (LinearLayout)convertView.findViewById(R.id.radio_list_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            RadioProgram program = results.get(position);

            viewHolder.title.setText(program.title);
            viewHolder.author.setText(program.author);

            viewHolder.num.setText(String.valueOf(program.totalPlay));
            // The marker is set on every bind, visible or gone, because recycled rows keep
            // whatever state the previous program left.
            viewHolder.download.setVisibility(RadioData.isRadioDownloaded(app, program.id, program.title) ? View.VISIBLE : View.GONE);
            // Picasso loads the thumbnail into the logo, scaled to fill the view and cropped at
            // the centre.
            Picasso.with(getBaseContext())
                    .load(program.thumbnail)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.logo);

            // A new listener is set on each bind, so a recycled row plays its current position,
            // not the one it was created for.
            viewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old index is read before it is overwritten because the restart check
                    // below compares the two. The service gets this adapter's copy of the list and
                    // the search descriptor as its playlist.
                    int oldIndex = app.radioService.state.playingIndex;
                    app.radioService.state.playingIndex = position;
                    app.radioService.state.programs = results;
                    app.radioService.state.detail = searchResult;
                    // Playback restarts only if the playlist was not already this search's list or
                    // a different row was tapped. Tapping the row already playing just opens the
                    // player.
                    if(!searchResult.optString("id").equals(app.radioService.state.title) || oldIndex != position) {
                        app.radioService.state.title = searchResult.optString("id");
                        app.radioService.reloadAndPlay(true);
                    } else {
                        if (!searchResult.optString("id").equals(app.radioService.state.title) || oldIndex != position) {
                            return;
                        }
                        app.radioService.state.title = searchResult.optString("id");
                    }
                    // 跳转至播放页面
                    AppUtils.startActivity(Search.this, Play.class);
                }
            });
            return convertView;
        }
    }

    private void performSearch() {
        // Only a completely empty field is refused. Text made only of spaces passes, splits into
        // no tokens, and so matches every program.
        if(keywordInput.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(),app.getString( R.string.radio_alert_notnull), Toast.LENGTH_SHORT).show();
            return;
        }
        // Before the worker starts, the list shows only the lookup notice: the header is swapped
        // in, dividers are hidden, and the results are emptied and rebound.
        resultList.setDividerHeight(0);
        resultList.removeHeaderView(noticeView);
        ((TextView) noticeView.findViewById(R.id.load_text))
                .setText(app.getString(R.string.radio_alert_lookup));
        resultList.addHeaderView(noticeView);
        results.clear();
        bindAdapter();
        // The keyword, its tokens and the cached JSON are read here on the UI thread. The worker
        // uses only these final copies.
        final String keyword = keywordInput.getText().toString();
        // Split on single spaces: "morning news" gives two tokens. A double space adds an empty
        // token, which indexOf finds in any text, and trailing spaces add none.
        final String[] keywords = keyword.split(" ");
        final String dataJson = app.settings.getSettingValue(R.string.DATA_RADIO);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(dataJson)
                            .getJSONObject("data");
                    JSONArray programsData = data.getJSONArray("all");
                    JSONObject program;
                    JSONArray  programs = new JSONArray();
                    for (int i = 0; i < programsData.length(); i++) {
                        program = programsData.getJSONObject(i);
                        // A program is kept only when every token is found, case-sensitively, in
                        // its title or its author. With tokens morning and news, a title "morning
                        // show" by author "news team" counts 2 of 2 and is kept. A title "morning
                        // show" by "radio team" counts 1 and is dropped. A program without a title
                        // or author throws, which sends the search to the remote fallback.
                        int keywordsDetected = 0;
                        for(int j=0;j<keywords.length;j++) {
                            if (program.getString("title").indexOf(keywords[j]) > -1 ||
                                    program.getString("author").indexOf(keywords[j]) > -1 ||
                                    keywords.equals("")) {
                                keywordsDetected += 1;
                            }
                        }
                        if(keywordsDetected == keywords.length) {
                            programs.put(program);
                        }
                    }
                    // results and searchResult are assigned on the worker thread and read on the
                    // UI thread in the block posted below.
                    results = new ProgramParser(programs).getItems();
                    searchResult = new JSONObject();
                    // The id is tied to the exact keyword text, so searching the same text again
                    // produces the same playlist id.
                    searchResult.put("id", "search:" + keyword);
                    searchResult.put("programs", programs);
                    refetched = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultList.removeHeaderView(noticeView);
                            // With no matches, the notice returns with the no-result text.
                            // Otherwise the dividers come back at one pixel.
                            if(results.size() == 0) {
                                resultList.setDividerHeight(0);
                                ((TextView) noticeView.findViewById(R.id.load_text))
                                        .setText(app.getString(R.string.nothing_radio_search));
                                resultList.addHeaderView(noticeView);
                            } else {
                                resultList.setDividerHeight(1);
                            }
                            bindAdapter();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Missing or malformed cached data leads to one remote fetch, and a successful
                    // fetch runs the whole search again.
                    if (!refetched) {
                        refetched = true;
                        loadRemoteData();
                    }
                }
            }
        }).start();
    }

    private void loadRemoteData() {
        // Sets the app-wide flag that the failure handler checks. The failure handler shows its
        // toast only while the flag is still true, then clears it.
        app.animated = true;
        new GongGongApi(this).getRadioAll(new ResponseHandler() {
            @Override
            public void onFailure(int code, int subCode, String message) {
                // Failure answers are moved to the UI thread, where they replace the lookup notice
                // with the failure text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultList.setDividerHeight(0);
                        resultList.removeHeaderView(noticeView);
                        ((TextView)noticeView.findViewById(R.id.load_text))
                                .setText(app.getString(R.string.fail_notice));
                        resultList.addHeaderView(noticeView);
                        if(app.animated) {
                            Toast.makeText(getBaseContext(), app.getString(R.string.fail_server),
                                    Toast.LENGTH_SHORT).show();
                        }
                        app.animated = false;
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Answers arrive on a network thread, and the search starts with view changes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performSearch();
                    }
                });
            }
        });
    }
}
