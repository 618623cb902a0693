/*
 * Plays radio programs from the list held in the shared RadioData state and downloads programs to
 * local storage, running as a sticky foreground service with a media notification. play() compares
 * the selected program with the loaded one. For a new program it hands off to a background
 * loadAudio(), which picks a source (finished download, complete cache file or HTTP stream),
 * copies the stream into a cache file and starts a MediaPlayer once enough is on disk. While the
 * file is still growing, the player reads it through a small HTTP server on the loopback address
 * that serves byte ranges and holds back so the copy stays ahead. A 100 ms timer polls the player,
 * pauses near the end of the buffered data, applies the sleep timer and pushes progress to the
 * listeners in state. Byte counters, bufferPercent, prepared, filePath and currentProgram are
 * shared without locking between the UI thread, the loader, the server tasks, the timer and
 * MediaPlayer callbacks.
 */
package com.soldelix.gonggong.Service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.soldelix.gonggong.Activity.Radio.Play;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.model.ProgramParser;
import com.soldelix.gonggong.model.RadioProgram;
import com.soldelix.gonggong.radio.RadioData;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电台服务器
 * 功能：
 * 播放在线电台，下载电台
 */
public class Radio extends Service {
    /**
     * Shared playback state that code outside the service reads and changes. It holds the program
     * list and selected index, the downloads playlist, the play mode (position), the playing and
     * loading flags, the sleep timer deadline and the progress and download listeners that every
     * report goes to.
     */
    public RadioData state = new RadioData();

    /**
     * Created by startPlayer for each load. It is stopped, reset and released whenever another
     * program loads or a failed load is torn down, and is null between those points, so uses check
     * it or check prepared.
     */
    private MediaPlayer player = null;
    /**
     * Program whose audio is loaded or loading. play() reloads when the selected program's id
     * differs from it, so setting it to null forces a reload; loadAudio clears it when it refuses
     * to load.
     */
    private RadioProgram currentProgram = null;

    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Playback position in milliseconds. The timer refreshes it each tick, it is reset to 0 when a
     * new program loads, and every progress report sends it.
     */
    private int position;
    /**
     * Buffered share of the media from 0 to 100, as reported by MediaPlayer or forced to 100 when
     * the whole file is local. The timer and seekTo turn it into the position at which playback
     * has to wait.
     */
    private int bufferPercent;

    private GongGong app;
    private RemoteViews remoteViews;
    /**
     * Single id under which the foreground notification is started, re-posted, filled with its
     * thumbnail and cancelled, so all of these act on one notification.
     */
    private final int notificationId = 6553531;
    private Notification notification = null;
    private Intent nextIntent;
    private Intent playIntent;
    private Intent closeIntent;
    /**
     * Holds the same system service as notificationManager; refreshNotification posts through this
     * one and dismissNotification cancels through the other.
     */
    private NotificationManager notifyManager;

    /**
     * Bytes of the current file written to the player by the local server. It is reset per load
     * and set to the full size when the file is read straight from disk.
     */
    private long servedBytes = 0;

    /**
     * Last headset state the timer compared against. The timer's pause branch runs only when it
     * differs from the current reading while playback is on and no headset is plugged in.
     */
    private boolean wiredHeadset = false;

