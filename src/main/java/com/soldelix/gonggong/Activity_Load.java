/*
 * Drives the splash screen. onCreate starts a worker thread that requests the theme, a banner,
 * update info and auto-login in turn, and also schedules its own timed exit. The banner, theme and
 * update responses each take the first entry whose time window or filter fits, and write results
 * into the shared GongGong object (bannerPic, barColor, hasUpdate, adClicked). Both the onCreate
 * timer and the login path end in finishLoading, which acts only while app.currentActivity still
 * names this class. A shown banner pushes the exit back so it stays visible for
 * value_loadingDelayTime.
 */
package com.soldelix.gonggong;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Load extends BaseActivity{
    private GongGong app;

    private ImageView loadingImage;

    /**
     * Time the banner image was handed to loadingImage; 0 means no banner was shown, which lets
     * the exit timers finish at once instead of extending the wait.
     */
    private long lastShownTime=0;

    private void loadBanner(){
        new ApiClient(this).getBanners(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                JSONArray dataArray;
                String imgSrc = null;
                String url = null;
                try {
                    dataArray=object.getJSONArray("data");
                    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long nowSystime=System.currentTimeMillis();

                    // The first entry inside its time window (and, for a logged-in user, passing
                    // the filter check) wins. A bad date skips only that entry, but a missing key
                    // throws JSONException and ends the whole scan.
                    for(int i=0;i<dataArray.length();i++){
                        JSONObject itemData=dataArray.getJSONObject(i);
                        try {
                            Date startTime=simpleDateFormat.parse(itemData.getString("starttime"));
                            Date endTime=simpleDateFormat.parse(itemData.getString("endtime"));
                            // Strict bounds: an entry whose start or end equals now is not taken.
                            if(startTime.getTime()<nowSystime && endTime.getTime()>nowSystime){
                                if(app.storage.isLoggedIn()){
                                    // Logged-in users only get banners whose filter matches their
                                    // stored user filter; guests take the first in-window banner
                                    // regardless.
                                    if(AppUtils.matchesFilter(itemData.getString("filter"),app.storage.getUserFilter())){
                                        url=itemData.getString("url");
                                        imgSrc=itemData.getString("img");
                                        break;
                                    }
                                }else{
                                    url=itemData.getString("url");
                                    imgSrc=itemData.getString("img");
                                    break;
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(imgSrc!=null) {
                    try {
                        // Pauses the callback's thread for 800 ms before posting the image to the
                        // UI thread.
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final String imgUrl=imgSrc;
                    final String linkUrl=url;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the banner if another activity has already set
                            // app.currentActivity, meaning the splash is no longer in front.
                            if(app.currentActivity.equals(Activity_Load.this.getClass().getSimpleName())) {
                                // Recorded before display so the exit timers measure the remaining
                                // viewing time from this moment.
                                Activity_Load.this.lastShownTime=System.currentTimeMillis();
                                com.a.a.t.a(Activity_Load.this.getBaseContext())
                                        .a(imgUrl).a(Bitmap.Config.RGB_565).a().c()
                                        .a(loadingImage);
                                // A null link or the literal "none" leaves the image unclickable.
                                if(linkUrl!=null && !linkUrl.equals("none")) {
                                    loadingImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Read by finishLoading, which then only finishes
                                            // instead of opening home a second time.
                                            app.adClicked = true;
                                            openHome();
                                            AppUtils.openUrl(Activity_Load.this, linkUrl);
                                            finish();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, int subcode, String msg) {

            }
        });
    }

    /**
     * 检查是否有更新
     */
    private void checkUpdate(){
        // Guests skip the update check entirely.
        if(app.storage.isLoggedIn()) {
            new ApiClient(this).getUpdates(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    JSONArray dataArray;
                    String version = null;
                    String currentVersion = AppUtils.getVersionName(Activity_Load.this);

                    try {
                        dataArray = object.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            // Takes the first entry whose filter matches and whose version is
                            // newer than the installed version name; only the version string is
                            // kept.
                            if (AppUtils.matchesFilter(item.getString("filter"), app.storage.getUserFilter())) {
                                if (AppUtils.hasNewerVersion(currentVersion, item.getString("version"))) {
                                    item.getString("updateinfo");
                                    version = item.getString("version");
                                    item.getString("url");
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (version != null) {
                        // Activity_Main.initViews reads app.hasUpdate to show its pop marker; the
                        // toast is posted to the UI thread.
                        app.hasUpdate = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Activity_Load.this.getBaseContext(), app.getString(R.string.load_hasupdate), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int code, int subcode, String msg) {

                }
            });
        }
    }

    /**
     * 加载主题数据
     */
    private void loadThemeData(){
        new ApiClient(this).getThemes(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                applyThemeData(object);
            }

            @Override
            public void onFailure(int code, int subcode, String msg) {
                // On request failure, falls back to the last theme response saved by
                // applyThemeData; text that doesn't parse is logged and no theme is applied.
                String themeDataStr=app.storage.getData(R.string.DATA_THEME);
                try {
                    JSONObject object=new JSONObject(themeDataStr);
                    applyThemeData(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 载入主题
     */
    private void applyThemeData(JSONObject object){
        JSONArray dataArray;
        String barColor=null;
        String bannerPic=null;

        try {
            dataArray=object.getJSONArray("data");
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long nowSystime=System.currentTimeMillis();

            for(int i=0;i<dataArray.length();i++){
                JSONObject itemData=dataArray.getJSONObject(i);
                try {
                    Date startTime=simpleDateFormat.parse(itemData.getString("starttime"));
                    Date endTime=simpleDateFormat.parse(itemData.getString("endtime"));
                    // Same strict time window as the banner; the first active theme wins.
                    if(startTime.getTime()<nowSystime && endTime.getTime()>nowSystime){
                        bannerPic=itemData.getString("bannerpic");
                        barColor=itemData.getString("barcolor");
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole response is saved only when an active theme exists, so the failure fallback
        // can replay it. Otherwise the saved copy is cleared, while app.bannerPic and app.barColor
        // keep whatever they already held.
        if(bannerPic!=null){
            app.bannerPic=bannerPic;
            app.barColor=barColor;
            app.storage.setData(R.string.DATA_THEME,object.toString());
        }else{
            app.storage.setData(R.string.DATA_THEME,"");
        }
    }

    /**
     * 处理登录和等候逻辑，如果已登录则自动登录，失败清除登录数据。
     */
    private void checkLoginAndDelay(){
        // Called from the worker thread started in onCreate, so every Handler here is created
        // inside runOnUiThread: a Handler built on a thread with no Looper would throw.
        if(app.storage.isLoggedIn()){
            new ApiClient(this).autoLogin(new ApiCallback() {
                @Override
                public void onSuccess(final JSONObject response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A response code of 1 clears the stored login data and shows a
                                // toast; any other code leaves the login untouched.
                                if (response != null && response.getInt("code") == 1) {
                                    //登录失败
                                    app.storage.setLoginData("");
                                    Toast.makeText(Activity_Load.this.getBaseContext(), app.getString(R.string.load_login_fail), Toast.LENGTH_LONG).show();
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        /*广告加载中的延迟时间*/
                                        if (lastShownTime > 0) {
                                            // Extends the wait so a banner stays up for the full
                                            // delay. If the delay were 3000 ms and the banner was
                                            // shown 1000 ms ago, delayTime is 2000 and
                                            // finishLoading runs 2000 ms later; if the banner has
                                            // been up longer than the delay, finishLoading runs at
                                            // once.
                                            long delayTime = getResources().getInteger(R.integer.value_loadingDelayTime) - (System.currentTimeMillis() - lastShownTime);
                                            if (delayTime > 0) {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finishLoading();
                                                    }
                                                }, delayTime);
                                            } else {
                                                finishLoading();
                                            }
                                        } else {
                                            finishLoading();
                                        }
                                    }
                                }, getResources().getInteger(R.integer.value_loadingDelayTime));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    });

                }

                @Override
                public void onFailure(int code, int subcode, String msg) {
                    // A failed login request keeps the stored login and still exits after the
                    // fixed delay, without the banner extension.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishLoading();
                                }
                            }, getResources().getInteger(R.integer.value_loadingDelayTime));
                        }
                    });
                }
            });
        }else{
            // Guests skip auto-login and just wait the fixed delay.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishLoading();
                        }
                    }, getResources().getInteger(R.integer.value_loadingDelayTime));
                }
            });
        }
    }

    private void finishLoading(){
        // Both the onCreate timer and the login path call this, so it acts only while this class
        // is the recorded current activity. Once a screen such as Activity_Main overwrites
        // app.currentActivity in its onResume, later calls do nothing.
        if(app.currentActivity.equals(getClass().getSimpleName())) {
            if (!app.adClicked)
                openHome();
            finish();
        }
    }

    private void openHome(){
        // app.openShowActivity picks Activity_Show over Activity_Main as the destination.
        if(app.openShowActivity) {
            AppUtils.openActivity(this,Activity_Show.class);
        }else {
            AppUtils.openActivity(this,Activity_Main.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app=(GongGong) getApplication();
        // app.loaded is reset to false each time the splash is created.
        app.loaded=false;
        // The full-screen flags are set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        loadingImage=(ImageView)findViewById(R.id.loading_img);

        // Network work runs off the UI thread; the four steps start in this order, and only
        // checkLoginAndDelay schedules an exit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadThemeData();
                loadBanner();
                checkUpdate();
                checkLoginAndDelay();
            }
        }).start();

        // Independent exit after value_loadingDelayTime, with the same banner extension as the
        // login path, so closing the splash does not depend on the login reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(lastShownTime>0) {
                    long delayTime = getResources().getInteger(R.integer.value_loadingDelayTime) - (System.currentTimeMillis() - lastShownTime);
                    if(delayTime>0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishLoading();
                            }
                        }, delayTime);
                    }else{
                        finishLoading();
                    }
                }else{
                    finishLoading();
                }
            }
        },getResources().getInteger(R.integer.value_loadingDelayTime));

        //版权信息
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int year=calendar.get(Calendar.YEAR);
        // The displayed year is clamped up to copy_min_year, so a device clock set earlier still
        // shows that minimum.
        if(year<getResources().getInteger(R.integer.copy_min_year))
            year=getResources().getInteger(R.integer.copy_min_year);
        ((TextView)findViewById(R.id.copy_right)).setText(
                getString(R.string.string_copyright1)+year+" "+getString(R.string.string_copyright2)
        );
    }

    @Override
    protected void onResume() {
        // Registers this screen as current; finishLoading and the banner callback both depend on
        // it.
        app.currentActivity=getClass().getSimpleName();
        super.onResume();
    }
}
