/*
 * Shows a web page in a WebView, taking the URL and an optional header colour from the intent
 * extras "url" and "color". The chrome client drives the UI while the page loads: it sets the
 * title, moves the progress bar, hides the page during early progress and reveals it later, and
 * turns JavaScript alerts into native dialogs. When the page asks for a file, the activity stores
 * the WebView callback and launches a chooser that also offers camera, video and audio capture. It
 * answers that callback in onActivityResult. Pull-to-refresh reloads the page, and the share
 * button sends the page's current URL.
 */
package com.soldelix.gonggong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class Activity_Web extends Activity {
    private GongGong app;
    private WebView webView;
    private ProgressBar progressBar;
    private String pageUrl;
    private ImageView backButton;
    private ImageView shareButton;
    private TextView titleView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Colour string from the "color" extra, parsed with Color.parseColor; when it is null, the
     * theme's primary colour is used for the header and refresh spinner.
     */
    private String themeColor;
    /**
     * Incremented on every progress report below 70; a delayed reveal runs only if this count is
     * unchanged, so a load that has restarted is not shown too early.
     */
    private int loadGeneration;
    /**
     * Path the camera was told to write to, kept so onActivityResult can use it when the result
     * carries no Uri.
     */
    private String cameraFilePath;

    /**
     * Pending single-Uri and Uri-array callbacks from the WebView; each is answered once in
     * onActivityResult and then cleared so a new request can be made.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathsCallback;
    private String[] acceptTypes;
    /**
     * Request codes that onActivityResult uses to tell which callback a result belongs to.
     */
    final int fileRequestCode = 5;
    final int fileArrayRequestCode = 6;
    /**
     * Wraps the given intents as extra choices of a system chooser; the caller adds the main
     * intent through EXTRA_INTENT.
     */
    private Intent createChooserIntent(final Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        return chooser;
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.web_web);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.web_swipe);
        // The spinner colour follows the same rule as the header: the extra colour if given, else
        // the theme primary.
        if (themeColor != null)
            refreshLayout.setColorSchemeColors(Color.parseColor(themeColor));
        else
            refreshLayout.setColorSchemeColors(getResources().getColor(AppUtils.getThemeColorId(app, "colorGongGongPrimary")));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        titleView = (TextView) findViewById(R.id.web_webtitle);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled and pages are laid out with a wide viewport in overview mode, so
        // desktop-width pages start zoomed out to fit.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(new InWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                // Page alerts become a native dialog; result.confirm() is called right away rather
                // than when the dialog is closed, and returning true stops the WebView from
                // showing its own dialog.
                AlertDialog.Builder bld = new AlertDialog.Builder(
                        view.getContext());
                bld.setTitle("来自网页的提示").setMessage(message).setPositiveButton("确定",
                        null);
                bld.setCancelable(false);
                bld.create().show();
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 the load is done, so the page is shown and the progress bar and
                // pull-to-refresh spinner are cleared.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                } else {
                    // Below 70 the page is hidden and the generation bumped; from 70 up, a
                    // background thread waits 2 seconds and then shows the page on the UI thread
                    // only if no report under 70 came in meanwhile. For example, a report of 80
                    // captures generation 3, and a report of 40 one second later makes it 4, so
                    // the pending reveal does nothing.
                    if (newProgress < 70) {
                        loadGeneration++;
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        final int generation = loadGeneration;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (generation == loadGeneration)
                                            webView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }
                    // The bar is shown on every report below 100, including the 70-plus range
                    // where the page may still be hidden.
                    progressBar.setVisibility(View.VISIBLE);
                }
                System.out.println(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathsCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one file request can be pending: while a callback is stored, returning
                // false leaves the new request unhandled.
                if (Activity_Web.this.filePathsCallback != null) {
                    return false;
                }
                Activity_Web.this.filePathsCallback = filePathsCallback;
                Activity_Web.this.acceptTypes = fileChooserParams.getAcceptTypes();
                Intent intent = createFileChooserIntent();
                // Returning true commits the activity to calling filePathsCallback later, which
                // onActivityResult does for request code 6.
                startActivityForResult(intent, fileArrayRequestCode);
                return true;
            }



        });
        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        backButton = (ImageView) findViewById(R.id.web_back);
        backButton.setOnTouchListener(TouchFeedback.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        shareButton = (ImageView) findViewById(R.id.web_share);
        shareButton.setOnTouchListener(TouchFeedback.getTouchListener());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the URL currently loaded, which may differ from pageUrl after navigation
                // or the added gonggong parameter, followed by a fixed message.
                AppUtils.share(Activity_Web.this, webView.getUrl() + " " + app.getString(R.string.share_msg_add));
            }
        });
    }

    /**
     * The main choice is any openable file of any type, and camera, video and audio capture are
     * offered alongside it.
     */
    private Intent createFileChooserIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooser = createChooserIntent(createCameraIntent(), createVideoIntent(), createAudioIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }
    /**
     * Creates DCIM/browser-photos if needed and names the photo after the current time in
     * milliseconds; the path is saved in cameraFilePath before the camera runs, since the camera
     * writes to EXTRA_OUTPUT and may return no data Uri.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        String mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraFilePath = mCameraFilePath;
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    private Intent createVideoIntent() {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        return videoIntent;
    }

    private Intent createAudioIntent() {
        Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        return audioIntent;

    }

    private void loadPage() {
        // "gonggong=true" is always added to the query of the given URL, so pages can tell they
        // are opened inside the app.
        webView.loadUrl(pageUrl + (pageUrl.contains("?") ? "&" : "?") + "gonggong=true");
        // The title shows the loading string until onReceivedTitle replaces it with the page
        // title.
        titleView.setText(app.getString(R.string.loading));
    }

    /**
     * Returning false from shouldOverrideUrlLoading makes the WebView load every clicked link
     * itself instead of handing it to another app.
     */
    class InWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == fileRequestCode) {
            if (null == filePathCallback) {
                return;
            }
            Uri result = null;
            // The picked Uri comes from getData. If there is none, the "output" extra path or the
            // camera output file is used, but only if that file exists.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            if (result == null && resultCode == Activity.RESULT_OK) {
                String cameraPhotoPath = intent != null && intent.getStringExtra("output") != null
                        ? intent.getStringExtra("output") : cameraFilePath;
                if (cameraPhotoPath != null) {
                    File cameraFile = new File(cameraPhotoPath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        // Broadcast to the media scanner that we have a new photo
                        // so it will be added into the gallery for the user.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
            }
            if (result != null) {
                filePathCallback.onReceiveValue(result);
            }
            // Cleared even when nothing was chosen, so the next request is not blocked.
            filePathCallback = null;
        } else if (requestCode == fileArrayRequestCode) {
            if (null == filePathsCallback) {
                return;
            }
            Uri result = null;

            // Like the single-file path, but the camera output file is also checked and the
            // answer is an array for the newer callback.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            if (result == null && resultCode == Activity.RESULT_OK) {
                String cameraPhotoPath = intent != null && intent.getStringExtra("output") != null
                        ? intent.getStringExtra("output") : cameraFilePath;
                if (cameraPhotoPath != null) {
                    File cameraFile = new File(cameraPhotoPath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        // Broadcast to the media scanner that we have a new photo
                        // so it will be added into the gallery for the user.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
            }
            // The array callback is answered in every case; an empty array tells the WebView
            // nothing was picked, for example when the chooser was cancelled.
            if (result != null) {
                filePathsCallback.onReceiveValue(new Uri[]{result});
            } else {
                filePathsCallback.onReceiveValue(new Uri[0]);
            }
            // Clearing it lets onShowFileChooser accept the next request.
            filePathsCallback = null;
        }
    }
    @Override
    public void onBackPressed() {
        // Back closes the activity directly, even if the WebView has history.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Bundle extras = getIntent().getExtras();
        pageUrl = (String) extras.getString("url");
        themeColor = (String) extras.getString("color");
        // A colour extra sets the header and theme colour directly; otherwise the app's theme
        // style is applied, "app_" plus app.themeName or plain "app" when the name is empty, and
        // the header uses the theme primary colour.
        if (themeColor != null) {
            findViewById(R.id.web_header).setBackgroundColor(Color.parseColor(themeColor));
            AppUtils.applyThemeColor(this, themeColor);

        } else {
            AppUtils.applyThemeColorRes(this, AppUtils.getThemeColorId(app, "colorGongGongPrimary"));
            if (!app.themeName.isEmpty())
                setTheme(getResources().getIdentifier("app_" + app.themeName, "style", getPackageName()));
            else
                setTheme(getResources().getIdentifier("app", "style", getPackageName()));
            findViewById(R.id.web_header).setBackgroundColor(getResources().getColor(AppUtils.getThemeColorId(app, "colorGongGongPrimary")));
        }

        // initViews must run before loadPage, which uses webView and titleView.
        initViews();
        loadPage();

    }

    @Override
    protected void onResume() {
        // Records this screen's simple class name in app.currentActivity on each resume.
        app.currentActivity = getClass().getSimpleName();
        super.onResume();

    }


}
