/*
 * Runs the app's main screen: a bottom bar of three tabs (school life, find, me) whose fragments
 * share the container R.id.main_fragment, plus an in-app update flow. onCreate caches the bar
 * views, wires their touches to onTouch, starts the update check and builds the tab fragments
 * through restoreFragments; onResume rebuilds them when app.theme no longer equals lastTheme. The
 * fragment fields and currentTab are the shared state that selectTab, the rebuild methods and
 * onActivityResult all read. The update path runs checkUpdate, then a dialog, then a storage
 * permission check, then startDownload; a broadcast receiver and a content observer both call
 * installDownloadedApk, which checks the download's status and signature before opening the
 * installer and ending the process.
 */
package com.soldelix.gonggong.Activity.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.Main.Fragment.Find;
import com.soldelix.gonggong.Activity.Main.Fragment.Login;
import com.soldelix.gonggong.Activity.Main.Fragment.Me;
import com.soldelix.gonggong.Activity.Main.Fragment.SchoolLife;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.GongGongFragmentActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnTouchListener so the three nav containers can pass their touches to onTouch.
 */
public class Main extends GongGongFragmentActivity implements View.OnTouchListener {

    private GongGong app;

    /**
     * Each field is null until selectTab first shows that tab. restoreFragments,
     * applyThemeFragment and refreshFragment set them back to null after removing the fragments.
     */
    private Fragment schoolLifeFragment, findFragment, meFragment;


    /**
     * Index of the last tab passed to selectTab: 0 is school life, 1 is find, 2 is me. The rebuild
     * methods read it to come back to the same tab.
     */
    private int currentTab;
    private TextView textSchoollife, textFind, textMe;
    private View popMe;
    /**
     * Id returned by DownloadManager.enqueue; installDownloadedApk filters its query by it, so
     * only this download is inspected.
     */
    private long downloadId;
    /**
     * Set in checkUpdate from the chosen entry's "mandatory" value, true only when that value is
     * 1.
     */
    private boolean mandatoryUpdate = false;
    private DownloadManager downloadManager;
    private DownloadObserver downloadObserver;

    /**
     * startDownload registers the download observer on this uri with descendants included.
     */
    final Uri downloadsUri = Uri.parse("content://downloads/GongGong");
    /**
     * Trimmed theme name stored at creation and after each theme rebuild; onResume compares
     * app.theme with it to decide whether to rebuild.
     */
    private String lastTheme;
    private View schoolLifeNav;
    private View findNav;
    private View meNav;
    /**
     * Returns true for the first back key event (repeat count 0), which consumes it, so back does
     * not dismiss the update dialog; all other keys pass through to the dialog.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
        }
    };

    private TextView schoolLifeIcon;
    private TextView findIcon;
    private TextView meIcon;
    /**
     * True from onCreate until the first onResume; restoreFragments reads it to decide which tab
     * to build first.
     */
    private boolean initializing;
    /**
     * updateUrl and updateVersion come from the chosen server entry in checkUpdate; apkPath is
     * built in startDownload and read by installDownloadedApk.
     */
    private String updateUrl;
    private String apkPath;
    private String updateVersion;

    /**
     * These fields are filled by ButterKnife.bind in onCreate; initViews reads navImgSchoollife,
     * while the other bar views are looked up again with findViewById into the fields above.
     */
    @BindView(R.id.nav_schoollife)
    RelativeLayout navSchoollife;

    @BindView(R.id.nav_find)
    RelativeLayout navFind;

    @BindView(R.id.nav_me)
    RelativeLayout navMe;

    @BindView(R.id.nav_icon_schoollife)
    TextView navIconSchoollife;

    @BindView(R.id.nav_img_schoollife)
    ImageView navImgSchoollife;

    @BindView(R.id.nav_txt_schoollife)
    TextView navTxtSchoollife;

    @BindView(R.id.nav_icon_find)
    TextView navIconFind;

    @BindView(R.id.nav_img_find)
    ImageView navImgFind;

    @BindView(R.id.nav_txt_find)
    TextView navTxtFind;

    @BindView(R.id.nav_icon_me)
    TextView navIconMe;

    @BindView(R.id.nav_img_me)
    ImageView navImgMe;

    @BindView(R.id.nav_pop_me)
    View navPopMe;

    @BindView(R.id.nav_txt_me)
    TextView navTxtMe;

