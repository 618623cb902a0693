package com.soldelix.gonggong;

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
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_Radio extends Service {
    private GongGong app;
    private Thread serverThread;
    private ServerSocket serverSocket;
    private TimerTask progressTask;
    private Timer progressTimer;

    private Notification notification;
    private NotificationManager notifyManager;
    public RadioState state = new RadioState();


    private String cachedFilePath;
    private long totalBytes;
    private long downloadedBytes;
    private long servedBytes;
    private int playPosition;
    private int bufferPercent;
    private MediaPlayer mediaPlayer;
    private String currentPid = "";
    private String currentSrc = "";
    private boolean reloadPending;
    // MediaPlayer 完成初始化且并达到可播放状态
    private boolean prepared;
    // 播放下一首转换中，防止出现暂停现象
    private boolean advancing;

    private boolean headsetPlugged;
    public boolean playbackStopped;

    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder notificationBuilder;

    private final int NOTIFICATION_ID = 6553531;
    private final int PORT = 52312;

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println(intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
                if(intent.hasExtra("state")){
                    if (intent.getIntExtra("state", 0) == 0){
                        //未插入
                        if(mediaPlayer != null && state.playing) {
                            mediaPlayer.pause();
                            pausePlayback();
                            Toast.makeText(context, "耳机拔出，停止播放", Toast.LENGTH_LONG).show();
                        }
                    }else if (intent.getIntExtra("state", 0) == 1){
                        //已插入耳机
                    }
                }
            }
        }
    };

    private Intent playIntent;
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.soldelix.gonggong.RADIO_PLAY")){
                if(state.playing){
                    pausePlayback();
                }else {
                    startPlayback();
                }
            }
        }
    };

    private Intent nextIntent;
    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.soldelix.gonggong.RADIO_NEXT")){
                playNext();
            }
        }
    };

    private Intent closeIntent;
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.soldelix.gonggong.RADIO_CLOSE")){
                state.playing = false;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                removeNotification();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public Service_Radio() {
        progressTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if(state.stopTime > -1 && System.currentTimeMillis() >= state.stopTime){
                        if(mediaPlayer != null && prepared) {
                            pausePlayback();
                        }
                        state.stopTime = -1;
                    }

                    if(mediaPlayer != null && prepared) {
                        int duration = mediaPlayer.getDuration();
                        playPosition = mediaPlayer.getCurrentPosition();
                        if (duration > 0) {
                            // 对于MPEG音频格式，MediaPlayer可以播放部分数据，这里确保音频前段已下载
                            int allow = (int) (((float) (bufferPercent - 1) / 100.0) * duration) - 8000;
                            if (allow < 0) {
                                allow = 0;
                            }
                            // 当播放进度超过限制值且未下载完成时暂停播放
                            if (playPosition >= allow && bufferPercent != 100) {
                                if (playPosition >= allow && allow > 0) {
                                    state.loading = true;
                                    //播放文件未下载完，需要暂停播放让它缓冲
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                    }
                                }
                            } else {
                                state.loading = false;
                                // 当缓冲达到限制值时开始播放
                                if (state.playing && !mediaPlayer.isPlaying() && !advancing) {
                                    mediaPlayer.start();
                                }
                            }
                        } else {
                            state.loading = true;
                        }

                        long loaded = (long) (((float) bufferPercent / 100.0) * totalBytes);
                        // 通知监听器更新进度
                        if (state.progressListener != null) {
                            state.progressListener.onProgress(currentPid, playPosition, duration, loaded, totalBytes);
                        }
                        if (state.playProgressListener != null) {
                            state.playProgressListener.onProgress(currentPid, playPosition, duration, loaded, totalBytes);
                        }
                        boolean isHeadset = audioManager.isWiredHeadsetOn();
                        if(mediaPlayer.isPlaying() && !isHeadset) {
                            if(isHeadset != headsetPlugged) {
                                Toast.makeText(getBaseContext(), "耳机被拔出，暂停播放", Toast.LENGTH_SHORT).show();
                                pausePlayback();
                                headsetPlugged = isHeadset;
                            }
                        }
                    }else{
                        if(!currentPid.isEmpty()) {
                            state.loading = true;
                        }else if(playbackStopped){
                            state.playing = false;
                            state.loading = false;
                            currentPid = "";
                            if(mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                        if(state.progressListener != null) {
                            state.progressListener.onProgress(currentPid, 0, -1, 0, totalBytes);
                        }
                        if(state.playProgressListener != null) {
                            state.playProgressListener.onProgress(currentPid, 0, -1, 0, totalBytes);
                        }
                    }
                }catch (Exception e){
                }
            }
        };
        progressTimer = new Timer();
        progressTimer.schedule(progressTask, 0, 100);

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket = new ServerSocket(PORT);
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        RangeStreamTask task = new RangeStreamTask(socket);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        serverThread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (GongGong)getApplication();
        app.radioService = this;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // 释放本地代理端口、定时器、广播接收器与播放器
        progressTimer.cancel();
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getApplicationContext().unregisterReceiver(headsetReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(closeReceiver);
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (GongGong)getApplication();
        app.radioService = this;

        remoteViews = new RemoteViews(getPackageName(), R.layout.notice_radio);
        remoteViews.setTextViewText(R.id.notice_radio_title, "四季电台");
        remoteViews.setTextViewText(R.id.notice_radio_context, "四季电台");

        notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.radio_logo)
            .setContent(remoteViews);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);


        IntentFilter headset = new IntentFilter();
        headset.addAction(Intent.ACTION_HEADSET_PLUG);
        getApplicationContext().registerReceiver(headsetReceiver, headset);

        IntentFilter re = new IntentFilter();
        re.addAction("com.soldelix.gonggong.RADIO_PLAY");
        re.addAction("com.soldelix.gonggong.RADIO_NEXT");
        re.addAction("com.soldelix.gonggong.RADIO_CLOSE");
        registerReceiver(playReceiver, re);
        registerReceiver(nextReceiver, re);
        registerReceiver(closeReceiver, re);
        playIntent = new Intent("com.soldelix.gonggong.RADIO_PLAY");
        nextIntent = new Intent("com.soldelix.gonggong.RADIO_NEXT");
        closeIntent = new Intent("com.soldelix.gonggong.RADIO_CLOSE");

        loadProgramList();
        state.playMode = app.dataStore.getPlayMode();
        return START_STICKY;
    }

    private void loadAudio(final String pid, final String title, final String src){
        app = (GongGong)getApplication();
        state.loading = true;
        prepared = false;

        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(state.progressListener != null) {
            state.progressListener.onProgress(pid, 0, -1, 0, totalBytes);
        }
        if(state.playProgressListener != null) {
            state.playProgressListener.onProgress(pid, 0, -1, 0, totalBytes);
        }

        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {
            state.playing = false;
            currentPid = "";
            playbackStopped = true;
            showToastOnMainThread(R.string.radio_nopermission);
            return;
        }

        File store = Environment.getExternalStorageDirectory();
        File baseDir = new File(store, "GongGong/RadioCache");
        if(!baseDir.exists()){
            baseDir.mkdirs();
        }

        // 删除缓存
        File[] files = baseDir.listFiles();
        long cacheSize = 0;
        for(int i=0; i<files.length; i++){
            cacheSize += files[i].length();
        }
        File dest;
        long cacheLimit = app.dataStore.getRadioCacheLimit() * 1024 * 1024;
        System.out.println(cacheLimit+"|"+cacheSize+"=>"+app.dataStore.getData(R.string.RADIO_CACHE_LIST));
        long removed = 0;
        while(cacheSize > cacheLimit && removed > -1) {
            removed = app.dataStore.removeOldestCache();
            cacheSize = cacheSize - removed;
            System.out.println(cacheSize);
        }
        
        dest = new File(baseDir, pid + ".temp");
        if(!isWithin(baseDir, dest)){
            state.playing = false;
            currentPid = "";
            playbackStopped = true;
            showToastOnMainThread(R.string.fail_radio_load);
            return;
        }

        try {
            InputStream in = null;
            bufferPercent = 0;
            servedBytes = 0;
            downloadedBytes = 0;
            totalBytes = -1;
            if(!dest.exists()){
                if(RadioState.isDownloaded(app, pid, title)){
                    try {
                        File downloadDir = new File(app.dataStore.getStoragePath() + "/GongGong/RadioDownload");
                        dest = new File(downloadDir, pid + "-" + title + ".mp3");
                        if(!isWithin(downloadDir, dest)){
                            throw new FileNotFoundException(dest.getPath());
                        }
                        in = new FileInputStream(dest);
                        totalBytes = dest.length();
                        downloadedBytes = totalBytes;
                        bufferPercent = 100;
                        servedBytes = totalBytes;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }else{

                    if(app.dataStore.isWifiOnly() && !AppUtils.isWifiConnected(getBaseContext())){
                        state.playing = false;
                        currentPid = "";
                        playbackStopped = true;
                        showToastOnMainThread(R.string.radio_wifinotice);
                        return;
                    }

                    URL url = new URL(src);
                    try {
                        dest.createNewFile();
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        if (dest.exists()) {
                            if (dest.length() != connection.getContentLength()) {
                                in = connection.getInputStream();
                                totalBytes = connection.getContentLength();
                            } else {
                                totalBytes = dest.length();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToastOnMainThread(R.string.fail_radio_load);
                    }
                }
            }else{
                if(app.dataStore.getCacheLength(pid) != -1 && app.dataStore.getCacheLength(pid) == dest.length()){
                    try {
                        URL url = new URL(src);
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setReadTimeout(5000);
                            connection.getContentLength();
                        } catch (IOException e) {

                        }

                        in = new FileInputStream(dest);
                        totalBytes = dest.length();
                        downloadedBytes = totalBytes;
                        bufferPercent = 100;
                        servedBytes = totalBytes;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }else{

                    if(app.dataStore.isWifiOnly() && !AppUtils.isWifiConnected(getBaseContext())){
                        state.playing = false;
                        currentPid = "";
                        playbackStopped = true;
                        showToastOnMainThread(R.string.radio_wifinotice);
                        return;
                    }

                    URL url = new URL(src);
                    try {
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setReadTimeout(5000);
                        if (dest.length() != connection.getContentLength()) {
                            in = connection.getInputStream();
                            totalBytes = connection.getContentLength();
                        } else {
                            in = new FileInputStream(dest);
                            totalBytes = dest.length();
                            downloadedBytes = totalBytes;
                            bufferPercent = 100;
                            servedBytes = totalBytes;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToastOnMainThread(R.string.fail_radio_load);
                    }
                }
            }


            if(state.progressListener != null) {
                state.progressListener.onProgress(pid, 0, -1, 0, totalBytes);
            }
            if(state.playProgressListener != null) {
                state.playProgressListener.onProgress(pid, 0, -1, 0, totalBytes);
            }
            if (in != null) {
                playbackStopped = false;
                playPosition = 0;
                cachedFilePath = dest.getAbsolutePath();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    System.out.println("//////////////////not null//////////////////");
                    if(dest.length() != totalBytes) {
                        FileOutputStream out = new FileOutputStream(dest);

                        app.dataStore.setCacheLength(pid, totalBytes);

                        byte[] buf = new byte[1024*1024];
                        int leng;
                        boolean started = false;
                        while ((leng = in.read(buf)) != -1) {

                            out.write(buf, 0, leng);
                            out.flush();
                            downloadedBytes += leng;
                            if (!started && downloadedBytes > 1024*1024) {
                                started = true;
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startMediaPlayer();
                                    }
                                });
                                thread.start();
                            }
                            if (state.playlist != null && state.currentIndex > -1 && pid.equals(state.playlist.get(state.currentIndex).get("pid"))) {
                                continue;
                            } else {
                                break;
                            }
                        }
                        in.close();
                        out.close();
                    }else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startMediaPlayer();
                            }
                        }).start();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private static boolean isWithin(File dir, File file){
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startMediaPlayer(){
        try{
            mediaPlayer = new MediaPlayer();
            if(downloadedBytes == totalBytes) {
                mediaPlayer.setDataSource(getBaseContext(), Uri.fromFile(new File(cachedFilePath)));
            }else{
                mediaPlayer.setDataSource(getBaseContext(), Uri.parse("http://127.0.0.1:" + PORT));
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    prepared = true;
                    mediaPlayer.start();
                    int duration = mediaPlayer.getDuration();
                    if(state.progressListener != null) {
                        state.progressListener.onProgress(currentPid, playPosition, duration, 0, totalBytes);
                    }
                    if(state.playProgressListener != null) {
                        state.playProgressListener.onProgress(currentPid, playPosition, duration, 0, totalBytes);
                    }
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    bufferPercent = percent;
                    if(prepared) {
                        int duration = mediaPlayer.getDuration();
                        long loaded = (long) (((float) percent / 100.0) * (float) totalBytes);
                        if (state.progressListener != null) {
                            state.progressListener.onProgress(currentPid, playPosition, duration, loaded, totalBytes);
                        }
                        if (state.playProgressListener != null) {
                            state.playProgressListener.onProgress(currentPid, playPosition, duration, loaded, totalBytes);
                        }
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    System.out.println("media.error!!!");
                    player.release();
                    startMediaPlayer();
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if(player.isPlaying()) {
                        int duration = mediaPlayer.getDuration();
                        playPosition = duration;
                        if(state.progressListener != null) {
                            state.progressListener.onProgress(currentPid, playPosition, duration, servedBytes, totalBytes);
                        }
                        if (state.playProgressListener != null) {
                            state.playProgressListener.onProgress(currentPid, playPosition, duration, servedBytes, totalBytes);
                        }
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    advancing = true;
                    playNext();
                }
            });
            mediaPlayer.prepareAsync();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 加载可播放节目列表
     * */

    private void loadProgramList(){
        app = (GongGong) getApplication();

        String programs = app.dataStore.getRadioList();
        System.out.println(programs);
        try {
            JSONObject origin = new JSONObject(programs);
            if(origin.has("radio")) {
                JSONArray data = origin.getJSONArray("radio");

                Map<String, Object> program;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject tmp = data.getJSONObject(i);
                    program = new HashMap<String, Object>();
                    program.put("id", tmp.getString("id"));
                    program.put("pid", tmp.getJSONObject("audio").getString("id"));
                    program.put("title", tmp.getString("title"));
                    program.put("src", tmp.getJSONObject("audio").getString("src"));
                    program.put("author", tmp.getString("author"));
                    program.put("logo", tmp.getString("thumbnail"));
                    program.put("cover", tmp.getString("cover"));
                    program.put("background", tmp.getString("background"));
                    program.put("status", false);
                    if (tmp.getString("loaded").equals(tmp.getString("length"))) {
                        program.put("progress", 100);
                        program.put("loaded", Long.parseLong(tmp.getString("loaded")));
                    } else {
                        program.put("progress", 0);
                        program.put("loaded", (long) 0);
                    }
                    program.put("speed", (long) 0);
                    program.put("length", Long.parseLong(tmp.getString("length")));

                    state.downloads.add(program);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停当前播放
     * */
    public void pausePlayback(){
        app = (GongGong) getApplication();

        if(state.playlist == null || state.currentIndex <= -1 || !prepared){
            return;
        }

        state.playing = false;
        mediaPlayer.pause();
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int duration = mediaPlayer.getDuration();
        if(state.progressListener != null) {
            state.progressListener.onProgress(currentPid, playPosition, duration, downloadedBytes, totalBytes);
        }
        if(state.playProgressListener != null) {
            state.playProgressListener.onProgress(currentPid, playPosition, duration, downloadedBytes, totalBytes);
        }

        refreshNotification();
    }

    public void seekTo(int position){
        app = (GongGong) getApplication();

        if(state.playlist == null || state.currentIndex <= -1 || !prepared){
            return;
        }
        try{
            mediaPlayer.pause();
            int allow = (int) (((float) (bufferPercent - 1) / 100.0) * mediaPlayer.getDuration()) - 8000;
            if(allow < 0){
                allow = 0;
            }
            // 调整播放位置在允许的范围
            if(downloadedBytes != totalBytes && position > allow){
                mediaPlayer.seekTo(allow);
            }else{
                mediaPlayer.seekTo(position);
            }
            if(state.playing){
                mediaPlayer.start();
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * 播放已缓存的音频文件
     * */
    public void playDownloaded(String pid){
        app = (GongGong) getApplication();
        String programs = app.dataStore.getRadioList();

        try {
            JSONObject origin = new JSONObject(programs);
            JSONArray data = origin.getJSONArray("radio");
            JSONArray downloaded = new JSONArray();
            JSONObject cache = new JSONObject();

            cache.put("id", "download");
            for(int i=0; i<data.length(); i++){
                JSONObject tmp = data.getJSONObject(i);
                if(tmp.getString("loaded").equals(tmp.getString("length"))){
                    downloaded.put(tmp);
                }
            }
            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            int target = 0;
            Map<String, Object> program;
            for(int i=0; i<state.downloads.size(); i++){
                program = state.downloads.get(i);
                if((int)program.get("progress") == 100 || String.valueOf(program.get("loaded")).equals(String.valueOf(program.get("length")))){
                    list.add(program);
                    if(program.get("pid").equals(pid)){
                        target = list.size() - 1;
                    }
                }
            }
            cache.put("programs", downloaded);
            state.currentChannel = cache;
            state.playlist = list;
            state.channelId = "download";
            state.currentIndex = target;
            playWithReset(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载节目
     * */
    public void downloadProgram(final JSONObject program, boolean toList){
        final HttpURLConnection connection;
        try {
            final String pid = program.getJSONObject("audio").getString("id");
            String src = program.getJSONObject("audio").getString("src");
            boolean exist = false;

            app = (GongGong) getApplication();

            final long length[] = new long[1];
            length[0] = -1;

            for(int i=0; i<state.downloads.size(); i++){
                if(state.downloads.get(i).get("pid").equals(pid)){
                    exist = true;
                    break;
                }
            }
            if(toList){
                if(exist){
                    Toast.makeText(getBaseContext(), program.getString("title") + " 已经在下载列队中，请查看下载", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(app.dataStore.isWifiOnly() && !AppUtils.isWifiConnected(getBaseContext())){
                    Toast.makeText(getBaseContext(), getString(R.string.radio_wifinotice), Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, Object> downloadTask = new HashMap<String, Object>();
                downloadTask.put("pid", pid);
                downloadTask.put("title", program.getString("title"));
                downloadTask.put("status", true);
                downloadTask.put("progress", 0);
                downloadTask.put("src", src);
                downloadTask.put("speed", 0);
                downloadTask.put("loaded", 0);
                downloadTask.put("length", length[0]);

                state.downloads.add(downloadTask);
                Toast.makeText(getBaseContext(), "正在下载："+program.getString("title"), Toast.LENGTH_SHORT).show();
            }else{
                if(app.dataStore.isWifiOnly() && !AppUtils.isWifiConnected(getBaseContext())){
                    Toast.makeText(getBaseContext(), getString(R.string.radio_wifinotice), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(), "正在下载："+program.getString("title"), Toast.LENGTH_SHORT).show();
            }
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
                return;
            }

            File destDir = new File(app.dataStore.getStoragePath()+"/GongGong/RadioDownload");
            if(!destDir.exists()){
                destDir.mkdirs();
            }
            final File targetFile1 = new File(destDir, pid + "-" + program.getString("title") + ".mp3" );
            if(!isWithin(destDir, targetFile1)){
                Toast.makeText(getBaseContext(), getString(R.string.fail_create), Toast.LENGTH_SHORT).show();
                return;
            }
            URL url = new URL(src);
            connection = (HttpURLConnection)url.openConnection();
            targetFile1.createNewFile();
            if(targetFile1.exists()){
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            InputStream in = connection.getInputStream();
                            length[0] = connection.getContentLength();
                            long loaded = 0;
                            FileOutputStream out = new FileOutputStream(targetFile1);
                            app.dataStore.saveDownloadProgress(program, 0, length[0]);
                            byte[] buf = new byte[1024 * 1024 * 4];
                            long currentTime = System.currentTimeMillis();
                            int leng = in.read(buf);
                            long lastLoad = 0;
                            long speed = (long)0;
                            Map<String, Object> info = null;
                            for(int i=0; i<state.downloads.size(); i++){
                                Map<String, Object> tmp = state.downloads.get(i);
                                if(pid.equals((String)tmp.get("pid"))){
                                    info = tmp;
                                    break;
                                }
                            }
                            while (leng != -1) {
                                if(System.currentTimeMillis() - currentTime > 1000){
                                    currentTime = System.currentTimeMillis();
                                    speed = (int)(loaded - lastLoad);
                                    info = null;

                                    for(int i=0; i<state.downloads.size(); i++){
                                        Map<String, Object> tmp = state.downloads.get(i);
                                        if(pid.equals((String)tmp.get("pid"))){
                                            info = tmp;
                                            break;
                                        }
                                    }
                                    if(info == null){
                                        break;
                                    }
                                    info.put("speed", speed);
                                    info.put("loaded", loaded);
                                    info.put("length", length[0]);
                                    info.put("progress", (int)(((float)loaded / (float)length[0]) * 100));

                                    app.dataStore.saveDownloadProgress(program, loaded, length[0]);
                                    lastLoad = loaded;
                                }

                                if (info == null || (boolean) info.get("status")) {
                                    out.write(buf, 0, leng);
                                    out.flush();
                                    loaded += leng;
                                    leng = in.read(buf);
                                } else {
                                    // 下载已暂停，等待恢复
                                    System.out.println("sleep!!!");
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if(info != null) {
                                info.put("speed", speed);
                                info.put("loaded", loaded);
                                info.put("length", length[0]);
                                info.put("progress", (int) (((float) loaded / (float) length[0]) * 100));

                                app.dataStore.saveDownloadProgress(program, loaded, length[0]);
                            }
                            in.close();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
            }else{
                Toast.makeText(getBaseContext(), getString(R.string.fail_create), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), getString(R.string.fail_radio_load), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始播放当前选中的电台
     * */
    public void playWithReset(boolean force){
        if(force){
            currentPid = "";
        }
        startPlayback();
    }
    public void startPlayback(){
        if(mediaPlayer != null){
            mediaPlayer.pause();
        }
        app = (GongGong) getApplication();
        if(state.playlist == null || state.currentIndex <= -1){
            return;
        }

        Map<String, Object> program = state.playlist.get(state.currentIndex);
        String pid = (String)program.get("pid");

        state.playing = true;
        if(!currentPid.equals(pid) || reloadPending){
            state.programInfo = null;
            reloadPending = false;
            currentPid = pid;
            final String title = (String) program.get("title");
            currentSrc = (String) program.get("src");
            playPosition = 0;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    advancing = false;
                    loadAudio(currentPid, title, currentSrc);
                }
            });
            thread.start();
            if (notification != null) {
                notification.contentView.setTextViewText(R.id.notice_radio_title, (String) program.get("title"));
                notification.contentView.setTextViewText(R.id.notice_radio_context, (String) program.get("author"));
                Picasso.with(getBaseContext())
                    .load((String)program.get("logo"))
                    .into(notification.contentView, R.id.notice_radio_icon, NOTIFICATION_ID, notification);
                refreshNotification();
            } else {
                showNotification();
            }
        } else {
            if(prepared) {
                mediaPlayer.start();
            }
            if (notification != null) {
                refreshNotification();
            } else {
                showNotification();
            }
        }
    }

    /**
     * 播放下一首
     * */
    public void playNext(){
        pausePlayback();
        if(state.playlist == null || state.currentIndex <= -1){
            return;
        }
        int next = state.currentIndex + 1;
        int size = state.playlist.size();
        switch (state.playMode){
            case 0:
                next = -1;
                if(prepared) {
                    playWithReset(true);
                }
                break;
            case 1:
                next = next < size ? next : -1;
                break;
            case 2:
                next = next % size;
                break;
            case 3:
                next = (int) Math.floor(Math.random() * size);
                break;
            default:
                next = -1;
                break;
        }
        if(next > -1){
            state.currentIndex = next;
            startPlayback();
        }
    }

    /**
     * 播放上一首
     * */
    public void playPrevious(){
        pausePlayback();
        if(state.playlist == null || state.currentIndex <= -1){
            return;
        }
        int pre = state.currentIndex - 1;
        int size = state.playlist.size();
        switch (state.playMode){
            case 0:
                pre = -1;
                if(prepared) {
                    playWithReset(true);
                }
                break;
            case 1:
                pre = pre > -1 ? pre : -1;
                break;
            case 2:
                pre = (pre + size) % size;
                break;
            case 3:
                pre = (int) Math.floor(Math.random() * size);
                break;
            default:
                pre = -1;
                break;
        }
        if(pre > -1){
            state.currentIndex = pre;
            startPlayback();
        }
    }

    /**
     * 更新系统通知栏信息
     * */
    public void refreshNotification() {
        if(notification != null) {
            if (state.playing) {
                notification.contentView.setImageViewResource(R.id.notice_radio_play, R.drawable.radio_pause);
            } else {
                notification.contentView.setImageViewResource(R.id.notice_radio_play, R.drawable.radio_play);
            }
            notification.contentIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getBaseContext(), Activity_Radio_Play.class), 0);
            notifyManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void removeNotification(){
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        notification = null;
    }

    private void showNotification(){
        if(state.playlist == null || state.currentIndex <= -1) {
            removeNotification();
            return;
        }
        Map<String, Object> program = state.playlist.get(state.currentIndex);
        remoteViews.setTextViewText(R.id.notice_radio_title, (String) program.get("title"));
        remoteViews.setTextViewText(R.id.notice_radio_context, (String) program.get("author"));
        if (state.playing) {
            remoteViews.setImageViewResource(R.id.notice_radio_play, R.drawable.radio_pause);
        }
        PendingIntent playPending = PendingIntent.getBroadcast(this, 0, playIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notice_radio_play, playPending);
        PendingIntent nextPending = PendingIntent.getBroadcast(this, 0, nextIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notice_radio_next, nextPending);
        PendingIntent closePending = PendingIntent.getBroadcast(this, 0, closeIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notice_radio_close, closePending);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(0xf897aa);
            notificationBuilder.setSmallIcon(R.drawable.logo_white);
        }else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_ID, notification);
        Picasso.with(getBaseContext())
            .load((String)program.get("logo"))
            .into(notification.contentView, R.id.notice_radio_icon, NOTIFICATION_ID, notification);
        refreshNotification();
    }

    /**
     * Shows a toast from the loader thread. It is posted to the main thread, so the loader thread
     * ends instead of looping to show it.
     */
    private void showToastOnMainThread(final int messageId){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Service_Radio.this, getString(messageId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class RangeStreamTask extends AsyncTask{
        private Socket socket;
        public RangeStreamTask(Socket socket){
            this.socket = socket;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                int start = 0;
                byte buf[];
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The request head ends with an empty line
                String msg = "";
                for (String line = bufferedReader.readLine(); line != null && !line.isEmpty(); line = bufferedReader.readLine()) {
                    msg += line + "\r\n";
                }

                int position = msg.indexOf("Range: bytes=");
                if (position != -1) {
                    int end = msg.indexOf("-", position);
                    start = Integer.parseInt(msg.substring(position + 13, end));
                }

                File cachedFile = new File(cachedFilePath);
                long fileLength = totalBytes;
                String response = position != -1 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n";
                response += "Content-Type: audio/mpeg\r\n";
                response += "Accept-Ranges: bytes\r\n";
                response += "Content-Range: " + "bytes" + " " + start + "-" + (fileLength - 1) + "/" + fileLength + "\r\n";
                response += "Content-Length: " + (fileLength - start) + "\r\n";
                response += "Connection: Keep-Alive\r\n";
                response += "\r\n";

                buf = new byte[51200];

                DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataOutputStream.write(response.getBytes());
                FileInputStream fileInputStream = new FileInputStream(cachedFile);
                fileInputStream.skip(start);
                servedBytes = start;
                int leng = fileInputStream.read(buf);
                while (true) {
                    if (leng == -1 || socket.isClosed()){
                        break;
                    }
                    // Counted once the chunk is written, so a pass that waits for the download
                    // does not count it again
                    if (servedBytes + leng >= downloadedBytes - 51200 && downloadedBytes != totalBytes) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dataOutputStream.write(buf, 0, leng);
                        servedBytes = servedBytes + leng;
                        leng = fileInputStream.read(buf);
                    }
                    Map<String, Object> program = state.playlist.get(state.currentIndex);
                    if(!currentPid.equals((String)program.get("pid"))){
                        break;
                    }
                }
                dataOutputStream.close();
                fileInputStream.close();
                socket.close();
                System.out.println(System.currentTimeMillis()+"：close connect");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 1;
        }
    }

}
