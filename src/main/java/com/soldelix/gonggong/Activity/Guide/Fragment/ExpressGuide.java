/*
 * Lists courier places from the API in a pull-to-refresh list that is paged by a numeric cursor.
 * onActivityCreated binds the views and starts refreshList. That call resets the cursor and
 * replaces the items, then shows a load-more footer when the page has 20 or more entries, or a
 * notice header when it has none. Tapping the footer runs loadMore, which appends the next page,
 * and both requests store the server's checkID as the next cursor. Failures go to a shared
 * callback that stops the spinner and, when the list is empty, shows a fail notice. Tapping a row
 * opens the host Main activity's map dialog, and a long press opens a copy menu.
 */
package com.soldelix.gonggong.Activity.Guide.Fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.MapView;
import com.soldelix.gonggong.Activity.Guide.Main;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.Place;
import com.soldelix.gonggong.model.PlaceList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressGuide extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private GongGong app;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View footerView,emptyView;
    private LinearLayout loadMoreItem;
    private TextView loadMoreText;
    /**
     * Set back to true in every onCreateView, so a recreated view gets the spinner on its first
     * refresh and skips the success toast.
     */
    private boolean firstLoad = true;

    //地图相关
    private MapView mapView = null;
    /**
     * Rebuilt for each view, because initViews nulls it. It holds its own copy of items, so
     * changes to items reach the list only through updateAdapter.
     */
    private ExpressGuideAdapter adapter = null;
    /**
     * The fragment's master list: refreshList replaces it and loadMore appends to it.
     */
    private ArrayList<Place> items = new ArrayList<Place>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_guide_express, container, false);
        firstLoad = true;
        return rootView;
    }
    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.guide_express_swipe);
        refreshLayout.setOnRefreshListener(this);
        // The spinner colour is looked up by resource name through AppUtils.
        refreshLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        listView = (ListView) rootView.findViewById(R.id.guide_express_list);

        // Inflated once per view and added or removed as a list footer depending on the page size;
        // its click area triggers paging.
        footerView = View.inflate(getContext(), R.layout.style_list_load, null);
        loadMoreItem = (LinearLayout) footerView.findViewById(R.id.load_item);
        loadMoreText = (TextView) footerView.findViewById(R.id.load_text);
        loadMoreItem.setOnClickListener(this);

        // Used as a list header rather than ListView's empty view, so its text can switch between
        // the nothing_data and fail_notice strings.
        emptyView = View.inflate(getContext(), R.layout.style_list_notice, null);
        ((TextView) emptyView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));

        // Nulling the adapter makes updateAdapter attach a new one to the freshly inflated list
        // instead of reusing one bound to the old view.
        adapter = null;
        updateAdapter();

    }
    private void showCopyMenu(View targetView,final String title,final String phone,final String location) {
        PopupMenu menu = new PopupMenu(getContext(),targetView);
        menu.getMenuInflater().inflate(R.menu.guide_copy,menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String text;
                switch (item.getItemId()){
                    case R.id.menu_guide_copy_tel:
                        // Concatenating with an empty string turns a null phone into the text
                        // "null" instead of passing null to the clipboard helper.
                        text = ""+phone;
                        AppUtils.copyToClipboard(getContext(),text);
                        Toast.makeText(getContext(), app.getString(R.string.guide_copied_tel), Toast.LENGTH_SHORT).show();
                        return false;
                    case R.id.menu_guide_copy_location:
                        text = ""+location;
                        AppUtils.copyToClipboard(getContext(),text);
                        Toast.makeText(getContext(), app.getString(R.string.guide_copied_location), Toast.LENGTH_SHORT).show();
                        return false;
                    case R.id.menu_guide_copy_all:
                        // Copy-all joins the three values on separate lines, e.g. title "A", phone
                        // "123" and location "B" give "A\n123\nB".
                        text = title + "\n";
                        text += phone + "\n";
                        text += location;
                        AppUtils.copyToClipboard(getContext(),text);
                        Toast.makeText(getContext(), app.getString(R.string.guide_copied_all), Toast.LENGTH_SHORT).show();
                        return false;
                    default:
                        return false;
                }
            }
        });
        menu.show();
    }
    /**
     * Row view holder, kept in each row's tag so recycled rows skip the findViewById lookups.
     */
    public final class ItemHolder {
        public TextView nameView;
        public TextView locationView;
        public TextView telView;
        public View itemView;
    }

    public class ExpressGuideAdapter extends BaseAdapter {
        private ArrayList<Place> items;

        public ExpressGuideAdapter(ArrayList<Place> items) {
            // The clone is shallow: the adapter owns a separate list object, but the Place objects
            // are shared with the fragment.
            this.items = (ArrayList<Place>) items.clone();
        }

        public void setItems(ArrayList<Place> items) {
            this.items = (ArrayList<Place>) items.clone();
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
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            View view;
            if (convertView == null) {
                // 获得ViewHolder对象
                holder = new ItemHolder();
                // 导入布局
                view = View.inflate(getContext(), R.layout.style_guide_express_list, null);
                // The theme typeface is applied only when a row is first inflated; recycled rows
                // keep it from then on.
                ThemeApplier.apply(view, app.typeface);

                holder.nameView = (TextView) view.findViewById(R.id.guide_express_name);
                holder.locationView = (TextView) view.findViewById(R.id.guide_express_location);
                holder.telView = (TextView) view.findViewById(R.id.guide_express_tel);
                holder.itemView = view.findViewById(R.id.guide_express_list_item);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }
            // Both listeners are set again on every bind, so a recycled row acts on the place it
            // now shows, not the one it first held.
            final Place item = items.get(position);
            holder.nameView.setText(item.title);
            holder.locationView.setText(item.address);
            holder.telView.setText(item.phone);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) getActivity()).openLocationDialog(item.title,item.address,item.phone,item.latitude,item.longitude);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCopyMenu(v,item.title,item.phone,item.address);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also open the map dialog.
                    return true;
                }
            });
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before autoRefresh, because the refresh uses refreshLayout, listView
        // and the footer views it creates.
        initViews();
        autoRefresh();
    }
    /**
     * Creates and attaches the adapter once per view; later calls hand it a new copy of items. The divider
     * height goes back to 1 after the failure path set it to 0.
     */
    private void updateAdapter() {
        listView.setDividerHeight(1);
        if (adapter != null) {
            adapter.setItems(items);
        } else {
            listView.setAdapter(adapter = new ExpressGuideAdapter(items));
        }
    }

    /**
     * Paging cursor sent with each request. 0 asks for the first page, and each successful parse
     * replaces it with the server's checkID.
     */
    private int checkId = 0;
    private void loadMore() {
        // Setting the shared flag marks this request as user-started, so its result may toast.
        app.animated = true;
        new GongGongApi(app).getCourierList(String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int code, String message) {
                resultCallback.onFailure(statusCode,code,message);
            }

            @Override
            public void onSuccess(JSONObject data) {
                final ArrayList<Place> places;
                try {
                    // The cursor is stored once the list is parsed, so the next request
                    // continues after this page.
                    int nextId = Integer.parseInt(data.getString("checkID"));
                    JSONArray jsonArray = data.getJSONArray("data");
                    PlaceList pl = new PlaceList(jsonArray);
                    places = pl.getPlaces();
                    checkId = nextId;
                    // The new places are appended to the fragment's list before the UI post; the
                    // adapter sees them only when updateAdapter hands it a fresh copy.
                    for (int i = 0; i < places.size(); i++) {
                        items.add(places.get(i));
                    }
                    if (rootView != null) {
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The footer is removed first so it is never added twice; it is
                                // added back only for a full page.
                                listView.removeFooterView(footerView);
                                // A page of 20 or more suggests more may follow. For example, 20
                                // rows put the footer back with the loadmore text, while 7 rows
                                // leave it off and, if the flag is still set, show the
                                // nothing_load toast.
                                if (places.size() >= 20) {
                                    loadMoreText.setText(app.getString(R.string.loadmore));
                                    listView.addFooterView(footerView);
                                } else {
                                    if (app.animated) {
                                        Toast.makeText(getContext(), app.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
                                    }
                                    app.animated = false;
                                }
                                // The spinner is stopped both for a load-more started by the
                                // footer and for any refresh still showing.
                                AppUtils.stopRefreshing(refreshLayout);
                                updateAdapter();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void refreshList() {
        // Resetting the cursor to 0 makes the request return the first page.
        checkId = 0;
        app.animated = true;
        new GongGongApi(app).getCourierList(String.valueOf(checkId), new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int code, String message) {
                resultCallback.onFailure(statusCode,code,message);
            }

            @Override
            public void onSuccess(JSONObject data) {

                try {
                    checkId = Integer.parseInt(data.getString("checkID"));
                    JSONArray jsonArray = data.getJSONArray("data");
                    PlaceList pl = new PlaceList(jsonArray);
                    // The parsed page replaces the list object outright, dropping any pages loaded
                    // before; the adapter receives a copy in updateAdapter.
                    items = pl.getPlaces();
                    if (rootView != null) {
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.removeFooterView(footerView);
                                // Both extras are removed first so neither is duplicated across
                                // refreshes.
                                listView.removeHeaderView(emptyView);
                                // 20 or more rows add the footer, 0 rows add the notice header
                                // with the nothing_data text, and 1 to 19 rows add neither.
                                if (items.size() >= 20) {
                                    loadMoreText.setText(app.getString(R.string.loadmore));
                                    listView.addFooterView(footerView);
                                } else if (items.size() == 0) {
                                    ((TextView) emptyView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));
                                    listView.addHeaderView(emptyView);
                                }
                                updateAdapter();
                                refreshLayout.setRefreshing(false);
                                // The first successful load returns early, before the success
                                // toast, and leaves app.animated as it was.
                                if (firstLoad) {
                                    firstLoad = false;
                                    return;
                                }
                                if (app.animated) {
                                    Toast.makeText(getContext(),app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                                }
                                app.animated = false;
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onFailure(0, 0, app.getString(R.string.fail_notice));
                }
            }
        });
    }

    private void autoRefresh() {
        // The spinner is started by code only on the first load, because a pull gesture shows its
        // own.
        if (firstLoad) {
            AppUtils.startRefreshing(refreshLayout);
        }
        refreshList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_item:
                // The footer acts only while it reads loadmore; during a load it reads loading, so
                // repeated taps do not start parallel requests.
                if (loadMoreText.getText().equals(app.getString(R.string.loadmore))) {
                    refreshLayout.setRefreshing(true);
                    loadMoreText.setText(app.getString(R.string.loading));
                    loadMore();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapView!=null){
            mapView.onResume();
        }
    }


    @Override
    public void onRefresh() {
        refreshList();
    }
    /**
     * Shared by both requests. Unlike the success paths, the animated flag is cleared here only
     * when a toast is actually shown, which also needs a non-empty message and a visible fragment.
     */
    private ErrorCallback resultCallback = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, int code, final String message) {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated && !message.isEmpty() && isVisible()) {

                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(refreshLayout);
                        // With nothing loaded, the dividers are hidden and the header is re-added
                        // with the fail_notice text; the next success restores the divider in
                        // updateAdapter.
                        if (items.size() == 0) {
                            listView.setDividerHeight(0);
                            listView.removeHeaderView(emptyView);
                            ((TextView) emptyView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
                            listView.addHeaderView(emptyView);

                        }
                        // Resetting the footer text re-arms the load-more tap after a failed page.
                        loadMoreText.setText(app.getString(R.string.loadmore));

                    }
                });

            }
        }
    };
}
