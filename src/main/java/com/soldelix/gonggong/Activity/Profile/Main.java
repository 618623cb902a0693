/*
 * Profile editing screen for the nickname and avatar. On creation it clears app.background, wires
 * the views, and loads the profile through a login call that fills the form and is the only place
 * that first enables it. Tapping the avatar opens ClipImage, and the clipped bitmap comes back
 * through app.background to show in onResume. Submitting uploads the nickname with that bitmap,
 * then calls login again and finishes when both return code 0. Every failure goes through
 * statusListener, which disables the form and uses the shared app.animated flag so only one toast
 * shows per attempt.
 */
package com.soldelix.gonggong.Activity.Profile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends GongGongActivity {
    /**
     * The application object carries state shared between screens: background, animated and
     * settings.
     */
    private GongGong app;
    private EditText nicknameInput;
    private RoundedImageView headerImage;
    private Button submitButton;
    private Button backButton;

    private void initViews() {
        nicknameInput = (EditText) findViewById(R.id.me_nikename);

        headerImage = (RoundedImageView) findViewById(R.id.me_header);
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(Main.this, ClipImage.class);
            }
        });
        submitButton = (Button) findViewById(R.id.me_modify_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });

        backButton = (Button) findViewById(R.id.me_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Missing storage permissions only produce a toast here; nothing in this class requests
        // them.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(this, app.getString(R.string.profile_nopermission),
                    Toast.LENGTH_SHORT).show();
    }

    // Shows the error message once and disables the form
    private ErrorCallback statusListener = new ErrorCallback() {
        @Override
        public void onFailure(int code, int errorType, final String message) {
            // View changes are posted to the UI thread, so they run there whichever thread the api
            // calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // app.animated works as a one-shot flag. submitProfile sets it true and the
                    // first toast clears it, so a second failure in the same attempt stays silent,
                    // and an empty message never shows.
                    if (app.animated && !message.isEmpty()) {
                        Toast.makeText(getBaseContext(), message,
                                Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    // Only fetchProfile's success path, or a failed upload in submitProfile,
                    // enables these controls again.
                    headerImage.setEnabled(false);
                    nicknameInput.setEnabled(false);
                    submitButton.setEnabled(false);
                }
            });
        }
    };

    private void submitProfile() {
        // Only an exactly empty nickname is rejected; whitespace-only text passes on to the
        // upload.
        if (nicknameInput.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), app.getString(R.string.me_alert_nickname),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The form is locked while the request runs so the user can't submit twice.
        headerImage.setEnabled(false);
        nicknameInput.setEnabled(false);
        submitButton.setEnabled(false);
        // The current label is kept so restoreForm can put it back after a failed upload.
        final CharSequence submitText = submitButton.getText();
        submitButton.setText(app.getString(R.string.me_submitting));
        final Runnable restoreForm = new Runnable() {
            @Override
            public void run() {
                headerImage.setEnabled(true);
                nicknameInput.setEnabled(true);
                submitButton.setEnabled(true);
                submitButton.setText(submitText);
            }
        };
        final GongGongApi api = new GongGongApi(this);
        app.animated = true;
        // app.background is null unless an image was clipped since onCreate cleared it.
        api.uploadProfile(nicknameInput.getText().toString(), app.background, new ResponseHandler() {
            @Override
            public void onFailure(int code, int errorType, String message) {
                // Both runnables go to the UI thread in this order, so the disable step runs first
                // and restoreForm then re-enables the form. For example, a network error leaves
                // the form usable again with its original label.
                statusListener.onFailure(code, errorType, message);
                runOnUiThread(restoreForm);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("code");
                    // Only code 0 goes on to the login call; any other code stops here with no
                    // further change to the form.
                    if (status == 0) {
                        api.login(new ResponseHandler() {
                            @Override
                            public void onFailure(int code, int errorType, String message) {
                                // A failure of this second call disables the form without
                                // restoring it.
                                statusListener.onFailure(code, errorType, message);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    int status = response.getInt("code");
                                    if (status == 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The success toast shows only if no failure toast
                                                // has already used the flag during this attempt.
                                                if (app.animated)
                                                    Toast.makeText(getBaseContext(),
                                                            app.getString(R.string.success_submit),
                                                            Toast.LENGTH_SHORT).show();
                                                app.animated = false;
                                                finish();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadProfile() {
        fetchProfile();
    }

    /**
     * Every control starts disabled. A user who is not logged in returns here with the form left
     * disabled.
     */
    private void fetchProfile() {
        nicknameInput.setEnabled(false);
        headerImage.setEnabled(false);
        submitButton.setEnabled(false);
        if (!app.settings.isLoggedIn()) return;
        GongGongApi api = new GongGongApi(this);
        api.login(new ResponseHandler() {
            @Override
            public void onFailure(int code, int errorType, String message) {
                statusListener.onFailure(code, errorType, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The "data" object supplies the nickname, img and sex fields read below.
                    final JSONObject userData = response.getJSONObject("data");
                    // The new thread does nothing but post the view update back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        nicknameInput.setText(userData.getString("nickname"));
                                        // An empty img picks a built-in avatar based on the sex
                                        // field. Otherwise Picasso loads the URL, shows user_none
                                        // while loading and on error, and scales the image to fill
                                        // the view.
                                        if (userData.getString("img").equals("")) {
                                            // Default avatar depends on the user's sex
                                            if (userData.getString("sex").equals("男"))
                                                headerImage.setImageResource(R.drawable.header);
                                            else headerImage.setImageResource(R.drawable.header2);
                                        } else {
                                            Picasso.with(getBaseContext())
                                                    .load(userData.getString("img"))
                                                    .placeholder(R.drawable.user_none)
                                                    .error(R.drawable.user_none)
                                                    .fit()
                                                    .centerCrop()
                                                    .into(headerImage);
                                        }
                                        // The form is enabled only after every field has been
                                        // read. A JSONException on any field leaves it disabled.
                                        nicknameInput.setEnabled(true);
                                        headerImage.setEnabled(true);
                                        submitButton.setEnabled(true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A canceled result is set before finishing, so a caller that started this screen for a
        // result sees RESULT_CANCELED on back.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // Clearing any leftover bitmap means onResume and the upload only see an image clipped
        // during this visit.
        app.background = null;
        initViews();
        // Loading runs after initViews because fetchProfile uses the views that initViews assigns.
        loadProfile();
    }

    @Override
    protected void onResume() {
        // Show the image clipped in ClipImage, if any
        if (app.background != null)
            headerImage.setImageBitmap(app.background);
        // onResume also runs after onCreate, where app.background was just cleared, so a fresh
        // screen keeps the avatar from the profile load.
        super.onResume();
    }
}
