/*
 * Shows the now-playing screen for a radio program held in the application's shared player state,
 * and keeps it in step with that player. onResume re-binds every view and listener through
 * bindViews, then showCurrentTrack fills the title, cover, like and download icons and lyrics from
 * the playlist entry at the current index. A progress listener registered on the shared state
 * posts each update to the UI thread, where it redraws the times, the seek bar and the buffering
 * pulse, and detects a track change by comparing ids with currentAudioId. The playlist panel
 * slides over a shadow cover, and removing or picking entries edits the shared playlist and index
 * directly.
 */
package com.soldelix.gonggong;

import android.animation.ObjectAnimator;
import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广播电台播放窗口
 */
public class Activity_Radio_Play extends Activity {
  /* 页面元素 */
  private TextView titleView, authorView, lyricsView;
  private TextView passTimeView, allTimeView;
  private TextView noLyricsView;

  private ImageView coverImage, backgroundImage;

  private SeekBar seekBar;

  private ImageView currListIcon, playButton, prevButton, nextButton, modeButton, playlistButton;
  private ImageView shareButton, downloadButton, likeButton, nightButton;

  /**
   * 进度条是否被拖动
   */
  private boolean seeking = false;
  /**
   * 上一次播放状态
   */
  private boolean lastPlaying = false;
  /**
   * 上一次缓冲状态
   */
  private boolean lastBuffering = true;
  /**
   * 当前播放的ID
   */
  private String currentAudioId;
  /**
   * 总的播放时间
   */
  private int duration = 0;
  /**
   * 是否赞过
   */
  private boolean liked = false;
  /**
   * 状态共享
   */
  private GongGong app;
  /**
   * 事件监听
   */
  private ProgressListener progressListener;
  /**
   * 播放列表窗口是否可见
   */
  private boolean playlistShown = false;

  /**
   * Adds status to the shared play mode and wraps it into 0..3, so 1 steps to the next mode (3 + 1
   * = 4, 4 % 4 = 0) while 0 only redraws the icon for the current mode. Only a positive status
   * shows a toast, and the resulting mode is saved on every call, including the redraw-only calls
   * from showCurrentTrack.
   */
  private void changePlayMode(int status) {
    app.player.state.playMode += status;
    app.player.state.playMode %= 4;
    switch (app.player.state.playMode) {
      case 0:
        modeButton.setImageResource(R.drawable.radio_play_cycle0);
        if (status > 0) {
          Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode0), Toast.LENGTH_SHORT).show();
        }
        break;

