package com.soldelix.gonggong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.soldelix.gonggong.api.SettingsStore;
import com.soldelix.gonggong.model.CourseItem;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the services and the models: navigation, links, theme
 * resources, status bar, refresh spinners, versions, dates and section times, notifications.
 */
public class AppUtils {

    /** Application context, remembered by init, loadTypeface and getVersionName for absoluteUrl. */
    private static Context appContext = null;

    private static final String CHANNEL_ID = "gonggong_notice";
    private static int notificationId = 0;

    private static final String[] WEEKDAY_NAMES = {"一", "二", "三", "四", "五", "六", "日"};

    /**
     * Clock times of the university's sections (1-based: section n is index n-1). Each section
     * lasts 45 minutes; these are the one place the timetable's times are kept.
     */
    private static final String[] SECTION_START = {"08:00", "08:55", "10:10", "11:05", "14:30",
            "15:25", "16:20", "17:15", "19:30", "20:25", "21:20"};
    private static final String[] SECTION_END = {"08:45", "09:40", "10:55", "11:50", "15:15",
            "16:10", "17:05", "18:00", "20:15", "21:10", "22:05"};

    private static void remember(Context context) {
        if (appContext == null && context != null) appContext = context.getApplicationContext();
    }

    // ---------------------------------------------------------------- navigation