    /**
     * Applies transaction.hide only to tab fragments created so far. A null field means that tab was
     * never built.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if(schoolLifeFragment != null)
            transaction.hide(schoolLifeFragment);
        if(findFragment != null)
            transaction.hide(findFragment);
        if(meFragment != null)
            transaction.hide(meFragment);
    }

    /**
     * Builds one transaction: it hides every existing tab, resets the bar colours, creates the
     * chosen tab's fragment if missing, shows it, colours its label and icon, then commits. For
     * example, the first selectTab(1) hides school life, adds a new Find and shows it; a later
     * selectTab(1) only hides and shows. An id outside 0 to 2 hides everything and leaves no tab
     * shown.
     */
    private void selectTab(int id) {
        currentTab = id;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        hideFragments(transaction);

        resetNavColors();

        // The selected colour is looked up by name through AppUtils.getColorResId, so it follows
        // the current theme; resetNavColors uses a fixed resource instead.
        int color = app.getResources().getColor(AppUtils.getColorResId(app,"colorGongGongNavSelected"));

        switch (id) {
            case 0:
                if (schoolLifeFragment == null) {
                    schoolLifeFragment = new SchoolLife();
                    transaction.add(R.id.main_fragment, schoolLifeFragment);
                }

                transaction.show(schoolLifeFragment);

                textSchoollife.setTextColor(color);
                schoolLifeIcon.setTextColor(color);
                break;
            case 1:
                if (findFragment == null) {
                    findFragment = new Find();
                    transaction.add(R.id.main_fragment, findFragment);
                }

                transaction.show(findFragment);

                textFind.setTextColor(color);
                findIcon.setTextColor(color);
                break;
            case 2:
                if (meFragment == null) {
                    // Login state is read only when this fragment is created, so after logging in
                    // or out the me tab keeps its old fragment until a rebuild sets meFragment to
                    // null.
                    meFragment = app.settings.isLoggedIn() ? new Me() : new Login();
                    transaction.add(R.id.main_fragment, meFragment);
                }

                transaction.show(meFragment);

                textMe.setTextColor(color);
                meIcon.setTextColor(color);
                break;
        }

        // commit schedules the transaction, so the hide, add and show steps take effect together
        // after this method returns.
        transaction.commit();
    }

    /**
     * Must run after setContentView and ButterKnife.bind, because it uses navImgSchoollife and
     * looks views up in the layout. It ends by starting the network update check.
     */
    private void initViews() {

        schoolLifeNav = findViewById(R.id.nav_schoollife);
        findNav = findViewById(R.id.nav_find);
        meNav = findViewById(R.id.nav_me);

        schoolLifeIcon = (TextView) findViewById(R.id.nav_icon_schoollife);
        findIcon = (TextView) findViewById(R.id.nav_icon_find);
        meIcon = (TextView) findViewById(R.id.nav_icon_me);

        textSchoollife = (TextView) findViewById(R.id.nav_txt_schoollife);
        textFind = (TextView) findViewById(R.id.nav_txt_find);
        textMe = (TextView) findViewById(R.id.nav_txt_me);

        popMe = findViewById(R.id.nav_pop_me);

        // Stored for startDownload and installDownloadedApk, which enqueue and query through it.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        updateNavVisibility();

        // app.skinChanged makes the small indicator on the me tab visible.
        if(app.skinChanged) {
            popMe.setVisibility(View.VISIBLE);
        }

        navImgSchoollife.setBackground(getResources().getDrawable(R.drawable.nav_schoollife_special_birthday_press));

        checkUpdate();

    }

