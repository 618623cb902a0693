/*
 * Shows the sign-in form, checks that a student ID and password were entered, and sends them
 * through GongGongApi.login. invokeLogin locks the form, starts the logo animation and saves the
 * username and encoded password in app.settings before the request is made. A failed request goes
 * through loginCallback, which reacts to the error code and then calls resetLoginForm to unlock
 * the form. A successful one marks the account as bound, starts the notice timers and, one second
 * later, applies the saved theme and asks the Main activity to rebuild its fragments. onCreateView
 * must run before onActivityCreated, which finds the views and wires the radio buttons, focus
 * listeners and buttons.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.refactor.lib.colordialog.PromptDialog;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.BindPassport;
import com.soldelix.gonggong.Activity.Main.Main;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import org.json.JSONObject;

/**
 * The view fields are assigned in onActivityCreated, so invokeLogin and resetLoginForm depend on
 * that method having run first.
 */
public class Login extends GongGongFragment {

    /**
     * Inflated in onCreateView. loginCallback checks it for null before posting to it, so a
     * failure that arrives while there is no view is dropped.
     */
    private View rootView;

    private Button loginButton;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Set by the two focus listeners. resetLoginForm reads it to restore the logo for the field
     * focused last: logopwd for the password field, logo otherwise.
     */
    private boolean passwordFocused = false;
    /**
     * Cast from the application context in onCreateView. It holds the settings, the shared
     * animated flag and the services started after login.
     */
    private GongGong app;
    private RadioButton oldSystemRadio;
    private RadioButton portalRadio;

