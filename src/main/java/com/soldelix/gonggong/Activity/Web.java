/*
 * Shows one web page in a WebView inside a themed screen with a title bar, progress bar,
 * pull-to-refresh, back and share buttons. onCreate reads the url and optional color extras and
 * applies that color or the app theme. initViews then wires the WebView clients, and loadPage
 * loads the url with a marker query parameter. UrlLoadingClient keeps http, https, ftp, file and
 * similar URLs inside the WebView and hands other schemes to a matching app or to a market
 * listing. File inputs go through a system chooser, and onActivityResult turns its result into
 * URIs for the pending callback, which is then cleared.
 */
package com.soldelix.gonggong.Activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;

import java.io.File;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Web extends GongGongActivity implements View.OnClickListener {

    private String url;
    private ProgressBar progressBar;
    private TextView titleView;
    private Button backButton;
    private Button shareButton;
    private WebView webView;
    private String themeColor;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Counts the page loads that dropped below 70% progress; a delayed reveal runs only if this
     * value is unchanged when its 2000 ms wait ends.
     */
    private int loadGeneration;

    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; while it is non-null a second request returns
     * false, until onActivityResult clears it.
     */
    private ValueCallback<Uri[]> uploadMessageLollipop;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to pick which
     * callback receives the file.
     */
    final int requestFileChooser = 5;
    final int requestFileChooserLollipop = 6;
    private String[] acceptTypes;
    /**
     * Set each time the chooser is built, to the file the camera app is asked to write;
     * capturedPhoto reads it back.
     */
    private Uri cameraPhotoUri;

    private GongGong app;

    class UrlLoadingClient extends WebViewClient {

        /**
         * Matches, case-insensitively over the whole string, URLs starting with http, https, ftp
         * or file followed by ://, URLs starting with inline:, data:, about: or javascript:, and
         * any URL with a colon somewhere before an @ sign.
         */
        private final Pattern urlPattern = Pattern.compile("(?i)((?:http|https|ftp|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

        private boolean openMarket(Intent intent) {
            String packageName = intent.getPackage();
            if (packageName != null) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                try {
                    startActivity(marketIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // No market installed.
                    return false;
                }
            } else {
                // The package name isn't specified.
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load url itself. Other URLs are parsed as intent
         * URIs and started in another app. For example tel:123 parses to a VIEW intent on that
         * data; if an activity resolves, it is started and true is returned. A parse error, an
         * activity that fails to start, or no resolving activity and no market all return
         * useFallback.
         */
        private boolean handleUrl(WebView view, String url, boolean useFallback) {

            // Standard web URLs are loaded by the WebView itself.
            if (isCustomScheme(url)) {
                return false;
            }
            Intent intent;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                return useFallback;
            }

            // Only activities that accept browsable intents can match, and any explicit component
            // or selector from the URI is dropped, so the URL cannot name the exact activity to
            // launch.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }

            ResolveInfo resolveInfo = getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            // With no resolving activity the market listing is tried first; the two remaining
            // branches both return the value of useFallback.
            if (resolveInfo == null) {
                if (openMarket(intent)) {
                    return true;
                } else if (useFallback) {
                    return true;
                } else {
                    return false;
                }
            } else {
                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    // Falls through to the fallback result.
                }
            }

            return useFallback;
        }

        /**
         * Lowercases first, though the pattern is already case-insensitive; a match means the
         * WebView loads the URL itself.
         */
        private boolean isCustomScheme(String url) {
            final String URL = url.toLowerCase();
            final Matcher matcher = urlPattern.matcher(URL);
            return matcher.matches();
        }

        /**
         * Dispatch url.
         *
         * @param view The WebView that requests to load url.
         * @param url  The URL to load.
         * @return True if WebView should not load url.
         * False if Webview should load url.
         */
        public boolean dispatchUrl(WebView view, String url) {
            // useFallback is true here, so the WebView never loads a URL that does not match
            // urlPattern, even when no app can open it.
            return handleUrl(view, url, true);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Cancelling stops the WebView from loading any page whose certificate check fails,
            // with no prompt to the user.
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result means handleUrl already dealt with the URL.
            if (dispatchUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Builds an ACTION_CHOOSER whose extra options are the given intents; the caller adds the main
     * intent as EXTRA_INTENT.
     */
    private Intent createChooser(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        return chooser;
    }

    private void initViews() {
        this.webView = (WebView) findViewById(R.id.web_web);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.web_swipe);
        // themeColor is a string for Color.parseColor, such as "#3F51B5"; without it the refresh
        // spinner takes the app's colorGongGongPrimary resource.
        if (themeColor!=null) {
            swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
        } else {
            swipeRefresh.setColorSchemeColors(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongPrimary")));
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading drives onProgressChanged again, and reaching 100% there stops the
                // refresh spinner.
                webView.reload();
            }
        });

        titleView = (TextView) findViewById(R.id.web_webtitle);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        WebSettings Settings = webView.getSettings();
        // JavaScript is on so pages can run scripts and call alert, which onJsAlert turns into a
        // dialog.
        Settings.setJavaScriptEnabled(true);
        Settings.setSupportZoom(true);

        // Wide viewport with overview mode lays the page out at its own width and zooms out to fit
        // the screen.
        Settings.setUseWideViewPort(true);
        Settings.setLoadWithOverviewMode(true);
        Settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setWebViewClient(new UrlLoadingClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("来自网页的提示").setMessage(message).setPositiveButton("确定", null);

                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                // The result is confirmed right after show, so the page's script continues without
                // waiting for the user to dismiss the dialog.
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                progressBar.setProgress(newProgress);
                // At 100% the page is shown and the spinner stopped at once, so pending delayed
                // reveals change nothing.
                if(newProgress==100)
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                }
                else
                {
                    // Below 70% the page stays hidden. From 70% on, each progress event starts a
                    // thread that reveals it after 2000 ms, unless 100% reveals it first or a
                    // later load has gone below 70% again.
                    if(newProgress<70) {
                        loadGeneration++;
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        // Example: events at 30, 80 and 90 raise the counter once, at 30, say to
                        // 4, and the other two start threads that capture 4; if a new load reports
                        // 20 within 2000 ms the counter becomes 5 and both threads skip the
                        // reveal.
                        final int generation = loadGeneration;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Web.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (generation == loadGeneration)
                                            webView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }
                    // The bar stays visible for every value below 100.
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                super.onShowCustomView(view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (uploadMessageLollipop != null) {
                    return false;
                }
                // Kept until onActivityResult hands it a result; building the chooser intent also
                // resets cameraPhotoUri.
                uploadMessageLollipop = filePathCallback;
                acceptTypes = fileChooserParams.getAcceptTypes();
                startActivityForResult(createFileChooserIntent(), requestFileChooserLollipop);
                return true;
            }

        });
        this.progressBar = (ProgressBar) findViewById(R.id.web_progress);
        backButton = (Button) findViewById(R.id.web_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        shareButton = (Button) findViewById(R.id.web_share);
        shareButton.setOnTouchListener(ThemeTouch.getTouchListener());
        shareButton.setOnClickListener(this);
    }

    /**
     * Offers any openable file of any MIME type as the main choice, with camera, video and audio
     * capture as extra options in the same chooser.
     */
    private Intent createFileChooserIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooser = createChooser(createCameraIntent(), createVideoIntent(), createAudioIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createCameraIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Building this intent has side effects even if the user picks another option: it creates
        // DCIM/browser-photos and records a new target named by the current milliseconds plus .jpg
        // in cameraPhotoUri.
        File imageStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = new File(imageStorageDir.getAbsolutePath() + File.separator + "browser-photos");
        file.mkdirs();
        String fileName = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraPhotoUri = Uri.fromFile(new File(fileName));
        i.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
        return i;
    }

    private Intent createVideoIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createAudioIntent()
    {
        return new Intent("android.provider.MediaStore.RECORD_SOUND");
    }

    private Uri capturedPhoto() {
        // A file that was never written also has length 0, so both unused and empty targets give
        // null; otherwise the media scanner is told about the photo before it is returned.
        if (cameraPhotoUri == null || new File(cameraPhotoUri.getPath()).length() == 0) return null;
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraPhotoUri));
        return cameraPhotoUri;
    }

    private void loadPage() {
        // The marker starts the query, or joins one that url already holds: "/a" becomes
        // "/a?gonggong=true", "/a?gid=2" becomes "/a?gid=2&gonggong=true". A fragment stays last.
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        webView.loadUrl(base + (base.contains("?") ? "&" : "?") + "gonggong=true" + fragment);
        // The loading text stays until onReceivedTitle replaces it.
        titleView.setText(app.getString(R.string.loading));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both branches try three sources in order: the data URI of the result, then a path in the
        // EXTRA_OUTPUT string extra if that file exists, then the camera target from
        // capturedPhoto; a result other than RESULT_OK skips all three.
        if (requestCode == requestFileChooser) {
            if (uploadMessage == null) return;
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            if (result == null && intent != null
                    && resultCode == Activity.RESULT_OK) {
                String fileLocation = intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
                if (fileLocation != null) {
                    File file = new File(fileLocation);
                    if (file.exists()) {
                        result = Uri.fromFile(file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
            }
            if (result == null && resultCode == Activity.RESULT_OK) {
                result = capturedPhoto();
            }
            if (result != null) {
                uploadMessage.onReceiveValue(result);
            }
            // Clearing the callback lets the next chooser request through.
            uploadMessage = null;
        } else if (requestCode == requestFileChooserLollipop) {
            if (uploadMessageLollipop == null) return;
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();

            if (result == null && intent != null
                    && resultCode == Activity.RESULT_OK) {
                String fileLocation = intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
                if (fileLocation != null) {
                    File file = new File(fileLocation);
                    if (file.exists()) {
                        result = Uri.fromFile(file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
            }

            if (result == null && resultCode == Activity.RESULT_OK) {
                result = capturedPhoto();
            }

            // The callback is always answered, with an empty array on cancel or when no file was
            // found; clearing the field afterwards lets onShowFileChooser accept a new request.
            if (result != null) {
                uploadMessageLollipop.onReceiveValue(new Uri[]{result});
            } else {
                uploadMessageLollipop.onReceiveValue(new Uri[0]);
            }
            uploadMessageLollipop = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back, from the key or the header button, always closes the screen instead of going back
        // in the WebView history.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_back:
                onBackPressed();
                break;
            case R.id.web_share:
                // Shares the URL now shown, which can differ from the starting url after
                // navigation, followed by the share message text.
                AppUtils.shareText(this, webView.getUrl() + " " + app.getString(R.string.share_msg_add));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong)(this.getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Bundle b = getIntent().getExtras();
        // The extras must hold a url string; color is optional, and a null color switches to the
        // app theme below.
        url = b.getString("url");
        themeColor = b.getString("color");

        if (themeColor!=null) {
            findViewById(R.id.web_header).setBackgroundColor(Color.parseColor(themeColor));
            AppUtils.setStatusBarColor(this, themeColor);
        } else {
            AppUtils.setStatusBarColor(this, AppUtils.getColorResId(app, "colorGongGongPrimary"));
            // The style is looked up by name: an empty app.theme gives "app", a theme "blue" gives
            // "app_blue".
            this.setTheme(app.getResources().getIdentifier(app.theme.isEmpty() ? "app" : ("app_"+app.theme), "style", getPackageName()));
            findViewById(R.id.web_header).setBackgroundColor(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongPrimary")));
        }

        // initViews must run before loadPage, which uses webView and titleView.
        initViews();
        loadPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
        // process, so onResume must resume them.
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }
}
