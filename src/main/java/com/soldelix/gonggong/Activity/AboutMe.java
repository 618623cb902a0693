package com.soldelix.gonggong.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutMe extends GongGongActivity implements View.OnClickListener {
    private TextView versionText;

    private Button backButton;
    private GongGong app;
    private String latestVersion;
    /**
     * Set in checkUpdate from the chosen entry's mandatory value. It is true only when that value
     * is 1, and false when no entry matched, because mandatory starts at 0.
     */
    private boolean mandatoryUpdate = false;
    /**
     * The id returned by enqueue. installUpdate filters its query by it, so only the most recently
     * queued download can lead to an install.
     */
    private long downloadId;
    private String downloadUrl;
    private DownloadManager downloadManager;
    private DownloadObserver downloadObserver;
    /**
     * Observed with notifyForDescendants set to true, so changes to any row below this URI call
     * DownloadObserver.onChange.
     */
    final Uri downloadsUri = Uri.parse("content://downloads/GongGong");
    /**
     * Built in startDownload from the same directory and file name given to the request, so
     * installUpdate can open the file without asking DownloadManager for its location.
     */
    private String apkPath;
    /**
     * Counts taps on the logo. The about_logo case reads it, and resets it to 1 after every 31st
     * count.
     */
    private int logoClickCount = 0;

    private void initViews() {
        backButton = (Button) findViewById(R.id.about_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        findViewById(R.id.about_logo).setOnClickListener(this);
        findViewById(R.id.about_updatebutton).setOnClickListener(this);
        findViewById(R.id.about_feedback).setOnClickListener(this);
        findViewById(R.id.about_share).setOnClickListener(this);
        findViewById(R.id.about_offical).setOnClickListener(this);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        versionText = (TextView) findViewById(R.id.about_version);
        Calendar now = Calendar.getInstance();
        now.setTime(new java.util.Date(System.currentTimeMillis()));
        int yearNow = now.get(Calendar.YEAR);
        if (yearNow < app.getResources().getInteger(R.integer.copy_min_year)) {
            yearNow = app.getResources().getInteger(R.integer.copy_min_year);
        }
        ((TextView) findViewById(R.id.copy_right)).setText(app.getString(R.string.string_copyright1) + yearNow + " " + app.getString(R.string.string_copyright2));
    }

    /**
     * Disables the button while the request is in flight. The UI work in both callbacks is posted
     * with runOnUiThread, and every outcome ends in resetUpdateButton.
     */
    private void checkUpdate(){
        final Button updateButton = (Button) findViewById(R.id.about_updatebutton);
        updateButton.setEnabled(false);
        updateButton.setText(app.getString(R.string.about_checking_update));
        GongGongApi api = new GongGongApi(this);
        // Works as a one-shot flag: a result toast is shown only while it is still true, and it is
        // then cleared.
        app.animated = true;
        api.checkUpdate(new ResponseHandler() {
            @Override
            public void onFailure(int code, int subCode, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetUpdateButton();
                        if (app.animated) {
                            Toast.makeText(AboutMe.this.getBaseContext(), app.getString(R.string.about_check_update_fail), Toast.LENGTH_SHORT).show();
                        }
                        app.animated = false;
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                String version = null;
                String url = null;
                String updateinfo = null;
                int mandatory = 0;
                // The installed version name. isNewerVersion compares each entry against it, so
                // only releases newer than this one are offered.
                String thisVersion = AppUtils.getVersionName(AboutMe.this);
                try {
                    JSONArray data = response.getJSONArray("data");
                    // Walks the entries in array order and stops at the first one that qualifies,
                    // so the server's order decides which release wins when several are newer.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        String filter = item.getString("filter");
                        // A logged-in user can match any entry whose filter matchesFilter accepts
                        // for their username. A logged-out user only qualifies for entries whose
                        // filter is the empty string.
                        if (app.settings.isLoggedIn()) {
                            if (AppUtils.matchesFilter(filter, app.settings.getUsername()) && AppUtils.isNewerVersion(thisVersion, item.getString("version"))) {
                                updateinfo = item.getString("updateinfo");
                                version = item.getString("version");
                                url = item.getString("url");
                                mandatory = item.getInt("mandatory");
                                break;
                            }
                        } else {
                            if (filter.equals("") && AppUtils.isNewerVersion(thisVersion, item.getString("version"))) {
                                updateinfo = item.getString("updateinfo");
                                version = item.getString("version");
                                url = item.getString("url");
                                mandatory = item.getInt("mandatory");
                                break;
                            }
                        }
                    }
                    mandatoryUpdate = mandatory == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A non-null version means an update was found. Otherwise the else branch shows
                // the already-up-to-date toast.
                if (version != null) {
                    System.out.println(version);
                    final int finalMandatory = mandatory;
                    final String finalVersion = version;
                    // Saved into fields because startDownload reads them later, possibly from
                    // onRequestPermissionsResult after the dialog is gone.
                    AboutMe.this.downloadUrl = url;
                    latestVersion = finalVersion;
                    final String finalUpdateinfo = updateinfo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(AboutMe.this)
                                    .setTitle(latestVersion)
                                    .setMessage(finalUpdateinfo)
                                    .setPositiveButton(app.getString(R.string.about_download), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Downloads at once only when both storage permissions
                                            // are already granted. Otherwise it asks for them, and
                                            // onRequestPermissionsResult continues the download.
                                            if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                                    && ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                startDownload();
                                            } else {
                                                String[] permissions = new String[]{
                                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                // Counts the permissions for which the system says
                                                // no rationale is needed. The toast appears only
                                                // when at least one needs a rationale: with one of
                                                // two needing it, noAccess is 1, which is not 2, so
                                                // the toast is shown.
                                                int noAccess = 0;
                                                for (int i = 0; i < permissions.length; i++) {
                                                    boolean b = ActivityCompat.shouldShowRequestPermissionRationale(AboutMe.this, permissions[i]);
                                                    if (!b)
                                                        noAccess++;
                                                }
                                                if (noAccess != permissions.length)
                                                    Toast.makeText(app, app.getString(R.string.about_nopermission), Toast.LENGTH_SHORT).show();
                                                // Uses request code 0. onRequestPermissionsResult
                                                // does not check the code.
                                                ActivityCompat.requestPermissions(AboutMe.this, permissions, 0);
                                            }

                                        }
                                    })
                                    .setNegativeButton(app.getString(finalMandatory == 1 ? R.string.about_exit : R.string.about_cancel),
                                            new DialogInterface.OnClickListener() {
                                                // For a mandatory release this broadcasts
                                                // GongGongActivity.EXIT_ACTION and shows a toast.
                                                // Otherwise the button only closes the dialog.
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if (finalMandatory == 1) {
                                                        Intent intent = new Intent(GongGongActivity.EXIT_ACTION);
                                                        sendBroadcast(intent);
                                                        Toast.makeText(AboutMe.this, "拱拱有大变动哦~ 更新下吧!", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                    .create();
                            // Together with disabling outside touches, this leaves the two buttons
                            // as the only way to close the dialog.
                            alertDialog.setOnKeyListener(backKeyListener);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (app.animated) {
                                Toast.makeText(AboutMe.this.getBaseContext(), app.getString(R.string.about_already_update), Toast.LENGTH_SHORT).show();
                            }
                            app.animated = false;
                        }
                    });
                }
                // Runs after both branches above, so the button is re-enabled whether or not an
                // update was found.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetUpdateButton();
                    }
                });
            }
        });
    }

    /**
     * Saves the file as latestVersion plus ".apk" in the public Downloads folder, and builds
     * apkPath from the same parts. For example, version "2.1.0" gives Downloads/2.1.0.apk under
     * external storage.
     */
    private void startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + latestVersion + ".apk";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, latestVersion + ".apk");
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Makes sure the Downloads folder exists before the request is queued. The return value is
        // ignored because the folder may already exist.
        f.mkdir();
        downloadId = downloadManager.enqueue(request);
        // Registered once: both call installUpdate, which follows the latest downloadId
        if (downloadObserver == null) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadObserver = new DownloadObserver(null);
            getContentResolver().registerContentObserver(downloadsUri, true, downloadObserver);
        }
        Toast.makeText(getBaseContext(), app.getString(R.string.about_downloading), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the current downloadId and acts only on STATUS_SUCCESSFUL. A missing row or any
     * other status does nothing. The receiver and the observer both call this, so it can run more
     * than once for the same download.
     */
    private void installUpdate() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The new thread only posts back to the UI thread, where the toast and
                    // startActivity run.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AboutMe.this.getBaseContext(), app.getString(R.string.about_install_update), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri data;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        data = FileProvider.getUriForFile(getBaseContext(), "com.soldelix.gonggong.fileProvider", new File(apkPath));
                                    } else {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        data = Uri.fromFile(new File(apkPath));
                                    }
                                    intent.setDataAndType(data, "application/vnd.android.package-archive");
                                    startActivity(intent);
                                    // Ends this app's process right after handing the APK to the
                                    // installer.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                        }
                    }).start();
                    break;
            }
        }
    }

    /**
     * Fires for every ACTION_DOWNLOAD_COMPLETE broadcast, including other apps' downloads.
     * installUpdate filters by downloadId.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            installUpdate();
        }
    };

    /**
     * Restores the enabled state and label that checkUpdate changed.
     */
    private void resetUpdateButton() {
        Button mCheckUpdateButton = (Button) findViewById(R.id.about_updatebutton);
        mCheckUpdateButton.setEnabled(true);
        mCheckUpdateButton.setText(app.getString(R.string.about_check_update));
    }

    /**
     * Returns true when startActivity did not throw, and false when, for example, no installed app
     * handles the URI scheme. The feedback dialog ignores the result.
     */
    private boolean joinQqGroup() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + "YOUR_QQ_GROUP_KEY"));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Swallows the back key so the update dialog cannot be dismissed with it
    private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the first back-key event is consumed. Repeated events return false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else
                return false;
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every view registered in initViews arrives here, and the case is chosen by the view's id.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        AlertDialog.Builder builder;
        switch (view.getId()) {
            case R.id.about_back:
                onBackPressed();
                break;
            case R.id.about_feedback:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("提交反馈");
                builder.setMessage("你可以将遇到的问题、新的想法和建议发送到以下任意邮箱:\n\nfeedback@studio.example\ndeveloper@mail.example\n\n每一条反馈我们都将认真对待\n_(:3 」∠)_\n拱拱交流群：123456789");
                builder.setPositiveButton("加入qq群", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        joinQqGroup();
                    }
                });
                builder.create().show();
                break;
            case R.id.about_updatebutton:
                checkUpdate();
                break;
            case R.id.about_logo:
                // Each tap adds one. At 6 the download link is shared and the logo swaps for 2
                // seconds. At every 31 a toast shows, the count resets to 1 and the logo swaps for
                // 4 seconds. Traced: a share at tap 6, the toast at tap 31, then a share again at
                // tap 36 (count 6) and the next toast at tap 61.
                logoClickCount++;
                final ImageView logo = (ImageView) view;
                if (logoClickCount == 6) {
                    AppUtils.shareText((Context) app, app.getString(R.string.download_url));
                    Toast.makeText(app, app.getString(R.string.download_share), Toast.LENGTH_SHORT).show();
                    logo.setImageResource(R.drawable.logologin);
                    // Sleeps off the UI thread, then posts the logo restore back to it.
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
                                    logo.setImageResource(R.drawable.logo);
                                }
                            });
                        }
                    }).start();
                }
                if (logoClickCount % 31 == 0) {
                    Toast.makeText(app, "诚念三翼大法好哇(ˉ(∞)ˉ)哄哄", Toast.LENGTH_SHORT).show();
                    logoClickCount = 1;
                    logo.setImageResource(R.drawable.logopwd);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logo.setImageResource(R.drawable.logo);
                                }
                            });
                        }
                    }).start();
                }
                break;
            // Opens the url_offical string resource with an ACTION_VIEW intent, which any app that
            // handles the URL can receive.
            case R.id.about_offical:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_offical)));
                startActivity(intent);
                break;

            // Shows a dialog whose positive button shares a fixed text through AppUtils.shareText.
            case R.id.about_share:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("分享有礼!");
                builder.setMessage("嘿~ 分享有礼");
                builder.setPositiveButton("别墨迹,我要分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.shareText(AboutMe.this, "我在使用拱拱App,快来跟我一起分享吧!" +
                                "\nhttps://share.example");
                    }
                });
                builder.create().show();
        }
    }

    /**
     * app is assigned before super.onCreate and initViews, because initViews reads app resources
     * and strings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) this.getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    /**
     * Counts the granted results and starts the download only when every entry was granted.
     * Otherwise it shows the no-permission toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int result = 0;
        for (int grantResult : grantResults)
            if (grantResult == PackageManager.PERMISSION_GRANTED)
                result++;
        if (result != grantResults.length) {
            Toast.makeText(app, app.getString(R.string.about_nopermission), Toast.LENGTH_SHORT).show();
        } else {
            startDownload();
        }
    }

    /**
     * Refreshes the version text every time the screen comes back into view.
     */
    @Override
    protected void onResume() {
        versionText.setText(AppUtils.getVersionName(this));
        super.onResume();
    }

    /**
     * Created with a null handler, so onChange runs on a thread the framework picks. installUpdate
     * posts its UI work with runOnUiThread.
     */
    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            installUpdate();
        }
    }
}
