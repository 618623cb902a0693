/*
 * Shows the user's profile page together with settings, shortcut, rebind and logout actions.
 * Profile fields come from the DATA_USERINFO JSON stored in settings and are drawn by
 * updateUserInfoView. A pull-to-refresh, or a return from the profile screen, resets
 * finishedRequests and calls refreshAll. refreshAll sets totalRequests and starts the login
 * request (when logged in) and the library request. Each success increments the counter, and the
 * success that reaches totalRequests runs allRequestsDone, which redraws the profile. A failure
 * goes through requestErrorCallback, which only stops the spinner. Logout clears the credentials,
 * resets the radio service and theme, and asks Main to rebuild its fragments.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.AboutMe;
import com.soldelix.gonggong.Activity.BindPassport;
import com.soldelix.gonggong.Activity.Main.Main;
import com.soldelix.gonggong.Activity.Setting.AlertSetting;
import com.soldelix.gonggong.Activity.Setting.OtherSetting;
import com.soldelix.gonggong.Activity.Setting.ThemeSetting;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rootView and app are set in onCreateView, and refreshLayout in bindClickListeners. setupViews
 * and the refresh callbacks depend on all three.
 */
public class Me extends GongGongFragment {

    private View rootView;
    private boolean initialLoad = true;
    private SwipeRefreshLayout refreshLayout;
    private GongGong app;
    /**
     * refreshAll sets totalRequests: 2 when logged in (the login and the library request), 1 when
     * logged out, when only the library request runs. allRequestsDone runs once all have answered.
     */
    private int finishedRequests = 0, totalRequests = 1;

