/*
 * Runs the radio player screen: it mirrors the shared state in app.radioService.state onto the
 * views and sends button presses back to the radio service. onResume rebuilds the screen each time
 * it runs. initViews looks up the views, wires the listeners and installs a PlaybackListener as
 * state.progressListener; updateTrackInfo then draws the program at state.playingIndex, along with
 * its images, like and download icons, play mode and lyrics. Each progress callback is posted to
 * the UI thread and compared against lastPlaying, lastLoading and currentTrack, so that a track
 * change triggers updateTrackInfo again. onDestroy removes the listener. The playlist panel slides
 * over a shadow cover, and its adapter edits state.programs in place.
 */
package com.soldelix.gonggong.Activity.Radio;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.OnScrollChangedListener;
import com.soldelix.gonggong.Widget.ScrollViewGetY;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.RadioProgram;
import com.soldelix.gonggong.radio.PlaybackListener;
import com.soldelix.gonggong.radio.RadioData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Play extends GongGongActivity {
    /**
     * Set in onCreate before anything else runs; every other method reaches the radio service,
     * settings and the shared animated flag through it.
     */
    private GongGong app;

    private TextView titleView;
    private TextView authorView;
    private TextView lyricsView;
    private TextView passTimeView;
    private TextView allTimeView;
    private TextView noLyricsView;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private Button playButton;
    private Button modeButton;
    private Button nextButton;
    private Button prevButton;
    private Button listButton;
    private View shareButton;
    private Button downloadButton;
    private Button likeButton;
    private Button nightButton;
    private SeekBar seekBar;
    private View backButton;

    private PlaybackListener playerListener;

    /**
     * Set by updateTrackInfo and by every progress callback; its id is compared with each
     * callback's program to detect a track change.
     */
    private RadioProgram currentTrack = null;
    /**
     * True while the user drags the seek bar thumb, so progress callbacks leave the thumb under
     * the finger alone.
     */
    private boolean seeking = false;
    /**
     * Playing flag seen at the previous progress callback; the play icon is redrawn only when the
     * new flag differs or the track changed.
     */
    private boolean lastPlaying = false;
    /**
     * Loading flag seen at the previous progress callback; it starts as true.
     */
    private boolean lastLoading = true;

    /**
     * Lets onBackPressed close the playlist panel first instead of finishing the activity.
     */
    private boolean playListVisible = false;

    /**
     * Last allTime reported by a progress callback; onStopTrackingTouch turns the seek bar
     * percentage into a position with it.
     */
    private int duration = 0;
    private boolean liked = false;

    /**
     * Undoes the optimistic like or unlike that the click handler already applied. If liked is
     * true, the failed request was a like, so the icon goes back to like0 and liked becomes false.
     * The message is shown only while app.animated is set and non-empty, and the flag is cleared
     * afterwards.
     */
    private ErrorCallback likeCallback = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, int errorCode, final String errorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !errorMessage.isEmpty()) {
                        Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    app.animated = false;
                    if (liked) {
                        likeButton.setText(app.getString(R.string.icon_control_like0));
                    } else {
                        likeButton.setText(app.getString(R.string.icon_control_like1));
                    }
                    liked = !liked;
                }
            });
        }
    };

    /**
     * Only inflates the layout. View lookup and listener wiring wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong)getApplication();
        useSkin = false; //禁用换肤
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_play);
    }

    /**
     * Called from every onResume, so each listener is re-set and the progress listener is
     * re-registered each time the screen returns.
     */
    private void initViews () {
        titleView = (TextView) findViewById(R.id.radio_play_title);
        authorView = (TextView) findViewById(R.id.radio_play_author);
        lyricsView = (TextView) findViewById(R.id.radio_play_lyrics);
        passTimeView = (TextView) findViewById(R.id.radio_play_passtime);
        allTimeView = (TextView) findViewById(R.id.radio_play_alltime);
        noLyricsView = (TextView) findViewById(R.id.radio_play_nolyrics);
        noLyricsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLyrics();
            }
        });
        coverImage = (ImageView) findViewById(R.id.radio_play_img);
        backgroundImage = (ImageView) findViewById(R.id.radio_play_bg);

        playButton = (Button) findViewById(R.id.radio_play_play);
        modeButton = (Button) findViewById(R.id.radio_play_mode);
        nextButton = (Button) findViewById(R.id.radio_play_next);
        prevButton = (Button) findViewById(R.id.radio_play_prev);
        shareButton = findViewById(R.id.radio_play_share);
        downloadButton = (Button) findViewById(R.id.radio_play_download);
        likeButton = (Button) findViewById(R.id.radio_play_like);
        // Liking needs a logged-in account, so the button is removed from the layout otherwise.
        if(!app.settings.isLoggedIn()) likeButton.setVisibility(View.GONE);
        nightButton = (Button) findViewById(R.id.radio_play_night);

        seekBar = (SeekBar) findViewById(R.id.radio_play_seekbar);
        // Stays disabled until a progress callback reports that the track is no longer loading.
        seekBar.setEnabled(false);

        ScrollViewGetY scrollViewGetY = (ScrollViewGetY)findViewById(R.id.radio_play_lyrics_scroll);
        scrollViewGetY.setOnScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
                // Saves the lyrics scroll offset in state.currentIndex. loadLyrics scrolls
                // back to it when it shows cached lyrics.
                app.radioService.state.currentIndex = t;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress runs from 0 to 100. For example, progress 50 with duration 180000 gives
                // 0.5 × 180000, so it seeks to 90000, in the same units as allTime.
                app.radioService.seekTo( (int)( ((float)seekBar.getProgress()) / 100 * duration) );
                seeking = false;
            }
        });

        // The callback body is posted with runOnUiThread so that every view change happens on the
        // UI thread.
        playerListener = new PlaybackListener() {
            @Override
            public void onProgress(final RadioProgram program, final int time, final int allTime, final long played, final long allPlayed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A callback without a program carries nothing to draw and is dropped.
                        if (program == null) {
                            return;
                        }
                        if (app.radioService.state.isPlaying != lastPlaying ||
                                currentTrack == null ||
                                program.id != currentTrack.id) {
                            if (app.radioService.state.isPlaying)
                                playButton.setText(app.getString(R.string.icon_control_pause));
                            else
                                playButton.setText(app.getString(R.string.icon_control_play));
                        }

                        // With the same loading flag and the same track, the only action is to
                        // enable the bar once loading is over. A changed flag or track starts a
                        // reversing alpha pulse from 1.0 to 0.4 every 1200 ms while loading, or
                        // stops it otherwise.
                        if (app.radioService.state.isLoading == lastLoading &&
                                currentTrack != null &&
                                program.id == currentTrack.id) {
                            if (!app.radioService.state.isLoading && !seekBar.isEnabled()) {
                                seekBar.clearAnimation();
                                seekBar.setEnabled(true);
                            }
                        } else if (app.radioService.state.isLoading) {
                            Animation alphaAni = new AlphaAnimation(1.0f, 0.4f);
                            alphaAni.setDuration(1200);
                            alphaAni.setRepeatCount(Integer.MAX_VALUE);
                            alphaAni.setRepeatMode(Animation.REVERSE);
                            seekBar.setAnimation(alphaAni);
                            seekBar.setEnabled(false);
                        } else {
                            seekBar.clearAnimation();
                            seekBar.setEnabled(true);
                        }

                        // the playing track changed: refresh the track info
                        if ((currentTrack == null ||
                                program.id > 0 &&
                                currentTrack.id > 0 &&
                                program.id != currentTrack.id) &&
                                app.radioService.state.programs != null &&
                                app.radioService.state.playingIndex > -1) {
                            // Programs must be non-null and playingIndex above -1 because
                            // updateTrackInfo reads programs.get(playingIndex), which replaces
                            // this assignment with the list entry. A program or current track
                            // whose id is 0 or below never counts as a change once currentTrack is
                            // set.
                            currentTrack = program;
                            updateTrackInfo();
                        }
                        allTimeView.setText(AppUtils.formatTime(allTime));
                        duration = allTime;
                        passTimeView.setText(AppUtils.formatTime(time));
                        // For example, time 45 of allTime 180 gives floor(25.0), which is 25. When
                        // allTime is 0, the double division yields NaN, which casts to 0, or
                        // Infinity, which casts to Integer.MAX_VALUE.
                        int playPercent = (int) Math.floor(time * 100.0 / allTime);
                        if(!seeking)
                            seekBar.setProgress(playPercent);
                        // The secondary bar shows how much is buffered or played. For example, 300
                        // of 1200 gives 25.
                        int playedPercent= (int) Math.floor( played * 100.0 / allPlayed);
                        seekBar.setSecondaryProgress(playedPercent);

                        // Stored on every callback so the next comparison is against this program.
                        currentTrack = program;
                        // The downloaded check uses the title currently shown in titleView, while
                        // updateTrackInfo uses currentTrack.title.
                        if(RadioData.isRadioDownloaded(app, program.id, (String) titleView.getText())) {
                            downloadButton.setText(app.getString(R.string.icon_control_download1));
                        }else {
                            downloadButton.setText(app.getString(R.string.icon_control_download0));
                        }

                        // Saved last so that the checks above compare against the previous
                        // callback's flags.
                        lastPlaying = app.radioService.state.isPlaying;
                        lastLoading = app.radioService.state.isLoading;
                    }
                });
            }
        };
        // The service reports progress through this field; onDestroy sets it back to null.
        app.radioService.state.progressListener = playerListener;

        // Draws the icon from the current state right away, because the listener redraws it only
        // on a change.
        if(app.radioService.state.isPlaying)
            playButton.setText(app.getString(R.string.icon_control_pause));
        else
            playButton.setText(app.getString(R.string.icon_control_play));
        playButton.setOnTouchListener(ThemeTouch.getTouchListener());
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        nextButton.setOnTouchListener(ThemeTouch.getTouchListener());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateTrackInfo reads state.playingIndex as playNext left it and redraws the
                // title, images and lyrics at once, without waiting for a progress callback.
                app.radioService.playNext();
                updateTrackInfo();
            }
        });

        prevButton.setOnTouchListener(ThemeTouch.getTouchListener());
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as next, for the previous program.
                app.radioService.playPrevious();
                updateTrackInfo();
            }
        });

        modeButton.setOnTouchListener(ThemeTouch.getTouchListener());
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A step of 1 advances the mode and shows its toast; updateTrackInfo passes 0 to
                // redraw the icon only.
                switchPlayMode(1);
            }
        });

        backButton = findViewById(R.id.radio_play_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Play.this.onBackPressed();
            }
        });

        listButton = (Button)findViewById(R.id.radio_play_currlist);
        listButton.setOnTouchListener(ThemeTouch.getTouchListener());
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlayList();
            }
        });

        View cover = findViewById(R.id.radio_shadowcover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the dimmed area outside the panel closes the playlist.
                hidePlayList();
            }
        });

        shareButton.setOnTouchListener(ThemeTouch.getTouchListener());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared text is built from the title currently shown in titleView.
                AppUtils.shareText(Play.this, app.getString(R.string.radio_share) + titleView.getText().toString() + "\n" + app.getString(R.string.share_msg_add));
            }
        });

        downloadButton.setOnTouchListener(ThemeTouch.getTouchListener());
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets app.animated before the download starts. The wifi notice appears when the
                // only-wifi setting is off and the device is not on wifi, and the download is
                // still requested.
                app.animated = true;
                if (!app.settings.isRadioOnlyWifi() && !AppUtils.isWifiConnected(getBaseContext())) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.radio_wifinotice), Toast.LENGTH_SHORT).show();
                }
                if (currentTrack != null)
                    app.radioService.download(currentTrack, true);
            }
        });

        nightButton.setOnTouchListener(ThemeTouch.getTouchListener());
        // A sleepTimerEnd above -1 means a sleep timer is active, so the icon and the toggle below
        // both branch on it.
        if (app.radioService.state.sleepTimerEnd > -1) {
            nightButton.setText(app.getString(R.string.icon_control_night1));
        } else {
            nightButton.setText(app.getString(R.string.icon_control_night0));
        }
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.radioService.state.sleepTimerEnd > -1) {
                    RadioData.setSleepMode(app, getBaseContext(), false);
                    nightButton.setText(app.getString(R.string.icon_control_night0));
                } else {
                    RadioData.setSleepMode(app,getBaseContext(), true);
                    nightButton.setText(app.getString(R.string.icon_control_night1));
                }
            }
        });

        likeButton.setOnTouchListener(ThemeTouch.getTouchListener());
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Optimistic toggle: the icon and liked flip right after the request is sent,
                // without waiting for the reply. A failure reaches likeCallback, which flips them
                // back. On success the reply's code is read but not used; a missing field only
                // prints a stack trace. likesChanged marks the like list in the shared state as
                // altered.
                GongGongApi api = new GongGongApi(Play.this);
                if (liked) {
                    api.removeLikedRadio(currentTrack.id, new ResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                jsonObject.getInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, int errorCode, final String errorMessage) {
                            likeCallback.onFailure(statusCode, errorCode, errorMessage);
                        }
                    });
                    likeButton.setText(app.getString(R.string.icon_control_like0));
                } else {
                    if (currentTrack == null) {
                        return;
                    }
                    api.setSubscribe(currentTrack.id, new ResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                jsonObject.getInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, int errorCode, final String errorMessage) {
                            likeCallback.onFailure(statusCode, errorCode, errorMessage);
                        }
                    });
                    likeButton.setText(app.getString(R.string.icon_control_like1));
                }
                liked = !liked;
                app.radioService.state.likesChanged = true;
            }
        });
    }

    /**
     * Mode cycles through 0 to 3. For example, 3 + 1 = 4, and 4 % 4 gives 0. A toast shows only
     * when i > 0, meaning a user press. The resulting mode is saved to settings on every call,
     * including the redraw-only call with 0.
     */
    private void switchPlayMode(int i) {
        app.radioService.state.position += i;
        app.radioService.state.position = app.radioService.state.position % 4;
        switch (app.radioService.state.position) {
            case 0:
                modeButton.setText(app.getString(R.string.icon_control_cycle0));
                if (i > 0) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode0), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                modeButton.setText(app.getString(R.string.icon_control_cycle1));
                if (i > 0) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode1), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                modeButton.setText(app.getString(R.string.icon_control_cycle2));
                if (i > 0) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode2), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                modeButton.setText(app.getString(R.string.icon_control_cycle3));
                if (i > 0) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode3), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        app.settings.setRadioPlayMode(app.radioService.state.position);
    }

    /**
     * The loading text shows first. Lyrics cached in state.subtitle skip the request and
     * restore the saved scroll offset. An empty string means the program has no lyrics.
     */
    private void loadLyrics() {
        // Stays true while the lyrics load and is cleared once they are shown.
        app.animated = true;
        GongGongApi api = new GongGongApi(this);
        noLyricsView.setText(app.getString(R.string.loading_radio_lyrics));
        noLyricsView.setVisibility(View.VISIBLE);
        // A non-null subtitle is treated as the current program's lyrics, and no request is made.
        if(app.radioService.state.subtitle != null) {
            final String lyrics =  app.radioService.state.subtitle;
            final int scrollY = app.radioService.state.currentIndex;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty string shows the no-lyrics message; otherwise the message is hidden
                    // and the lyrics view takes its place.
                    if (lyrics.equals("")) {
                        noLyricsView.setText(app.getString(R.string.nothing_radio_lyrics));
                        noLyricsView.setVisibility(View.VISIBLE);
                        lyricsView.setText("");
                    } else {
                        noLyricsView.setText(app.getString(R.string.nothing_radio_lyrics));
                        noLyricsView.setVisibility(View.GONE);
                    }
                    // The lyrics text is rendered as HTML.
                    lyricsView.setText(Html.fromHtml(lyrics));
                    // 恢复位置
                    ScrollViewGetY scrollViewGetY = (ScrollViewGetY) findViewById(R.id.radio_play_lyrics_scroll);
                    // Returns to the offset saved by the scroll listener in initViews.
                    scrollViewGetY.scrollTo(0, scrollY);
                    app.animated = false;
                }
            });
            return;
        }

        // The lyrics come back as the "data" string of the reply.
        api.setRadio(currentTrack.id, new ResponseHandler(){
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    final String lyrics = jsonObject.getString("data");
                    // Cached before the UI update, so the next loadLyrics call, for example after
                    // onResume, skips the request.
                    app.radioService.state.subtitle =  lyrics;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lyrics.equals("")) {
                                noLyricsView.setText(app.getString(R.string.nothing_radio_lyrics));
                                noLyricsView.setVisibility(View.VISIBLE);
                                lyricsView.setText("");
                            } else {
                                noLyricsView.setText(app.getString(R.string.nothing_radio_lyrics));
                                noLyricsView.setVisibility(View.GONE);
                            }
                            lyricsView.setText(Html.fromHtml(lyrics));
                            app.animated = false;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without "data" is handled like a failed request, with an empty
                    // message.
                    onFailure(0, 0, "");
                }
            }

            @Override
            public void onFailure(int statusCode, int errorCode, String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is cached on failure, so tapping noLyricsView, which is wired to
                        // loadLyrics in initViews, sends the request again.
                        noLyricsView.setText(app.getString(R.string.fail_radio_lyrics));
                        noLyricsView.setVisibility(View.VISIBLE);
                        lyricsView.setText("");
                    }
                });
            }
        });
    }

    /**
     * Requires a non-null state.programs and a valid playingIndex. Times reset to 00:00 until the
     * next progress callback fills them in. liked is taken from isRadioLiked for this id, so the
     * like icon matches the new track.
     */
    private void updateTrackInfo() {
        currentTrack = app.radioService.state.programs.get(app.radioService.state.playingIndex);

        titleView.setText(currentTrack.title);
        authorView.setText(currentTrack.author);
        passTimeView.setText("00:00");
        allTimeView.setText("00:00");
        GongGongApi api = new GongGongApi(this);
        liked = api.isRadioLiked(currentTrack.id);
        if (liked) {
            likeButton.setText(app.getString(R.string.icon_control_like1));
        } else {
            likeButton.setText(app.getString(R.string.icon_control_like0));
        }
        if(RadioData.isRadioDownloaded(app, currentTrack.id, currentTrack.title))
            downloadButton.setText(app.getString(R.string.icon_control_download1));
        else
            downloadButton.setText(app.getString(R.string.icon_control_download0));

        // RGB_565 stores two bytes per pixel instead of four; fit with centerCrop scales each
        // image to fill its view.
        Picasso.with(getBaseContext())
                .load(currentTrack.cover)
                .config(Bitmap.Config.RGB_565)
                .centerCrop()
                .fit()
                .into(coverImage);
        Picasso.with(getBaseContext())
                .load(currentTrack.background)
                .config(Bitmap.Config.RGB_565)
                .centerCrop()
                .fit()
                .into(backgroundImage);

        // Passing 0 redraws the mode icon from the saved state, with no toast.
        switchPlayMode(0);
        loadLyrics(); //自动加载歌词
    }

    /**
     * The icon is switched before the service call, based on the state before the toggle.
     */
    private void togglePlayPause() {
        if (app.radioService.state.isPlaying) {
            playButton.setText(app.getString(R.string.icon_control_play));
            app.radioService.pause();
        } else {
            playButton.setText(app.getString(R.string.icon_control_pause));
            app.radioService.play();
        }
    }

    /**
     * On KitKat and above, the translucent status bar lets content draw beneath it. The header is
     * pushed down by the status bar height to stay visible, and its other margins are kept.
     */
    private void applyStatusBarInset() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout header = (LinearLayout)findViewById(R.id.activity_header);
            LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)header.getLayoutParams();
            headerParams.setMargins(headerParams.leftMargin, AppUtils.getStatusBarHeight(getBaseContext()), headerParams.rightMargin, headerParams.bottomMargin);
            header.setLayoutParams(headerParams);
        }
    }

    /**
     * initViews must run before updateTrackInfo, which writes into the view fields it fills.
     */
    @Override
    protected void onResume() {
        if(app.radioService != null) {
            app.radioService.refreshNotification();
        }
        currentTrack = null;
        AppUtils.setStatusBarColor(this, "#000000");
        applyStatusBarInset();
        initViews();
        updateTrackInfo();
        super.onResume();
    }

    /**
     * Clearing the listener stops the service from calling into this destroyed activity's views.
     */
    @Override
    protected void onDestroy() {
        app.radioService.state.progressListener = null;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (playListVisible) {
            hidePlayList();
        }else {
            this.finish();
        }
    }

    /**
     * The adapter wraps the live state.programs list, and the list scrolls to the playing row. The
     * cover is made visible at alpha 0 and then fades in over 250 ms while the panel slides up
     * from the radio_playlist offset to 0.
     */
    public void showPlayList() {
        playListVisible = true;
        TextView playlistTitle = (TextView) findViewById(R.id.radio_playlist_title);
        playlistTitle.setText(app.getString(R.string.radio_playlist) + " (" + app.radioService.state.programs.size() + ")");
        ListView listView = (ListView) findViewById(R.id.radio_playlist_list);
        PlayListAdapter playListAdapter = new PlayListAdapter(app.radioService.state.programs);
        listView.setAdapter(playListAdapter);
        listView.setSelection(app.radioService.state.playingIndex);
        findViewById(R.id.radio_shadowcover).setVisibility(View.VISIBLE);
        findViewById(R.id.radio_shadowcover).setAlpha(0);
        ObjectAnimator.ofFloat(findViewById(R.id.radio_playlist), "translationY",
                new float[]{app.getResources().getDimension(R.dimen.radio_playlist), 0}).setDuration(250).start();
        ObjectAnimator.ofFloat(findViewById(R.id.radio_shadowcover), "alpha", new float[]{0, 1}).setDuration(250).start();
    }

    /**
     * Reverses the show animation over 150 ms. After those 150 ms, a Timer task hides the cover on
     * the UI thread so it stops catching taps, then cancels its own Timer to end the timer thread.
     */
    public void hidePlayList() {
        playListVisible = false;
        ObjectAnimator.ofFloat(findViewById(R.id.radio_playlist), "translationY",
                new float[]{0, app.getResources().getDimension(R.dimen.radio_playlist)}).setDuration(150).start();
        ObjectAnimator.ofFloat(findViewById(R.id.radio_shadowcover), "alpha", new float[]{1, 0}).setDuration(150).start();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.radio_shadowcover).setVisibility(View.GONE);
                    }
                });
                timer.cancel();
            }
        }, 150);
    }

    /**
     * items is the same list object as state.programs, not a copy. removeItem therefore edits
     * the service's playlist, and the title count read from programs.size() shows the removal.
     */
    class PlayListAdapter extends BaseAdapter {
        private ArrayList<RadioProgram> items;

        public PlayListAdapter( ArrayList<RadioProgram> items ) {
            this.items = items;
        }

        /**
         * Rows after the removed one shift down by one, so the playing index shifts with them. For
         * example, playing 5 and removing 2 gives playing 4. The playing row cannot be removed
         * this way because its close button is hidden.
         */
        public void removeItem(int i) {
            items.remove(i);
            if (i < app.radioService.state.playingIndex) app.radioService.state.playingIndex--;
        }

        @Override
        public int getCount() { return this.items.size(); }

        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int i) { return 0; }

        /**
         * Recycled rows keep their ViewHolder in the view tag, and the theme is applied only when
         * a row is inflated. Both click listeners are set again on each bind because a recycled
         * row may now stand for a different position i.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if(view == null) {
                holder = new ViewHolder();
                view = View.inflate(Play.this.getBaseContext(), R.layout.style_radio_playlist_list, null);
                ThemeApplier.apply(view, app.typeface);
                holder.titleView = (TextView) view.findViewById(R.id.radio_playlist_list_title);
                holder.authorView = (TextView) view.findViewById(R.id.radio_playlist_list_author);
                holder.itemLayout = (LinearLayout) view.findViewById(R.id.radio_playlist_item);
                holder.closeButton = (Button) view.findViewById(R.id.radio_playlist_list_close);
                view.setTag(holder);
            }else {
                holder = (ViewHolder)view.getTag();
            }

            // The playing row gets the radio color; any other row gets the normal title color,
            // which also resets recycled rows.
            if (app.radioService.state.playingIndex == i) {
                holder.titleView.setTextColor( app.getResources().getColor(R.color.colorGongGongRadio) );
            } else {
                holder.titleView.setTextColor( app.getResources().getColor(R.color.colorGongGongCardTitleTextPrimary) );
            }

            RadioProgram program = items.get(i);
            holder.titleView.setText(program.title);
            holder.authorView.setText(program.author);

            if (i == app.radioService.state.playingIndex) {
                holder.closeButton.setVisibility(View.GONE);
            } else {
                holder.closeButton.setVisibility(View.VISIBLE);
            }
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeItem(i);
                    // Refreshes the rows and the count in the panel title, which reads
                    // programs.size() from the same list the item was just removed from.
                    notifyDataSetChanged();
                    TextView playlistTitle = (TextView) findViewById(R.id.radio_playlist_title);
                    playlistTitle.setText(app.getString(R.string.radio_playlist) + " (" + app.radioService.state.programs.size() + ")");
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The 300 ms wait on a background thread lets the 150 ms close animation
                    // finish before playback changes. The index is then set on the UI thread, and
                    // the service reloads only when a different row was picked.
                    hidePlayList();
                    Thread t = new Thread(new Runnable() {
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
                                    int lastIndex = app.radioService.state.playingIndex;
                                    app.radioService.state.playingIndex=i;
                                    if (lastIndex != i) app.radioService.reloadAndPlay(true);
                                }
                            });
                        }
                    });
                    t.start();
                }
            });

            return view;
        }
    }

    /**
     * Holds the row views found at inflate time, so binding a recycled row needs no further
     * lookups.
     */
    class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public LinearLayout itemLayout;
        public Button closeButton;
    }
}
