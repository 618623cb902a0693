/*
 * Runs a started Android service that polls on three repeating timers. The fetch timer pulls news
 * alerts, broadcast notices, theme info and official countdowns. The send timer posts course
 * reminders and uploads the pending subscribe string. The reminder timer posts library and
 * countdown reminders and triggers app-wide refreshes. Every task works through the shared
 * GongGong application object, whose settings, resourceIds map and serviceItems list hold the
 * state shared between runs. onStartCommand registers the instance as app.noticeService and calls
 * startTimers, which cancels and recreates the timers so repeated starts don't stack them;
 * onDestroy cancels them and drops the registration.
 */
package com.soldelix.gonggong.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soldelix.gonggong.Activity.Timer.Main;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.BookListParser;
import com.soldelix.gonggong.model.BorrowedBook;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.TimerItem;
import com.soldelix.gonggong.model.TimerListBuilder;
import com.soldelix.gonggong.model.Timetable;
import com.soldelix.gonggong.model.WeekInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice extends Service {

    /**
     * App全局上下文
     */
    private GongGong app;

    /**
     * 课程提醒是否尚未处理过
     */
    private boolean coursePending = true;

    /**
     * 计时器
     */
    private Timer fetchTimer = null;  // 拉取数据
    /**
     * Each timer is cancelled and replaced in startTimers and cancelled in onDestroy; a cancelled
     * java.util.Timer can't schedule again, so a new one is built each time.
     */
    private Timer sendTimer = null;   // 提交数据, 课程提醒
    private Timer reminderTimer = null; // 提醒

    /**
     * 回调函数
     */
    private void notifyListeners(int id, int type, String title, String content, String url) {
        // Walks app.serviceItems by index and skips null slots; every non-null listener gets the
        // same arguments, in list order.
        for (int i = 0; i < app.serviceItems.size(); i++) {
            final NoticeListener serviceItem = app.serviceItems.get(i);
            if (serviceItem != null) {
                serviceItem.onNotice(id, type, title, content, url);
            }
        }
    }

    /**
     * Scans the notices in array order and keeps the last one whose time window contains now and
     * whose filter applies, then hands only that one to callback. Example: entries A and B are
     * both active with empty filters, so B is delivered. When none qualify, title stays null and
     * nothing is delivered; a null callback also delivers nothing.
     */
    private void pickCurrentNotice(JSONArray jsonNotices, int type, NoticeListener callback) {
        int id = -1;
        String title = null,
               content = null,
               url = null;

        try {
            for (int i = 0; i < jsonNotices.length(); i++) {
                JSONObject currentNotice = jsonNotices.getJSONObject(i);
                // 判断消息是否处于活动时间之内
                long cur = System.currentTimeMillis();
                // Both bounds are parsed as local time in yyyy-MM-dd HH:mm:ss and are exclusive,
                // so a notice whose starttime equals now is not yet active.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date starttime = f.parse(currentNotice.getString("starttime"));
                Date endtime = f.parse(currentNotice.getString("endtime"));
                if (starttime.getTime() < cur && cur < endtime.getTime()) {

                    String filter = currentNotice.getString("filter");
                    // Logged-in users get notices whose filter matches their username per
                    // AppUtils.matchesFilter or is empty; anonymous users get only notices with an
                    // empty filter.
                    if (app.settings.isLoggedIn()) {

                        if (AppUtils.matchesFilter(filter, app.settings.getUsername()) ||
                            filter.equals("")) {

                            title = currentNotice.getString("title");
                            content = currentNotice.getString("content");
                            url = currentNotice.getString("url");
                        } else {
                            // Skipping here leaves title, content, url and id from the last
                            // accepted entry in place.
                            continue;
                        }

                    } else if (filter.equals("")) {

                        title = currentNotice.getString("title");
                        content = currentNotice.getString("content");
                        url = currentNotice.getString("url");

                    } else {
                        continue;
                    }

                    // id is only set after an entry is accepted, so it pairs with the title taken
                    // in this same iteration.
                    id = currentNotice.getInt("id");
                }
            }

            if (title != null && callback != null) {
                callback.onNotice(id, type, title, content, url);
            }

        } catch (Exception e) {
            // Any JSON or date parse error ends the whole scan, so nothing is delivered for that
            // response even if an earlier entry qualified.
            e.printStackTrace();
        }
    }

    public void startTimers() {

        // AppUtils gets the application context before any timer task that calls into it is
        // created.
        AppUtils.init(getApplicationContext());

        if (app.settings.isLoggedIn()) {
            // While logged in, each start appends "0|" to the sync-mode string, which
            // uploadReadIds sends through setSubscribe and clears only on success.
            app.settings.setSyncMode(app.settings.getSyncMode() + "0|");
        }

        if (fetchTimer != null) {
            fetchTimer.cancel();
        }
        fetchTimer = new Timer();
        // Delay 0 runs each task once at once, then repeats at the period from the integer
        // resources; each Timer has its own thread, so the three tasks can run at the same time as
        // each other.
        fetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchAlerts();
                fetchBroadcasts();
                refreshCache();
                refreshRemote();
                if (app.debugMode) {
                    System.out.println("Service_Notice_M");
                }
            }
        }, 0, app.getResources().getInteger(R.integer.value_mNoticeTimer));

        if (sendTimer != null) {
            sendTimer.cancel();
        }
        sendTimer = new Timer();
        sendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Both steps rely on the logged-in user's data; uploadReadIds checks the login
                // again itself.
                if (app.settings.isLoggedIn()) {
                    notifyCourseReminders();
                    uploadReadIds();
                }
                if (app.debugMode) {
                    System.out.println("Service_Notice_S");
                }
            }
        }, 0, app.getResources().getInteger(R.integer.value_sNoticeTimer));

        if (reminderTimer != null) {
            reminderTimer.cancel();
        }
        reminderTimer = new Timer();
        reminderTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (app.settings.isLoggedIn()) {
                    notifyBookReminders();
                    notifyUpcomingTimers();
                }
                // The data-change and periodic-refresh calls run on every tick, whether or not a
                // user is logged in.
                AppUtils.notifyDataChanged(Notice.this);
                AppUtils.periodicRefresh(Notice.this);
                if (app.debugMode) {
                    System.out.println("Service_Notice_L");
                }
            }
        }, 0, app.getResources().getInteger(R.integer.value_lNoticeTimer));
    }

    /**
     * 刷新服务器数据到本地
     */
    public void refreshCache() {
        GongGongApi api = new GongGongApi(getApplicationContext());

        api.getThemeInfo(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, int code, String message) {

            }
        });
    }

    /**
     * 刷新官方倒计时数据
     */
    public void refreshRemote() {

        // Nothing is requested while official countdowns are turned off; notifyUpcomingTimers
        // reads the cached official data under the same setting.
        if (!app.settings.isOfficialTimerEnabled()){
            return;
        }

        GongGongApi api = new GongGongApi(getApplicationContext());

        api.getOfficialTimer(
        new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, int code, String response) {

            }
        });
    }

    /**
     * 提醒即将到期的计时项目
     */
    public void notifyUpcomingTimers() {

        int reminderDays = app.settings.getTimerAlertTime();

        // A non-positive alert window turns countdown reminders off.
        if (reminderDays <= 0) {
            return;
        }

        try {
            // 如果登录了
            if (app.settings.isLoggedIn()) {

                //读取计时数据
                String timerJsonString = app.settings.getUserInfoPayload().getJSONObject("data").getString("timer");
                // An empty stored timer list becomes an empty JSON array so the parse below
                // succeeds.
                if (timerJsonString.equals("")) {
                    timerJsonString = "[]";
                }
                final JSONArray timerJson = new JSONArray(timerJsonString);

                // The official and exam lists stay empty unless their setting is on and cached
                // data exists; each cached response keeps its items under data.
                JSONArray officialJson = new JSONArray();
                JSONArray examJson = new JSONArray();

                if (app.settings.isOfficialTimerEnabled()) {
                    String officialJsonString = app.settings.getSettingValue(R.string.DATA_OFFICALTIMER);
                    if (!officialJsonString.isEmpty()) {
                        officialJson = new JSONObject(officialJsonString).getJSONArray("data");
                    }
                }
                if (app.settings.isExamTimerEnabled()) {
                    String examJsonString = app.settings.getSettingValue(R.string.DATA_EXAMTIMER);
                    if (!examJsonString.isEmpty()) {
                        examJson = new JSONObject(examJsonString).getJSONArray("data");
                    }
                }

                // Merges the user, official and exam countdowns into a single TimerItem list.
                ArrayList<TimerItem> timers = new TimerListBuilder(timerJson, officialJson, examJson, true, true).getItems();

                String names = "";
                int count = 0;
                for (int i=0; i < timers.size(); i++) {
                    TimerItem timerItem = timers.get(i);

                    // Negating daysSince gives days left. With reminderDays 3, a countdown
                    // starting two days ahead gives -2, so days is 2 and it is listed; one five
                    // days ahead (5) or one already past (-1) is not.
                    int days = -AppUtils.daysSince(timerItem.startDate); // 倒计时剩余日期, 以天为单位
                    if (days >= 0 && days <= reminderDays) {
                        names += timerItem.name + "、";
                        count++;
                    }
                }

                if (count > 0) {
                    // Drops the trailing 、 separator; count > 0 means names holds at least one
                    // entry.
                    String timerNames = names.substring(0, names.length() - 1);

                    String title = "你有 " + count + " 个倒计时即将或已到期";

                    // 通知去重
                    if (! app.resourceIds.containsKey(title + "=>" + timerNames)) {
                        // The key joins title and names with =>. A notification is shown only when
                        // that key is absent from app.resourceIds, which NoticeService empties on
                        // every broadcast it receives.
                        AppUtils.showNotification(getApplicationContext(), title, timerNames, Main.class);
                    }
                }
            }
        } catch (Exception e) {
            // Missing keys in the user payload or malformed cached JSON end this run, leaving only
            // the stack trace.
            e.printStackTrace();
        }

    }

    /**
     * 获取最新的广播消息
     */
    public void fetchBroadcasts() {

        GongGongApi api = new GongGongApi(getApplicationContext());
        api.getNotice(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    final JSONArray jsonNotices = response.getJSONArray("data");
                    // Broadcasts use type 1 and go to the registered listeners rather than to a
                    // system notification; ids already recorded per hasWNotice are dropped.
                    pickCurrentNotice(jsonNotices, 1, new NoticeListener() {
                        @Override
                        public void onNotice(int id, int type, String title, String content, String url) {
                            if (!app.settings.hasWNotice(id)) {
                                notifyListeners(id, type, title, content, url);
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, int code, String message) {

            }
        });
    }

    /**
     * 获取最新的新闻提醒
     */
    public void fetchAlerts() {

        GongGongApi api = new GongGongApi(getApplicationContext());
        api.getNews(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    final JSONArray jsonNotices = response.getJSONArray("data");
                    // News alerts use type 0 and are shown as URL notifications.
                    pickCurrentNotice(jsonNotices, 0, new NoticeListener() {
                        @Override
                        public void onNotice(int id, int type, String title, String content, String url) {
                            // The id is marked before the notification is posted, so each alert id
                            // is posted at most once.
                            // Answers arrive on network threads, so the check and the mark go together.
                            synchronized (app.settings) {
                                if (!app.settings.hasNewsNotice(id)) {
                                    app.settings.addNewsNotice(id);
                                    AppUtils.showUrlNotification(getApplicationContext(),
                                            title, content, url);
                                }
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, int code, String message) {

            }
        });
    }

    public void uploadReadIds() {
        if (! app.settings.isLoggedIn()) {
            return;
        }

        // The sync-mode string is the payload for setSubscribe; an empty string means there's
        // nothing to upload.
        String ids = app.settings.getSyncMode();
        if (ids.isEmpty()) {
            return;
        }

        GongGongApi api = new GongGongApi(getApplicationContext());
        api.setSubscribe(ids, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared only on success, so after a failure the same string, possibly lengthened
                // by a later startTimers, is sent again on the next send tick.
                app.settings.setSyncMode("");
            }

            @Override
            public void onFailure(int statusCode, int code, String message) {

            }
        });
    }

    /**
     * 通知即将来临的课程提醒
     */
    public void notifyCourseReminders() {

        int remindTime = app.settings.getCourseAlertTime();
        // A non-positive lead time turns course reminders off.
        if (remindTime <= 0) {
            return;
        }

        try {
            // 读取basic数据
            String basicJsonString = app.settings.getUserInfoPayload().getJSONObject("data").getString("course");
            // An empty basic course payload becomes an empty object, so Timetable still gets valid
            // JSON.
            if (basicJsonString.equals("")) basicJsonString = "{}";
            JSONObject basicJson = new JSONObject(basicJsonString);

            // 读取本地课表
            String courseJsonString = app.settings.getSettingValue(R.string.DATA_COURSE);
            // Without a cached timetable or cached week info there is nothing to check, so the run
            // ends quietly.
            if (courseJsonString.isEmpty()) return;
            JSONObject courseJson = new JSONObject(courseJsonString);

            // 读取本地周信息
            String weekJsonString = app.settings.getSettingValue(R.string.DATA_WEEK);
            if (weekJsonString.isEmpty()) return;
            JSONObject weekJson = new JSONObject(weekJsonString);

            // 如果数据无异常
            if (courseJson.has("code") && courseJson.getInt("code") == 0) {
                // Cached responses are used only when they carry code 0, course data first and
                // then week data.
                if (weekJson.has("code") && weekJson.getInt("code") == 0) {
                    WeekInfo weekInfo = new WeekInfo(weekJson.getJSONObject("data"));
                    int currentDay = AppUtils.getDayOfWeek();

                    // Timetable is built for the cached week number and today's weekday, and only
                    // today's courses are checked.
                    ArrayList<CourseItem> courseList = new Timetable(
                            courseJson.getJSONObject("data"),
                            basicJson,
                            weekInfo.weekNumber,
                            currentDay,
                            false,
                            false
                    ).getDay(currentDay).getCourses();

                    for (int i = 0; i < courseList.size(); i++) {
                        CourseItem currentCourse = courseList.get(i);
                        String startTime = AppUtils.sectionStartTime(currentCourse.sectionStart),
                               endTime = AppUtils.sectionEndTime(currentCourse.sectionEnd, true);

                        String courseTitle = currentCourse.courseName;
                        String courseDescription = (startTime + "~" + endTime + " / " + currentCourse.location);
                        // getMinuteOffset turns the course's start~end range into a minute offset,
                        // and a course qualifies when that offset lies in [-remindTime, 0].
                        // Example: with remindTime 15, an offset of -10 notifies, while -20 or 5
                        // does not.
                        int course = AppUtils.getMinuteOffset(startTime + "~" + endTime);

                        if (remindTime > 0) {

                            if (course <= 0 && course >= -remindTime) {
                                if (!app.resourceIds.containsKey(courseTitle + "=>" + courseDescription)) {
                                    AppUtils.showNotification(getApplicationContext(), courseTitle, courseDescription,
                                            com.soldelix.gonggong.Activity.Course.Main.class);
                                    // Stops at the first notification posted, so at most one
                                    // course reminder appears per run; a course whose key is
                                    // already in resourceIds doesn't stop the scan.
                                    break;
                                }
                            }
                        }
                    }
                    coursePending = false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知图书馆过期提醒
     */
    public void notifyBookReminders() {

        // A non-positive lead time turns library reminders off; the value is final so the response
        // handler can read it.
        final int remindTime = app.settings.getLibraryAlertTime();

        if (remindTime <= 0) {
            return;
        }

        GongGongApi api = new GongGongApi(getApplicationContext());
        api.getLibraryInfo(
        new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray recordArray = response.getJSONObject("data").getJSONArray("list");
                    // BookListParser turns the records under data.list into BorrowedBook items.
                    ArrayList<BorrowedBook> borrowedBooks = new BookListParser(recordArray).getItems();

                    // 如果图书馆提醒开启
                    if (remindTime > 0) {
                        String names = "";

                        // 即将或已到期的书籍数量
                        int count = 0;
                        int minDays = 1000;
                        for (int i = 0; i < borrowedBooks.size(); i++) {
                            BorrowedBook currentBook = borrowedBooks.get(i);

                            // Negating daysSince on the yyyy/MM/dd deadline gives days left until
                            // the book is due.
                            int days = -AppUtils.daysSince(currentBook.deadline, "yyyy/MM/dd");
                            if (days < minDays && days >= 0) {
                                minDays = days;
                            }
                            // Overdue books, with negative days, are counted as well, as the title
                            // says. Example: with remindTime 3, a deadline five days ahead gives 5
                            // and is left out, while one passed two days ago gives -2 and is
                            // included.
                            if (days <= remindTime) {
                                names += currentBook.name + "、";
                                count++;
                            }
                        }

                        if (count > 0) {
                            // Drops the trailing 、 separator; count > 0 means at least one name is
                            // present.
                            String bookNames = names.substring(0, names.length()-1);
                            String title = "你有 " + count + " 本书即将或已到期";

                            // Uses the same title=>names key check against app.resourceIds as the
                            // countdown reminder.
                            if (!app.resourceIds.containsKey(title + "=>" + bookNames)) {
                                AppUtils.showNotification(getApplicationContext(), title, bookNames,
                                        com.soldelix.gonggong.Activity.Library.Main.class);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, int code, String message) {

            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service only runs as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        app = (GongGong) getApplication();
        super.onCreate();
        // Registering here lets NoticeService see that an instance exists and skip starting
        // another.
        app.noticeService = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timers stop with the service.
        if (fetchTimer != null) fetchTimer.cancel();
        if (sendTimer != null) sendTimer.cancel();
        if (reminderTimer != null) reminderTimer.cancel();
        // NoticeService starts the service again only once this registration is gone.
        if (app.noticeService == this) app.noticeService = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (GongGong) getApplication();
        // Registration is repeated on every start, and startTimers then rebuilds all three timers
        // from scratch.
        app.noticeService = this;

        startTimers();

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, and the intent it receives is not used here.
        return Service.START_STICKY;
    }
}