    // 登录失败的回调函数
    private ErrorCallback loginCallback = new ErrorCallback() {
        @Override
        public void onFailure(int from, final int errorCode, final String errmsg) {
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Code 1 clears the stored password, undoing the encoded value that
                        // invokeLogin saved before the request.
                        if (errorCode == 1) {
                            app.settings.setPassword("");
                            if (app.animated) {
                                Toast.makeText(getContext(), app.getString(R.string.login_login_fail), Toast.LENGTH_LONG).show();
                                app.animated = false;
                            }

                        } else if (errorCode == 6) {
                            AppUtils.copyToClipboard(getContext(), app.getString(R.string.grade_checkurl));
                            if (app.animated) {
                                Toast.makeText(getContext(), app.getString(R.string.login_login_nochagepassword), Toast.LENGTH_LONG).show();
                                app.animated = false;
                            }
                            // 未绑定邮箱 需要跳转教务系统
                        } else if (errorCode == 7) {
                            if (app.animated) {
                                Toast.makeText(getContext(), "根据教务系统最新规定，检测到您未绑定邮箱，" +
                                        "已为您跳转教务系统。请登录教务根据引导绑定邮箱后再登录拱拱。", Toast.LENGTH_LONG).show();
                                AppUtils.openUrl(getActivity(), "http://jwxt.xtu.edu.cn/jsxsd/");
                                app.animated = false;
                            }
                            // 没绑定账号 需要去绑定
                        } else if (errorCode == 9) {
                            if (app.animated) {
                                Toast.makeText(getContext(), app.getString(R.string.login_login_nobind), Toast.LENGTH_LONG).show();
                                app.animated = false;
                            }
                            AppUtils.startActivity(getContext(), BindPassport.class);
                        } else {
                            if (app.animated && !errmsg.isEmpty()) {
                                Toast.makeText(getContext(), errmsg, Toast.LENGTH_SHORT).show();
                                app.animated = false;
                            }
                        }
                        // Re-enables the form and stops the logo animation that invokeLogin
                        // started.
                        resetLoginForm();
                    }
                });
            }
        }
    };

    /**
     * An empty username or password stops the attempt with a toast and leaves the form enabled.
     * The text is not trimmed, so a field holding only spaces passes this check.
     */
    private void invokeLogin() {
        if(usernameInput.getText().toString().length() <= 0) {
            Toast.makeText(getContext(), app.getString(R.string.login_alert_sid), Toast.LENGTH_SHORT).show();
            return;
        }

        if(passwordInput.getText().toString().length() <= 0) {
            Toast.makeText(getContext(), app.getString(R.string.login_alert_password), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables both inputs, the button and both radios so the credentials and login type
        // cannot change while the request runs. resetLoginForm re-enables the same five views.
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        loginButton.setEnabled(false);
        oldSystemRadio.setEnabled(false);
        portalRadio.setEnabled(false);
        loginButton.setText(app.getString(R.string.login_login_ing));

        ImageView logo = (ImageView) rootView.findViewById(R.id.main_login_logo);
        logo.setImageResource(R.drawable.logologin);
        logo.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.main_login_logo));

        // The username and encoded password are written to settings before GongGongApi is built.
        // Error code 1 later clears the password again.
        app.settings.setUsername(usernameInput.getText().toString());
        app.settings.setPassword(AppUtils.encodePassword(passwordInput.getText().toString()));

        final GongGongApi api = new GongGongApi(app);
        // Re-arms the one-message guard that loginCallback checks and clears.
        app.animated = true;
        api.login(new ResponseHandler() {
            @Override
            public void onFailure(int from, int errorcode, String errmsg) {
                loginCallback.onFailure(from, errorcode, errmsg);
            }
            @Override
            public void onSuccess(JSONObject jObj) {
                // getActivity returns null once the fragment is detached. In that case the success
                // is ignored.
                final Main mainActivity = (Main) getActivity();
                if (mainActivity == null) {
                    return;
                }
                // The response may arrive on a worker thread, so the toast and settings work are
                // moved onto the activity's UI thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), app.getString(R.string.login_login_ok), Toast.LENGTH_LONG).show();
                        app.settings.setBind(true);
                        if (app.noticeService != null)
                            app.noticeService.startTimers();
                        // The Handler is created inside runOnUiThread, so it binds to the main
                        // looper and the delayed block also runs on the UI thread, 1000 ms after
                        // the success toast.
                        Handler handleruai = new Handler();
                        handleruai.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The theme name comes from settings. An empty name selects the
                                // base style "app". Otherwise the skin is loaded and the style
                                // "app_" plus the name is looked up; for example, theme "blue"
                                // resolves the style app_blue.
                                app.theme = app.settings.getSettingValue(R.string.SETTING_THEME);
                                mainActivity.refreshFragment();
                                AppUtils.setStatusBarColor(mainActivity, AppUtils.getColorResId(app, "colorGongGongPrimary"));
                                if (app.theme.isEmpty()) {
                                    mainActivity.setTheme(app.getResources().getIdentifier("app", "style", app.getPackageName()));
                                } else {
                                    SkinManager.getInstance().load(app.theme);
                                    mainActivity.setTheme(app.getResources().getIdentifier("app_" + app.theme, "style", app.getPackageName()));
                                }
                            }
                        },1000);
                    }
                });

            }
        });
    }

    /**
     * Reverses the locking done in invokeLogin and restores the button label. It must run on the
     * UI thread, which loginCallback ensures by posting to rootView.
     */
    private void resetLoginForm() {
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
        loginButton.setEnabled(true);
        oldSystemRadio.setEnabled(true);
        portalRadio.setEnabled(true);
        loginButton.setText(app.getString(R.string.login_login));
        ImageView logo = (ImageView) rootView.findViewById(R.id.main_login_logo);
        logo.setImageResource(passwordFocused ? R.drawable.logopwd : R.drawable.logo);
        logo.clearAnimation();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        new PromptDialog(getContext())
                .setDialogType(PromptDialog.DIALOG_TYPE_INFO)
                .setAnimationEnable(true)
                .setTitleText("用户须知")
                .setContentText("1. 教务系统与信息门户是两个不同的系统，密码不同，请确认对应系统密码正确再登录 。\n" +
                        "2. 拱拱的一切数据均来源于教务系统，一卡通，图书馆，信息门户等。如发现公布信息与实际信息不符。请登录对应系统查询相应信息。\n" +
                        "如:课表，考试安排等。\n" +
                        "注:很多时候不是拱拱出错，可能对应的系统也没有发布。一切数据以学校系统发布为准。我们只是帮助您更好的享受生活~\n")
                .setPositiveListener("我知道了", new PromptDialog.OnPositiveListener() {
                    @Override
                    public void onClick(PromptDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
        // The flag is set and the portal radio is checked before its listener is attached, so this
        // setChecked call does not fire the listener.
        app.settings.setOldLoginType(true);
        portalRadio = (RadioButton) rootView.findViewById(R.id.main_login_portal);
        portalRadio.setChecked(true);
        portalRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    app.settings.setOldLoginType(true);
                    passwordInput.setHint(app.getString(R.string.login_notice_password));
                }
            }
        });
        oldSystemRadio = (RadioButton) rootView.findViewById(R.id.main_login_old);
        oldSystemRadio.setChecked(false);
        oldSystemRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener (){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    app.settings.setOldLoginType(false);
                    passwordInput.setHint(app.getString(R.string.login_notice_password_old));
                }
            }
        });

        usernameInput = (EditText) rootView.findViewById(R.id.main_login_input_username);
        passwordInput = (EditText) rootView.findViewById(R.id.main_login_input_password);
        passwordInput.setTypeface(Typeface.DEFAULT);

        if (oldSystemRadio.isChecked()){
            passwordInput.setHint(app.getString(R.string.login_notice_password_old));
            app.settings.setOldLoginType(false);
        }
        loginButton = (Button) rootView.findViewById(R.id.main_login_loginbutton);

        // Each focus listener swaps the logo only while its field is enabled. This stops focus
        // changes during a login from replacing the logologin image set by invokeLogin.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && usernameInput.isEnabled()) {
                    ImageView logo = (ImageView) rootView.findViewById(R.id.main_login_logo);
                    logo.setImageResource(R.drawable.logo);
                    passwordFocused = false;
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && passwordInput.isEnabled()) {
                    ImageView logo = (ImageView) rootView.findViewById(R.id.main_login_logo);
                    logo.setImageResource(R.drawable.logopwd);
                    passwordFocused = true;
                }
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeLogin();
            }
        });

        // Copies the xxmh_url string to the clipboard, shows a toast saying so, then opens the
        // same URL.
        rootView.findViewById(R.id.main_login_leader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(getContext(), app.getString(R.string.xxmh_url));
                Toast.makeText(getContext(), app.getString(R.string.login_login_copy), Toast.LENGTH_SHORT).show();
                AppUtils.openUrl(getActivity(), app.getString(R.string.xxmh_url));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app is assigned here, before onActivityCreated and before any callback that reads it.
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_main_login, container, false);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            AppUtils.setStatusBarColor(getActivity(), AppUtils.getColorResId(app, "colorGongGongPrimary"));
        }
        super.onHiddenChanged(hidden);
    }
}