    /**
     * Wires every menu entry and the swipe layout. It also assigns refreshLayout, so it must run
     * before setupViews and before any callback that stops the spinner.
     */
    private void bindClickListeners() {
        rootView.findViewById(R.id.main_me_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(), AboutMe.class);
            }
        });

        rootView.findViewById(R.id.main_me_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout waits for confirmation. The negative button only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(app.getString(R.string.me_alert_logout));
                builder.setMessage(app.getString(R.string.me_alert_logoutc));
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is cleared before clearCredentials(), and app.theme is
                        // emptied before the theme is chosen below.
                        app.settings.setPassword("");
                        app.settings.clearCredentials();
                        app.theme = "";
                        if (app.noticeService != null)
                            app.noticeService.startTimers();
                        // The radio state is reset after pause() and before the notification
                        // refresh; the program list is cleared only after the refresh.
                        if (app.radioService != null) {
                            app.radioService.pause();
                            app.radioService.state.playingIndex = -1;
                            app.radioService.refreshNotification();
                            app.radioService.state.programs = null;
                        }
                        Toast.makeText(getContext(), app.getString(R.string.me_logout_ok), Toast.LENGTH_SHORT).show();
                        Main mainactivity = (Main) getActivity();
                        // The skin is restored to its default before the status bar colour and
                        // activity theme are applied again. Main then rebuilds its fragments so
                        // the logged-out screens appear.
                        SkinManager.getInstance().restoreDefault();
                        AppUtils.setStatusBarColor(mainactivity, AppUtils.getColorResId(app, "colorGongGongPrimary"));
                        if (!app.theme.isEmpty()) {
                            mainactivity.setTheme(app.getResources().getIdentifier("app_" + app.theme, "style", app.getPackageName()));
                        } else {
                            mainactivity.setTheme(app.getResources().getIdentifier("app", "style", app.getPackageName()));
                        }
                        mainactivity.refreshFragment();
                    }
                });
                builder.create().show();
            }
        });

        rootView.findViewById(R.id.main_me_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the one that onActivityResult handles, so returning from the
                // profile screen triggers a full refresh.
                AppUtils.startActivityForResult(Me.this, com.soldelix.gonggong.Activity.Profile.Main.class, 0);
            }
        });

        rootView.findViewById(R.id.main_me_rebind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(), BindPassport.class);
            }
        });

        rootView.findViewById(R.id.main_me_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a home-screen shortcut to the course activity. The toast is shown
                // without checking the outcome, so its text asks the user to check permissions.
                AppUtils.createShortcut(getContext(), "我的课表", com.soldelix.gonggong.Activity.Course.Main.class, R.drawable.shortcut_course);
                Toast.makeText(getContext(), "已创建课表，如未创建请检查权限", Toast.LENGTH_SHORT).show();
            }
        });

        rootView.findViewById(R.id.main_me_setting_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(), AlertSetting.class);
            }
        });

        rootView.findViewById(R.id.main_me_setting_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(), ThemeSetting.class);
            }
        });

        rootView.findViewById(R.id.main_me_setting_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with the activity and request code 36, which this fragment's
                // onActivityResult does not handle.
                AppUtils.startActivityForResult(getActivity(), OtherSetting.class, 36);
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_me_swipe);
        refreshLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));
        // Arms the one-message guard and zeroes the counter before refreshAll, so the success
        // count starts fresh for each pull.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                app.animated = true;
                finishedRequests = 0;
                refreshAll();
            }
        });

        // When app.skinChanged is set, the update marker is made visible. It is never hidden here.
        if (app.skinChanged)
            rootView.findViewById(R.id.main_me_update_pop).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        bindClickListeners();
        setupViews();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, from the profile screen, triggers a refresh. The result code and
        // data are ignored.
        switch (requestCode) {
            case 0:
                finishedRequests = 0;
                refreshAll();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_main_me, container, false);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            AppUtils.setStatusBarColor(getActivity(), AppUtils.getColorResId(app, "colorGongGongPrimary"));
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int passed = 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                continue;
            passed++;
        }
        if(passed != grantResults.length)
            Toast.makeText(app, app.getString(R.string.course_nopermission), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void reloadUserInfo() {
        updateUserInfoView();
    }

    /**
     * Shared by both requests. It does not increment finishedRequests, so after any failure
     * allRequestsDone is not run for that round and the profile is not reloaded. The message is
     * shown at most once per armed refresh, and only while the fragment is visible.
     */
    private ErrorCallback requestErrorCallback = new ErrorCallback() {
        @Override
        public void onFailure(int from, int errorcode, final String errmsg) {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated && !errmsg.isEmpty() && isVisible()) {
                            Toast.makeText(getContext(), errmsg, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(refreshLayout);
                    }
                });
            }
        }
    };
    /**
     * Run from whichever success handler completes the count. It posts to rootView so the toast,
     * spinner stop and reload happen on the UI thread.
     */
    private Runnable allRequestsDone = new Runnable() {
        @Override
        public void run() {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated && isVisible()) {
                            Toast.makeText(getContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(refreshLayout);
                        reloadUserInfo();
                    }
                });
            }
        }
    };

    /**
     * Runs whether or not the user is logged in, and its success always counts toward
     * totalRequests. The response body is not read.
     */
    private void fetchUserData() {
        final GongGongApi api = new GongGongApi(app);
        api.getLibrarySmsStatus(new ResponseHandler(){
            @Override
            public void onFailure(int from, int errorcode, String errmsg) {
                requestErrorCallback.onFailure(from, errorcode, errmsg);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                //图书馆数据获取完毕
                finishedRequests ++;
                if (finishedRequests == totalRequests) {
                    allRequestsDone.run();
                }
            }
        });
    }

    /**
     * Example: when logged in, totalRequests is 2, so allRequestsDone waits for both the login and
     * the library replies to succeed. When logged out it is 1, fetchOnlineData does nothing, and
     * only the library reply counts. Callers reset finishedRequests before calling this.
     */
    private void refreshAll() {
        totalRequests = app.settings.isLoggedIn() ? 2 : 1;
        fetchOnlineData();
        fetchUserData();
    }

    /**
     * Draws the cached user info first, then has Picasso load the person drawable into the
     * background image, cropped and fitted to the view.
     */
    private void setupViews() {

        reloadUserInfo();
        app.theme.equals("special_birthday");

        Picasso.with(getContext())
                .load(R.drawable.person)
                .centerCrop()
                .fit()
                .into((ImageView) rootView.findViewById(R.id.main_me_personbg));
    }

    /**
     * Parses the stored DATA_USERINFO string and takes its "data" object. If parsing fails, the
     * error is only printed and neither the view nor the spinner is touched. Otherwise the update
     * is posted to rootView. An empty "img" picks a default avatar from the "sex" field; any other
     * value is loaded by Picasso, with user_none as both placeholder and error image. A missing
     * key skips the rest of the block, but the spinner is still stopped.
     */
    private void updateUserInfoView() {
        try {
            final JSONObject userInfo = new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data");
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((TextView) rootView.findViewById(R.id.main_me_username)).setText(userInfo.getString("nickname"));
                            ((TextView) rootView.findViewById(R.id.main_me_sid)).setText(app.settings.getUsername());
                            RoundedImageView header = (RoundedImageView) rootView.findViewById(R.id.main_me_header);
                            if (userInfo.getString("img").equals("")) {
                                if (userInfo.getString("sex").equals("男"))
                                    header.setImageResource(R.drawable.header);
                                else
                                    header.setImageResource(R.drawable.header2);
                            } else {
                                Picasso.with(getContext())
                                        .load(userInfo.getString("img"))
                                        .placeholder(R.drawable.user_none)
                                        .error(R.drawable.user_none)
                                        .fit().centerCrop()
                                        .into(header);
                            }
                            ((Main) getActivity()).refreshUserInfo();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the login again with the stored credentials, and only when logged in. Its success
     * counts toward the total; the reply object is not read.
     */
    private void fetchOnlineData() {
        if (app.settings.isLoggedIn()) {
            final GongGongApi api = new GongGongApi(app);
            api.login(new ResponseHandler() {
                @Override
                public void onFailure(int from, int errorcode, String errmsg) {
                    requestErrorCallback.onFailure(from, errorcode, errmsg);
                }

                @Override
                public void onSuccess(JSONObject jObj) {
                    finishedRequests ++;
                    if (finishedRequests == totalRequests) {
                        allRequestsDone.run();
                    }
                }
            });
        }
    }
}
