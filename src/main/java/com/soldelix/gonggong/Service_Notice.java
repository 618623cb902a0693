/*
 * Background service that keeps the app's data in sync and raises notifications on three repeating
 * timers. startTimers, run from onStartCommand, starts a frequent timer that polls notices and
 * syncs shared data, a second timer for course reminders, log upload and account sync, and a
 * slower one for library due dates and countdowns. Each check reads the app's shared settings and
 * uses the notifications map to skip a notification whose key is already there. Timer tasks run on
 * the Timer's own background thread, and ApiClient delivers its results through ApiCallback.
 */
package com.soldelix.gonggong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_Notice extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Set in both onCreate and onStartCommand, so the timer tasks always reach the same
	 * application object.
	 */
	private GongGong app;
	private Timer noticeTimer = null;
	/**
	 * True until the first course check that parses without a JSONException finishes; it picks the
	 * first-run branch in checkCourseReminders.
	 */
	private boolean courseFirstRun = true;
	private Timer courseTimer = null;
	private Timer deadlineTimer = null;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	public void onCreate() {
		app = (GongGong) getApplication();
		super.onCreate();
		app.noticeService = this;
	}

	private void syncBasicData() {
		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.getBasicData(new ApiCallback() {
			@Override
			public void onSuccess(JSONObject r) {
			}

			@Override
			public void onFailure(int s, int j, String m) {
			}
		});
	}

	/**
	 * Skipped entirely when official timers are turned off in settings.
	 */
	private void syncOfficialData() {
		if (!app.settings.isOfficialTimerEnabled())
			return;
		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.getOfficialData(new ApiCallback() {
			@Override
			public void onSuccess(JSONObject r) {
			}

			@Override
			public void onFailure(int s, int j, String m) {
			}
		});
	}

	/**
	 * Notifies once about every countdown whose start date is within the configured number of
	 * days; 0 or less turns the check off.
	 */
	private void notifyCountdowns() {
		int notice_timers = app.settings.getTimerNoticeDays();
		if (notice_timers <= 0)
			return;
		try {
			JSONArray timerArray = null;
			if (app.settings.isLoggedIn()) {
				String timersStr = app.settings
						.getUserData().getJSONObject("data")
						.getString("timer");
				// A stored empty string stands for no user timers, so it is parsed as an empty
				// array instead of failing.
				if (timersStr.equals(""))
					timersStr = "[]";
				timerArray = new JSONArray(timersStr);
				// A failure while merging official or exam timers is swallowed here, so the user's
				// own timers are still checked.
				try {
					if (app.settings.isOfficialTimerEnabled()) {
						JSONArray otimerArray = new JSONObject(
								app.settings
										.getData(R.string.DATA_OFFICALTIMER))
								.getJSONArray("data");
						for (int i = 0; i < otimerArray.length(); i++) {
							// Only official timers whose negated daysFrom is zero or more are
							// merged in.
							if (-AppUtils.daysFrom(otimerArray.getJSONObject(i)
									.getString("start_date")) >= 0)
								timerArray.put(otimerArray.getJSONObject(i));
						}
					}
					if (app.settings.isExamTimerEnabled()) {
						JSONArray etimerArray = new JSONObject(
								app.settings
										.getData(R.string.DATA_EXAMTIMER))
								.getJSONArray("data");
						for (int i = 0; i < etimerArray.length(); i++) {
							String examTime = etimerArray.getJSONObject(i)
									.getString("examtime");
							// An exam time is split into its first 10 characters as the date and
							// everything after index 11 as the time; strings of 10 characters or
							// fewer are ignored.
							if (examTime.length() > 10) {
								String date = examTime.substring(0, 10);
								JSONObject jsonTimer = new JSONObject();
								jsonTimer.put("name", etimerArray
										.getJSONObject(i).getString("examname"));
								jsonTimer.put(
										"location",
										etimerArray.getJSONObject(i)
												.getString("examroom"));
								jsonTimer.put("start_date", date);
								jsonTimer.put(
										"start_time",
										examTime.substring(11, examTime.length()));
								if (-AppUtils.daysFrom(date) >= 0)
									timerArray.put(jsonTimer);
							}
						}
					}
				} catch (Exception e) {
				}
			}
			// timerArray is only assigned when logged in, and this condition keeps the loop from
			// running when it is null.
			if (notice_timers > 0 && app.settings.isLoggedIn()) {
				int c = 0;
				String timers = "";
				for (int i = 0; i < timerArray.length(); i++) {
					int offset = -AppUtils.daysFrom(timerArray.getJSONObject(i)
							.getString("start_date"));
					// For example, with notice_timers 3, offsets 0 to 3 are listed and offsets 4
					// or -1 are not.
					if (offset >= 0 && offset <= notice_timers) {
						timers += timerArray.getJSONObject(i).getString("name")
								+ "、";
						c++;
					}
				}
				if (c > 0) {
					// Removes the trailing separator: names A and B build "A、B、" and end as "A、B"
					// with c = 2.
					timers = timers.substring(0, timers.length() - 1);
					String brief = new String("你有 " + c + " 个倒计时即将或已到期");
					String desc = brief + "=>" + timers;
					if (!app.notifications.containsKey(desc))
						AppUtils.showNotification(
								getApplicationContext(), brief, timers,
								Activity_Timer.class);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows at most one notice per poll: the first one inside its time window that matches the
	 * user and has not been shown yet.
	 */
	private void checkNotices() {
		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.getNotices(new ApiCallback() {
			@Override
			public void onSuccess(JSONObject r) {
				try {
					JSONArray noticeArray = r.getJSONArray("data");
					String title = null;
					String content = null;
					String url = null;
					int id = -1;
					for (int i = 0; i < noticeArray.length(); i++) {
						JSONObject notice = noticeArray.getJSONObject(i);
						long time = System.currentTimeMillis();
						// Times are parsed in the device's default time zone, and a notice with a
						// malformed time is skipped through the ParseException handler.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						try {
							Date startDate = format.parse(notice
									.getString("starttime"));
							Date endDate = format
									.parse(notice.getString("endtime"));
							if (startDate.getTime() < time
									&& time < endDate.getTime()) {
								String filter = notice.getString("filter");
								// Logged-in users see notices whose filter matches their profile;
								// logged-out users only see notices with an empty filter.
								if (app.settings.isLoggedIn()) {
									if (AppUtils.matchesFilter(filter,
											app.settings.getProfile())
											&& !app.settings
													.isNoticeShown(notice
															.getInt("id"))) {
										title = notice.getString("title");
										content = notice.getString("content");
										url = notice.getString("url");
										id = notice.getInt("id");
										break;
									}
								} else {
									if (filter.equals("")
											&& !app.settings
													.isNoticeShown(notice
															.getInt("id"))) {
										title = notice.getString("title");
										content = notice.getString("content");
										url = notice.getString("url");
										id = notice.getInt("id");
										break;
									}
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (title != null) {
						// Marked as shown before it is displayed, so later polls skip it.
						app.settings.markNoticeShown(id);
						AppUtils.showUrlNotification(getApplicationContext(),
								title, content, url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int s, int j, String m) {
			}

		});
	}

	private void syncPersonalData() {
		if (!app.settings.isLoggedIn())
			return;
		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.getPersonalData(new ApiCallback() {
			@Override
			public void onSuccess(JSONObject r) {
			}

			@Override
			public void onFailure(int s, int j, String m) {
			}
		}, 0);
	}

	/**
	 * Notifies about courses whose start is within the configured minutes; 0 or less turns
	 * reminders off.
	 */
	private void checkCourseReminders() {
		final int noticeTimes = app.settings.getCourseNoticeTime();
		if (noticeTimes <= 0)
			return;
		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.getCourses(new ApiCallback() {
			@Override
			public void onSuccess(JSONObject r) {
				try {
					JSONArray courseArray = r.getJSONArray("data");
					try {
						// One slot per section 1 to 11, so section_start and section_end must lie
						// in that range; a slot holds 1 once a kept course covers it.
						int[] last_time = new int[11];
						for (int i = 0; i < courseArray.length(); i++) {
							// Marks go on a copy, so a course dropped for a conflict leaves no
							// marks behind. For example, A covers sections 1-2 and B covers 2-3: B
							// finds slot 1 taken, so B is skipped.
							int[] current_time = last_time.clone();
							JSONObject course = courseArray.getJSONObject(i);
							boolean conflict = false;
							int sectionStart = Integer.parseInt(course.getString("section_start"));
							int sectionEnd = Integer.parseInt(course.getString("section_end"));
							// skip a course whose sections overlap an earlier one
							for(int j = sectionStart - 1;j < sectionEnd; j ++) {
								if(current_time[j] != 0) {
									conflict = true;
									break;
								}
								current_time[j] = 1;
							}
							if(conflict) continue;
							last_time = current_time.clone();
							String title = course.getString("course");
							String timerange = AppUtils.sectionStartTime(sectionStart) + "~"
									+ AppUtils.sectionEndTime(sectionEnd, true);
							String desc = timerange + " / "
									+ course.getString("location");
							int offset = AppUtils.minutesUntil(timerange);
							if (noticeTimes > 0) {
								String desc_full = title + "=>" + desc;
								// With noticeTimes 15, an offset of -10 shows the notification and
								// an offset of -20 does not.
								if (offset <= 0 && offset >= -noticeTimes) {
									if (!app.notifications
											.containsKey(desc_full))
										AppUtils.showNotification(
												getApplicationContext(),
												title, desc, Activity_Course.class);
								} else if (offset < 0 && courseFirstRun) {
									if (offset > -noticeTimes
											&& !app.notifications
													.containsKey(desc_full))
										AppUtils.showNotification(
												getApplicationContext(),
												title, desc, Activity_Course.class);
								}
							}
						}
						courseFirstRun = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int s, int j, String m) {
			}
		}, false);
	}

	/**
	 * Sends one combined notification for borrowed books due within the configured days; 0 or less
	 * turns it off.
	 */
	private void checkBookDueDates() {
		final int noticeDays = app.settings.getLibraryNoticeDays();
		if (noticeDays <= 0)
			return;

		ApiClient apiClient = new ApiClient(getApplicationContext());
		apiClient.getLibraryBooks(new ApiCallback() {
			@Override
			public void onSuccess(JSONObject r) {
				try {
					int minDay = 1000;
					JSONObject bookData = r.getJSONObject("data");
					try {
						JSONArray bookArray = bookData.getJSONArray("list");

						int c = 0;
						String book = "";
						if (noticeDays > 0) {
							for (int i = 0; i < bookArray.length(); i++) {
								JSONObject book_i = bookArray.getJSONObject(i);
								int offset_d = -AppUtils
										.daysFromPattern(book_i.getString("deadline"), "yyyy/MM/dd");
								if (offset_d < minDay && offset_d >= 0)
									minDay = offset_d;
								// Books that are already overdue (negative offset) are also
								// listed, because only the upper bound is checked.
								if (offset_d <= noticeDays) {
									book += book_i.getString("name") + "、";
									c++;
								}

							}
							if (c > 0) {
								book = book.substring(0, book.length() - 1);
								String brief = "你有 " + c + " 本书即将或已到期";
								String desc = brief + "=>" + book;
								if (!app.notifications.containsKey(desc))
									AppUtils.showNotification(
											getApplicationContext(), brief,
											book, Activity_Library.class);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int s, int j, String m) {
			}

		}, false);
	}

	/**
	 * Cancels and replaces any running timers, so calling this again never stacks a second set;
	 * every timer first fires at once (delay 0) and then repeats at the period from its integer
	 * resource.
	 */
	public void startTimers() {
		AppUtils.initNotifications(getApplicationContext());
		if (app.settings.isLoggedIn())
			app.settings.setPendingLog(app.settings.getPendingLog() + "0|");
		if (noticeTimer != null)
			noticeTimer.cancel();
		noticeTimer = new Timer();
		noticeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkNotices();
				syncBasicData();
				syncOfficialData();
				syncPersonalData();
				System.out.println("Service_Notice_M");
			}
		}, 0, getResources().getInteger(
				R.integer.value_mNoticeTimer));
		if (courseTimer != null)
			courseTimer.cancel();
		courseTimer = new Timer();
		courseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (app.settings.isLoggedIn()) {
					checkCourseReminders();
					flushPendingLog();
                    syncAccount();
				}
				System.out.println("Service_Notice_S");
			}
		}, 0, getResources().getInteger(
				R.integer.value_sNoticeTimer));
		if (deadlineTimer != null)
			deadlineTimer.cancel();
		deadlineTimer = new Timer();
		deadlineTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (app.settings.isLoggedIn()) {
					checkBookDueDates();
					notifyCountdowns();
				}
				AppUtils.periodicCheck(Service_Notice.this);
				System.out.println("Service_Notice_L");
			}
		}, 0, getResources().getInteger(
				R.integer.value_lNoticeTimer));
	}

	/**
	 * Uploads the whole pending log and clears it only on success, so a failed upload is retried
	 * on the next course-timer tick.
	 */
	public void flushPendingLog() {
		if (app.settings.isLoggedIn()) {
			String logs = app.settings.getPendingLog();
			if (logs.isEmpty())
				return;
			ApiClient apiClient = new ApiClient(getApplicationContext());
			apiClient.sendLog(logs, new ApiCallback() {
				@Override
				public void onSuccess(JSONObject r) {
					app.settings.setPendingLog("");
				}

				@Override
				public void onFailure(int s, int j, String m) {
				}

			});
		}
	}
    public void syncAccount(){
        // Runs only when logged in, the account string has at least 5 characters and a sync is
        // pending; the pending flag is cleared only on success.
        if(!app.settings.isLoggedIn() || app.settings.getAccount().length()<5 || !app.settings.isAccountSyncPending())
            return;
        ApiClient apiClient = new ApiClient(getApplicationContext());
        apiClient.syncAccount(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject r) {
                app.settings.clearAccountSyncPending();
            }
            @Override
            public void onFailure(int s, int j, String m) {
            }

        });
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app = (GongGong) getApplication();
		app.noticeService = this;
		startTimers();
		// START_STICKY asks the system to restart the service after it is killed, which runs
		// onStartCommand and startTimers again.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cancelling the timers stops the background threads from firing after the service is
		// gone.
		if (noticeTimer != null)
			noticeTimer.cancel();
		if (courseTimer != null)
			courseTimer.cancel();
		if (deadlineTimer != null)
			deadlineTimer.cancel();
		super.onDestroy();
	}
}