    // 耳机拔出
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        // Registered on the application context for ACTION_HEADSET_PLUG. An extra state of 0 means
        // the headset was unplugged, which pauses playback and shows a toast.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 耳机拔出，且正在播放，就停止音频播放
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // This local int shadows the state field, so the check below has to name
                // Radio.this.state.
                int state;
                if (intent.hasExtra("state")) {
                    state = intent.getIntExtra("state", 0);
                    if (state == 0) {
                        // 耳机拔出
                        if (player != null && Radio.this.state.isPlaying) {
                            // The player is paused directly as well because pause() does nothing
                            // until the player is prepared; pause() then clears isPlaying, reports
                            // progress and updates the notification button.
                            player.pause();
                            pause();
                            Toast.makeText(context, "耳机拔出，停止播放", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };
    /**
     * 播放/暂停 键
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        // Fired by the notification's play button. It toggles on state.isPlaying, so resuming goes
        // through play(), which reuses the loaded program while its id still matches the
        // selection.
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three receivers are registered with one filter that holds all three actions, so
            // each receiver gets every button press and picks out its own action here.
            if (intent.getAction().equals("com.soldelix.gonggong.RADIO_PLAY")) {
                if (state.isPlaying) {
                    pause();
                } else {
                    play();
                }
            }
        }
    };
    /**
     * 下一首 键
     */
    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldelix.gonggong.RADIO_NEXT")) {
                // Next follows the current play mode, the same path as the end of a program.
                playNext();
            }
        }
    };
    /**
     * 关闭 键
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing stops the sound and removes the notification but leaves the service, the
            // loaded program and the player in place, so a later play() of the same program
            // resumes it.
            if (intent.getAction().equals("com.soldelix.gonggong.RADIO_CLOSE")) {
                // 停止播放
                state.isPlaying = false;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // isPlaying was cleared first so that the timer, which restarts a stopped player
                // while isPlaying is true and the buffer is ahead, leaves this one paused.
                if (player != null) {
                    player.pause();
                }
                // 移除推送
                dismissNotification();
            }
        }
    };

    /**
     * The progress timer and the local stream server start as soon as the service object is built,
     * before onCreate. They run until onDestroy cancels the timer and closes the server socket.
     */
    public Radio() {
        // 开启定时器。状态维护等
        progressTask = new TimerTask() {
            // Runs every 100 ms on the timer's own thread.
            @Override
            public void run() {
                // Every exception is swallowed so that one failing tick does not end the timer
                // thread and with it all later ticks.
                try {

                    // 检测睡眠定时
                    if (state.sleepTimerEnd > -1 && System.currentTimeMillis() >= state.sleepTimerEnd) {
                        // The sleep deadline is an absolute time in milliseconds, with -1 meaning
                        // off. Once it has passed it pauses a prepared player and resets itself to
                        // -1, so it fires once.
                        if (player != null && prepared) {
                            pause();
                        }
                        state.sleepTimerEnd = -1;
                    }

                    if (player != null && prepared) {
                        int duration = player.getDuration();
                        position = player.getCurrentPosition();

                        // 播放进度距缓存进度不足8秒时暂停播放，等待缓存
                        if (duration > 0) {
                            // Position at which playback has to wait for more data: the buffered
                            // share less one point, applied to the duration, minus 8 seconds. With
                            // bufferPercent 51 and a 600000 ms program this is 0.50 × 600000 −
                            // 8000 = 292000 ms, so playback holds at 4:52 until more is buffered.
                            int threshold = (int) ((float) (bufferPercent - 1) / 100.0 * duration) - 8000;
                            if (threshold < 0) {
                                threshold = 0;
                            }
                            // With the buffer incomplete and the position past the threshold, the
                            // player is paused only when the threshold is above 0. While the
                            // threshold is still 0 early in buffering, nothing changes and the
                            // player keeps going.
                            if (position >= threshold && bufferPercent != 100) {  // 缓存&播放 未达到安全值
                                if (position >= threshold && threshold > 0) {   // 播放已经超过阀值
                                    // 缓存时，除了播放值，其余“音频值”标注为缓存状态val，读秒时显示
                                    state.isLoading = true;
                                    if (player.isPlaying()) {
                                        player.pause();
                                    }
                                }
                            } else {        // 缓存已超过安全值
                                // Enough is buffered, or all of it: loading ends, and a player
                                // paused by the branch above restarts, but only if the user still
                                // wants playback and the program has not reached its end.
                                state.isLoading = false;
                                if (state.isPlaying && !player.isPlaying() && !completed) {
                                    player.start();
                                }
                            }
                        } else {    // duration <= 0 player正在缓存
                            // 缓存时，除了播放值，其余“音频值”标注为缓存状态val，读秒时显示
                            state.isLoading = true;
                        }
                        // Estimated buffered bytes for the listeners; for example 40 percent of
                        // 10000000 bytes gives 4000000.
                        long buffer = (long) ((float) bufferPercent / 100.0 * totalBytes);
                        if (state.progressListener != null) {
                            state.progressListener.onProgress(currentProgram, position, duration, buffer, totalBytes);
                        }
                        if (state.downloadListener != null) {
                            state.downloadListener.onProgress(currentProgram, position, duration, buffer, totalBytes);
                        }
                        // 耳机检测&处理
                        boolean tmpWiredHeadset = audioManager.isWiredHeadsetOn();
                        // Compares the polled headset state with wiredHeadset so that an unplug
                        // seen during playback pauses it and records the new state.
                        if (player.isPlaying() && !tmpWiredHeadset && tmpWiredHeadset != wiredHeadset) {
                            Toast.makeText(getBaseContext(), "耳机被拔出，暂停播放", Toast.LENGTH_SHORT).show();
                            pause();
                            wiredHeadset = tmpWiredHeadset;
                        }
                    } else {
                        // 在载入中的特殊时刻，返回正在下载
                        if (currentProgram != null && currentProgram.id > 0) {
                            // No prepared player yet. A selected program with a positive id counts
                            // as loading. A refused load, which clears currentProgram and sets
                            // loadError, tears down any player and turns playing and loading off.
                            state.isLoading = true;
                        } else if (loadError) {
                            // 下载出错，返回下载停止，停止播放
                            state.isPlaying = false;
                            state.isLoading = false;
                            currentProgram = null;
                            if (player != null) {
                                player.stop();
                                player.reset();
                                player.release();
                                player = null;
                            }
                        }
                        // Position 0 and duration -1 tell the listeners there is nothing playable
                        // yet.
                        if (state.progressListener != null) {
                            state.progressListener.onProgress(currentProgram, 0, -1, 0, totalBytes);
                        }
                        if (state.downloadListener != null) {
                            state.downloadListener.onProgress(currentProgram, 0, -1, 0, totalBytes);
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        progressTimer = new Timer();
        progressTimer.schedule(progressTask, 0, 100);

        // 开启socket缓存监听，通过MediaPlayer播放
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Listens on the loopback address only and hands each connection to its own
                    // SocketStreamTask on the AsyncTask pool, so a new ranged request from the
                    // player is not held up by an older one. accept() throws once onDestroy closes
                    // the socket, which ends the loop. If the port cannot be bound, the thread
                    // ends at once and no partially cached file can be streamed.
                    serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName("127.0.0.1"));
                    while (true) {
                        Socket socket = serverSocket.accept();
                        new SocketStreamTask(socket).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        serverThread.start();
    }


    private Thread serverThread;
    private ServerSocket serverSocket;
    private final int serverPort = 52312;
    /**
     * Size of the current file in bytes. It is -1 while loadAudio is still choosing a source, then
     * becomes the cached or downloaded file length or the HTTP Content-Length, which
     * HttpURLConnection gives as -1 when the server sends none.
     */
    private long totalBytes = 0;
    /**
     * Bytes the loader has written into the cache file so far. The local server holds back behind
     * it, and startPlayer plays straight from the file once it equals totalBytes.
     */
    private long cachedBytes = 0;
    /**
     * Set when loadAudio refuses to load because of the Wi-Fi-only setting or missing storage
     * permission, so the timer tears the player down; cleared as soon as a source stream opens.
     */
    public boolean loadError = false;

    /**
     * Makes play() reload even when the selected program is already loaded; play() clears it after
     * use.
     */
    private boolean restartPending = false;
    /**
     * True from onPrepared until the next load starts. pause, seekTo, the timer and the
     * repeat-play path touch the player only while it is set.
     */
    private boolean prepared = false;
    /**
     * Set when a program plays to its end and cleared right before the next load, so the timer
     * does not restart a finished player while isPlaying is still true.
     */
    private boolean completed = false;

    /**
     * 读取音频
     *
     * @param programId
     */
    private void loadAudio(final int programId, final String title, final String url) {
        // Called only from the helper thread that play() starts. It resets the player and
        // counters, checks storage permissions, trims the cache, picks a source and copies it into
        // the cache file, then starts the player on another thread once enough is on disk. An
        // early return leaves currentProgram set and isLoading true unless a refusal sets
        // loadError.
        app = (GongGong) getApplication();
        state.isLoading = true;
        // Cleared before the old player is released so the timer, pause and seekTo stop calling
        // into it.
        prepared = false;
        // 生成阀值，以及清空原有player对象
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        if (state.progressListener != null) {
            state.progressListener.onProgress(currentProgram, 0, -1, 0, totalBytes);
        }
        if (state.downloadListener != null) {
            state.downloadListener.onProgress(currentProgram, 0, -1, 0, totalBytes);
        }

        // Both storage permissions are required because the cache and the downloads live on
        // external storage; without them the load is refused with a toast.
        int readPermission = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            InputStream inputStream = null;

            // 预备缓存，清理缓存
            File sdCardDir = Environment.getExternalStorageDirectory();
            File cacheDir = new File(sdCardDir, "GongGong/RadioCache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 缓存清理操作
            long totalSize = 0;
            // Total size of everything in the cache folder, compared with the user's limit below.
            File files[] = cacheDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                totalSize += files[i].length();
            }
            // The setting is in MiB; for example 200 becomes 200 × 1024 × 1024 = 209715200 bytes.
            long limitSize = app.settings.getRadioCacheSize() * 1024 * 1024;
            long lastSize = 0;
            System.out.println(limitSize + "|" + totalSize + "=>" + app.settings.getSettingValue(R.string.RADIO_CACHE_LIST));
            // Evicts the oldest recorded cache entries until the folder fits.
            // removeOldestRadioCache returns the bytes it freed, and a return of -1 ends the loop.
            while (totalSize > limitSize && lastSize > -1) {
                lastSize = app.settings.removeOldestRadioCache();
                totalSize -= lastSize;
                System.out.println(totalSize);
            }

            // Cache file named by program id only, so a program maps to the same cache file on
            // every load.
            File outputFile = new File(cacheDir, programId + ".temp");

            // 0、通过sp判定，是否曾经删除了缓存（缓存文件存在却没有缓存size记录）
            // 1、被缓存的文件不存在
            // 1.1、前往源获取文件大小，若未到达阀值，则先前往缓存
            // 2、缓存文件存在
            // 2.1、缓存文件大小与sp记录不相符，前往源获取文件大小，若未到达阀值，则前往源获取文件
            // 2.2、缓存文件大小与sp记录相符，文件相符已经足够，设置阀值准备播放

            try {
                URL audioUrl;
                // Counters start from zero for the new program, with totalBytes at -1 until a
                // source sets it.
                bufferPercent = 0;
                servedBytes = 0;
                cachedBytes = 0;
                totalBytes = -1;

                // 缓存判定&处理
                if (!outputFile.exists()) {
                    // No cache file exists. A finished download is read straight from the download
                    // folder; otherwise the program is fetched over HTTP into a new cache file.
                    if (RadioData.isRadioDownloaded(app, programId, title)) {
                        try {
                            File downloadDir = new File(app.settings.getDownloadPath() + "/GongGong/RadioDownload");
                            outputFile = new File(downloadDir, programId + "-" + title + ".mp3");
                            // The title is part of the file name, so a name that resolves outside
                            // the download folder, such as one containing ../, is refused. The
                            // exception is caught below, the stream stays null and loading stops
                            // without a message.
                            if (!isInsideDir(downloadDir, outputFile)) {
                                throw new FileNotFoundException(outputFile.getPath());
                            }
                            inputStream = new FileInputStream(outputFile);
                            // A local download counts as fully cached: every counter equals its
                            // length, so the copy below is skipped and startPlayer opens the file
                            // directly.
                            totalBytes = outputFile.length();
                            cachedBytes = totalBytes;
                            bufferPercent = 100;
                            servedBytes = totalBytes;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Network loads go ahead when the Wi-Fi-only setting is off or Wi-Fi is
                        // connected.
                        if (!app.settings.isRadioOnlyWifi() || AppUtils.isWifiConnected(getBaseContext())) {
                            audioUrl = new URL(url);
                            try {
                                // The newly created file is empty, so its length differs from any
                                // non-zero Content-Length, including -1, and the response stream
                                // is used; only a zero-length response takes the else branch.
                                outputFile.createNewFile();
                                HttpURLConnection conn = (HttpURLConnection) audioUrl.openConnection();

                                if (outputFile.exists()) {
                                    if (outputFile.length() != conn.getContentLength()) {
                                        inputStream = conn.getInputStream();
                                        totalBytes = conn.getContentLength();
                                    } else {
                                        totalBytes = outputFile.length();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                showToastOnMainThread(R.string.fail_radio_load);
                            }
                        } else {
                            // Refusal: loadError together with a null currentProgram makes the
                            // next timer tick stop playback and release any player.
                            state.isPlaying = false;
                            currentProgram = null;
                            loadError = true;
                            showToastOnMainThread(R.string.radio_wifinotice);
                            return;
                        }
                    }
                } else if (app.settings.getCachedRadioLength(programId) != -1
                        && app.settings.getCachedRadioLength(programId) == outputFile.length()) {
                    // The cache file exists and matches the length recorded when its copy began,
                    // so it is treated as complete and played from disk.
                    inputStream = null;
                    try {
                        audioUrl = new URL(url);
                        try {
                            // This request's result is discarded and any IOException is ignored,
                            // so the cached file is used whatever the network answers.
                            HttpURLConnection conn = (HttpURLConnection) audioUrl.openConnection();
                            conn.setReadTimeout(5000);
                            conn.getContentLength();
                        } catch (IOException e) {
                        }
                        inputStream = new FileInputStream(outputFile);
                        totalBytes = outputFile.length();
                        cachedBytes = totalBytes;
                        bufferPercent = 100;
                        servedBytes = totalBytes;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A cache file whose length does not match its record is partial or
                    // unrecorded. It is refetched unless its length already equals the server's
                    // Content-Length.
                    if (!app.settings.isRadioOnlyWifi() || AppUtils.isWifiConnected(getBaseContext())) {
                        audioUrl = new URL(url);
                        try {
                            HttpURLConnection conn = (HttpURLConnection) audioUrl.openConnection();
                            conn.setReadTimeout(5000);
                            if (outputFile.length() != conn.getContentLength()) {
                                inputStream = conn.getInputStream();
                                totalBytes = conn.getContentLength();
                            } else {
                                inputStream = new FileInputStream(outputFile);
                                totalBytes = outputFile.length();
                                cachedBytes = totalBytes;
                                bufferPercent = 100;
                                servedBytes = totalBytes;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            showToastOnMainThread(R.string.fail_radio_load);
                        }
                    } else {
                        state.isPlaying = false;
                        currentProgram = null;
                        loadError = true;
                        showToastOnMainThread(R.string.radio_wifinotice);
                        return;
                    }
                }

                // Second report, now that totalBytes is known.
                if (state.progressListener != null) {
                    state.progressListener.onProgress(currentProgram, 0, -1, 0, totalBytes);
                }
                if (state.downloadListener != null) {
                    state.downloadListener.onProgress(currentProgram, 0, -1, 0, totalBytes);
                }

                // No source opened, for example a missing download or a network failure. The load
                // ends here without setting loadError, so the timer keeps reporting loading for
                // the selected program.
                if (inputStream == null) {
                    return;
                } else {
                    loadError = false;
                }

                position = 0;
                // Read by the server tasks and startPlayer, so it has to point at the file being
                // written before the player starts.
                filePath = outputFile.getAbsolutePath();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {    // 正式开始缓存音频
                    System.out.println("//////////////////not null//////////////////");
                    // A file whose length already equals totalBytes is complete and goes straight
                    // to the player; otherwise the stream is copied over it from the start.
                    if (outputFile.length() != totalBytes) {
                        FileOutputStream outputStream;
                        outputStream = new FileOutputStream(outputFile);
                        // The expected length is recorded before copying. A later load compares
                        // the file with it, so an interrupted copy shows up as a length mismatch
                        // and is fetched again.
                        app.settings.addRadioCache(programId, totalBytes);
                        int bufferSize = 1024 * 1024;
                        byte[] buffer = new byte[bufferSize];
                        int bytes;
                        int tick = 0;
                        while ((bytes = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytes);
                            // Each chunk is flushed so the local server, reading the same file
                            // through its own stream, can send it.
                            outputStream.flush();
                            cachedBytes += bytes;
                            // 缓存多于1M（或已缓存完整个文件）才能播放，在发起播放前必须先报存一遍数据到缓存文件
                            if (tick == 0 && (cachedBytes > 1024 * 1024 || cachedBytes == totalBytes)) {
                                // tick makes this fire once per load. A 5 MB program starts as
                                // soon as cachedBytes passes 1048576; a 600 KB program starts when
                                // all of it, equal to totalBytes, is on disk. The player starts on
                                // its own thread so this loop keeps copying while it prepares.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startPlayer();
                                    }
                                }).start();
                                tick++;
                            }
                            // 缓存时，退出缓存工作方案；切换频道后，取消本次缓存
                            if (state.programs == null || state.playingIndex <= -1 || programId != state.programs.get(state.playingIndex).id) {
                                // Checked after every chunk: a cleared list, no selection or a
                                // different selected program ends the copy and leaves a partial
                                // cache file.
                                break;
                            }
                        }
                        inputStream.close();
                        outputStream.close();

                    } else {
                        // Nothing to copy, so the player starts from the complete file.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startPlayer();
                            }
                        }).start();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            state.isPlaying = false;
            currentProgram = null;
            loadError = true;
            showToastOnMainThread(R.string.radio_nopermission);
        }
    }

    /**
     * Shows a toast from the loader thread. It is posted to the main thread, so the loader thread
     * ends instead of looping to show it.
     */
    private void showToastOnMainThread(final int messageId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses app, which loadAudio sets before any path that reaches here.
                Toast.makeText(Radio.this, app.getString(messageId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Absolute path of the file being played, either the cache file or a finished download.
     * loadAudio sets it, and startPlayer and every server task read it.
     */
    private String filePath;

    /**
     * Answers one HTTP request from the player with the cache file from the requested offset,
     * sending bytes only up to what the loader has written.
     */
    private class SocketStreamTask extends AsyncTask {
        private Socket socket;

        public SocketStreamTask(Socket socket) {
            this.socket = socket;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                String head = "";
                int start = 0;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The request head ends with an empty line
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                    head += line + "\r\n";
                }
                // Only the start of a Range header is parsed. For Range: bytes=1048576- the digits
                // between the 13-character prefix and the dash give start 1048576; without a Range
                // header start stays 0.
                int position = head.indexOf("Range: bytes=");
                if (position != -1) {
                    int position2 = head.indexOf("-", position);
                    start = Integer.parseInt(head.substring(position + 13, position2));
                }
                File file = new File(filePath);
                String response = "";
                // Sends 206 for a ranged request and 200 otherwise, with lengths taken from
                // totalBytes rather than the file's current size. For totalBytes 5000000 and start
                // 1048576 this gives bytes 1048576-4999999/5000000 and Content-Length 3951424.
                response += position != -1 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n";
                response += "Content-Type: audio/mpeg\r\n";
                response += "Accept-Ranges: bytes\r\n";
                response += "Content-Range: " + "bytes " + start + "-" + (totalBytes - 1) + "/" + totalBytes + "\r\n";
                response += "Content-Length: " + (totalBytes - start) + "\r\n";
                response += "Connection: Keep-Alive\r\n";
                response += "\r\n";
                int bufferSize = 1024 * 50;
                byte[] buffer = new byte[bufferSize];
                int len;
                DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataOutputStream.write(response.getBytes());

                FileInputStream fileInputStream = new FileInputStream(file);
                // 先移动到start处
                fileInputStream.skip(start);
                // servedBytes restarts at the requested offset, so it follows this response's
                // position in the file.
                servedBytes = start;

                len = fileInputStream.read(buffer);
                while (len != -1 && !socket.isClosed()) {
                    // Counted once the chunk is written, so a pass that waits for the download
                    // does not count it again
                    if (servedBytes + len >= cachedBytes - bufferSize && cachedBytes != totalBytes) {
                        // Waits one second instead of writing when the chunk would bring the
                        // player within one buffer (51200 bytes) of the loader's position, unless
                        // the download is complete. For example, with cachedBytes 2000000,
                        // servedBytes 1900000 and a 51200-byte chunk, 1951200 ≥ 1948800, so it
                        // waits.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (socket.isConnected() && !socket.isClosed()) {
                            dataOutputStream.write(buffer, 0, len);
                            servedBytes += len;
                            len = fileInputStream.read(buffer);
                        } else {
                            break;
                        }
                    }
                    // 异常状况检测，非当前播放的音频
                    RadioProgram verify = state.programs.get(state.playingIndex);
                    // A selection that no longer matches the loaded program ends this response, so
                    // the player stops receiving the old program's bytes.
                    if (currentProgram.id != verify.id) {
                        break;
                    }
                }
                dataOutputStream.close();
                fileInputStream.close();
                socket.close();
                System.out.println((System.currentTimeMillis()) + "：close connect");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 1;
        }
    }


    /**
     * Downloads program.audioSrc into the download folder on a background thread and saves its
     * progress through the settings. With list true the program is first added to state.playlist,
     * and one already there by id is refused; with list false the file is fetched without touching
     * the playlist. The Wi-Fi-only setting and storage permissions are checked before any file is
     * created.
     */
    public void download(final RadioProgram program, boolean list) {
        try {
            app = (GongGong) getApplication();
            boolean inList = false;

            // 检测重复
            for (int i = 0; i < state.playlist.size(); i++) {
                RadioProgram item = state.playlist.get(i);
                if (program.id == item.id) {
                    inList = true;
                    break;
                }
            }
            if (list) {
                if (!inList) {
                    if (!app.settings.isRadioOnlyWifi() || AppUtils.isWifiConnected(getBaseContext())) {
                        // downloading also serves as the pause switch that the copy loop below
                        // waits on.
                        program.downloading = true;
                        state.playlist.add(program);
                        Toast.makeText(getBaseContext(), "正在下载：" + program.title, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), app.getString(R.string.radio_wifinotice), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    Toast.makeText(getBaseContext(), program.title + " 已经在下载列队中，请查看下载", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (!app.settings.isRadioOnlyWifi() || AppUtils.isWifiConnected(getBaseContext())) {
                    Toast.makeText(getBaseContext(), "正在下载：" + program.title, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), app.getString(R.string.radio_wifinotice), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            int readPermission = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE);


            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {

                // Built from the user's download path, the same folder loadAudio looks in for
                // finished downloads.
                File sdCardDir = new File(app.settings.getDownloadPath() + "/GongGong/RadioDownload");
                if (!sdCardDir.exists()) {
                    sdCardDir.mkdirs();
                }
                final File outputFile = new File(sdCardDir, program.id + "-" + program.title + ".mp3");
                // The title becomes part of the file name, so a name that resolves outside the
                // folder is refused before anything is created.
                if (!isInsideDir(sdCardDir, outputFile)) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.fail_create), Toast.LENGTH_SHORT).show();
                    return;
                }
                URL audioUrl = new URL(program.audioSrc);
                // Opening the connection does not contact the server; the request goes out when
                // getInputStream runs on the worker thread.
                final HttpURLConnection conn = (HttpURLConnection) audioUrl.openConnection();
                outputFile.createNewFile();
                if (outputFile.exists()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream inputStream = conn.getInputStream();
                                program.length = conn.getContentLength();
                                FileOutputStream outputStream = new FileOutputStream(outputFile);
                                // Saved before the first read, then again at each progress update
                                // and once at the end.
                                app.settings.saveRadioDownload(program);
                                int bufferSize = 1024 * 1024 * 4;
                                long currentTimeMillis = System.currentTimeMillis();
                                byte[] buffer = new byte[bufferSize];
                                int bytes = inputStream.read(buffer);

                                long downloadedBytes = 0;
                                // 上一次刷新进度时已下载的字节数
                                long lastBytes = 0;
                                while (bytes != -1) {
                                    // About once a second, program.lastBytes receives the count
                                    // from the previous update and loaded receives the current
                                    // one, so their difference is the last interval's bytes.
                                    // Counts of 2000000 then 3000000 out of 12000000 give 1000000
                                    // bytes in that second and progressPercent 25.
                                    if (System.currentTimeMillis() - currentTimeMillis > 1000 * 1) {
                                        currentTimeMillis = System.currentTimeMillis();
                                        program.lastBytes = lastBytes;
                                        lastBytes = downloadedBytes;
                                        program.loaded = downloadedBytes;
                                        program.progressPercent = (int) ((double) downloadedBytes / program.length * 100.0);
                                        app.settings.saveRadioDownload(program);
                                    }
                                    // 下载被暂停时等待，当前数据块保留到恢复后写入
                                    if (program != null && !program.downloading) {
                                        // While paused, the progress block above still runs each
                                        // second with an unchanged count, so lastBytes catches up
                                        // with loaded and the interval shows 0 bytes.
                                        System.out.println("sleep!!!");
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    outputStream.write(buffer, 0, bytes);
                                    outputStream.flush();
                                    downloadedBytes += bytes;
                                    bytes = inputStream.read(buffer);
                                }
                                // Final save after the stream ends, so a finished download records
                                // all its bytes and 100 percent when the length matched.
                                if (program != null) {
                                    program.lastBytes = lastBytes;
                                    program.loaded = downloadedBytes;
                                    program.progressPercent = (int) ((double) downloadedBytes / program.length * 100.0);
                                    app.settings.saveRadioDownload(program);
                                }
                                inputStream.close();
                                outputStream.close();
                            } catch (IOException e) {
                                // A read or write failure is only printed, and the program keeps
                                // the progress last saved.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(getBaseContext(), app.getString(R.string.fail_create), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, app.getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // Setup failures, such as a bad URL, connection or file creation, end with a
            // load-failure toast.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), app.getString(R.string.fail_radio_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves both paths canonically, so .. segments and links are followed, then checks that the
     * file lies below the folder. The separator is appended so that a sibling such as
     * RadioDownload2 is not taken for a child of RadioDownload. A path that cannot be resolved
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 重新播放（可清除当前节目，使其重新载入）
     */
    public void reloadAndPlay(boolean playFlag) {
        // playFlag true clears currentProgram, which makes play() reload even the same program
        // from the start; false just resumes or starts the selection.
        if (playFlag) {
            currentProgram = null;
        }
        play();
    }

    /**
     * Builds a new MediaPlayer for filePath and prepares it asynchronously. It is called from
     * helper threads once enough is cached and again from the error listener. A fully cached file
     * is opened directly; otherwise the player streams from the local server, which holds it back
     * behind the loader.
     */
    private void startPlayer() {
        try {
            player = new MediaPlayer();
            // Equal counters mean the whole file is on disk, so the buffering threshold no longer
            // limits playback or seeking.
            if (cachedBytes == totalBytes) {
                bufferPercent = 100; // the whole file is cached
                player.setDataSource(getBaseContext(), Uri.fromFile(new File(filePath)));
            } else {
                player.setDataSource(getBaseContext(), Uri.parse("http://127.0.0.1:" + serverPort));
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // prepared is set before starting, so from the next tick the timer runs its
                    // buffering checks against this player.
                    prepared = true;
                    Radio.this.player.start();
                    int duration = Radio.this.player.getDuration();
                    if (state.progressListener != null) {
                        state.progressListener.onProgress(currentProgram, position, duration, 0, totalBytes);
                    }
                    if (state.downloadListener != null) {
                        state.downloadListener.onProgress(currentProgram, position, duration, 0, totalBytes);
                    }
                }
            });
            // 设置缓存百分比
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    // Stored for the timer and seekTo even before preparation; listeners are told
                    // only once prepared, with bytes estimated from the percentage.
                    bufferPercent = percent;
                    if (prepared) {
                        int duration = Radio.this.player.getDuration();
                        long buffer = (long) ((float) percent / 100.0 * (float) totalBytes);
                        if (state.progressListener != null) {
                            state.progressListener.onProgress(currentProgram, position, duration, buffer, totalBytes);
                        }
                        if (state.downloadListener != null) {
                            state.downloadListener.onProgress(currentProgram, position, duration, buffer, totalBytes);
                        }
                    }
                }
            });
            // 播放错误时，重新创建播放器
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, final int i, int i1) {
                    // Replaces the failed player with a new one for the same file and counters.
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    System.out.println("media.error!!!");
                    player.release();
                    startPlayer();
                    return true;
                }
            });
            // 修正播放进度，规定大于0回传完毕进度
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (player.isPlaying()) {
                        int duration = Radio.this.player.getDuration();
                        position = duration;
                        if (state.progressListener != null) {
                            state.progressListener.onProgress(currentProgram, position, duration, servedBytes, totalBytes);
                        }
                        if (state.downloadListener != null) {
                            state.downloadListener.onProgress(currentProgram, position, duration, servedBytes, totalBytes);
                        }
                    }
                }
            });
            // 自动播放下一条
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // completed keeps the timer from restarting the finished player. playNext then
                    // moves on according to the play mode; in order mode at the end of the list
                    // nothing more plays.
                    completed = true;
                    playNext();
                }
            });
            // 初始化播放器，准备播放，要等所有回调绑定后完成
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 载入本地存储的播放列表
     */
    private void loadPlaylist() {
        // Fills state.playlist from the download list JSON kept in settings under the radio key. A
        // missing key or malformed JSON leaves the playlist unchanged.
        app = (GongGong) getApplication();
        String data = app.settings.getDownloadList();
        try {
            JSONObject object = new JSONObject(data);
            if (!object.has("radio")) {
                return;
            }
            ProgramParser parser = new ProgramParser(object.getJSONArray("radio"), true);
            this.state.playlist = parser.getItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches playback to the finished downloads and starts the given program among them.
     * state.programs becomes the playlist entries at 100 percent or fully loaded. state.detail
     * becomes a JSON object with id download, holding the raw settings entries whose loaded bytes
     * equal their length.
     */
    public void loadDownloads(int programId) {
        app = (GongGong) getApplication();
        String data = app.settings.getDownloadList();
        try {
            JSONObject object = new JSONObject(data);
            JSONArray radioArray = object.getJSONArray("radio");
            ProgramParser parser = new ProgramParser(radioArray, true);
            ArrayList<RadioProgram> list = parser.getItems();
            JSONArray downloadedArray = new JSONArray();
            JSONObject currentJson = new JSONObject();
            currentJson.put("id", "download");
            int playingIndex = 0;
            for (int i = 0; i < list.size(); i++) {
                RadioProgram current = list.get(i);
                if (current.loaded == current.length) {
                    downloadedArray.put(current.raw);
                }
            }
            ArrayList<RadioProgram> pldownloaded = new ArrayList<>();
            for (int i = 0; i < state.playlist.size(); i++) {
                RadioProgram download = state.playlist.get(i);
                // playingIndex is the program's position in the filtered list, or 0 if it is
                // absent. For a playlist of A done, B half and C done, with C's id, programs
                // becomes A and C and the index is 1.
                if (download.progressPercent == 100 || download.loaded == download.length) {
                    pldownloaded.add(download);
                    if (download.id == programId) {
                        playingIndex = pldownloaded.size() - 1;
                    }
                }
            }
            currentJson.put("programs", downloadedArray);
            state.detail = currentJson;
            state.programs = pldownloaded;
            state.title = "download";
            state.playingIndex = playingIndex;
            // Forces a reload even when the same program was already loaded from another list.
            reloadAndPlay(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放当前列表中选中的节目
     * 与当前节目对比，相同则继续播放，否则重新载入
     */
    public void play() {
        // The current player is paused first, even when the same program only resumes.
        if (player != null) {
            player.pause();
        }
        app = (GongGong) getApplication();
        if (state.programs != null && state.playingIndex > -1) {
            final RadioProgram program = state.programs.get(state.playingIndex);
            final int programId = program.id;

            state.isPlaying = true;

            // 缓存判定
            // 1、已经播放的节目，继续播放
            // 2、其他节目，停止播放，重新载入音频并更新通知
            if (currentProgram == null || currentProgram.id != programId || restartPending) {
                state.subtitle = null;
                restartPending = false;
                currentProgram = program;
                position = 0;
                prepared = false;
                if (player != null) {
                    player.stop();
                    player.reset();
                    player.release();
                    player = null;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // completed is cleared on the loader thread just before loading.
                        completed = false;
                        loadAudio(program.id, program.title, program.audioSrc);
                    }
                }).start();
                // An existing notification is changed in place, including its thumbnail through
                // Picasso, instead of being rebuilt.
                if (notification != null) {
                    notification.contentView.setTextViewText(R.id.notice_radio_title, program.title);
                    notification.contentView.setTextViewText(R.id.notice_radio_context, program.author);
                    Picasso.with(getBaseContext()).load(program.thumbnail).into(notification.contentView, R.id.notice_radio_icon, notificationId, notification);
                    refreshNotification();
                } else {
                    showNotification();
                }
            } else {    // 重复播放时
                // Same program: if it is not prepared yet, onPrepared starts it when ready.
                if (prepared) {
                    player.start();
                }
                if (notification != null) {
                    refreshNotification();
                } else {
                    showNotification();
                }
            }
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        app = (GongGong) getApplication();
        // Does nothing until a player is prepared, so isPlaying stays unchanged while audio is
        // still loading.
        if (state.programs != null && state.playingIndex > -1 && prepared) {
            state.isPlaying = false;
            player.pause();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int duration = player.getDuration();
            if (state.progressListener != null) {
                // Reports cachedBytes as the buffered amount, unlike the timer's percentage
                // estimate.
                state.progressListener.onProgress(currentProgram, position, duration, cachedBytes, totalBytes);
            }
            if (state.downloadListener != null) {
                state.downloadListener.onProgress(currentProgram, position, duration, cachedBytes, totalBytes);
            }
            refreshNotification();
        }
    }

    /**
     * 跳转到 时间戳 处播放
     */
    public void seekTo(final int timestamp) {
        app = (GongGong) getApplication();
        if (state.programs != null && state.playingIndex > -1 && prepared) {
            try {
                player.pause();
                // Same threshold as the timer. With a partial cache, a target past it is pulled
                // back to it; a request for 400000 ms with threshold 292000 seeks to 292000. A
                // complete cache allows any position.
                int threshold = (int) ((float) (bufferPercent - 1) / 100.0 * player.getDuration()) - 8000;
                if (threshold < 0) {
                    threshold = 0;
                }
                if (cachedBytes != totalBytes && timestamp > threshold) {
                    player.seekTo(threshold);
                } else {
                    player.seekTo(timestamp);
                }
                // Playback resumes only if it was on before the seek.
                if (state.isPlaying) {
                    player.start();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放上一条
     */
    public void playPrevious() {
        // Pauses first, then picks the previous index according to state.position: 0 repeats one
        // program, 1 plays in order, 2 loops and 3 picks at random.
        pause();
        if (state.programs != null && state.playingIndex > -1) {
            int count = state.playingIndex - 1;
            int total = state.programs.size();
            switch (state.position) {
                // 单曲循环
                case 0:
                    if (prepared) {
                        // Repeat-one reloads the same program from the start, but only when a
                        // player is prepared.
                        reloadAndPlay(true);
                    }
                    break;
                // 顺序播放
                case 1:
                    // In order mode there is nothing before the first program, so playback stays
                    // paused.
                    if (count > -1) {
                        state.playingIndex = count;
                    } else {
                        break;
                    }
                    play();
                    break;
                // 循环播放
                case 2:
                    // Adding total keeps the index non-negative: from index 0 of 5, count is -1
                    // and (−1 + 5) % 5 gives 4.
                    state.playingIndex = (count + total) % total;
                    play();
                    break;
                // 随机播放
                case 3:
                    // Any index from 0 to total − 1, possibly the current one, in which case
                    // play() finds the same id and resumes instead of reloading.
                    state.playingIndex = (int) Math.floor(Math.random() * total);
                    play();
                    break;
            }
        }
    }

    /**
     * 播放下一条
     */
    public void playNext() {
        // Used by the next button and at the end of every program, with the same modes as
        // playPrevious.
        pause();
        if (state.programs != null && state.playingIndex > -1) {
            int count = state.playingIndex + 1;
            int total = state.programs.size();
            switch (state.position) {
                // 单曲循环
                case 0:
                    if (prepared) {
                        reloadAndPlay(true);
                    }
                    break;
                // 顺序播放
                case 1:
                    // At the end of the list in order mode nothing more plays.
                    if (count < total) {
                        state.playingIndex = count;
                    } else {
                        break;
                    }
                    play();
                    break;
                // 循环播放
                case 2:
                    // Wraps from the last index to the first: index 4 of 5 gives 5 % 5 = 0.
                    state.playingIndex = count % total;
                    play();
                    break;
                // 随机播放
                case 3:
                    state.playingIndex = (int) Math.floor(Math.random() * total);
                    play();
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets up everything that needs a context: the notification layout and builder, the
        // notification and audio managers, the headset and button receivers with their intents,
        // then the downloads playlist and the saved play mode. showNotification and the receivers
        // depend on this having run. START_STICKY asks the system to restart the service after it
        // is killed.
        app = (GongGong) getApplication();
        app.radioService = this;
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.notice_radio);
        remoteViews.setTextViewText(R.id.notice_radio_title, "四季电台");
        remoteViews.setTextViewText(R.id.notice_radio_context, "四季电台");

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.radio_logo)
                .setContent(remoteViews);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        /**
         * 注册耳机拔出广播接收器
         */
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The headset receiver goes on the application context and the button receivers on the
        // service; onDestroy unregisters each from the same context.
        getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.soldelix.gonggong.RADIO_PLAY");
        notificationFilter.addAction("com.soldelix.gonggong.RADIO_NEXT");
        notificationFilter.addAction("com.soldelix.gonggong.RADIO_CLOSE");
        registerReceiver(playReceiver, notificationFilter);
        registerReceiver(nextReceiver, notificationFilter);
        registerReceiver(closeReceiver, notificationFilter);

        playIntent = new Intent("com.soldelix.gonggong.RADIO_PLAY");
        nextIntent = new Intent("com.soldelix.gonggong.RADIO_NEXT");
        closeIntent = new Intent("com.soldelix.gonggong.RADIO_CLOSE");

        loadPlaylist();

        // state.position holds the play mode that playPrevious and playNext switch on.
        state.position = app.settings.getRadioPlayMode();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (GongGong) getApplication();
        // Published on the application object so other components can call the service's methods
        // and read its state.
        app.radioService = this;
    }

    @Override
    public void onDestroy() {
        // Undoes what the constructor and onStartCommand set up, in addition to leaving the
        // foreground state.
        stopForeground(true);
        // 释放本地代理端口与定时器，重启的服务才能再监听
        progressTimer.cancel();
        try {
            // Closing the server socket makes the pending accept() throw, which ends the server
            // thread and frees the port.
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getApplicationContext().unregisterReceiver(headsetReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(closeReceiver);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Re-posts the existing notification with the play or pause icon matching isPlaying and a tap
     * that opens the Play activity. It does nothing before showNotification has built one.
     */
    public void refreshNotification() {
        if (notification != null) {
            if (state.isPlaying) {
                notification.contentView.setImageViewResource(R.id.notice_radio_play, R.drawable.radio_pause);
            } else {
                notification.contentView.setImageViewResource(R.id.notice_radio_play, R.drawable.radio_play);
            }
            notification.contentIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, new Intent(getBaseContext(), Play.class), 0);
            notifyManager.notify(notificationId, notification);
        }
    }

    /**
     * Builds the foreground notification for currentProgram, which play() sets before calling it,
     * and wires its buttons to the three broadcasts. The broadcast PendingIntents share request
     * code 0 but differ in action, so each button keeps its own intent. Without a selection it
     * removes the notification instead.
     */
    public void showNotification() {
        if (state.programs != null && state.playingIndex > -1) {
            remoteViews.setTextViewText(R.id.notice_radio_title, currentProgram.title);
            remoteViews.setTextViewText(R.id.notice_radio_context, currentProgram.author);
            // Only the pause icon is set here; refreshNotification below sets either icon from
            // isPlaying.
            if (state.isPlaying) {
                remoteViews.setImageViewResource(R.id.notice_radio_play, R.drawable.radio_pause);
            }
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 0, playIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.notice_radio_play, pendingIntentPlay);

            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(this, 0, nextIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.notice_radio_next, pendingIntentNext);

            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, closeIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.notice_radio_close, pendingIntentClose);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setColor(16291754);
                notificationBuilder.setSmallIcon(R.drawable.logo_white);
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            notification = notificationBuilder.build();
            // The ongoing and no-clear flags keep the notification from being swiped away while
            // the service shows it.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            startForeground(notificationId, notification);
            // Picasso loads the thumbnail asynchronously into the view and re-posts the
            // notification under notificationId when it arrives.
            Picasso.with(getBaseContext()).load(currentProgram.thumbnail).into(notification.contentView, R.id.notice_radio_icon, notificationId, notification);
            refreshNotification();
        } else {
            dismissNotification();
        }
    }

    /**
     * Leaves the foreground state and removes the notification. Clearing the field makes the next
     * play() build a new one through showNotification.
     */
    public void dismissNotification() {
        stopForeground(true);
        notificationManager.cancel(notificationId);
        notification = null;
    }

}