    public static void startActivity(Context context, Class<?> target) {
        Intent intent = new Intent(context, target);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The result comes back to the fragment's onActivityResult. */
    public static void startActivityForResult(Fragment fragment, Class<?> target, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), target), requestCode);
    }

    /** The result comes back to the activity's onActivityResult. */
    public static void startActivityForResult(Activity activity, Class<?> target, int requestCode) {
        activity.startActivityForResult(new Intent(activity, target), requestCode);
    }

    /** Gives the activity's status bar the colour of the current theme. Safe from any thread. */
    public static void setupWindow(final Activity activity) {
        final GongGong app = (GongGong) activity.getApplicationContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatusBarColor(activity, getColorResId(app, "colorGongGongPrimary"));
            }
        });
    }

    // ---------------------------------------------------------------- links

    /** Opens url in the in-app Web activity, which reads the extras "url" and "color". */
    public static void openUrl(Context context, String url) {
        openUrl(context, url, null);
    }

    /** color is a "#rrggbb" string for Web's header and status bar; null keeps the theme colour. */
    public static void openUrl(Context context, String url, String color) {
        Intent intent = new Intent(context, com.soldelix.gonggong.Activity.Web.class);
        intent.putExtra("url", url);
        if (color != null) intent.putExtra("color", color);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens url in the system browser. */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, "分享到");
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Opens the dialer with the number filled in. */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- theme resources

    /**
     * R.color id of the colour resource name for the current theme (app.theme). Naming convention
     * of the colour resources: "name" for the default theme (app.theme empty) and "name_theme" for
     * each theme of R.array.colorGongGongTheme, e.g. colorGongGongPrimary_blue. A theme without
     * its own colour falls back to the default one.
     */
    public static int getColorResId(GongGong app, String name) {
        return getThemeResource(app, name, "color");
    }

    /** R.drawable id of the drawable name for the current theme, by the same convention. */
    public static int getDrawableId(GongGong app, String name) {
        return getThemeResource(app, name, "drawable");
    }

    private static int getThemeResource(GongGong app, String name, String type) {
        int id = 0;
        if (app.theme != null && !app.theme.isEmpty())
            id = app.getResources().getIdentifier(name + "_" + app.theme, type, app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, type, app.getPackageName());
        return id;
    }

    /** A colour value as "#RRGGBB", the form Color.parseColor reads. */
    public static String getColorSource(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** Themes drawn with pictures: the main screen shows image icons for them. */
    public static boolean isImageTheme(String theme) {
        return theme != null && (theme.equals("red_flower") || theme.startsWith("special_"));
    }

    public static Typeface loadTypeface(Context context) {
        remember(context);
        return Typeface.DEFAULT;
    }

    // ---------------------------------------------------------------- status bar

    /** colorRes is a colour resource id (R.color...). */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        applyStatusBarColor(activity, ContextCompat.getColor(activity, colorRes));
    }

    /** color is a "#rrggbb" string. */
    public static void setStatusBarColor(Activity activity, String color) {
        applyStatusBarColor(activity, Color.parseColor(color));
    }

    private static void applyStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Box blur over the pixels, three passes. With canReuseInBitmap the source bitmap (which must
     * be mutable) is blurred in place, else a copy is.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? source : source.copy(source.getConfig() == null ? Bitmap.Config.ARGB_8888 : source.getConfig(), true);
        if (radius < 1) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, radius, true);
            boxBlur(pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) line[i] = pixels[horizontal ? l * w + i : i * w + l];
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = line[k];
                    a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
                }
                pixels[horizontal ? l * w + i : i * w + l] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    // ---------------------------------------------------------------- refresh spinners

    /** Shows the spinner; on the main thread at once (isRefreshing() holds on return), else posted. */
    public static void startRefreshing(SwipeRefreshLayout layout) {
        setRefreshing(layout, true);
    }

    public static void stopRefreshing(SwipeRefreshLayout layout) {
        setRefreshing(layout, false);
    }

    private static void setRefreshing(final SwipeRefreshLayout layout, final boolean refreshing) {
        if (layout == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            layout.setRefreshing(refreshing);
            return;
        }
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.setRefreshing(refreshing);
            }
        });
    }

    // ---------------------------------------------------------------- versions

    public static String getVersionName(Context context) {
        remember(context);
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** True when the stored version differs from the running one; a stored "" counts as changed. */
    public static boolean isVersionUpdated(String stored, String current) {
        return stored == null || !stored.equals(current);
    }

    /**
     * True when candidate is a later version than current. The numbers in each string are compared
     * in order, e.g. "1.1.0.20161224_Beta.1" is newer than "1.1.0.20161224_Beta" and "1.10" than
     * "1.9".
     */
    public static boolean isNewerVersion(String current, String candidate) {
        ArrayList<Long> a = versionNumbers(current), b = versionNumbers(candidate);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            long x = i < a.size() ? a.get(i) : 0, y = i < b.size() ? b.get(i) : 0;
            if (x != y) return y > x;
        }
        return false;
    }

    private static ArrayList<Long> versionNumbers(String version) {
        ArrayList<Long> numbers = new ArrayList<>();
        if (version == null) return numbers;
        for (String part : version.split("[^0-9]+")) {
            if (!part.isEmpty()) numbers.add(Long.parseLong(part));
        }
        return numbers;
    }

    /**
     * An empty filter matches everyone. Otherwise it is a list of entries separated by "," or "|",
     * and the value matches when it starts with one of them (a whole id, or a prefix such as a year).
     */
    public static boolean matchesFilter(String filter, String value) {
        if (filter == null || filter.trim().isEmpty()) return true;
        if (value == null || value.isEmpty()) return false;
        for (String entry : filter.split("[,|]")) {
            entry = entry.trim();
            if (!entry.isEmpty() && value.startsWith(entry)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- dates and times

    /** Whole calendar days from date ("yyyy-MM-dd") to today: yesterday gives 1, tomorrow -1. */
    public static int daysSince(String date) {
        return daysSince(date, "yyyy-MM-dd");
    }

    public static int daysSince(String date, String format) {
        try {
            Date day = new SimpleDateFormat(format, Locale.CHINA).parse(date);
            Calendar then = Calendar.getInstance();
            then.setTime(day);
            Calendar today = Calendar.getInstance();
            long a = Date.UTC(then.get(Calendar.YEAR) - 1900, then.get(Calendar.MONTH), then.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            long b = Date.UTC(today.get(Calendar.YEAR) - 1900, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            return (int) ((b - a) / (24L * 60 * 60 * 1000));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Today's weekday, Monday 1 to Sunday 7. */
    public static int getDayOfWeek() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /** Chinese weekday name for 1 (一) to 7 (日). */
    public static String weekdayName(int day) {
        return day >= 1 && day <= 7 ? WEEKDAY_NAMES[day - 1] : "";
    }

    /** Start time "HH:mm" of a section (1-based), "" for an unknown section. */
    public static String sectionStartTime(int section) {
        return section >= 1 && section <= SECTION_START.length ? SECTION_START[section - 1] : "";
    }

    /**
     * End time "HH:mm" of a section. With classEnd true it is the bell that ends the section;
     * with false it is the end of the break after it (the next section's start).
     */
    public static String sectionEndTime(int section, boolean classEnd) {
        if (section < 1 || section > SECTION_END.length) return "";
        if (!classEnd && section < SECTION_START.length) return SECTION_START[section];
        return SECTION_END[section - 1];
    }

    /**
     * Minutes from the start of range ("HH:mm~HH:mm") to now: negative before the start, e.g. -10
     * ten minutes before it. A range that can't be read gives Integer.MAX_VALUE.
     */
    public static int getMinuteOffset(String range) {
        try {
            String start = range.split("~")[0].trim();
            String[] hm = start.split(":");
            int startMinute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
            Calendar now = Calendar.getInstance();
            return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - startMinute;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /** First moment of the month monthOffset months from this one, formatted. */
    public static String formatMonth(int monthOffset, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, monthOffset);
        return new SimpleDateFormat(format, Locale.CHINA).format(calendar.getTime());
    }

    /** First day ("yyyy-MM-dd") of the month holding the time millis. */
    public static String getMonthStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    /** Last day ("yyyy-MM-dd") of the month holding the time millis. */
    public static String getMonthEnd(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }

    /** The moment millis after midnight of date ("yyyy-MM-dd"). */
    public static Date offsetDate(String date, long millis) {
        try {
            return new Date(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date).getTime() + millis);
        } catch (Exception e) {
            e.printStackTrace();
            return new Date(System.currentTimeMillis() + millis);
        }
    }

    /** Milliseconds as "mm:ss". */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Term 1 is 大一上学期, term 2 大一下学期, and so on. */
    public static String getTermName(int term) {
        String[] years = {"一", "二", "三", "四", "五", "六"};
        int year = (term - 1) / 2;
        if (term < 1 || year >= years.length) return "第" + term + "学期";
        return "大" + years[year] + (term % 2 == 1 ? "上" : "下") + "学期";
    }

    // ---------------------------------------------------------------- data

    /** Chinese name of the data behind a DataManager flag (R.string.DATA_...), "" if unnamed. */
    public static String dataName(int flag) {
        if (flag == R.string.DATA_COURSE) return "课表";
        if (flag == R.string.DATA_COURSE_FOLLOW) return "关注课表";
        if (flag == R.string.DATA_GRADE) return "成绩";
        if (flag == R.string.DATA_USERINFO) return "用户信息";
        if (flag == R.string.DATA_ECARD_INFO) return "校园卡";
        if (flag == R.string.DATA_ECARD_BILLING) return "消费记录";
        if (flag == R.string.DATA_LIBRARY) return "图书馆";
        if (flag == R.string.DATA_LIBRARY_SMS) return "图书馆短信提醒";
        if (flag == R.string.DATA_OFFICALTIMER) return "官方倒计时";
        if (flag == R.string.DATA_EXAMTIMER) return "考试安排";
        if (flag == R.string.DATA_RADIO) return "电台";
        return "";
    }

    /** The password as stored and sent: Base64 of its UTF-8 bytes. */
    public static String encodePassword(String password) {
        return Base64.encodeToString(password.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /** Identifying key of a course of day, the same as CourseItem.key(). */
    public static String courseKey(JSONObject course, int day) {
        return new CourseItem(course, day).key();
    }

    /** With mask, all but the last four characters become "*". */
    public static String formatCardId(String cardId, boolean mask) {
        if (!mask || cardId == null || cardId.length() <= 4) return cardId;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < cardId.length() - 4; i++) masked.append('*');
        return masked.append(cardId.substring(cardId.length() - 4)).toString();
    }

    /** A server-relative url (e.g. "/img/a.png") made absolute against R.string.api_base_url. */
    public static String absoluteUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) return url;
        if (url.startsWith("//")) return "http:" + url;
        if (appContext == null) return url;
        String base = appContext.getString(R.string.api_base_url);
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    /** Bytes as "12.3MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.CHINA, "%.1fMB", bytes / 1024.0 / 1024.0);
    }

    /** Bytes per second as "12.3KB/s". */
    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond) + "/s";
    }

    public static String getDefaultDownloadPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/GongGong/Radio";
    }

    /**
     * Lets the user pick the radio download folder among the default one and the app's folders on
     * each storage; the choice is saved in the settings, then done runs.
     */
    public static void selectDownloadPath(Activity activity, final GongGong app, final Runnable done) {
        final ArrayList<String> paths = new ArrayList<>();
        paths.add(getDefaultDownloadPath());
        for (File dir : ContextCompat.getExternalFilesDirs(activity, null)) {
            if (dir != null) paths.add(dir.getPath() + "/Radio");
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择下载位置")
                .setItems(paths.toArray(new String[paths.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new File(paths.get(which)).mkdirs();
                        app.settings.setRadioDownloadPath(paths.get(which));
                        if (done != null) done.run();
                    }
                })
                .show();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---------------------------------------------------------------- service, notifications, widgets

    /** Prepares notifications (the channel on API 26+). */
    public static void init(Context context) {
        remember(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "拱拱提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Posts a notification that opens target; title + "=>" + text is kept in app.resourceIds. */
    public static void showNotification(Context context, String title, String text, Class<?> target) {
        SettingsStore settings = ((GongGong) context.getApplicationContext()).settings;
        // With "alert once" a reminder shows once a day; otherwise again once resourceIds is cleared.
        if (settings.isOnceAlertEnabled()) {
            if (settings.isAlertShown(title + "=>" + text)) {
                return;
            }
            settings.markAlertShown(title + "=>" + text);
        }
        post(context, title, text, new Intent(context, target));
    }

    /** Posts a notification that opens url in the in-app Web activity. */
    public static void showUrlNotification(Context context, String title, String text, String url) {
        Intent intent = new Intent(context, com.soldelix.gonggong.Activity.Web.class);
        intent.putExtra("url", url);
        post(context, title, text, intent);
    }

    private static void post(Context context, String title, String text, Intent intent) {
        init(context);
        int id = ++notificationId;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
        ((GongGong) context.getApplicationContext()).resourceIds.put(title + "=>" + text, id);
    }

    /** Timer data changed: redraws every timer widget (WIDGET_TIMER broadcast). */
    public static void notifyDataChanged(Context context) {
        Intent intent = new Intent("com.soldelix.gonggong.WIDGET_TIMER");
        intent.setClass(context, com.soldelix.gonggong.AppWidget.Timer.class);
        context.sendBroadcast(intent);
    }

    /** Redraws every course widget (WIDGET_COURSE with id -1), as the day and week move on. */
    public static void periodicRefresh(Context context) {
        Intent intent = new Intent("com.soldelix.gonggong.WIDGET_COURSE");
        intent.setClass(context, com.soldelix.gonggong.AppWidget.Course.class);
        intent.putExtra("id", -1);
        context.sendBroadcast(intent);
    }

    /** Asks the launcher to pin a shortcut that opens target. */
    public static void createShortcut(Context context, String label, Class<?> target, int iconRes) {
        Intent intent = new Intent(context, target);
        intent.setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, target.getName())
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    /** The user's picture, or without one the default picture for the sex ("男": header). */
    public static void loadAvatar(String url, String sex, ImageView view) {
        if (url == null || url.isEmpty()) {
            view.setImageResource("男".equals(sex) ? R.drawable.header : R.drawable.header2);
        } else {
            Picasso.with(view.getContext())
                    .load(url)
                    .placeholder(R.drawable.user_none)
                    .error(R.drawable.user_none)
                    .fit().centerCrop()
                    .into(view);
        }
    }
}