    /**
     * Keeps exactly one of each pair visible per tab: image themes (as AppUtils.isImageTheme
     * decides) show the ImageViews and hide the text icons, any other theme does the reverse.
     * initViews, applyThemeFragment and refreshFragment call it before rebuilding.
     */
    private void updateNavVisibility() {
        if(AppUtils.isImageTheme(app.theme)) {
            schoolLifeIcon.setVisibility(View.GONE);
            findIcon.setVisibility(View.GONE);
            meIcon.setVisibility(View.GONE);

            findViewById(R.id.nav_img_schoollife).setVisibility(View.VISIBLE);
            findViewById(R.id.nav_img_find).setVisibility(View.VISIBLE);
            findViewById(R.id.nav_img_me).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.nav_img_schoollife).setVisibility(View.GONE);
            findViewById(R.id.nav_img_find).setVisibility(View.GONE);
            findViewById(R.id.nav_img_me).setVisibility(View.GONE);


            schoolLifeIcon.setVisibility(View.VISIBLE);
            findIcon.setVisibility(View.VISIBLE);
            meIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All three containers share one listener, and onTouch tells them apart by view id.
     */
    private void bindTouchListeners() {
        schoolLifeNav.setOnTouchListener(this);
        findNav.setOnTouchListener(this);
        meNav.setOnTouchListener(this);


    }

    /**
     * app.animated is set true before the request; the failure path shows its toast only while it
     * is still true and then clears it. Both callbacks post UI work through runOnUiThread.
     */
    private void checkUpdate() {
        final GongGongApi api = new GongGongApi(Main.this);
        app.animated = true;
        api.checkUpdate(new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int errorCode, String errorMsg) {
                Main.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (app.animated)
                            Toast.makeText(getBaseContext(),
                                    app.getString(R.string.about_check_update_fail), Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                String currentVersion = AppUtils.getVersionName(Main.this);
                String latestVersion = null, updateInfo = null, url = null;
                int mandatory = 0;
                try {

                    // Takes the first entry, in server order, that is newer than the installed
                    // version and passes the filter. Logged in, the filter must match the username
                    // through AppUtils.matchesFilter; logged out, only entries with an empty
                    // filter count. For example, entries (empty filter, older) then (empty filter,
                    // newer) make the second one the update.
                    JSONArray data = response.getJSONArray("data");
                    JSONObject version_info;
                    for (int i = 0; i < data.length(); i++) {
                        version_info = data.getJSONObject(i);
                        String filter = version_info.getString("filter");

                        if (app.settings.isLoggedIn()) {
                            if (!AppUtils.matchesFilter(filter, app.settings.getUsername())) {
                                continue;
                            }
                            if (AppUtils.isNewerVersion(currentVersion, version_info.getString("version"))) {
                                updateInfo = version_info.getString("updateinfo");
                                latestVersion = version_info.getString("version");
                                url = version_info.getString("url");
                                mandatory = version_info.getInt("mandatory");
                                break;
                            }
                        } else if (filter.equals("")) {
                            if (AppUtils.isNewerVersion(currentVersion, version_info.getString("version"))) {
                                updateInfo = version_info.getString("updateinfo");
                                latestVersion = version_info.getString("version");
                                url = version_info.getString("url");
                                mandatory = version_info.getInt("mandatory");
                                break;
                            }
                        }
                    }
                    // mandatory stays 0 when no entry qualifies, so mandatoryUpdate becomes false.
                    mandatoryUpdate = mandatory == 1;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(latestVersion != null) System.out.println(latestVersion);
                if (latestVersion != null) {
                    // Stored in fields because startDownload may run later from
                    // onRequestPermissionsResult, after this callback has returned.
                    updateUrl = url;
                    updateVersion = latestVersion;
                    final String info = updateInfo;
                    final int finalMandatory = mandatory;
                    Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Title is the new version and the message is the server's update
                            // notes. setCanceledOnTouchOutside(false) and keyListener keep a tap
                            // outside or a back press from closing it.
                            Dialog mDala = new AlertDialog.Builder(Main.this)
                                    .setTitle(updateVersion).setMessage(info)
                                    .setPositiveButton(app.getString(R.string.about_download),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    String[] permisson = {
                                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    };
                                                    // With both storage permissions already granted the
                                                    // download starts at once; otherwise they are
                                                    // requested and onRequestPermissionsResult starts
                                                    // the download if all are granted.
                                                    if (ContextCompat.checkSelfPermission(app, permisson[0])
                                                            == PackageManager.PERMISSION_GRANTED
                                                            && ContextCompat.checkSelfPermission(app, permisson[1])
                                                            == PackageManager.PERMISSION_GRANTED) {
                                                        startDownload();
                                                    } else {
                                                        int i;
                                                        int count = 0;
                                                        for (i = 0; i < permisson.length;
                                                             i++) {
                                                            if (!ActivityCompat.shouldShowRequestPermissionRationale(Main.this,
                                                                    permisson[i])) {
                                                                count++;
                                                            }
                                                        }
                                                        // When shouldShowRequestPermissionRationale returned
                                                        // true for a permission, which was denied before,
                                                        // the no-permission toast is shown first. The
                                                        // permissions are requested either way.
                                                        if (count != permisson.length) {
                                                            Toast.makeText
                                                                    (app, app.getString(R
                                                                            .string.about_nopermission)
                                                                    , Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                        // Request code 0; onRequestPermissionsResult does
                                                        // not check the code, so any permission result in
                                                        // this activity goes through its download logic.
                                                        ActivityCompat.requestPermissions
                                                                (Main.this,
                                                                        permisson,
                                                                        0);
                                                    }
                                                    if (mandatoryUpdate) {
                                                    }
                                                }
                                            })
                                    .setNegativeButton(app.getString(finalMandatory == 1 ?
                                            R.string.about_exit : R.string.about_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // For a mandatory update, declining broadcasts
                                                    // GongGongActivity.EXIT_ACTION and shows a toast;
                                                    // otherwise the button only closes the dialog.
                                                    if (finalMandatory == 1) {
                                                        Intent intent = new Intent(GongGongActivity.EXIT_ACTION);
                                                        sendBroadcast(intent);
                                                        Toast.makeText(Main.this, "拱拱有大变动哦~ 更新下吧!", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).create();
                            mDala.setOnKeyListener(keyListener);
                            mDala.setCanceledOnTouchOutside(false);
                            mDala.show();
                        }
                    });
                } else {
                    // No qualifying update: the flag is cleared without a toast.
                    Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (app.animated) {
                                app.animated = false;
                            }
                        }
                    });
                }
                Main.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

    }

    /**
     * Builds a DownloadManager request into the public Downloads folder and then registers both
     * completion triggers. File.getName keeps only the last path segment, so an updateVersion of
     * "a/1.2" gives "1.2.apk". apkPath is built from the same folder and name as
     * setDestinationInExternalPublicDir so installDownloadedApk can find the file.
     */
    private void startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
        String apkName = new File(updateVersion + ".apk").getName();
        apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .toString() + "/" + apkName;
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
        downloadId = downloadManager.enqueue(request);
        // Both the completion broadcast and the content observer lead to installDownloadedApk,
        // which returns early until the status is successful, so change notifications that arrive
        // before completion do nothing.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadObserver = new DownloadObserver(null);
        getContentResolver().registerContentObserver(downloadsUri, true,
                downloadObserver);
        Toast.makeText(getBaseContext(), app.getString(R.string.about_downloading),
                Toast.LENGTH_SHORT).show();
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            installDownloadedApk();
        }
    };

    /**
     * Called for any change under downloadsUri, including progress updates, and each call
     * re-checks the download through installDownloadedApk.
     */
    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            installDownloadedApk();
        }
    }

    //安装从下载管理器中取出的apk
    private void installDownloadedApk() {
        // Looks up only the row for downloadId. It returns without action when the cursor is null
        // or empty, or when the status is not STATUS_SUCCESSFUL.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            // A finished file that fails the signature check is not installed; the user sees the
            // update-failed toast.
            if (!isSignedLikeThisApp(apkPath)) {
                Toast.makeText(getBaseContext(),
                        app.getString(R.string.about_check_update_fail),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The new thread only posts the install steps back to the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(),
                                    app.getString(R.string.about_install_update),
                                    Toast.LENGTH_SHORT).show();
                            Intent intent =
                                    new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri data;
                            // setFlags replaces the flags, so on this branch only
                            // FLAG_GRANT_READ_URI_PERMISSION remains. On Android 7.0 and later the
                            // installer gets a content uri from FileProvider under the listed
                            // authority; earlier versions get a plain file uri.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Android 7.0
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                data = FileProvider.getUriForFile
                                        (getBaseContext(), "com.soldelix.gonggong.fileProvider",
                                                new File(apkPath));
                            } else {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                data = Uri.fromFile(new File(apkPath));
                            }
                            intent.setDataAndType(data, "application/vnd.android.package-archive");
                            startActivity(intent);
                            // Ends this app's process right after handing the APK to the
                            // installer.
                            Process.killProcess(Process.myPid());
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Returns true only when the archive at path can be parsed with at least one signature,
     * declares this app's package name, and its signature array equals the installed one element
     * by element in the same order. A missing installed package also returns false.
     */
    private boolean isSignedLikeThisApp(String path) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Applies transaction.remove to each existing tab fragment, including those the fragment
     * manager restored when the activity was recreated, drops the references, and rebuilds
     * through selectTab. While initializing, the me tab is built first and tab 0 is shown,
     * whatever currentTab held.
     */
    private void restoreFragments() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // After the activity is recreated the fragment manager brings back fragments in
        // main_fragment while the fields are still null, so those restored fragments are removed
        // here too.
        for (Fragment restored : getSupportFragmentManager().getFragments()) if (restored.getId() == R.id.main_fragment) transaction.remove(restored);
        if (schoolLifeFragment != null) transaction.remove(schoolLifeFragment);
        if (findFragment != null) transaction.remove(findFragment);
        if (meFragment != null) transaction.remove(meFragment);
        transaction.commit();
        int tab;
        tab = currentTab;
        schoolLifeFragment = null;
        findFragment = null;
        meFragment = null;

        if (initializing) {
            selectTab(2);
            tab = 0;
        }
        // Outside initialization this rebuilds and shows the tab stored in currentTab.
        selectTab(tab);

    }

    /**
     * Sets all six bar texts to the fixed unselected colour; selectTab then recolours only the
     * chosen tab.
     */
    private void resetNavColors() {
        int color = app.getResources().getColor(R.color.colorGongGongNav);

        textSchoollife.setTextColor(color);
        textFind.setTextColor(color);
        textMe.setTextColor(color);

        schoolLifeIcon.setTextColor(color);
        findIcon.setTextColor(color);
        meIcon.setTextColor(color);
    }

    /**
     * Called from onResume when the theme name changed. It removes every existing tab fragment,
     * then selects tab 2, tab 0 and finally the saved tab. For example, with currentTab 1 it
     * builds me, then school life, then find, and ends on find.
     */
    public void applyThemeFragment() {


        updateNavVisibility();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (schoolLifeFragment != null) {
            transaction.remove(schoolLifeFragment);
            schoolLifeFragment = null;

        }

        if (meFragment != null) {
            transaction.remove(meFragment);
            meFragment = null;
        }

        if (findFragment != null) {
            transaction.remove(findFragment);
            findFragment = null;

        }

        // Copied before the selectTab calls below, because each of them overwrites currentTab.
        int tab = currentTab;
        transaction.commit();

        selectTab(2);
        selectTab(0);
        selectTab(tab);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each existing tab fragment receives the result before the base class handles it.
        if (schoolLifeFragment != null) schoolLifeFragment.onActivityResult(requestCode, resultCode, data);
        if (meFragment != null) meFragment.onActivityResult(requestCode, resultCode, data);
        if (findFragment != null) findFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // app and lastTheme are read before super.onCreate so the theme in use at creation is
        // recorded.
        app = (GongGong) getApplication();
        lastTheme = app.theme.trim();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Set before restoreFragments, which reads it to build the me tab first and open on tab 0.
        initializing = true;

        initViews();
        bindTouchListeners();

        restoreFragments();


        // Clears these app-wide flags once the screen is set up.
        app.versionChanged = false;
        app.isReady = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int count = 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                count++;
        }
        if (count != grantResults.length) {
            Toast.makeText(app, app.getString(R.string.about_nopermission), Toast.LENGTH_SHORT).show();
        } else {
            startDownload();
        }
    }

    @Override
    protected void onResume() {
        // Cleared on every resume, so only the restoreFragments call from onCreate sees it true.
        initializing = false;

        // Any change of app.theme while the activity was paused rebuilds the tabs; lastTheme is
        // then updated.
        if (!app.theme.equals(lastTheme)) {// if skin changed
            applyThemeFragment();

            lastTheme = app.theme.trim();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Switches tab only on ACTION_UP, so a press that starts on a tab and is lifted elsewhere
     * never calls selectTab. Returns false, so the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.nav_schoollife:
                if (event.getAction() == MotionEvent.ACTION_UP)
                    selectTab(0);
                break;
            case R.id.nav_find:
                if (event.getAction() == MotionEvent.ACTION_UP)
                    selectTab(1);
                break;
            case R.id.nav_me:
                if (event.getAction() == MotionEvent.ACTION_UP)
                    selectTab(2);
                break;
        }
        return false;
    }

    /**
     * Removes every tab fragment, runs each one's lifecycle teardown by hand, sets the fields to
     * null, then builds the me tab and ends on school life whatever currentTab held. Because the
     * me tab is created again, it re-reads login state and gets either Me or Login.
     */
    public void refreshFragment() {

        updateNavVisibility();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (schoolLifeFragment != null) transaction.remove(schoolLifeFragment);
        if (meFragment != null) transaction.remove(meFragment);
        if (findFragment != null) transaction.remove(findFragment);
        transaction.commit();


        if (schoolLifeFragment != null) {
            schoolLifeFragment.onPause();
            schoolLifeFragment.onStop();
            schoolLifeFragment.onDestroyView();
            schoolLifeFragment.onDestroy();
            schoolLifeFragment.onDetach();
            schoolLifeFragment = null;

        }

        if (meFragment != null) {
            meFragment.onPause();
            meFragment.onStop();
            meFragment.onDestroyView();
            meFragment.onDestroy();
            meFragment.onDetach();
            meFragment = null;
        }

        if (findFragment != null) {
            findFragment.onPause();
            findFragment.onStop();
            findFragment.onDestroyView();
            findFragment.onDestroy();
            findFragment.onDetach();
            findFragment = null;
        }

        selectTab(2);
        selectTab(0);
    }

    /**
     * Does nothing when the school life tab has not been created yet.
     */
    public void refreshUserInfo() {
        if(schoolLifeFragment != null){
            ((SchoolLife)schoolLifeFragment).updateUserInfo();
        }
    }
}
