/*
 * Binds a library password and phone number to the account in two server steps. bind checks that
 * both fields are filled, locks the form, and calls verifyLibraryPassword. When that reply's code
 * is 0, it calls bindLibrary, and success shows a toast and finishes the screen. Failures from
 * either request go to bindCallback, which waits one second, shows the message at most once and
 * unlocks the form. app.showToast and app.currentActivity are shared application state that gate
 * toasts and UI changes.
 */
package com.soldelix.gonggong;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Bind extends BaseActivity {

	private GongGong app;
	private EditText libraryPasswordInput, phoneInput;
	private Button bindButton;

	private void bind() {
		// The library password is checked first, so when both fields are empty only its toast is
		// shown.
		if (libraryPasswordInput.getText().toString().length() <= 0) {
			Toast.makeText(getBaseContext(), app.getString(R.string.bind_alert_library),
					Toast.LENGTH_SHORT).show();
		} else if (phoneInput.getText().toString().length() <= 0) {
			Toast.makeText(getBaseContext(), app.getString(R.string.bind_alert_phone),
					Toast.LENGTH_SHORT).show();
		} else {

			libraryPasswordInput.setEnabled(false);
			phoneInput.setEnabled(false);
			bindButton.setEnabled(false);
			bindButton.setText(app.getString(R.string.bind_binding));

			final String phone = phoneInput.getText().toString();
			final String libraryPassword = libraryPasswordInput.getText().toString();

			// Set to true so the first failure message can show; bindCallback clears it
			// afterwards.
			app.showToast = true;

			final ApiClient apiClient = new ApiClient(this);

			class LibPass implements ApiCallback {

				@Override
				public void onFailure(int code, int subcode, String msg) {
					bindCallback.onFailure(code, subcode, msg);

				}

				@Override
				public void onSuccess(JSONObject j) {
					try {
						// bindLibrary is requested only when the verification reply carries code
						// 0.
						if (j.getInt("code") == 0) {
							apiClient.bindLibrary(libraryPassword, phone, new ApiCallback() {

								@Override
								public void onFailure(int code, int subcode, String msg) {
									bindCallback.onFailure(code, subcode, msg);
								}

								@Override
								public void onSuccess(JSONObject j) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// The toast and finish happen only if the user is
											// still on this screen.
											if (app.currentActivity.equals(Activity_Bind.this.getClass()
													.getSimpleName())) {
												Toast.makeText(getBaseContext(),
														app.getString(R.string.bind_bind_ok),
														Toast.LENGTH_SHORT).show();
												finish();
											}
										}
									});

								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure reports an empty message, so bindCallback shows no toast
						// but still unlocks the form.
						bindCallback.onFailure(0, 0, "");
					}
				}
			}
			apiClient.verifyLibraryPassword(libraryPassword, new LibPass());
		}
	}

	/**
	 * Undoes the locking done in bind; called only from bindCallback.
	 */
	private void enableInputs() {

		libraryPasswordInput.setEnabled(true);
		phoneInput.setEnabled(true);
		bindButton.setEnabled(true);
		bindButton.setText(app.getString(R.string.bind_bind));
	}

	/**
	 * The one-second sleep blocks whichever thread calls onFailure. If the user has left this
	 * screen, nothing runs and showToast stays as it was.
	 */
	private ErrorCallback bindCallback = new ErrorCallback() {
		@Override
		public void onFailure(int code, int subcode, final String msg) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (app.currentActivity.equals(Activity_Bind.this.getClass().getSimpleName())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (app.showToast) {
							// An empty message produces no toast.
							if (!msg.isEmpty()) {
								Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
								app.showToast = false;
							}
						}
						app.showToast = false;
						enableInputs();
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle b) {

		app = (GongGong) this.getApplication();

		super.onCreate(b);
		setContentView(R.layout.activity_bind);

		libraryPasswordInput = (EditText) findViewById(R.id.bind_library_password);
		libraryPasswordInput.setTypeface(Typeface.DEFAULT);
		phoneInput = (EditText) findViewById(R.id.bind_phone);
		bindButton = (Button) findViewById(R.id.bind_bindbutton);

		bindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bind();
			}

		});
	}

	@Override
	protected void onResume() {
		// Records this screen as current so the callbacks' checks pass while it is visible.
		app.currentActivity = this.getClass().getSimpleName();

		super.onResume();
	}
}