      case 1:
        modeButton.setImageResource(R.drawable.radio_play_cycle1);
        if (status > 0) {
          Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode1), Toast.LENGTH_SHORT).show();
        }
        break;

      case 2:
        modeButton.setImageResource(R.drawable.radio_play_cycle2);
        if (status > 0) {
          Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode2), Toast.LENGTH_SHORT).show();
        }
        break;

      case 3:
        modeButton.setImageResource(R.drawable.radio_play_cycle3);
        if (status > 0) {
          Toast.makeText(getBaseContext(), app.getString(R.string.radio_playmode3), Toast.LENGTH_SHORT).show();
        }
        break;
    }

    // 保存播放模式
    app.settings.saveCycleMode(app.player.state.playMode);
  }

  /**
   * Looks up every view, then attaches listeners and registers the progress listener on the shared
   * player state. It runs on each onResume, so the listeners are replaced rather than added, and
   * it must precede showCurrentTrack, which writes into the views found here.
   */
  private void bindViews() {

    // 标题
    titleView = (TextView) findViewById(R.id.radio_play_title);

    // 作者
    authorView = (TextView) findViewById(R.id.radio_play_author);

    // 歌词
    lyricsView = (TextView) findViewById(R.id.radio_play_lyrics);

    // 已播放时间
    passTimeView = (TextView) findViewById(R.id.radio_play_passtime);

    // 总播放时间
    allTimeView = (TextView) findViewById(R.id.radio_play_alltime);

    // 没有歌词
    noLyricsView = (TextView) findViewById(R.id.radio_play_nolyrics);
    // Tapping the no-lyrics message calls loadLyrics again, which is how a failed fetch is
    // retried; with lyrics already cached in the player state it reuses them instead of fetching.
    noLyricsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadLyrics();
      }
    });

    // 专辑图片
    coverImage = (ImageView) findViewById(R.id.radio_play_img);

    // 背景图片
    backgroundImage = (ImageView) findViewById(R.id.radio_play_bg);

    // 播放暂停
    playButton = (ImageView) findViewById(R.id.radio_play_play);

    // 播放模式
    modeButton = (ImageView) findViewById(R.id.radio_play_mode);

    // 播放下一首
    nextButton = (ImageView) findViewById(R.id.radio_play_next);

    // 播放上一首
    prevButton = (ImageView) findViewById(R.id.radio_play_prev);

    // 播放列表图标
    currListIcon = (ImageView) findViewById(R.id.radio_play_currlist);

    // 分享
    shareButton = (ImageView) findViewById(R.id.radio_play_share);

    // 下载按钮
    downloadButton = (ImageView) findViewById(R.id.radio_play_download);

    // 赞按钮
    likeButton = (ImageView) findViewById(R.id.radio_play_like);
    // With likes disabled in settings the button is removed from layout, though its listener below
    // is still attached.
    if (!app.settings.isLikeEnabled()) {
      likeButton.setVisibility(View.GONE);
    }

    // 夜间模式
    nightButton = (ImageView) findViewById(R.id.radio_play_night);

    // 进度条
    seekBar = (SeekBar) findViewById(R.id.radio_play_seekbar);
    // Stays disabled until a progress update reports that buffering has finished.
    seekBar.setEnabled(false);

    // 歌词滚动窗口
    Widget_ScrollView lyricsScroll = (Widget_ScrollView) findViewById(R.id.radio_play_lyrics_scroll);
    // Saves the lyrics scroll offset in the shared state so loadLyrics can restore it when cached
    // lyrics are shown again after a resume.
    lyricsScroll.setOnScrollChangedListener(new OnScrollChangedListener() {
      @Override
      public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY) {
        app.player.state.scrollY = y;
      }
    });

    // 进度条改变事件
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops progress updates from moving the thumb while the user drags it.
        seeking = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is treated as a percentage of the last reported duration: progress 25 with
        // duration 200000 seeks to 50000. seeking is cleared only after the seek is issued.
        app.player.seekTo((int)(seekBar.getProgress() / 100f * duration));
        seeking = false;
      }
    });

    // Every view change is posted through runOnUiThread, so onProgress may be called from any
    // thread. Its duration parameter hides the field of the same name.
    progressListener = new ProgressListener() {
      @Override
      public void onProgress(final String id, final int current, final int duration, final long loaded, final long total) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // 新专辑加载歌词
            if (!id.equals(currentAudioId) && !id.isEmpty() && !currentAudioId.isEmpty()) {
              // A differing id with neither side empty means the player moved to another track;
              // the index check guards the playlist lookup inside showCurrentTrack.
              if (app.player.state.playlist != null && app.player.state.playlistIndex > -1) {
                showCurrentTrack();
              }
            }

            // 播放图标改变
            if (app.player.state.playing != lastPlaying || !id.equals(currentAudioId)) {
              // The icon only changes when the playing flag differs from the last update or the
              // track changed, so repeated updates leave the image alone.
              if (app.player.state.playing) {
                playButton.setImageResource(R.drawable.radio_pause_w);
              } else {
                playButton.setImageResource(R.drawable.radio_play_w);
              }
            }

            // 缓冲图标改变 or 播放到新的专辑
            if (app.player.state.buffering != lastBuffering || !id.equals(currentAudioId)) {

              // 正在加载
              if (app.player.state.buffering) {
                // While buffering, the seek bar fades between full and 40% opacity every 1.2
                // seconds, reversing direction on each repeat, and cannot be dragged.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.4f);
                alphaAnimation.setDuration(1200L);  // 自定义动画时间
                alphaAnimation.setRepeatCount(Integer.MAX_VALUE);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                seekBar.setAnimation(alphaAnimation);

                seekBar.setEnabled(false);

              } else {
                seekBar.clearAnimation();
                seekBar.setEnabled(true);
              }

            } else {

              // 已加载，未开启可用
              if (!app.player.state.buffering && !seekBar.isEnabled()) {
                // Covers the case where buffering was already false and neither flag nor id
                // changed, yet the bar is still disabled from bindViews.
                seekBar.clearAnimation();
                seekBar.setEnabled(true);
              }
            }

            // 播放时长
            allTimeView.setText(AppUtils.formatTime(duration));
            // Qualified with the outer class because the parameter hides the field;
            // onStopTrackingTouch reads this stored value.
            Activity_Radio_Play.this.duration = duration;

            // 已播放时间
            passTimeView.setText(AppUtils.formatTime(current));

            // 主进度条
            int progress = (int)Math.floor(current * 100.0 / duration);
            // The percentage is computed in double, so a zero duration does not throw: 0 / 0 gives
            // NaN, which the int cast turns into 0. With current 30 of duration 120, progress is
            // floor(25.0) = 25. While dragging the thumb keeps the user's position.
            if (!seeking) seekBar.setProgress(progress);

            // 缓冲时间
            int bufferedProgress = (int)Math.floor(loaded * 100.0 / total);
            // The secondary bar shows the loaded share of total the same way: loaded 512 of total
            // 2048 gives 25.
            seekBar.setSecondaryProgress(bufferedProgress);

            // 当前专辑ID
            currentAudioId = id;

            // 检查是否已下载
            if (DownloadChecker.isDownloaded(app, id, (String)titleView.getText())) {
              // Download state is checked by id and by the title currently shown, so it relies on
              // showCurrentTrack having set titleView for this track.
              downloadButton.setImageResource(R.drawable.ctrl_downloaded);
            } else {
              downloadButton.setImageResource(R.drawable.ctrl_download);
            }

            // 储存播放状态
            lastPlaying = app.player.state.playing;
            // Remembered so the next update can tell whether the playing or buffering flag
            // changed.
            lastBuffering = app.player.state.buffering;
          }
        });
      }
    };
    // Registered on the shared state; onDestroy sets it back to null so the player stops calling
    // into a finished screen.
    app.player.state.progressListener = progressListener;

    // 播放按钮
    if (app.player.state.playing) {
      // Sets the initial icon from the current state before any progress update arrives.
      playButton.setImageResource(R.drawable.radio_pause_w);
    } else {
      playButton.setImageResource(R.drawable.radio_play_w);
    }
    playButton.setOnTouchListener(TouchFeedback.createListener());
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        togglePlay();
      }
    });

    // 下一首按钮
    nextButton.setOnTouchListener(TouchFeedback.createListener());
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The track view is refreshed at once instead of waiting for the progress listener to
        // notice the new id.
        app.player.next();
        showCurrentTrack();
      }
    });

    // 上一首按钮
    prevButton.setOnTouchListener(TouchFeedback.createListener());
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        app.player.previous();
        showCurrentTrack();
      }
    });

    // 播放模式按钮
    modeButton.setOnTouchListener(TouchFeedback.createListener());
    modeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        changePlayMode(1);
      }
    });

    // 后退按钮
    findViewById(R.id.radio_play_back).setOnTouchListener(TouchFeedback.createListener());
    // The back arrow goes through onBackPressed, so it closes an open playlist before leaving the
    // screen.
    findViewById(R.id.radio_play_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // 播放列表
    playlistButton = (ImageView) findViewById(R.id.radio_play_currlist);
    playlistButton.setOnTouchListener(TouchFeedback.createListener());
    playlistButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPlaylist();
      }
    });

    // 播放列表遮罩层
    findViewById(R.id.radio_shadowcover).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the shadow behind the open playlist closes it.
        hidePlaylist();
      }
    });

    // 分享按钮
    shareButton.setOnTouchListener(TouchFeedback.createListener());
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The shared text is the share prefix string, the shown title, a newline and the app's
        // appended message.
        String shareContent = app.getString(R.string.radio_share) + titleView.getText().toString() + "\n" + app.getString(R.string.share_msg_add);
        AppUtils.share(Activity_Radio_Play.this, shareContent);
      }
    });

    // 下载按钮
    downloadButton.setOnTouchListener(TouchFeedback.createListener());
    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Turns on error toasts in the shared state before the download call.
          app.showErrorToast = true;

          JSONObject currRadioData = null;
          // Finds the program whose audio.id matches the playing id in the radio data's programs
          // array; a missing key throws JSONException, which is only logged.
          JSONArray radioList = app.player.state.radioData.getJSONArray("programs");
          for (int i = 0; i < radioList.length(); i++) {
            if (radioList.getJSONObject(i).getJSONObject("audio").getString("id").equals(currentAudioId)) {
              currRadioData = radioList.getJSONObject(i);
              break;
            }
          }

          // 当前不是wifi模式
          if (app.player.wifiWarning) {
            // The warning does not stop the download; it is only a notice.
            Toast.makeText(getBaseContext(), getString(R.string.radio_wifinotice), Toast.LENGTH_SHORT).show();
          }

          // 仅在有数据时才下载
          if (currRadioData != null) {
            // Nothing is downloaded when no program matches the current id.
            app.player.download(currRadioData, true);
          }

        } catch (JSONException e) {
          e.printStackTrace();

        }
      }
    });

    // 夜间按钮
    nightButton.setOnTouchListener(TouchFeedback.createListener());

    // 设置夜间模式按钮状态
    if (app.player.state.nightStart > -1) {
      // A nightStart above -1 marks night mode as on.
      nightButton.setImageResource(R.drawable.nighted);
    } else {
      nightButton.setImageResource(R.drawable.night);
    }

    nightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles through DownloadChecker and swaps the icon right away without waiting for a
        // result.
        if (app.player.state.nightStart > -1) {
          // 取消夜间模式
          DownloadChecker.setNightMode(app, getBaseContext(), false);
          nightButton.setImageResource(R.drawable.night);
        } else {
          // 开启夜间模式
          DownloadChecker.setNightMode(app, getBaseContext(), true);
          nightButton.setImageResource(R.drawable.nighted);
        }
      }
    });

    // 喜欢按钮
    likeButton.setOnTouchListener(TouchFeedback.createListener());
    likeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The icon and liked flag change before the server answers; on failure likeCallback flips
        // both back. Success replies are only read for their code.
        ApiClient client = new ApiClient(Activity_Radio_Play.this);
        if (liked) {
          client.unlike(currentAudioId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
              try {
                data.getInt("code");
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            @Override
            public void onFailure(int code, int errCode, String errMsg) {
              likeCallback.onFailure(code, errCode, errMsg);
            }
          });

          // 显示未赞图标
          likeButton.setImageResource(R.drawable.like);

        } else {
          try {
            JSONObject currRadioData = null;
            // Liking needs the full program entry, looked up by audio id the same way as for a
            // download.
            JSONArray radioList = app.player.state.radioData.getJSONArray("programs");
            for (int i = 0; i < radioList.length(); i++) {
              if (radioList.getJSONObject(i).getJSONObject("audio").getString("id").equals(currentAudioId)) {
                currRadioData = radioList.getJSONObject(i);
                break;
              }
            }
            // With no matching program the method returns before liked flips, so the state stays
            // as it was.
            if (currRadioData == null) return;
            client.like(currRadioData, new ApiCallback() {
              @Override
              public void onSuccess(JSONObject data) {
                try {
                  data.getInt("code");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
              @Override
              public void onFailure(int code, int errCode, String errMsg) {
                likeCallback.onFailure(code, errCode, errMsg);
              }
            });

            // 显示已赞图标
            likeButton.setImageResource(R.drawable.liked);

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        // Flipped after either branch so it matches the icon just set; likeCallback reverses it if
        // the request fails.
        liked = !liked;
        app.player.state.needsRefresh = true;
      }
    });
  }

  /**
   * 加载歌词
   */
  private void loadLyrics() {
    // Starts by showing the loading message. Lyrics cached in the player state are shown directly
    // with the saved scroll offset; otherwise they are fetched for currentAudioId and cached, so
    // currentAudioId must already be set, as showCurrentTrack does first.
    app.showErrorToast = true;
    ApiClient client = new ApiClient(Activity_Radio_Play.this);
    noLyricsView.setText(app.getString(R.string.loading_radio_lyrics));
    noLyricsView.setVisibility(View.VISIBLE);

    // 已请求歌词
    if (app.player.state.lyrics != null) {
      final String lyrics = app.player.state.lyrics;

      final int scrollY = app.player.state.scrollY;
      // runOnUiThread runs the block at once when already on the UI thread, as it is for calls
      // from onResume or a click.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // An empty string is a valid cached answer meaning the track has no lyrics, distinct
          // from null, which means not yet requested.
          if (lyrics.equals("")) {
            noLyricsView.setText(app.getString(R.string.nothing_radio_lyrics));
            noLyricsView.setVisibility(View.VISIBLE);
            lyricsView.setText("");
          } else {
            noLyricsView.setText(app.getString(R.string.nothing_radio_lyrics));
            noLyricsView.setVisibility(View.GONE);
          }
          // Lyrics are HTML and are rendered through Html.fromHtml.
          lyricsView.setText(Html.fromHtml(lyrics));

          Widget_ScrollView lyricsScroll = (Widget_ScrollView) findViewById(R.id.radio_play_lyrics_scroll);
          // Restores the position recorded by the scroll listener.
          lyricsScroll.scrollTo(0, scrollY);

          // Error toasts are turned off again once the lyrics are on screen.
          app.showErrorToast = false;
        }
      });
    }

    // 未请求歌词
    else {
      client.fetchLyrics(currentAudioId, new ApiCallback() {
        @Override
        public void onSuccess(JSONObject data) {
          try {
            final String lyrics = data.getString("data");
            // Cached before display so later calls, such as a retry tap or the next resume, skip
            // the request.
            app.player.state.lyrics = lyrics;

            // UI线程显示歌词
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
                app.showErrorToast = false;
              }
            });

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(int code, int errCode, String errMsg) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // On failure nothing is cached, so tapping the message fetches again.
              noLyricsView.setText(app.getString(R.string.fail_radio_lyrics));
              noLyricsView.setVisibility(View.VISIBLE);
              lyricsView.setText("");
            }
          });
        }
      });
    }
  }

  /**
   * 显示当前歌曲
   */
  private void showCurrentTrack() {
    // Reads the playlist entry at the shared index, so the playlist must be set and the index in
    // range. Each entry is a map holding title, author, id, cover and background strings.
    final Map<String, Object> currTrack = app.player.state.playlist.get(app.player.state.playlistIndex);

    titleView.setText(((String)currTrack.get("title")).trim());
    authorView.setText(((String)currTrack.get("author")).trim());
    // Times show zero until the next progress update fills them.
    passTimeView.setText("00:00");
    allTimeView.setText("00:00");

    currentAudioId = (String)currTrack.get("id");
    ApiClient client = new ApiClient(this);
    // Liked state comes from the API client and is kept in the liked field, which the like button
    // toggles.
    liked = client.isLiked(currentAudioId);
    if (liked) {
      likeButton.setImageResource(R.drawable.liked);
    } else {
      likeButton.setImageResource(R.drawable.like);
    }

    // 改变下载图标状态
    if (DownloadChecker.isDownloaded(app, currentAudioId, ((String)currTrack.get("title")).trim())) {
      downloadButton.setImageResource(R.drawable.ctrl_downloaded);
    } else {
      downloadButton.setImageResource(R.drawable.ctrl_download);
    }

    // 显示封面
    com.a.a.t.a(getBaseContext()).a((String)currTrack.get("cover")).a(Bitmap.Config.RGB_565).c().a().a(coverImage);
    com.a.a.t.a(getBaseContext()).a((String)currTrack.get("background")).a(Bitmap.Config.RGB_565).c().a().a(backgroundImage);

    // 刷新播放模式图标
    changePlayMode(0);

    // 加载歌词
    loadLyrics();
  }

  /**
   * 切换暂停
   */
  private void togglePlay() {
    // The icon is set before the player call, showing the new state immediately; the progress
    // listener then sees the changed flag and sets the same icon.
    if (app.player.state.playing) {
      playButton.setImageResource(R.drawable.radio_play_w);
      app.player.pause();
    } else {
      playButton.setImageResource(R.drawable.radio_pause_w);
      app.player.play();
    }
  }

  /**
   * 适应状态栏
   */
  private void adjustForStatusBar() {
    // API 19 added translucent status bars; on older versions the header keeps its layout margin.
    if (Build.VERSION.SDK_INT >= 19) {

      // 状态栏透明
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

      // 调整位置
      int statusBarHeight = AppUtils.getStatusBarHeight(getBaseContext());
      LinearLayout header = (LinearLayout) findViewById(R.id.activity_header);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
      // The header's top margin is replaced by the status bar height so it sits below the
      // see-through bar; replacing rather than adding keeps repeated onResume calls from growing
      // the gap.
      layoutParams.setMargins(
          layoutParams.leftMargin,
          statusBarHeight,
          layoutParams.rightMargin,
          layoutParams.bottomMargin
      );
      header.setLayoutParams(layoutParams);
    }
  }

  /**
   * 用于播放列表的适配器
   */
  class PlaylistAdapter extends BaseAdapter {
    /**
     * Holds the list passed in, which showPlaylist takes from the shared player state, so removals
     * edit the live playlist.
     */
    private ArrayList<Map<String, Object>> items;

    public PlaylistAdapter(ArrayList<Map<String, Object>> items) {
      this.items = items;
    }

    /**
     * Keeps playlistIndex on the same track: with index 3, removing position 1 shifts the playing
     * entry to 2. Removing a later entry leaves the index alone, and the current entry has no
     * visible close button.
     */
    public void removeItem(int position) {
      this.items.remove(position);
      if (position < app.player.state.playlistIndex) {
        app.player.state.playlistIndex--;
      }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
      PlaylistItemHolder itemHolder;
      // Views are inflated once per recycled row and their children cached in a holder stored in
      // the tag.
      if (convertView == null) {
        itemHolder = new PlaylistItemHolder();
        convertView = View.inflate(getBaseContext(), R.layout.style_radio_playlist_list, null);
        itemHolder.title = (TextView) convertView.findViewById(R.id.radio_playlist_list_title);
        itemHolder.author = (TextView) convertView.findViewById(R.id.radio_playlist_list_author);
        itemHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.radio_playlist_item);
        itemHolder.closeButton = (ImageView) convertView.findViewById(R.id.radio_playlist_list_close);
        convertView.setTag(itemHolder);
      } else {
        itemHolder = (PlaylistItemHolder) convertView.getTag();
      }

      // 高亮当前播放
      if (app.player.state.playlistIndex == position) {
        // The playing row's title gets the radio color; every other row gets the normal card title
        // color.
        itemHolder.title.setTextColor(getResources().getColor(R.color.colorGongGongRadio));
      } else {
        itemHolder.title.setTextColor(getResources().getColor(R.color.colorGongGongCardTitleTextPrimary));
      }

      itemHolder.title.setText((String) items.get(position).get("title"));
      itemHolder.author.setText((String) items.get(position).get("author"));

      // 当前播放不可关闭
      if (position == app.player.state.playlistIndex) {
        itemHolder.closeButton.setVisibility(View.GONE);
      } else {
        itemHolder.closeButton.setVisibility(View.VISIBLE);
      }

      // 关闭按钮
      itemHolder.closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Listeners are reset on every bind so a recycled row acts on its new position. After
          // removal the list redraws and the panel title shows the new size.
          removeItem(position);
          PlaylistAdapter.this.notifyDataSetChanged();

          // 显示当前播放列表长度
          TextView titleText = (TextView) findViewById(R.id.radio_playlist_title);
          titleText.setText(app.getString(R.string.radio_playlist) + " (" + app.player.state.playlist.size() + ")");
        }
      });

      // 切歌
      itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The panel is closed first; the switch waits 300 ms on a background thread, longer than
          // the 150 ms hide animation, then runs on the UI thread.
          hidePlaylist();

          // 等待窗口关闭动画
          new Thread(new Runnable() {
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
                  int from = app.player.state.playlistIndex;
                  app.player.state.playlistIndex = position;
                  // Picking the track already playing only closes the panel; another track sets
                  // the index and calls load(true).
                  if (from != position) {
                    app.player.load(true);
                  }
                }
              });
            }
          }).start();

        }
      });

      return convertView;
    }
  }

  /**
   * 播放列表中单项的控件组
   */
  class PlaylistItemHolder {
    public TextView title;
    public TextView author;
    public LinearLayout itemLayout;
    public ImageView closeButton;
  }

  /**
   * 显示播放列表
   */
  public void showPlaylist() {
    // Read by onBackPressed to close the panel instead of the screen.
    playlistShown = true;

    // 显示标题
    ((TextView) findViewById(R.id.radio_playlist_title)).setText(
      app.getString(R.string.radio_playlist) + " (" + app.player.state.playlist.size() + ")"
    );

    // 显示列表
    ListView listView = (ListView) findViewById(R.id.radio_playlist_list);
    // The adapter wraps the shared playlist itself, and the list scrolls to the playing entry.
    listView.setAdapter(new PlaylistAdapter(app.player.state.playlist));
    listView.setSelection(app.player.state.playlistIndex);

    // 显示窗口
    findViewById(R.id.radio_shadowcover).setVisibility(View.VISIBLE);
    // The shadow is made visible at zero opacity first so the fade-in starts from transparent.
    findViewById(R.id.radio_shadowcover).setAlpha(0f);
    // The panel slides up from an offset equal to the radio_playlist dimension to its resting
    // place over 250 ms, while the shadow fades in over the same time.
    ObjectAnimator inAnimation = ObjectAnimator.ofFloat(
        findViewById(R.id.radio_playlist),
        "translationY",
        getResources().getDimension(R.dimen.radio_playlist),
        0f
    );
    inAnimation.setDuration(250L);
    inAnimation.start();

    // 显示阴影
    ObjectAnimator inShadowAnimation = ObjectAnimator.ofFloat(
        findViewById(R.id.radio_shadowcover),
        "alpha",
        0f,
        1f);
    inShadowAnimation.setDuration(250L);
    inShadowAnimation.start();
  }

  /**
   * 隐藏播放列表
   */
  public void hidePlaylist() {
    playlistShown = false;
    // Reverses showPlaylist in 150 ms: the panel slides back down by the same dimension and the
    // shadow fades out.
    ObjectAnimator inAnimation = ObjectAnimator.ofFloat(
        findViewById(R.id.radio_playlist),
        "translationY",
        0f,
        getResources().getDimension(R.dimen.radio_playlist)
    );
    inAnimation.setDuration(150L);
    inAnimation.start();

    ObjectAnimator inShadowAnimation = ObjectAnimator.ofFloat(
        findViewById(R.id.radio_shadowcover),
        "alpha",
        1f,
        0f
    );
    inShadowAnimation.setDuration(150L);
    inShadowAnimation.start();

    // 遮罩一段时间后再隐藏
    final Timer outTimer = new Timer();
    // The shadow is set GONE only after the 150 ms fade ends, so it stops taking clicks;
    // cancelling the Timer inside its task ends its thread after this single run.
    outTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            findViewById(R.id.radio_shadowcover).setVisibility(View.GONE);
          }
        });
        outTimer.cancel();
      }
    }, 150L);
  }

  /**
   * 赞操作失败回调
   */
  private ErrorCallback likeCallback = new ErrorCallback() {
    @Override
    public void onFailure(int code, int errCode, final String errMsg) {

      // Only acts while this screen is the current activity recorded in the app state, comparing
      // simple class names as set in onResume.
      if (app.currentActivity.equals(Activity_Radio_Play.this.getClass().getSimpleName())) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // 显示错误信息
            if (app.showErrorToast && !errMsg.isEmpty()) {
              Toast.makeText(getBaseContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
            app.showErrorToast = false;
            // Undoes the earlier toggle: liked true (just liked) shows the unliked icon and
            // becomes false, and the reverse for an unlike.
            if (liked) {
              likeButton.setImageResource(R.drawable.like);
            } else {
              likeButton.setImageResource(R.drawable.liked);
            }
            liked = !liked; // 取消点击
          }
        });
      }
    }
  };

  /**
   * 点击后退按钮事件
   */
  @Override
  public void onBackPressed() {
    // An open playlist panel is closed first; only a second back press finishes the screen.
    if (playlistShown) {
      hidePlaylist();
    } else {
      finish();
    }
  }

  /**
   * 页面启动
   * @param savedInstanceState 保存状态
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The app object is fetched before super.onCreate; views are bound later, in onResume.
    app = (GongGong) getApplication();

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_radio_play);
  }

  @Override
  protected void onDestroy() {
    // Detaches from the shared player so progress updates stop reaching this screen, and clears
    // the translucent flag set by adjustForStatusBar.
    app.player.state.progressListener = null;
    if (Build.VERSION.SDK_INT >= 19) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    // Records this screen as current, which likeCallback checks.
    app.currentActivity = getClass().getSimpleName();
    if (app.player != null) {
      app.player.refresh(); // 刷新状态
    }
    currentAudioId = "";   // 强制重新加载
    AppUtils.setStatusBarColor(this, "#000000");

    // The header margin and views are set up before showCurrentTrack writes into them.
    adjustForStatusBar();
    bindViews();
    showCurrentTrack();

    super.onResume();
  }
}
