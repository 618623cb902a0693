/*
 * Runs the radio screen: one activity that swaps three fragments in a single container, shows a
 * mini player bar and a slide-up playlist panel. All playback data lives in the app-wide radio
 * service state, which this class reads and edits directly. The service pushes progress through a
 * PlaybackListener, and the bar repaints only what changed since the last call. Navigation is a
 * stack of Runnables that each re-open a screen. onCreate binds views once; each onResume rebinds
 * them and then either runs the storage permission check, which opens the main fragment, or
 * replays the screen that was last shown.
 */
package com.soldelix.gonggong.Activity.Radio;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.Activity.Radio.Fragment.Author;
import com.soldelix.gonggong.Activity.Radio.Fragment.List;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragmentActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.model.RadioProgram;
import com.soldelix.gonggong.radio.PlaybackListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends GongGongFragmentActivity {
    /**
     * Fragments are created on first use and then kept, so switching screens only hides and shows
     * them and keeps their state.
     */
    private Fragment mainFragment = null;
    private Fragment listFragment = null;
    private Fragment authorFragment = null;
    /**
     * Values seen on the previous progress callback, so onProgress repaints a part only when it
     * differs. lastLooping starts true, so the first callback with loading off still clears the
     * animation.
     */
    private RadioProgram lastTrack = null;
    private boolean lastPlaying = false;
    private boolean lastLooping = true;
    /**
     * The screen currently shown, as a Runnable that re-opens it. Each activeX call pushes the
     * previous value onto lastNavigation before replacing it.
     */
    private Runnable pendingNavigation;
    private boolean permissionPending = true;

    /**
     * Back stack of earlier screens; activityGoback pops and runs the last entry.
     */
    public ArrayList<Runnable> lastNavigation = new ArrayList<>();

    private PlaybackListener playbackListener;
    private GongGong app;

    private Button playButton;
    private Button nextButton;
    private Button playlistButton;
    private RoundedImageView logoView;
    private TextView titleView;
    private TextView authorView;
    private SeekBar progressBar;

    /**
     * Hides each fragment that exists, so that showing one afterwards leaves exactly that one
     * visible.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (mainFragment != null) transaction.hide(mainFragment);
        if (listFragment != null) transaction.hide(listFragment);
        if (authorFragment != null) transaction.hide(authorFragment);
    }

    /**
     * Opens the main fragment first, so the screen has content whether or not the request below is
     * shown.
     */
    private void checkPermissions() {
        activeMain();
        // Cleared here so onResume replays pendingNavigation instead of checking again.
        permissionPending = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // Counts the permissions for which the check returns false. When that holds for both,
            // the system request is made at once; any other mix, as after a denial, shows the
            // no-permission toast first and then makes the request.
            int blockPermissionCount = 0;
            for (int i = 0; i < permissions.length; i++) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    blockPermissionCount++;
            }

            // The toast is skipped only when both checks returned false.
            if (blockPermissionCount != permissions.length)
                Toast.makeText(app, app.getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
            // Request code 0; onRequestPermissionsResult does not look at the code.
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    /**
     * Called from onCreate and again from each onResume. It rewires listeners, shows or hides the
     * bar from the service state, and registers a fresh progress listener.
     */
    private void bindViews() {
        findViewById(R.id.radio_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(Main.this, Play.class);
            }
        });

        // Runs before the player views below are assigned, so on the first call showPlayer only
        // sets the bar's visibility and margin.
        if (app.radioService.state.isPlaying)
            showPlayer();
        else
            hidePlayer();

        playButton = (Button) findViewById(R.id.radio_player_play);
        nextButton = (Button) findViewById(R.id.radio_player_next);
        logoView = (RoundedImageView) findViewById(R.id.radio_player_logo);
        titleView = (TextView) findViewById(R.id.radio_player_title);
        authorView = (TextView) findViewById(R.id.radio_player_author);
        progressBar = (SeekBar) findViewById(R.id.radio_player_progress);

        // Posts its work to the UI thread, so the service may call it from any thread.
        playbackListener = new PlaybackListener() {
            @Override
            public void onProgress(final RadioProgram track, final int finished, final int total, final long bufferFinished, final long bufferTotal) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null track leaves the bar and the last-seen values untouched.
                        if (track == null) return;

                        // Title, author and cover are reloaded only when the track id changes and
                        // the service has a program list and a current index.
                        if ((lastTrack == null || track.id != lastTrack.id)
                                && app.radioService.state.programs != null && app.radioService.state.playingIndex > -1) {
                            titleView.setText(track.title);
                            authorView.setText(track.author);
                            Picasso.with(getBaseContext()).load(track.cover).centerCrop().fit().into(logoView);

                            playButton.setText(app.radioService.state.isPlaying ? app.getString(R.string.icon_control_pause)
                                    : app.getString(R.string.icon_control_play));
                        }

                        // The play/pause icon follows the service flag whenever that flag or the
                        // track changes. This also corrects the icon that togglePlayback set in
                        // advance.
                        if (app.radioService.state.isPlaying != lastPlaying || lastTrack == null || track.id != lastTrack.id)
                            playButton.setText(app.radioService.state.isPlaying ? app.getString(R.string.icon_control_pause)
                                    : app.getString(R.string.icon_control_play));

                        // Loading is shown as a pulsing progress bar. It fades between alpha 1.0
                        // and 0.4 over 1200 ms, reversing on each repeat, with an effectively
                        // endless repeat count.
                        if (app.radioService.state.isLoading != lastLooping || lastTrack == null || track.id != lastTrack.id) {
                            if (app.radioService.state.isLoading) {
                                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.4f);
                                anim.setDuration(1200);
                                anim.setRepeatCount(Integer.MAX_VALUE);
                                anim.setRepeatMode(AlphaAnimation.REVERSE);
                                progressBar.setAnimation(anim);
                            } else {
                                progressBar.clearAnimation();
                            }
                        }
                        // Percent of the track played, rounded down. For example, finished 30 of
                        // total 120 gives floor(3000 / 120) = 25.
                        int progress = (int) Math.floor((double) finished * 100 / total);
                        progressBar.setProgress(progress);

                        // The same calculation on buffered bytes drives the secondary progress:
                        // 512 of 2048 gives 25.
                        progress = (int) Math.floor((double) bufferFinished * 100 / bufferTotal);
                        progressBar.setSecondaryProgress(progress);

                        // Saved only after all comparisons, so the next call compares against this
                        // one.
                        lastTrack = track;
                        lastPlaying = app.radioService.state.isPlaying;
                        lastLooping = app.radioService.state.isLoading;
                    }
                });
            }
        };

        // The state holds a single listener slot, so this replaces any listener registered
        // earlier, including the one from the previous bindViews call.
        app.radioService.state.downloadListener = playbackListener;

        playButton.setText(app.radioService.state.isPlaying ? app.getString(R.string.icon_control_pause)
                : app.getString(R.string.icon_control_play));
        playButton.setOnTouchListener(ThemeTouch.getTouchListener(playButton.getAlpha()));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        nextButton.setOnTouchListener(ThemeTouch.getTouchListener(nextButton.getAlpha()));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.radioService.playNext();
            }
        });

        playlistButton = (Button) findViewById(R.id.radio_player_playlist);
        playlistButton.setOnTouchListener(ThemeTouch.getTouchListener(playlistButton.getAlpha()));
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlayList();
            }
        });

        findViewById(R.id.radio_shadowcover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePlayList();
            }
        });
    }

    /**
     * Sets the icon before calling the service so the button reacts at once. The next progress
     * callback sees the changed flag and sets the icon again from the service state.
     */
    private void togglePlayback() {
        if (app.radioService.state.isPlaying) {
            playButton.setText(app.getString(R.string.icon_control_play));
            app.radioService.pause();
        } else {
            playButton.setText(app.getString(R.string.icon_control_pause));
            app.radioService.play();
        }
    }

    /**
     * Pushes the current screen, shows the author fragment (adding it on first use), then records
     * itself as current.
     */
    public void activeAuthor() {
        if (pendingNavigation != null) {
            lastNavigation.add(pendingNavigation);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(transaction);

        // The fragment is added only once; later calls just show it.
        if (authorFragment == null) {
            authorFragment = new Author();
            transaction.add(R.id.radio_fragment, authorFragment);
        }

        transaction.show(authorFragment);
        transaction.commit();

        pendingNavigation = new Runnable() {
            @Override
            public void run() {
                activeAuthor();
            }
        };
    }

    /**
     * Same push, show and record steps as activeAuthor, for the list fragment.
     */
    public void activeList() {
        if (pendingNavigation != null) {
            lastNavigation.add(pendingNavigation);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(transaction);

        if (listFragment == null) {
            listFragment = new List();
            transaction.add(R.id.radio_fragment, listFragment);
        }

        transaction.show(listFragment);
        transaction.commit();

        pendingNavigation = new Runnable() {
            @Override
            public void run() {
                activeList();
            }
        };
    }

    /**
     * Same pattern for the main fragment. It is also the screen that checkPermissions opens.
     */
    public void activeMain() {
        if (pendingNavigation != null) {
            lastNavigation.add(pendingNavigation);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(transaction);

        if (mainFragment == null) {
            mainFragment = new com.soldelix.gonggong.Activity.Radio.Fragment.Main.Main();
            transaction.add(R.id.radio_fragment, mainFragment);
        }

        transaction.show(mainFragment);
        transaction.commit();

        pendingNavigation = new Runnable() {
            @Override
            public void run() {
                activeMain();
            }
        };
    }

    /**
     * Clearing pendingNavigation before running the popped entry stops that call from pushing the
     * screen being left. For example, after main → list → author the stack is [main, list]; back
     * pops list and leaves [main] with list current.
     */
    public void activityGoback() {
        if (lastNavigation.size() > 0) {
            pendingNavigation = null;
            Runnable run = lastNavigation.get(lastNavigation.size() - 1);
            lastNavigation.remove(lastNavigation.size() - 1);
            run.run();
        }
    }

    /**
     * Read by onBackPressed to decide whether back closes the panel first.
     */
    private boolean playListVisible = false;

    /**
     * Slides the panel down by the radio_playlist dimension and fades the cover out, both over 150
     * ms.
     */
    public void hidePlayList() {
        playListVisible = false;
        ObjectAnimator.ofFloat(findViewById(R.id.radio_playlist), "translationY", new float[]{0, app.getResources().getDimension(R.dimen.radio_playlist)})
                .setDuration(150)
                .start();

        ObjectAnimator.ofFloat(findViewById(R.id.radio_shadowcover), "alpha", new float[]{1, 0})
                .setDuration(150)
                .start();

        // The cover can only be set to GONE after its fade finishes, so a one-shot Timer waits the
        // same 150 ms. The change is posted to the UI thread because the task runs on the timer's
        // thread, and cancel ends that thread.
        final Timer t = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.radio_shadowcover).setVisibility(View.GONE);
                    }
                });
                t.cancel();
            }
        };
        t.schedule(timerTask, 150);
    }

    /**
     * The bar is made INVISIBLE and the fragment's bottom margin is reset to 0, so the content
     * fills the space the bar used.
     */
    public void hidePlayer() {
        ((LinearLayout) findViewById(R.id.radio_player)).setVisibility(View.INVISIBLE);
        FrameLayout fragment = (FrameLayout) findViewById(R.id.radio_fragment);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        fragment.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        if (playListVisible) {
            hidePlayList();
        } else {
            if (lastNavigation.size() > 0) {
                activityGoback();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle instance) {
        // app and useSkin are set before super.onCreate, so they are already in place while the
        // base class's onCreate runs.
        app = (GongGong) getApplication();
        useSkin = false;
        super.onCreate(instance);
        setContentView(R.layout.activity_radio);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        app.radioService.state.downloadListener = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int acceptCount = 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                acceptCount++;
        }

        if (acceptCount != grantResults.length)
            Toast.makeText(app, app.getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        if (app.radioService != null)
            app.radioService.refreshNotification();

        AppUtils.setStatusBarColor(this, R.color.colorGongGongRadioDark);
        bindViews();
        lastTrack = null;

        if (permissionPending) {
            checkPermissions();
        } else {
            // Cleared before running, so the re-opened screen does not push itself onto the stack
            // a second time.
            Runnable run = pendingNavigation;
            pendingNavigation = null;
            run.run();
        }

        // The bar is shown whenever the service has a current index, even if bindViews hid it
        // because playback is paused.
        if (app.radioService.state.playingIndex > -1)
            showPlayer();

        super.onResume();
    }

    /**
     * Drops the main and list fragments so they are rebuilt; the author fragment is kept. Setting
     * permissionPending and calling checkPermissions then opens a new main fragment through
     * activeMain.
     */
    public void refreshFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (mainFragment != null) {
            transaction.remove(mainFragment);
            mainFragment = null;
        }

        if (listFragment != null) {
            transaction.remove(listFragment);
            listFragment = null;
        }

        transaction.commit();
        permissionPending = true;
        checkPermissions();
    }

    /**
     * A new adapter over the service's own program list is built on each opening, and the list
     * scrolls to the playing entry.
     */
    public void showPlayList() {
        playListVisible = true;
        TextView listTitle = (TextView) findViewById(R.id.radio_playlist_title);
        listTitle.setText(app.getString(R.string.radio_playlist) + " " + "(" + app.radioService.state.programs.size() + ")");

        ListView listView = (ListView) findViewById(R.id.radio_playlist_list);
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(app.radioService.state.programs);
        listView.setAdapter(playlistAdapter);
        listView.setSelection(app.radioService.state.playingIndex);

        findViewById(R.id.radio_shadowcover).setVisibility(View.VISIBLE);
        // Alpha is set to 0 right after making the cover visible, so it fades in over 250 ms
        // instead of appearing at full opacity.
        findViewById(R.id.radio_shadowcover).setAlpha(0);

        // Slides the panel up from the radio_playlist offset to its resting place, while the cover
        // fades in.
        ObjectAnimator.ofFloat(findViewById(R.id.radio_playlist), "translationY", new float[]{app.getResources().getDimension(R.dimen.radio_playlist), 0})
                .setDuration(250)
                .start();

        ObjectAnimator.ofFloat(findViewById(R.id.radio_shadowcover), "alpha", new float[]{0, 1})
                .setDuration(250)
                .start();
    }

    /**
     * The bottom margin is set to the player height so the fragment content ends above the bar
     * rather than under it. The bar's text is then filled from the current program.
     */
    public void showPlayer() {
        ((LinearLayout) findViewById(R.id.radio_player)).setVisibility(View.VISIBLE);
        FrameLayout fragment = (FrameLayout) findViewById(R.id.radio_fragment);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment.getLayoutParams();
        params.setMargins(0, 0, 0, (int) app.getResources().getDimension(R.dimen.radio_player_height));
        fragment.setLayoutParams(params);

        // The player views are not bound yet on the first call from bindViews
        if (app.radioService.state.programs != null && app.radioService.state.playingIndex > -1 && titleView != null && authorView != null) {
            RadioProgram program = app.radioService.state.programs.get(app.radioService.state.playingIndex);
            titleView.setText(program.title);
            authorView.setText(program.author);
            Picasso.with(getBaseContext()).load(program.cover).centerCrop().fit().into(logoView);

            playButton.setText(app.radioService.state.isPlaying ? app.getString(R.string.icon_control_pause)
                    : app.getString(R.string.icon_control_play));
        }
    }

    /**
     * Rows read and remove entries in the service's program list and compare positions against
     * playingIndex.
     */
    class PlaylistAdapter extends BaseAdapter {
        private ArrayList<RadioProgram> items;

        public PlaylistAdapter(ArrayList<RadioProgram> items) {
            // Stores the list passed in. showPlayList passes the player's own programs, so
            // removeItem edits the playback list itself, and the title count below reads the new
            // size.
            this.items = items;
        }

        /**
         * Keeps playingIndex on the same program after a removal. For example, with playingIndex
         * 3, removing position 1 makes it 2; removing position 5 leaves it at 3.
         */
        public void removeItem(int position) {
            items.remove(position);
            if (position < app.radioService.state.playingIndex)
                app.radioService.state.playingIndex--;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Uses the holder pattern: only new rows are inflated and themed; recycled rows take their
         * views from the tag. Colors, text and listeners are set again on every bind because the
         * position changes with reuse.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PlaylistItemHolder holder;
            View view;
            if (convertView == null) {
                holder = new PlaylistItemHolder();
                view = View.inflate(getBaseContext(), R.layout.style_radio_playlist_list, null);
                ThemeApplier.apply(view, app.typeface);
                holder.titleView = (TextView) view.findViewById(R.id.radio_playlist_list_title);
                holder.authorView = (TextView) view.findViewById(R.id.radio_playlist_list_author);
                holder.itemLayout = (LinearLayout) view.findViewById(R.id.radio_playlist_item);
                holder.closeButton = (Button) view.findViewById(R.id.radio_playlist_list_close);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PlaylistItemHolder) view.getTag();
            }

            // The playing entry gets the radio accent color; the others get the normal title
            // color.
            if (app.radioService.state.playingIndex == position)
                holder.titleView.setTextColor(app.getResources().getColor(R.color.colorGongGongRadio));
            else
                holder.titleView.setTextColor(app.getResources().getColor(R.color.colorGongGongCardTitleTextPrimary));

            RadioProgram program = items.get(position);
            holder.titleView.setText(program.title);
            holder.authorView.setText(program.author);
            // The close button is hidden on the playing entry, so the row that is playing cannot
            // be removed here.
            holder.closeButton.setVisibility(position == app.radioService.state.playingIndex ? View.GONE : View.VISIBLE);
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After removal the list redraws and the panel title is refreshed with the new
                    // size of the shared list.
                    removeItem(position);
                    notifyDataSetChanged();
                    TextView listTitle = (TextView) findViewById(R.id.radio_playlist_title);
                    listTitle.setText(app.getString(R.string.radio_playlist) + " " + "(" + app.radioService.state.programs.size() + ")");
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // playingIndex is set to the tapped position before the branch, so the service
                    // reads the new index when it reloads.
                    int lastIndex = app.radioService.state.playingIndex;
                    app.radioService.state.playingIndex = position;

                    Thread delay = null;

                    // For a different entry, the panel closes, and after a 300 ms pause on a
                    // background thread the UI thread reloads, starts playback and opens the Play
                    // screen. The pause is longer than the 150 ms close animation.
                    if (lastIndex != position) {
                        hidePlayList();
                        delay = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.radioService.reloadAndPlay(true);
                                        AppUtils.startActivity(Main.this, Play.class);
                                    }
                                });
                            }
                        });
                    } else if (lastIndex == position) {
                        hidePlayList();
                        delay = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.startActivity(Main.this, Play.class);
                                    }
                                });
                            }
                        });
                    } else return;

                    delay.start();
                }
            });

            return view;
        }
    }

    /**
     * Caches one row's views in its tag so recycled rows skip findViewById.
     */
    class PlaylistItemHolder {
        public TextView titleView;
        public TextView authorView;
        public LinearLayout itemLayout;
        public Button closeButton;
    }
}
