/*
 * Lists the radio downloads by binding straight to the service's state.playlist: initViews makes
 * items that same list object. DownloadAdapter builds each row with progress, speed, a
 * pause/resume toggle and delete. Pause/resume flips the downloading flag, and the service is
 * asked to download only when nothing has loaded yet. A Timer started in onCreate calls
 * refreshList each second, which posts to the UI thread, swaps the empty-list header in or out and
 * notifies the adapter. Deleting asks whether to keep the local file, then removes the entry from
 * settings and from the shared list.
 */
package com.soldelix.gonggong.Activity.Radio;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.model.RadioProgram;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Download manager screen. It shows the radio service's download list (state.playlist) and redraws it every second.
 */
public class Download extends GongGongActivity {
    private GongGong app;
    /**
     * This empty list is replaced in initViews by the service's list, so a removal here also
     * changes the service's state.
     */
    private ArrayList<RadioProgram> items = new ArrayList<>();
    /**
     * A holder caches each row's child views in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    class DownloadViewHolder {
        public TextView titleView;
        public TextView speedView;
        public TextView okView;
        public Button statusButton;
        public ProgressBar progressBar;
        public View itemView;
        public Button deleteButton;
    }
    class DownloadAdapter extends BaseAdapter {
        /**
         * The adapter keeps the list it was given. refreshAdapter first runs after items points at
         * the service's list, so both refer to the same object.
         */
        private ArrayList<RadioProgram> items;
        public DownloadAdapter(ArrayList<RadioProgram> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem returns null and every id is 0; rows are bound from items by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final DownloadViewHolder holder;
            View convertView = view;
            // Only new rows are inflated and themed. Recycled rows reuse the holder stored in
            // their tag.
            if (convertView == null) {
                holder = new DownloadViewHolder();
                convertView = View.inflate(getBaseContext(), R.layout.style_radio_download, null);
                ThemeApplier.apply(convertView, app.typeface);
                holder.titleView = (TextView) convertView.findViewById(R.id.radio_download_title);
                holder.speedView = (TextView) convertView.findViewById(R.id.radio_download_speed);
                holder.okView = (TextView) convertView.findViewById(R.id.radio_download_ok);
                holder.statusButton = (Button) convertView.findViewById(R.id.radio_download_status);
                holder.progressBar =
                        (ProgressBar) convertView.findViewById(R.id.radio_download_progress);
                holder.itemView = convertView.findViewById(R.id.radio_download_item);
                holder.deleteButton = (Button) convertView.findViewById(R.id.radio_download_delete);
                convertView.setTag(holder);
            } else {
                holder = (DownloadViewHolder) convertView.getTag();
            }
            final RadioProgram radio = items.get(position);
            // The listener is replaced on every bind so a recycled row acts on the program it now
            // shows.
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Find this download in the service's list to toggle its state there
                    int index = -1;
                    // The program is looked up by id in the service's list, and the toggle only
                    // runs if the id is found there.
                    for (int i = 0; i < app.radioService.state.playlist.size(); ++i) {
                        if (app.radioService.state.playlist.get(i).id == radio.id) {
                            index = i;
                            break;
                        }
                    }
                    if (index > -1 && radio != null) {
                        if (radio.downloading) {
                            radio.downloading = false;
                            // set writes the same object back at its own index, so the change made
                            // here is the only change to the list.
                            app.radioService.state.playlist.set(index, radio);
                            holder.statusButton.setText(app.getString(R.string.icon_control_download_start));
                        } else {
                            radio.downloading = true;
                            app.radioService.state.playlist.set(index, radio);
                            holder.statusButton.setText(app.getString(R.string.icon_control_download_pause));
                            // loaded 0 means the download never started, so only then is
                            // the service asked to start it. Otherwise only the downloading flag
                            // changes.
                            if (radio.loaded == 0)
                                app.radioService.download(radio, false);
                        }
                    }
                }
            });
            // A progress of 100 counts as finished. The status button is hidden, a fixed completed
            // label replaces the speed, and tapping the row loads that download into the service
            // and opens Play.
            if (radio.progressPercent == 100) {
                holder.okView.setVisibility(View.VISIBLE);
                holder.statusButton.setVisibility(View.GONE);
                holder.speedView.setText("已完成");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.radioService.loadDownloads(radio.id);
                        AppUtils.startActivity(Download.this, Play.class);
                    }
                });
            } else {
                holder.okView.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.VISIBLE);
                // The row click listener is cleared because a recycled view may still hold the
                // listener from a finished program.
                holder.itemView.setOnClickListener(null);
                // The speed shown is loaded minus lastBytes. For example, loaded 300000 with
                // lastBytes 200000 passes 100000 to formatSpeed.
                holder.speedView.setText(AppUtils.formatSize(radio.length) + "  " + AppUtils.formatSpeed(radio.loaded - radio.lastBytes));
                if (radio.downloading) {
                    holder.statusButton.setText(app.getString(R.string.icon_control_download_pause));
                } else {
                    holder.statusButton.setText(app.getString(R.string.icon_control_download_start));
                    // A paused row replaces the size and speed text with a paused label.
                    holder.speedView.setText("暂停下载");
                }
            }
            holder.progressBar.setProgress(radio.progressPercent);
            holder.titleView.setText(radio.title);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirmDelete finds the entry by id when the user answers, so a list that
                    // shifted between the tap and the answer still loses the right program.
                    confirmDelete(radio.id, position);
                }
            });
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * The first call creates and attaches the adapter. Later calls only notify it.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new DownloadAdapter(items);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Returns the index in items of the first program with that id, or -1 when none matches.
     */
    private int indexOfRadio(int radioId) {
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i).id == radioId) return i;
        return -1;
    }

    private void confirmDelete(final int radioId, final int position) {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(app.getString(R.string.radio_notice_delete_title));
        confirm.setMessage(app.getString(R.string.radio_notice_delete));
        // Delete the local file too, or only drop the entry and keep the file
        confirm.setPositiveButton(app.getString(R.string.radio_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int index = indexOfRadio(radioId);
                // The entry may already be gone by the time the dialog is answered; then nothing
                // is removed.
                if (index < 0) return;
                // The second argument is true here and false in the keep-local button; the list
                // removal that follows is the same in both.
                app.settings.removeRadioDownload(radioId, true);
                // items is the service's state.playlist itself (see initViews), so this also removes
                // the entry from the service's list.
                items.remove(index);
                refreshList();
            }
        });
        confirm.setNegativeButton(app.getString(R.string.radio_keeplocal),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int index = indexOfRadio(radioId);
                        if (index < 0) return;
                        app.settings.removeRadioDownload(radioId, false);
                        items.remove(index);
                        refreshList();
                    }
                });
        confirm.create().show();
    }

    /**
     * From KitKat on, the status bar is translucent, so the header is padded by the status bar's
     * height to keep its content below the bar.
     */
    private void applyStatusBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout header = (LinearLayout) findViewById(R.id.activity_header);
            header.setPadding(0, AppUtils.getStatusBarHeight(getBaseContext()), 0, 0);
        }
    }

    private ListView listView;
    private View backView;
    private View emptyView;
    private DownloadAdapter adapter = null;
    private Timer refreshTimer;
    private void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty header is removed on every tick and added back only while the list is
                // empty, so at most one copy is ever attached.
                listView.removeHeaderView(emptyView);
                if (items.size() == 0)
                {
                    // The adapter is detached around addHeaderView because older ListView versions
                    // accept headers only before an adapter is set.
                    listView.setAdapter(null);
                    listView.addHeaderView(emptyView);
                    listView.setAdapter(adapter);
                    // An empty list shows no divider under the notice; a non-empty list uses a
                    // divider height of 1.
                    listView.setDividerHeight(0);
                }
                else listView.setDividerHeight(1);
                refreshAdapter();
            }
        });
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.radio_download_list);
        backView = findViewById(R.id.radio_download_back);
        backView.setOnTouchListener(ThemeTouch.getTouchListener());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The empty-list notice is inflated once and reused by every refresh.
        emptyView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        ((TextView) emptyView.findViewById(R.id.load_text)).setText(app
                .getString(R.string.nothing_radio_download));
        // Aliasing the service's list lets the one-second refresh show progress the service writes
        // into the same objects.
        items = app.radioService.state.playlist;
        refreshAdapter();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        // useSkin is set before the base onCreate runs.
        useSkin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_download);
        initViews();
        // Refresh the download progress every second
        refreshTimer = new Timer();
        // A first delay of 0 and a period of 1000 ms give an immediate refresh, then one each
        // second on the Timer's thread; refreshList moves the view work to the UI thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshList();
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the refreshes once the screen is destroyed.
        refreshTimer.cancel();
        // The translucent status flag set in applyStatusBarPadding is cleared so it doesn't carry
        // over to the next screen in the same window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onResume() {
        // The color and padding are applied again on every resume, not only on the first.
        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadioDark);
        applyStatusBarPadding();
        super.onResume();
    }
}
