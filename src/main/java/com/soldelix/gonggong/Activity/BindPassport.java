/*
 * Collects the library password, the phone number and, unless app.notifyEnabled is set, the e-card
 * password. It checks that each is non-empty, then disables the form and sends the values through
 * one of two API calls. With notifyEnabled, onCreate hides the e-card field and setLibraryPassword
 * is used; otherwise updateAccountSecurity gets all three values. Success shows a toast and
 * finishes the activity, and either failure goes through the shared errorCallback, which may show
 * the message and re-enables the form.
 */
package com.soldelix.gonggong.Activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import org.json.JSONObject;

public class BindPassport extends GongGongActivity implements View.OnClickListener {

    private GongGong app;

    private EditText libraryPasswordInput;
    private EditText ecardPasswordInput;
    private EditText phoneInput;

    private Button bindButton;

    /**
     * Checks the fields in a fixed order and shows a toast only for the first empty one. For
     * example, with notifyEnabled false and every field empty, only the e-card toast appears.
     */
    private void attemptBind() {
        if (!app.notifyEnabled && ecardPasswordInput.getText().toString().length() <= 0) {
            Toast.makeText(getBaseContext(), app.getString(R.string.bind_alert_ecard), Toast.LENGTH_SHORT).show();
        } else if (libraryPasswordInput.getText().toString().length() <= 0) {
            Toast.makeText(getBaseContext(), app.getString(R.string.bind_alert_library), Toast.LENGTH_SHORT).show();
        } else if (phoneInput.getText().toString().length() <= 0) {
            Toast.makeText(getBaseContext(), app.getString(R.string.bind_alert_phone), Toast.LENGTH_SHORT).show();
        } else {
            // Disables every input and the button before the request, so the values can't change
            // and the request can't be sent twice.
            libraryPasswordInput.setEnabled(false);
            phoneInput.setEnabled(false);
            ecardPasswordInput.setEnabled(false);
            bindButton.setEnabled(false);
            bindButton.setText(app.getString(R.string.bind_binding));
            final String ecardPassword = ecardPasswordInput.getText().toString();
            final String phone = phoneInput.getText().toString();
            final String libraryPassword = libraryPasswordInput.getText().toString();
            // Set so that errorCallback shows the failure message only once per attempt.
            app.animated = true;
            GongGongApi api = new GongGongApi(this);
            // Must agree with onCreate: when the e-card field is hidden, its value is neither
            // checked above nor sent.
            if (app.notifyEnabled) {
                api.setLibraryPassword(libraryPassword, phone, new ResponseHandler() {
                    @Override
                    public void onFailure(int code, int subCode, String message) {
                        errorCallback.onFailure(code, subCode, message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BindPassport.this.getBaseContext(), app.getString(R.string.bind_bind_ok), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            } else {
                api.updateAccountSecurity(libraryPassword, ecardPassword, phone, new ResponseHandler() {
                    @Override
                    public void onFailure(int code, int subCode, String message) {
                        errorCallback.onFailure(code, subCode, message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BindPassport.this.getBaseContext(), app.getString(R.string.bind_bind_ok), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shared by both requests. It shows the server message only while app.animated is set and the
     * message is non-empty, clears the flag in either case, and always re-enables the form.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onFailure(int code, int subCode, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (app.animated && !message.isEmpty()) {
                        Toast.makeText(BindPassport.this.getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    app.animated = false;
                    resetForm();
                }
            });
        }
    };

    /**
     * Undoes the disabling done in attemptBind and restores the button label.
     */
    private void resetForm() {
        libraryPasswordInput.setEnabled(true);
        phoneInput.setEnabled(true);
        ecardPasswordInput.setEnabled(true);
        bindButton.setEnabled(true);
        bindButton.setText(app.getString(R.string.bind_bind));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_bindbutton:
                attemptBind();
                break;
        }
    }

    /**
     * app is assigned before super.onCreate, because the field setup below reads
     * app.notifyEnabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        libraryPasswordInput = (EditText) findViewById(R.id.bind_library_password);
        // Gives the password fields the default typeface instead of the one their input type would
        // otherwise apply.
        libraryPasswordInput.setTypeface(Typeface.DEFAULT);

        ecardPasswordInput = (EditText) findViewById(R.id.bind_ecard_password);
        ecardPasswordInput.setTypeface(Typeface.DEFAULT);
        // Hides the e-card input and its divider line when notifyEnabled is set, matching
        // attemptBind, which then skips the e-card check.
        if (app.notifyEnabled) {
            ecardPasswordInput.setVisibility(View.GONE);
            findViewById(R.id.bind_ecard_password_line).setVisibility(View.GONE);
        }
        phoneInput = (EditText) findViewById(R.id.bind_phone);
        bindButton = (Button) findViewById(R.id.bind_bindbutton);
        bindButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
