/*
 * Shows the radio download queue and lets the user pause, resume, play or delete each entry. The
 * list is bound directly to app.radio.state.downloads, so the adapter reads the same maps that the
 * download code updates. A Timer ticks every 500 ms, and refreshEmptyState posts to the UI thread
 * to toggle the empty notice and re-notify the adapter, which repaints progress and speed. Each
 * entry's map also holds row UI state under "_open" and "_scroll" for its sliding scroller.
 * Deletion goes through a dialog that removes the entry from storage and from the shared list, and
 * onDestroy cancels the timer.
 */
package com.soldelix.gonggong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Radio_Download extends Activity {
    private GongGong app;
    private View emptyView;
    /**
     * Starts as an empty list, but initViews replaces it with the shared downloads list before the
     * adapter exists, so the adapter wraps that same list and removals here show up in getCount.
     */
    private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private RadioDownloadAdapter adapter = null;
    private Timer timer;
    private ListView listView;

    /**
     * Creates and attaches the adapter on the first call and only notifies it afterwards; listView
     * must already be looked up, which initViews does before its first call.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new RadioDownloadAdapter(items);
            listView.setAdapter(adapter);
        }
    }
    /**
     * Both buttons remove the entry from the list by the position captured when the row was bound;
     * the delete button passes true to removeDownload and the keep-local button passes false.
     */
    private void confirmDelete(final String pid, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Radio_Download.this);
        builder.setTitle(app.getString(R.string.radio_notice_delete_title));
        builder.setMessage(app.getString(R.string.radio_notice_delete));
        builder.setPositiveButton(app.getString(R.string.radio_delete), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                app.storage.removeDownload(pid, true);
                items.remove(position);
                // Re-notifies the adapter so the removed row disappears, and shows the notice if
                // that was the last entry.
                refreshEmptyState();
            }
        });
        builder.setNegativeButton(app.getString(R.string.radio_keeplocal), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                app.storage.removeDownload(pid, false);
                items.remove(position);
                refreshEmptyState();
            }
        });
        AlertDialog noticeLogin = builder.create();
        noticeLogin.show();
    }
    /**
     * On KitKat and later the status bar becomes translucent, so the header is padded down by the
     * status bar height to keep its content below the bar; onResume calls this each time.
     */
    private void applyImmersiveHeader() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout header = (LinearLayout) findViewById(R.id.activity_header);
            header.setPadding(0, AppUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }
    /**
     * Called from the Timer thread and after deletes; runOnUiThread moves the view changes onto
     * the UI thread.
     */
    private void refreshEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The notice is removed first on every tick so repeated ticks never stack more
                // than one copy of it.
                listView.removeHeaderView(emptyView);
                if(items.size() ==0) {
                    // The adapter is detached around addHeaderView because ListView before KitKat
                    // refuses a header once an adapter is set.
                    listView.setAdapter(null);
                    listView.addHeaderView(emptyView);
                    listView.setAdapter(adapter);
                    // No divider while only the notice shows; one-pixel dividers once rows exist.
                    listView.setDividerHeight(0);
                } else {
                    listView.setDividerHeight(1);
                }
                updateAdapter();
            }
        });
    }
    private void initViews() {
        listView = (ListView) findViewById(R.id.radio_download_list);
        findViewById(R.id.radio_download_back).setOnTouchListener(TouchFeedback.create());
        findViewById(R.id.radio_download_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        emptyView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        TextView noticeText = (TextView) emptyView.findViewById(R.id.load_text);
        noticeText.setText(app.getString(R.string.nothing_radio_download));

        // Swapped in before updateAdapter so the adapter is built around the live shared list
        // rather than the empty initial one.
        items = app.radio.state.downloads;
        updateAdapter();
        // Entries in the shared list may still reference scrollers through "_scroll" from an
        // earlier visit; this closes them so rows start shut.
        adapter.refreshScrollers();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_download);
        initViews();
        // Poll the download list to keep progress and speed up to date
        timer = new Timer();
        // Zero delay and a 500 ms period give one refresh at once and then two per second, each
        // run on the timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshEmptyState();
            }
        }, 0, 500);
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks from this activity's timer.
        timer.cancel();
        super.onDestroy();
        // Clears the translucent status flag that applyImmersiveHeader set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onResume() {
        // Records this activity's simple class name in app.currentActivity.
        app.currentActivity = getClass().getSimpleName();
        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadioDark);
        applyImmersiveHeader();
        super.onResume();
    }

    /**
     * Caches a row's subviews and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    class DownloadViewHolder {
        public TextView title;
        public TextView speed;
        public ImageView status;
        public ProgressBar progress;
        public ImageView done;
        public LinearLayout item;
        public Button delete;
        public Widget_SlidingListScroller scroller;
    }

    /**
     * Reads each entry's "pid", "title", "progress" (an int, where 100 counts as finished),
     * "speed", "length", "status" (a Boolean, true while downloading) and "loaded" (a long).
     */
    class RadioDownloadAdapter extends BaseAdapter {
        private ArrayList<Map<String, Object>> items;
        public RadioDownloadAdapter(ArrayList<Map<String, Object>> items) {
            this.items = items;
        }
        /**
         * Entries that have never been bound to a row have no "_scroll" value and are skipped.
         */
        public void refreshScrollers() {
            for(int i = 0; i < items.size(); i++) {
                if(items.get(i).get("_scroll") != null) {
                    ((Widget_SlidingListScroller)items.get(i).get("_scroll")).close();
                }
            }
        }
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Rows are read by position from items, so getItem and getItemId are left as null and 0.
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
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DownloadViewHolder holder;
            if(convertView == null) {
                holder          = new DownloadViewHolder();
                convertView     = View.inflate(getBaseContext(), R.layout.style_radio_download, null);
                holder.title    = (TextView) convertView.findViewById(R.id.radio_download_title);
                holder.speed    = (TextView) convertView.findViewById(R.id.radio_download_speed);
                holder.done     = (ImageView) convertView.findViewById(R.id.radio_download_ok);
                holder.status   = (ImageView) convertView.findViewById(R.id.radio_download_status);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.radio_download_progress);
                holder.item     = (LinearLayout) convertView.findViewById(R.id.radio_download_item);
                holder.delete   = (Button) convertView.findViewById(R.id.radio_download_delete);
                holder.scroller = (Widget_SlidingListScroller) convertView.findViewById(R.id.radio_download_list_scroll);
                convertView.setTag(holder);
            } else {
                holder          = (DownloadViewHolder) convertView.getTag();
            }

            // A new entry gets "_open" set to false so its scroller starts closed; an existing
            // value is kept, so the open state survives rebinds.
            if(!items.get(position).containsKey("_open")) {
                items.get(position).put("_open", false);
            }
            // The map keeps a reference back to the scroller under "_scroll" so
            // refreshScrollers can close it. This binding is redone each time a view is bound
            // to a position.
            holder.scroller.setData(items,position,"_open","_scroll");
            items.get(position).put("_scroll", holder.scroller);
            // Runs after setData and after the map points at this scroller, so it works on this
            // position's entry even when the view is recycled.
            holder.scroller.restoreState();
            // Finds the task by pid in the shared downloads, then finds the stored JSON entry
            // under "radio" whose audio id equals that pid. Status is flipped only when both are
            // found. Example: a paused task with loaded 0 becomes status true with the pause icon,
            // and startDownload is called; with loaded 2048 only the flag and icon change.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pid = (String)items.get(position).get("pid");
                    try {
                        Map<String, Object> task = null;
                        for(int i = 0; i < app.radio.state.downloads.size(); i ++) {
                            if(app.radio.state.downloads.get(i).get("pid").equals(pid)) {
                                task = app.radio.state.downloads.get(i);
                                break;
                            }
                        }
                        if(task != null) {
                            JSONObject cacheObject = new JSONObject(app.storage.getDownloads());
                            JSONArray array = cacheObject.getJSONArray("radio");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                if (item.getJSONObject("audio").getString("id").equals(pid)) {
                                    if((Boolean)task.get("status")) {
                                        task.put("status", false);
                                        holder.status.setImageResource(R.drawable.download_play);
                                    } else {
                                        task.put("status", true);
                                        holder.status.setImageResource(R.drawable.download_pause);
                                        if(((long)task.get("loaded")) == 0) {
                                            app.radio.startDownload(item, false);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // A finished row hides the status button and makes the whole row play the downloaded
            // file and open the player.
            if((int)items.get(position).get("progress") == 100) {
                holder.done.setVisibility(View.VISIBLE);
                holder.status.setVisibility(View.GONE);
                holder.speed.setText("已完成");
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.radio.playDownloaded((String)items.get(position).get("pid"));
                        AppUtils.openActivity(Activity_Radio_Download.this,Activity_Radio_Play.class);
                    }
                });
            } else {
                holder.done.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                // Removes any click listener left on a recycled view from a finished row.
                holder.item.setOnClickListener(null);
                // Speed and length are parsed from their string form, so any numeric type stored
                // in the map works. Example: speed 1024 and length 5242880 give the formatted
                // speed, two spaces, then the formatted size.
                holder.speed.setText(AppUtils.formatSpeed(Long.parseLong(items.get(position).get("speed").toString())) + "  " + AppUtils.formatSize(Long.parseLong(items.get(position).get("length").toString())));
                // A paused entry shows the play icon and replaces the speed text with the paused
                // text.
                if((Boolean)items.get(position).get("status")) {
                    holder.status.setImageResource(R.drawable.download_pause);
                } else {
                    holder.status.setImageResource(R.drawable.download_play);
                    holder.speed.setText("暂停下载");
                }
            }
            holder.progress.setProgress((int)items.get(position).get("progress"));
            holder.title.setText((String)items.get(position).get("title"));
            // Closes every open scroller before the dialog shows, so no row stays slid open behind
            // it.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pid = (String)items.get(position).get("pid");
                    refreshScrollers();
                    confirmDelete(pid, position);
                }
            });
            return convertView;
        }
    }
}
