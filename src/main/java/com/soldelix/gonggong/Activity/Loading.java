/*
 * Runs the splash screen: onCreate starts a background thread that requests theme, banner, update
 * and login-check data, and fetchBanner decides when the screen closes. A fallback timer and the
 * banner request's callbacks all funnel into leaveLoading, which the leftLoading flag lets act
 * only once. adShown tells the fallback timer that a banner now owns the exit delay. Theme and
 * version results are written onto the shared GongGong application object for later screens, and
 * openMain picks the next activity from app.versionChanged.
 */
package com.soldelix.gonggong.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.Activity.Show.Main;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends GongGongActivity {

    private GongGong app;
    /**
     * Set once a banner image is chosen, so the first fallback timer in fetchBanner stops closing
     * the screen before the banner's own delay has run.
     */
    private boolean adShown = false;
    private ImageView bannerView;
    /**
     * Guards leaveLoading so that however many delayed runnables fire, main is opened and finish
     * is called once.
     */
    private boolean leftLoading = false;

    private void fetchBanner() {
        // Leave the loading screen after the delay unless a banner is being shown
        runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!adShown) {
                            leaveLoading();
                        }
                    }
                }, app.getResources().getInteger(R.integer.value_loadingDelayTime));
            }
        });
        GongGongApi api = new GongGongApi(this);
        // Any request failure still leaves the screen after a fixed 1000 ms, so the splash cannot
        // hang when the server is unreachable.
        api.getLoadingInfo(new ResponseHandler() {
            @Override
            public void onFailure(int code, int retryCount, String error) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                leaveLoading();
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                String img = null, url = null;
                try {
                    JSONArray array = response.getJSONArray("data");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long now = System.currentTimeMillis();
                    // Takes the first entry whose start and end times strictly bracket the current
                    // time, so entry order in "data" sets priority; an entry with an unparsable
                    // time is skipped, but a missing key throws JSONException and ends the whole
                    // scan.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        try {
                            Date start = format.parse(item.getString("starttime"));
                            Date end = format.parse(item.getString("endtime"));
                            if (start.getTime() < now && now < end.getTime()) {
                                // For a logged-in user, an active entry whose filter does not
                                // match the username is skipped and the scan goes on to later
                                // entries; a logged-out user gets the first active entry whatever
                                // its filter.
                                if (app.settings.isLoggedIn()) {
                                    String filter = item.getString("filter");
                                    if (AppUtils.matchesFilter(filter, app.settings.getUsername())) {
                                        url = item.getString("url");
                                    } else {
                                        continue;
                                    }
                                } else {
                                    url = item.getString("url");
                                }
                                img = item.getString("img");
                                break;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (img != null) {
                    final String imageUrl = img;
                    final String linkUrl = url;
                    // Set before the UI work is posted, so that a fallback timer firing in between
                    // already sees the banner as claimed.
                    adShown = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Picasso.with(getBaseContext())
                                    .load(imageUrl)
                                    .config(Bitmap.Config.RGB_565)
                                    .fit()
                                    .centerCrop()
                                    .into(bannerView);
                            // A url of "none" (or no url) leaves the banner without a click
                            // handler.
                            if (linkUrl != null && !linkUrl.equals("none")) {
                                bannerView.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // app.notified keeps the later leaveLoading call from
                                        // opening main a second time, since main is opened here
                                        // just before the url.
                                        app.notified = true;
                                        openMain();
                                        AppUtils.openUrl(Loading.this, linkUrl);
                                        finish();
                                    }
                                });
                            }
                            // Restarts the full loading delay from the moment the banner is shown,
                            // so the banner stays up for that long whatever time the request took.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    leaveLoading();
                                }
                            }, app.getResources().getInteger(R.integer.value_loadingDelayTime));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    leaveLoading();
                                }
                            }, 1000);
                        }
                    });
                }
            }
        });
    }

    /**
     * Scans theme "data" for the first entry active now and copies its bannerpic and barcolor onto
     * app.version and app.label; with no active entry the saved theme is cleared to an empty
     * string. Because it is also run on the cached copy, an expired cached theme gets cleared as
     * well.
     */
    private void applyTheme(JSONObject theme) {
        JSONArray array;
        String bannerPic = null, barColor = null;
        try {
            array = theme.getJSONArray("data");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                try {
                    Date start = format.parse(item.getString("starttime"));
                    Date end = format.parse(item.getString("endtime"));
                    if (start.getTime() < now && now < end.getTime()) {
                        bannerPic = item.getString("bannerpic");
                        barColor = item.getString("barcolor");
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bannerPic != null) {
            app.version = bannerPic;
            app.label = barColor;
            app.settings.saveTimedValue(R.string.DATA_THEME, theme.toString());
        } else {
            app.settings.saveTimedValue(R.string.DATA_THEME, "");
        }
    }

    /**
     * Only logged-in users are checked, because the update entries are matched against the
     * username.
     */
    private void checkUpdate() {
        if (app.settings.isLoggedIn()) {
            GongGongApi api = new GongGongApi(this);
            api.checkUpdate(new ResponseHandler() {
                @Override
                public void onFailure(int code, int retryCount, String error) {

                }

                @Override
                public void onSuccess(JSONObject response) {
                    String version = AppUtils.getVersionName(Loading.this), latestVersion = null;
                    try {
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            // The first entry whose filter matches the user and whose version is
                            // newer than the installed one wins; only its version is kept, and it
                            // triggers app.skinChanged plus a toast.
                            if (AppUtils.matchesFilter(item.getString("filter"), app.settings.getUsername())
                                    && AppUtils.isNewerVersion(version, item.getString("version"))) {
                                // A missing "updateinfo" or "url" key throws here and aborts the
                                // scan before latestVersion is set.
                                item.getString("updateinfo");
                                latestVersion = item.getString("version");
                                item.getString("url");
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (latestVersion != null) {
                        app.skinChanged = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), app.getString(R.string.load_hasupdate), Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadTheme() {
        GongGongApi api = new GongGongApi(this);
        api.getThemeInfo(new ResponseHandler() {
            @Override
            public void onFailure(int code, int retryCount, String error) {
                // When the request fails, the theme JSON saved by applyTheme on an earlier run is
                // applied instead; an empty or unparsable saved value only logs the JSONException.
                String theme = app.settings.getSettingValue(R.string.DATA_THEME);
                try {
                    JSONObject object = new JSONObject(theme);
                    applyTheme(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                applyTheme(response);
            }
        });
    }

    private void checkLogin() {
        if (app.settings.isLoggedIn()) {
            GongGongApi api = new GongGongApi(this);
            api.verifyLogin(new ResponseHandler() {
                @Override
                public void onFailure(int code, int retryCount, String error) {

                }

                @Override
                public void onSuccess(final JSONObject response) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // A response code of 1 means the stored login was rejected, so the
                                // saved password token is cleared and the user is told.
                                if (response != null && response.getInt("code") == 1) {
                                    app.settings.saveTimedValue(R.string.TOKEN_PASS, "");
                                    Toast.makeText(getBaseContext(), app.getString(R.string.load_login_fail), Toast.LENGTH_LONG)
                                            .show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Reached from the fallback timer, the failure timer and the banner timer; when a banner click
     * has already opened main, only finish runs.
     */
    private void leaveLoading() {
        if (leftLoading) {
            return;
        }
        leftLoading = true;
        if (!app.notified) {
            openMain();
        }
        finish();
    }

    /**
     * The intent data is only logged. app.versionChanged, set at start after an install or
     * upgrade, chooses between Show.Main and Main.Main.
     */
    private void openMain() {
        Intent intent = getIntent();
        if (intent != null) {
            Log.i("LoadingScheme", "scheme:" + intent.getScheme());
            final Uri uri = intent.getData();
            if (uri != null) {
                Log.i("LoadingScheme", "scheme: " + uri.getScheme());
                Log.i("LoadingScheme", "host: " + uri.getHost());
                Log.i("LoadingScheme", "port: " + uri.getPort());
                Log.i("LoadingScheme", "path: " + uri.getPath());
                Log.i("LoadingScheme", "queryString: " + uri.getQuery());
                Log.i("LoadingScheme", "queryParameter: " + uri.getQueryParameter("key"));
            }
        }
        if (app.versionChanged) {
            AppUtils.startActivity(this, Main.class);
        } else {
            AppUtils.startActivity(this, com.soldelix.gonggong.Activity.Main.Main.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        // Cleared here so that screens which toast only while app.animated is set do not show
        // stale messages from before this launch.
        app.animated = false;
        // The fullscreen flags are set before super.onCreate and setContentView so that the window
        // starts without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        bannerView = (ImageView) findViewById(R.id.loading_img);

        // The four calls only start requests and are made in this order on one worker thread;
        // their callbacks may arrive in any order.
        new Thread(new Runnable() {
            public void run() {
                loadTheme();
                fetchBanner();
                checkUpdate();
                checkLogin();
            }
        }).start();


        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int year = cal.get(Calendar.YEAR);
        // The displayed year is clamped up to the copy_min_year resource, so a wrong device clock
        // cannot show a year below that value.
        if (year < app.getResources().getInteger(R.integer.copy_min_year)) {
            year = app.getResources().getInteger(R.integer.copy_min_year);
        }
        TextView copy = (TextView) findViewById(R.id.copy_right);
        copy.setText(app.getString(R.string.string_copyright1) + year + " " + app.getString(R.string.string_copyright2));
    }
}
