/*
 * Loads the logged-in account's profile into a nickname field and a header image, then submits an
 * edited nickname together with any header bitmap held on the shared application object. onCreate
 * clears app.headerBitmap and calls fetchProfile, whose success path fills the field and image on
 * the UI thread and turns the controls on. Tapping the header opens Activity_ClipImage, and
 * onResume shows app.headerBitmap whenever it is non-null. submitNickname calls modifyProfile,
 * then on code 0 calls updateUserInfo and closes the screen on a second code 0. Errors from all
 * three requests go to statusHandler, where app.toastEnabled works as a one-shot flag so at most
 * one message is toasted per armed request chain.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing the logged-in account's nickname and header image. Every request here
 * disables the three controls first. A fully parsed profile or a refused submission turns them
 * back on.
 */
public class Activity_Me extends BaseActivity {
    private EditText nicknameInput;
    private Button modifyButton;
    private RoundedImageView headerImage;
    private GongGong app;

    /**
     * Shared error sink for every request callback on this screen. It acts only while
     * app.currentActivity still names this class, which onResume sets, so errors arriving after
     * another screen has recorded itself are dropped.
     */
    private ErrorCallback statusHandler = new ErrorCallback() {
        @Override
        public void onError(int status, int code, String msg) {
            if (app.currentActivity.equals(Activity_Me.this.getClass().getSimpleName())) {
                try {
                    // The one-second pause blocks the thread that called onError; the UI work is
                    // posted only after it, through runOnUiThread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Activity_Me.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Toasts only if the flag armed before the request is still set and the
                        // message is non-empty; clearing it silences later errors until a new
                        // request sets it to true again.
                        if (app.toastEnabled && !msg.isEmpty()) {
                            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                            app.toastEnabled = false;
                        }
                        // Controls stay disabled after any error. Only a successful profile load
                        // or a refused submission re-enables them.
                        headerImage.setEnabled(false);
                        nicknameInput.setEnabled(false);
                        modifyButton.setEnabled(false);
                    }
                });
            }
        }
    };

    private void initViews() {
        nicknameInput = (EditText) findViewById(R.id.me_nikename);
        headerImage = (RoundedImageView) findViewById(R.id.me_header);
        // Opens the clip screen; when this activity resumes, onResume draws app.headerBitmap if it
        // is no longer null.
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ivClick) {
                AppUtils.openActivity(Activity_Me.this, Activity_ClipImage.class);
            }
        });

        modifyButton = (Button) findViewById(R.id.me_modify_button);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNickname();
            }
        });

        // The back icon goes through onBackPressed, so it yields the same RESULT_CANCELED as the
        // hardware back key.
        findViewById(R.id.me_back).setOnTouchListener(TouchFeedback.create());
        findViewById(R.id.me_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from ApiClient callbacks; buttonText is the
     * label captured in submitNickname before it was swapped for the submitting text.
     */
    private void restoreControls(final CharSequence buttonText) {
        Activity_Me.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerImage.setEnabled(true);
                nicknameInput.setEnabled(true);
                modifyButton.setEnabled(true);
                modifyButton.setText(buttonText);
            }
        });
    }

    private void submitNickname() {
        // Only the exact empty string is rejected, with a toast and no request; text of spaces
        // passes this check.
        if (nicknameInput.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), app.getString(R.string.me_alert_nickname), Toast.LENGTH_SHORT).show();
        } else {
            headerImage.setEnabled(false);
            nicknameInput.setEnabled(false);
            modifyButton.setEnabled(false);
            // Saved so restoreControls can put the original label back after a refused or
            // unparseable reply.
            final CharSequence buttonText = modifyButton.getText();
            modifyButton.setText(app.getString(R.string.me_submitting));
            final ApiClient client = new ApiClient(this);
            // Arms the one-shot toast flag for this submission chain, including the success toast
            // below.
            app.toastEnabled = true;
            // app.headerBitmap is null unless a header was set since onCreate cleared it, so a
            // nickname-only change sends null here.
            client.modifyProfile(nicknameInput.getText().toString(), app.headerBitmap, new ApiCallback() {
                @Override
                public void onError(int status, int code, String msg) {
                    statusHandler.onError(status, code, msg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // Only code 0 continues. Any other code turns the controls back on and
                        // restores the button text.
                        if (json.getInt("code") == 0) {
                            // Same client instance is reused for the follow-up request that runs
                            // only after the profile change returned code 0.
                            client.updateUserInfo(new ApiCallback() {
                                @Override
                                public void onError(int status, int code, String msg) {
                                    statusHandler.onError(status, code, msg);
                                }

                                @Override
                                public void onSuccess(JSONObject json) {
                                    try {
                                        // A non-zero code from the follow-up leaves the screen
                                        // open with controls disabled and the submitting label,
                                        // and shows no toast.
                                        if (json.getInt("code") == 0) {
                                            Activity_Me.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (app.toastEnabled) {
                                                    Toast.makeText(getBaseContext(), app.getString(R.string.success_submit), Toast.LENGTH_SHORT).show();
                                                    }
                                                    app.toastEnabled = false;
                                                    // finish runs whether or not the toast was shown, so
                                                    // a cleared flag only suppresses the message.
                                                    finish();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            restoreControls(buttonText);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable first reply is treated like a refused one: controls back
                        // on, label restored.
                        restoreControls(buttonText);
                    }
                }
            });
        }
    }

    /**
     * Only delegates to fetchProfile.
     */
    private void loadProfile() {
        fetchProfile();
    }

    private void fetchProfile() {
        nicknameInput.setEnabled(false);
        headerImage.setEnabled(false);
        modifyButton.setEnabled(false);
        // When not logged in no request is sent, so the three controls stay disabled for the life
        // of the screen.
        if (app.account.isLoggedIn()) {
            (new ApiClient(this)).getProfile(new ApiCallback() {
                @Override
                public void onError(int status, int code, String msg) {
                    statusHandler.onError(status, code, msg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // A reply without a data object throws here and is only logged, leaving
                        // the controls disabled.
                        final JSONObject data = json.getJSONObject("data");
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Activity_Me.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            nicknameInput.setText(data.getString("nickname"));
                                            // An empty img picks a built-in drawable: header when
                                            // sex equals the compared literal, header2 for any
                                            // other value.
                                            if (data.getString("img").equals("")) {
                                                if (data.getString("sex").equals("男")) {
                                                    headerImage.setImageResource(R.drawable.header);
                                                } else {
                                                    headerImage.setImageResource(R.drawable.header2);
                                                }
                                            } else {
                                                // Otherwise the img value, the user_none drawable
                                                // and headerImage are passed through the t call
                                                // chain.
                                                com.a.a.t.a(getBaseContext())
                                                        .a(data.getString("img"))
                                                        .b(R.drawable.user_none)
                                                        .a(R.drawable.user_none)
                                                        .a()
                                                        .c()
                                                        .a(headerImage);
                                            }
                                            // Reached only if nickname, img and sex were all read;
                                            // a JSONException on any of them skips this and the
                                            // controls stay off.
                                            nicknameInput.setEnabled(true);
                                            headerImage.setEnabled(true);
                                            modifyButton.setEnabled(true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        })).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller the screen was left without a completed change.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is taken from getApplication before super.onCreate, so it is set before any later
        // step in this method reads it.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // Drops a header chosen on an earlier visit, so onResume and submitNickname only see one
        // picked during this instance.
        app.headerBitmap = null;
        initViews();
        loadProfile();
    }

    @Override
    protected void onResume() {
        // Recorded on every resume; statusHandler compares against it before touching views.
        app.currentActivity = this.getClass().getSimpleName();
        if (app.headerBitmap != null) {
            headerImage.setImageBitmap(app.headerBitmap);
        }
        super.onResume();
    }
}
