/*
 * Searches a yellow-pages service with one typed string and lists the matching entries, loading
 * further pages on demand. search() resets the paging state, increments searchId and fills items
 * from the first response. loadMore() asks for the next page with the checkId the server returned,
 * and appends that page only if no newer search has started. Both paths send failures to
 * errorHandler, which shows a failure notice and re-enables the buttons. The adapter keeps its own
 * clone of items, so the list changes only when refreshAdapter runs on the UI thread. Tapping a
 * row opens a location dialog on the host activity, and a long press offers copy actions.
 */
package com.soldelix.gonggong.Activity.Guide.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.Activity.Guide.Main;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.GuideItem;
import com.soldelix.gonggong.model.GuideItemParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YellowPagesLookup extends GongGongFragment implements View.OnClickListener {
    private GongGong app;
    private View rootView;
    private EditText nameInput;
    private Button searchButton;
    private Button smallSearchButton;
    private LinearLayout loadItem;
    private TextView loadText;
    private LinearLayout noticeContainer;
    private ListView listView;
    private View footerView;
    private View noticeView;

    /**
     * Stays true until the first response or failure of this view. While it is true only the large
     * search button is shown and search() skips the in-progress notice. onCreateView sets it back
     * to true.
     */
    private boolean firstLoad = true;

    private ResultAdapter adapter = null;

    /**
     * Holds the results that the list shows. search() replaces the whole list with the first page,
     * and loadMore() appends each later page to it.
     */
    private ArrayList<GuideItem> items = new ArrayList<GuideItem>();
    /**
     * Holds the JSON query of the latest search. loadMore() sends it again so that every later
     * page matches the same input.
     */
    private String queryJson = "";
    /**
     * Shared failure path for both requests. It posts its work to the UI thread and does nothing
     * once the fragment is detached. The toast shows only while app.animated is set, the message
     * is non-empty and the fragment is visible, and clearing animated limits it to one toast per
     * search. JSON errors pass an empty message, so they show only the notice.
     */
    private ErrorCallback errorHandler = new ErrorCallback() {
        @Override
        public void onFailure(int state_code, int code, final String msg) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated == true && !msg.isEmpty() && isVisible()) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    if (firstLoad) {
                        smallSearchButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                        firstLoad = false;
                    }
                    noticeContainer.removeAllViews();
                    TextView noticeText = (TextView) noticeView.findViewById(R.id.load_text);
                    noticeText.setText(app.getString(R.string.fail_notice));
                    noticeContainer.addView(noticeView);

                    resetSearchButtons();
                    loadText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    /**
     * Paging cursor sent with each request. It is 0 for a fresh search and afterwards takes the
     * server's checkID from each response.
     */
    private int checkId = 0;
    /**
     * Incremented by every search(). loadMore() captures it so that a page arriving after a newer
     * search can be recognised.
     */
    private int searchId = 0;

    /**
     * Undoes the disabled, dimmed and relabelled state that search() sets before it sends a
     * request.
     */
    private void resetSearchButtons() {
        searchButton.setEnabled(true);
        smallSearchButton.setEnabled(true);
        smallSearchButton.setAlpha(1.0f);

        searchButton.setText(app.getString(R.string.guide_ypage_lookup));
    }

    /**
     * Long-press popup that copies one entry's phone, its location, or all three fields to the
     * clipboard, then confirms with a toast.
     */
    private void showCopyMenu(View view, final String name, final String tel, final String location) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.guide_copy, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Built up from empty text. For name "A", tel "1" and location "B", copy-all
                // yields "A\n1\nB".
                String clip_text = "";
                String alert;
                switch (item.getItemId()) {
                    case R.id.menu_guide_copy_tel:
                        clip_text += tel;
                        AppUtils.copyToClipboard(getContext(), clip_text);
                        alert = app.getString(R.string.guide_copied_tel);
                        break;
                    case R.id.menu_guide_copy_location:
                        clip_text += location;
                        AppUtils.copyToClipboard(getContext(), clip_text);
                        alert = app.getString(R.string.guide_copied_location);
                        break;
                    case R.id.menu_guide_copy_all:
                        clip_text += name + '\n';
                        clip_text += tel + '\n';
                        clip_text += location;
                        AppUtils.copyToClipboard(getContext(), clip_text);
                        alert = app.getString(R.string.guide_copied_all);
                        break;
                    // An unrecognised menu item copies nothing and shows no toast.
                    default:
                        return false;
                }
                Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Runs from both onActivityCreated and onResume, so it looks the views up again and
     * re-registers their click listeners each time.
     */
    private void bindViews() {
        nameInput = (EditText) rootView.findViewById(R.id.guide_ypage_lookup_name);
        searchButton = (Button) rootView.findViewById(R.id.guide_ypage_lookup_button);
        searchButton.setOnClickListener(this);
        smallSearchButton = (Button) rootView.findViewById(R.id.guide_ypage_lookup_smallbutton);
        smallSearchButton.setOnTouchListener(ThemeTouch.getTouchListener());
        smallSearchButton.setOnClickListener(this);
        noticeContainer = (LinearLayout) rootView.findViewById(R.id.guide_ypage_lookup_notice);

        ListView list = (ListView) rootView.findViewById(R.id.guide_ypage_list);
        // Notice and footer are inflated only for a new list view; a resume keeps the attached ones.
        if (list != listView) {
            listView = list;
            noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
            footerView = View.inflate(getContext(), R.layout.style_list_load, null);
            loadItem = (LinearLayout) footerView.findViewById(R.id.load_item);
            loadText = (TextView) footerView.findViewById(R.id.load_text);
        }
        // Registered outside the branch so that the kept footer regains its listener on every
        // bind.
        loadItem.setOnClickListener(this);

        refreshAdapter();
    }

    /**
     * Creates the adapter once and attaches it to each new list view; later calls push a new copy of items.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.updateList(items);
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
        } else {
            adapter = new ResultAdapter(items);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Requests the page after checkId for the current queryJson.
     */
    private void loadMore() {
        // Captured before the asynchronous call so the UI step can compare it with the searchId
        // current at that time.
        final int requestSearchId = searchId;
        (new GongGongApi(getActivity())).getYellowPages(queryJson, String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int state_code, int code, String callback_data) {
                errorHandler.onFailure(state_code, code, callback_data);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataJson = response.getJSONArray("data");
                    final ArrayList<GuideItem> list = (new GuideItemParser(dataJson)).getItems();
                    // Parsed on the callback thread, but stored in checkId only after the searchId
                    // check passes on the UI thread.
                    final int nextCheckId = Integer.parseInt(response.getString("checkID"));
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A page that belongs to an earlier search is dropped.
                                if (requestSearchId != searchId) {
                                    return;
                                }
                                // Appended on the UI thread; this is not visible until
                                // refreshAdapter copies items below.
                                for (int i = 0; i < list.size(); i++) {
                                    items.add(list.get(i));
                                }
                                checkId = nextCheckId;
                                // Removing the footer first means it is never attached twice. It
                                // is re-added only after a full page.
                                listView.removeFooterView(footerView);
                                // A full page of 20 means more results may follow
                                if (list.size() >= 20) {
                                    listView.addFooterView(footerView);
                                } else {
                                    // A short page ends paging. The "nothing more" toast appears
                                    // once, because animated is cleared right after it.
                                    if (app.animated)
                                        Toast.makeText(getContext(), app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                    app.animated = false;
                                }
                                refreshAdapter();
                                // Restoring the label re-arms the guard in onClick, which only
                                // starts a load while the text reads loadmore.
                                loadText.setText(app.getString(R.string.loadmore));
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorHandler.onFailure(0, 0, "");
                }
            }
        });
    }

    /**
     * Starts a new search from the input text. It clears the old results and paging state before
     * sending the first request.
     */
    private void search() {
        // Empty input shows an alert and sends nothing.
        if (nameInput.getText().toString().equals("")) {
            Toast.makeText(getContext(), app.getString(R.string.guide_ypage_alert_notnull), Toast.LENGTH_SHORT).show();
            return;
        }
        final String name = nameInput.getText().toString();
        JSONObject query = new JSONObject();
        try {
            // The same string goes under both keys. For example, input "cafe" produces
            // {"title":"cafe","address":"cafe"}.
            query.put("title", name);
            query.put("address", name);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), app.getString(R.string.fail_unknow), Toast.LENGTH_SHORT).show();
            return;
        }
        queryJson = query.toString();
        // Both buttons are disabled and the small one is dimmed until the response or a failure
        // calls resetSearchButtons.
        searchButton.setEnabled(false);
        searchButton.setText(app.getString(R.string.guide_ypage_notice_lookup));
        smallSearchButton.setEnabled(false);
        smallSearchButton.setAlpha(0.6f);

        // Before the first load the large button already carries the lookup label, so the notice
        // is added only on later searches.
        if (!firstLoad) {
            noticeContainer.removeAllViews();
            TextView noticeText = (TextView) noticeView.findViewById(R.id.load_text);
            noticeText.setText(app.getString(R.string.guide_ypage_notice_lookup));
            noticeContainer.addView(noticeView);
        }
        // Arms one toast, either a failure toast or a "nothing more" toast, for this search.
        app.animated = true;
        // Resets the cursor and bumps searchId. Clearing items and refreshing the adapter empties
        // the list at once while the request runs.
        checkId = 0;
        searchId++;
        items.clear();
        refreshAdapter();
        (new GongGongApi(app)).getYellowPages(queryJson, String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int state_code, int code, String callback_data) {
                errorHandler.onFailure(state_code, code, callback_data);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataJson = response.getJSONArray("data");
                    // The cursor and the new list are stored here on the callback thread. The
                    // views are changed only inside the posted runnable.
                    checkId = Integer.parseInt(response.getString("checkID"));
                    items = (new GuideItemParser(dataJson)).getItems();

                    // Posting to the root view runs the UI work on the main thread. If rootView is
                    // null, that work is skipped.
                    if (rootView != null)
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                noticeContainer.removeAllViews();
                                listView.removeFooterView(footerView);
                                if (firstLoad) {
                                    smallSearchButton.setVisibility(View.VISIBLE);
                                    searchButton.setVisibility(View.GONE);
                                    firstLoad = false;
                                }
                                // Twenty results count as a full page and show the load-more
                                // footer. Zero results show the "nothing found" notice. One to
                                // nineteen results show neither.
                                if (items.size() >= 20) {
                                    loadText.setText(app.getString(R.string.loadmore));
                                    listView.addFooterView(footerView);
                                } else if (items.size() == 0) {
                                    noticeContainer.removeAllViews();
                                    TextView noticeText = (TextView) noticeView.findViewById(R.id.load_text);
                                    noticeText.setText(app.getString(R.string.nothing_guide_ypage));
                                    noticeContainer.addView(noticeView);
                                }

                                // Pushes a fresh copy of the replaced items to the adapter, then
                                // restores the footer label and the buttons.
                                refreshAdapter();
                                loadText.setText(app.getString(R.string.loadmore));
                                resetSearchButtons();
                            }
                        });
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorHandler.onFailure(0, 0, "");
                }
            }
        });
    }

    /**
     * Binds views once the host activity exists. onResume binds again later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_ypage_lookup_button:
            case R.id.guide_ypage_lookup_smallbutton:
                search();
                break;
            case R.id.load_item:
                // Compares the label so that taps made while the text reads "loading" are ignored.
                // The label is switched before the request starts.
                if (loadText.getText().equals(app.getString(R.string.loadmore))) {
                    loadText.setText(app.getString(R.string.loading));
                    loadMore();
                }
                break;
        }
    }

    /**
     * Caches the application object and inflates a new root. firstLoad is reset so the new view
     * starts in its initial button layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong) (getActivity().getApplication());
        rootView = inflater.inflate(R.layout.fragment_guide_ypage, container, false);
        firstLoad = true;
        return rootView;
    }

    /**
     * Binds before super.onResume. When the list view is the same one, the existing notice and
     * footer are kept.
     */
    @Override
    public void onResume() {
        bindViews();
        super.onResume();
    }

    /**
     * Row views cached in each convertView's tag so that recycled rows skip the findViewById
     * lookups.
     */
    public final class ViewHolder {
        public TextView nameView;
        public TextView locationView;
        public TextView telView;
        public View itemView;
    }

    /**
     * List adapter backed by a private clone of the result list. It renders name, location and
     * phone for each row.
     */
    public class ResultAdapter extends BaseAdapter {
        private ArrayList<GuideItem> data;

        public ResultAdapter(ArrayList<GuideItem> data) {
            // Cloning keeps the adapter's list separate from the fragment's items until updateList
            // is called.
            this.data = (ArrayList<GuideItem>) data.clone();
        }

        public void updateList(ArrayList<GuideItem> list) {
            // Replaces the copy rather than sharing it, so later changes to items stay out of the
            // list until this call runs on the UI thread.
            data = (ArrayList<GuideItem>) list.clone();
            notifyDataSetChanged();
        }

        @Override

        public int getCount() {
            return data.size();
        }

        /**
         * Returns null for every position. getView reads each row directly from data instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // New rows are inflated and themed with the app typeface once. Recycled rows reuse
            // their holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.style_guide_ypage_list, null);
                ThemeApplier.apply(convertView, app.typeface);

                holder.nameView = (TextView) convertView.findViewById(R.id.guide_ypage_name);
                holder.locationView = (TextView) convertView.findViewById(R.id.guide_ypage_location);
                holder.telView = (TextView) convertView.findViewById(R.id.guide_ypage_tel);
                holder.itemView = convertView.findViewById(R.id.guide_ypage_list_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GuideItem item = data.get(position);
            holder.nameView.setText(item.title);
            holder.locationView.setText(item.address);
            holder.telView.setText(item.phone);
            // Listeners are set again on every bind so that a recycled row acts on the item it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) getActivity()).openLocationDialog(item.title, item.address, item.phone, item.latitude, item.longitude);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Arguments are passed in the order name, tel, location that showCopyMenu
                    // expects.
                    showCopyMenu(v, item.title, item.phone, item.address);
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Only delegates to BaseAdapter, which tells the list view to redraw from data.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
