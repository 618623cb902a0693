package com.soldelix.gonggong;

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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_About extends BaseActivity {

	private GongGong app;
	private TextView versionText;
	/**
	 * Logo tap counter; the 31st-tap branch resets it to 1 rather than 0, so counting continues
	 * from there.
	 */
	private int logoClickCount = 0;

	/**
	 * checkUpdate sets apkUrl and apkVersion before it shows the dialog, and startDownload reads
	 * them; apkVersion also becomes the file name.
	 */
	private String apkUrl;
	private String apkVersion;
	private DownloadManager downloadManager;

	/**
	 * Holds the id of the most recent enqueue only; checkDownloadStatus queries this id, so a
	 * later download replaces the one being watched.
	 */
	private long downloadId;
	/**
	 * Built from the same Downloads directory and file name that startDownload passes to the
	 * request, so the install intent opens the file the download wrote.
	 */
	private String apkPath;

	/**
	 * Forwards every change under the observed uri to checkDownloadStatus, which re-queries the
	 * status each time, so repeated progress notifications are harmless.
	 */
	class DownloadObserver extends ContentObserver {
		public DownloadObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			checkDownloadStatus();
		}
	}

	private Activity_About.DownloadObserver observer;
	public static final Uri downloadsUri = Uri.parse("content://downloads/GongGong");
	/**
	 * The download-complete broadcast covers every download on the device; checkDownloadStatus
	 * narrows it down by downloadId.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkDownloadStatus();
		}

	};

	/**
	 * Disables the button and shows the checking label until one of the callbacks calls
	 * resetUpdateButton; setting app.showToast to true before the request lets exactly one result
	 * toast through.
	 */
	private void checkUpdate() {

		final Button b = (Button) findViewById(R.id.about_updatebutton);
		b.setEnabled(false);
		b.setText(app.getString(R.string.about_checking_update));

		class Task implements ApiCallback {
			@Override
			public void onFailure(int code, int subcode, String msg) {
				// If the user has left this screen, nothing is shown and showToast stays set.
				if (!app.currentActivity.equals(Activity_About.this.getClass().getSimpleName()))
					return;
				resetUpdateButton();
				if (app.showToast) {
					Toast.makeText(getBaseContext(),
							app.getString(R.string.about_check_update_fail), Toast.LENGTH_SHORT)
							.show();
				}
				app.showToast = false;
			}

			@Override
			public void onSuccess(JSONObject j) {

				// Installed version name, compared against each entry's version.
				String v = AppUtils.getVersionName(Activity_About.this);
				String readyVersion = null;
				String url = null, updateInfo = null;

				try {
					JSONArray data = j.getJSONArray("data");

					// Scans entries in server order and stops at the first newer one that
					// qualifies. A logged-in user qualifies when AppUtils.matchesFilter accepts
					// the filter for the user id; a logged-out user qualifies only through entries
					// whose filter is empty. Example: if the first newer entry has filter "a" and
					// the user is logged out, it is skipped and the next entry is tried.
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						String filter = obj.getString("filter");
						if (app.account.isLoggedIn()) {
							if (AppUtils.matchesFilter(filter, app.account.getUserId())) {
								if (AppUtils.isNewerVersion(v, obj.getString("version"))) {
									updateInfo = obj.getString("updateinfo");
									readyVersion = obj.getString("version");
									url = obj.getString("url");
									break;
								}
							}
						} else {
							if (filter.equals("")) {
								if (AppUtils.isNewerVersion(v, obj.getString("version"))) {
									updateInfo = obj.getString("updateinfo");
									readyVersion = obj.getString("version");
									url = obj.getString("url");
									break;
								}
							}
						}
					}
				} catch (JSONException e1) {
					// A JSON error before any match leaves readyVersion null, so the user gets the
					// up-to-date toast.
					e1.printStackTrace();
				}

				if (readyVersion != null) {
					System.out.println(readyVersion);
					apkUrl = url;
					apkVersion = readyVersion;
					final String message = updateInfo;
					// The dialog is built on the UI thread because this callback is not assumed to
					// run there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog dialog = new AlertDialog.Builder(Activity_About.this)
									.setTitle(apkVersion)
									.setMessage(message)
									.setPositiveButton(app.getString(R.string.about_download),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {

													String[] permissions = {
															Manifest.permission.READ_EXTERNAL_STORAGE,
															Manifest.permission.WRITE_EXTERNAL_STORAGE };

													// Both storage permissions must already be held to
													// start the download at once; otherwise they are
													// requested.
													if (ContextCompat.checkSelfPermission(app,
															Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
															&& ContextCompat.checkSelfPermission(app,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
														startDownload();
													} else {
														int noRationale = 0;
														// Ask at once when no permission needs an explanation;
														// otherwise explain first, then ask
														for (int i = 0; i < permissions.length; i++) {
															if (!ActivityCompat.shouldShowRequestPermissionRationale(
																	Activity_About.this,
																	permissions[i])) {
																++noRationale;
															}
														}
														// The toast appears when at least one permission
														// wants a rationale. Example: READ wants one and
														// WRITE does not, so noRationale is 1, not 2, and
														// the toast shows before the request. Request code 0
														// is not checked by onRequestPermissionsResult.
														if (noRationale != permissions.length) {
															Toast.makeText(
																	app,
																	getString(R.string.about_nopermission),
																	Toast.LENGTH_SHORT).show();
														}

														ActivityCompat.requestPermissions(
																Activity_About.this,
																permissions, 0);
													}

												}
											})
									.setNegativeButton(app.getString(R.string.about_cancel),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {

												}
											}).create();
							dialog.show();
						}
					});

				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!app.currentActivity.equals(Activity_About.this.getClass().getSimpleName()))
								return;
							if (app.showToast) {
								Toast.makeText(getBaseContext(),
										app.getString(R.string.about_already_update),
										Toast.LENGTH_SHORT).show();
							}

							app.showToast = false;
						}
					});
				}

				// Posted after the dialog or toast runnable, so the button is re-enabled on both
				// outcomes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!app.currentActivity.equals(Activity_About.this.getClass().getSimpleName()))
							return;
						resetUpdateButton();
					}
				});
			}
		}

		ApiClient api = new ApiClient(this);
		app.showToast = true;
		api.checkUpdate(new Task());

	}

	/**
	 * Requires apkUrl and apkVersion from checkUpdate; the file is saved as "<apkVersion>.apk" in
	 * the public Downloads directory.
	 */
	private void startDownload() {
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse(apkUrl));
		apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.toString() + '/' + apkVersion + ".apk";
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkVersion + ".apk");
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
		downloadId = downloadManager.enqueue(down);
		// Registered once: both check the latest downloadId
		if (observer == null) {
			registerReceiver(downloadReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			// With no Handler, onChange runs on whichever thread delivers the notification, so
			// checkDownloadStatus posts its UI work with runOnUiThread.
			observer = new Activity_About.DownloadObserver(null);
			getContentResolver().registerContentObserver(downloadsUri, true, observer);
		}
		Toast.makeText(getBaseContext(), app.getString(R.string.about_downloading),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only STATUS_SUCCESSFUL acts; failed, paused, pending and running states do nothing. A null
	 * cursor or an empty result, such as an unknown id, also does nothing.
	 */
	private void checkDownloadStatus() {

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c != null) {
			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				switch (status) {
				case DownloadManager.STATUS_FAILED:
					break;
				case DownloadManager.STATUS_PAUSED:
					break;
				case DownloadManager.STATUS_PENDING:
					break;
				case DownloadManager.STATUS_RUNNING:
					break;
				case DownloadManager.STATUS_SUCCESSFUL:

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(getBaseContext(),
									app.getString(R.string.about_install_update),
									Toast.LENGTH_SHORT).show();

							// Opens the saved APK through a file uri with the package-archive MIME
							// type; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
							Intent install = new Intent();
							install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							install.setAction("android.intent.action.VIEW");
							install.setDataAndType(Uri.fromFile(new File(apkPath)),
									"application/vnd.android.package-archive");
							startActivity(install);

							// Ends this app's process right after handing off to the installer, so
							// nothing after this line runs.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});

					break;
				}
			}
		}

	}

	/**
	 * Does nothing when another screen is current; otherwise restores the button that checkUpdate
	 * disabled.
	 */
	private void resetUpdateButton() {
		if (!app.currentActivity.equals(this.getClass().getSimpleName()))
			return;
		final Button b = (Button) findViewById(R.id.about_updatebutton);
		b.setEnabled(true);
		b.setText(app.getString(R.string.about_check_update));
	}

	@Override
	public void onBackPressed() {

		finish();
	}

	@Override
	protected void onCreate(Bundle b) {
		app = (GongGong) this.getApplication();

		super.onCreate(b);
		setContentView(R.layout.activity_about);

		findViewById(R.id.about_back).setOnTouchListener(TouchFeedback.getListener());
		findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The 6th tap shares the download link and swaps the logo for 2 s. Every multiple of 31
		// shows a message, swaps the logo for 4 s and resets the count to 1. After a reset, the
		// share fires again 5 taps later, when the count reaches 6 again.
		findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				++logoClickCount;
				final ImageView imageView = (ImageView) v;
				if (logoClickCount == 6) {
					AppUtils.shareText(app, getString(R.string.download_url));
					Toast.makeText(app, getString(R.string.download_share), Toast.LENGTH_SHORT)
							.show();
					imageView.setImageResource(R.drawable.logologin);
					// The background thread sleeps and then posts the logo restore to the UI
					// thread, because views may only be changed there.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Activity_About.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									imageView.setImageResource(R.drawable.logo);
								}
							});

						}
					}).start();
				}
				if (logoClickCount % 31 == 0) {
					Toast.makeText(app, "诚念星河大法好哇(ˉ(∞)ˉ)哄哄", Toast.LENGTH_SHORT).show();
					logoClickCount = 1;
					imageView.setImageResource(R.drawable.logopwd);
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(4000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Activity_About.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									imageView.setImageResource(R.drawable.logo);
								}
							});

						}
					}).start();
				}
			}
		});

		findViewById(R.id.about_updatebutton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				checkUpdate();
			}
		});

		findViewById(R.id.about_feedback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new dialog is built on each click; with no buttons set, it closes by back or
				// by tapping outside.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Activity_About.this);
				alertDialog.setTitle("提交反馈");
				alertDialog
						.setMessage("你可以将遇到的问题、新的想法和建议发送到以下任意邮箱:\n\n"
								+ "feedback@team.example\ncontact@mail.example\n\n每一条反馈我们都将认真对待\n_(:3 」∠)_"
								+ "\n拱拱交流群：100000000");
				alertDialog.create().show();

			}
		});

		// startDownload and checkDownloadStatus both depend on this being set here.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		versionText = (TextView) findViewById(R.id.about_version);

		// Uses the current year, but never less than copy_min_year. Example: a device clock year
		// below that value shows copy_min_year instead.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(System.currentTimeMillis()));
		int y = cal.get(Calendar.YEAR);
		if (y < getResources().getInteger(R.integer.copy_min_year)) {
			y = getResources().getInteger(R.integer.copy_min_year);
		}
		TextView copy = (TextView) findViewById(R.id.copy_right);
		copy.setText(getString(R.string.string_copyright1) + y + " "
				+ getString(R.string.string_copyright2));

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Counts granted results; any denial shows a toast instead of downloading. An empty
		// grantResults gives 0 of 0, which counts as all granted and starts the download.
		// requestCode is not examined.
		int granted = 0;
		for (int i = 0; i < grantResults.length; ++i) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				++granted;
			}
		}
		if (granted != grantResults.length) {
			Toast.makeText(app, getString(R.string.about_nopermission), Toast.LENGTH_SHORT).show();
		} else {
			startDownload();
		}
	}

	@Override
	protected void onResume() {
		// Callbacks compare app.currentActivity with this class name; the version text is
		// refreshed on every resume.
		app.currentActivity = this.getClass().getSimpleName();
		versionText.setText(AppUtils.getVersionName(this));
		super.onResume();

	}

}
