package com.soldelix.gonggong.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's server at R.string.api_base_url. Every request is a form POST carrying the
 * stored username and login token; the answer is {"code":0,"msg":…,"data":…}. Code 0 reaches
 * onSuccess with the whole answer, any other code onFailure(flag, code, msg), where flag is the
 * R.string.DATA_* key the answer belongs to (0 when none). Both run on the network thread, as
 * DataManager's handlers do; callers post to the main thread themselves. Answers reach their
 * handlers one at a time, as the handlers' unsynchronized counters expect. An answer bound to a
 * flag is saved under that key with saveTimedValue before the handler runs, because
 * DataManager and the screens read it back from the settings.
 */
public class GongGongApi {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private final Context context;
    private final GongGong app;

    public GongGongApi(Context context) {
        this.context = context.getApplicationContext();
        this.app = (GongGong) this.context;
    }

    /** Text for the client-side failure codes: -3101 no answer, -3102 cache unreadable, -3103 timeout. */
    public static String errorMessage(int code, Context context) {
        switch (code) {
            case -3102: return context.getString(R.string.api_error_cache);
            case -3103: return context.getString(R.string.api_error_timeout);
            default: return context.getString(R.string.api_error_network);
        }
    }

    // ---- start-up, notices and the Find page ----
    public void getLoadingInfo(ResponseHandler h) { post("app/loading", 0, h); }
    public void getThemeInfo(ResponseHandler h) { post("app/theme", R.string.DATA_THEME, h); }
    public void checkUpdate(ResponseHandler h) { post("app/update", 0, h); }
    public void getNotice(ResponseHandler h) { post("app/notice", 0, h); }
    public void getNews(ResponseHandler h) { post("app/news", 0, h); }
    public void getFocusImages(ResponseHandler h) { post("find/focus", 0, h); }
    public void getSubscribe(ResponseHandler h) { post("find/subscribe", 0, h); }

    // ---- account ----
    /** Sends the stored username and password; the answer is the user info and a token. */
    public void login(ResponseHandler h) {
        post("user/login", R.string.DATA_USERINFO, h, "password", app.settings.getPassword());
    }

    /** Any answer reaches onSuccess: Loading tests code 1 (session no longer valid) itself. */
    public void verifyLogin(ResponseHandler h) { send("user/verify", 0, true, h); }

    public void uploadProfile(String nickname, Bitmap img, ResponseHandler h) {
        String image = "";
        if (img != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.PNG, 100, out);
            image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        post("user/profile", 0, h, "nickname", nickname, "img", image);
    }

    /** Binds the library account and phone; the stored password stands for the user, who has no token before binding. */
    public void setLibraryPassword(String library, String phone, ResponseHandler h) {
        post("user/bind", 0, h, "password", app.settings.getPassword(), "library", library, "phone", phone);
    }

    /** As setLibraryPassword, with the e-card password (old academic system login). */
    public void updateAccountSecurity(String library, String ecard, String phone, ResponseHandler h) {
        post("user/bind", 0, h, "password", app.settings.getPassword(), "library", library, "ecard", ecard, "phone", phone);
    }

    /** Uploads the settings (type 0) as exportSettings writes them. */
    public void saveSetting(ResponseHandler h, int type) {
        post("user/upload", 0, h, "type", String.valueOf(type), "value", app.settings.exportSettings());
    }

    /**
     * Uploads one user-info field whole: type 1 course, 2 timer, 3 subscription order. It is kept
     * locally first, as the screens rebuild from the local copy at once.
     */
    public void setSubscribe(String value, ResponseHandler h, int type) {
        app.settings.saveTimedValue(LOCAL_KEYS[type], value);
        post("user/upload", 0, h, "type", String.valueOf(type), "value", value);
    }

    /** Uploads the local copies of the sync types listed in modes ("0|1|2": settings, course, timer). */
    public void setSubscribe(String modes, ResponseHandler h) {
        ArrayList<String> params = new ArrayList<>();
        for (String m : modes.split("\\|")) {
            if (m.trim().isEmpty()) continue;
            int type = Integer.parseInt(m.trim());
            params.add("type_" + type);
            params.add(type == 0 ? app.settings.exportSettings() : app.settings.getSettingValue(LOCAL_KEYS[type]));
        }
        post("user/sync", 0, h, params.toArray(new String[0]));
    }

    private static final int[] LOCAL_KEYS = {0, R.string.DATA_COURSE_LOCAL, R.string.DATA_TIMER_LOCAL,
            R.string.DATA_SUBSCRIBE_LOCAL};

    // ---- courses, grades, timers ----
    public void getCourseTable(ResponseHandler h) { post("course/table", R.string.DATA_COURSE, h); }
    public void getCourseFollow(ResponseHandler h) { post("course/follow", R.string.DATA_COURSE_FOLLOW, h); }
    public void checkCourseFollow(String sid, String code, ResponseHandler h) {
        post("course/check", 0, h, "target", sid, "code", code);
    }
    public void setCourseFollow(String follow, ResponseHandler h) { post("course/setfollow", 0, h, "value", follow); }
    public void shareCourse(String code, String course, ResponseHandler h) {
        post("course/share", 0, h, "code", code, "value", course);
    }
    public void getGrades(ResponseHandler h) { post("grade", R.string.DATA_GRADE, h); }
    public void getOfficialTimer(ResponseHandler h) { post("timer/official", R.string.DATA_OFFICALTIMER, h); }
    public void getExamArrange(ResponseHandler h) { post("timer/exam", R.string.DATA_EXAMTIMER, h); }

    // ---- e-card and library ----
    public void getEcardBalance(ResponseHandler h) { post("ecard/info", R.string.DATA_ECARD_INFO, h); }
    /** save=false (an older month loaded on demand) leaves the stored bills of the current range alone. */
    public void getEcardBilling(String start, String end, ResponseHandler h, boolean save) {
        post("ecard/bills", save ? R.string.DATA_ECARD_BILLING : 0, h, "start", start, "end", end);
    }
    public void getLibraryInfo(ResponseHandler h) { post("library/me", R.string.DATA_LIBRARY, h); }
    public void getLibrarySmsStatus(ResponseHandler h) { post("library/sms", R.string.DATA_LIBRARY_SMS, h); }
    public void enableLibrarySms(ResponseHandler h) { post("library/sms/set", R.string.DATA_LIBRARY_SMS, h, "status", "1"); }
    public void disableLibrarySms(ResponseHandler h) { post("library/sms/set", R.string.DATA_LIBRARY_SMS, h, "status", "0"); }
    public void searchLibrary(String keyword, ResponseHandler h) { post("library/search", 0, h, "keyword", keyword); }
    public void getBookDetails(String url, ResponseHandler h) { post("library/detail", 0, h, "url", url); }
    public void renewBook(String bookId, String deptId, String libraryId, ResponseHandler h) {
        post("library/renew", 0, h, "book_id", bookId, "dept_id", deptId, "library_id", libraryId);
    }

    // ---- documents, lists and guides (checkId is the paging cursor the previous answer gave) ----
    public void getDocApi(ResponseHandler h) { post("doc/home", 0, h); }
    public void searchDocs(String type, String keyword, int page, ResponseHandler h) {
        post("doc/search", 0, h, "type", type, "keyword", keyword, "page", String.valueOf(page));
    }
    public void getCmsList(String category, int count, String addition, String checkId, ResponseHandler h) {
        post("cms/list", 0, h, "category", category, "count", String.valueOf(count),
                "addition", addition == null ? "" : addition, "checkID", checkId);
    }
    public void getElectiveCourses(String checkId, ResponseHandler h) { post("notice/elective", 0, h, "checkID", checkId); }
    public void getMovies(String checkId, ResponseHandler h) { post("notice/movie", 0, h, "checkID", checkId); }
    public void getFleaGoods(String page, ResponseHandler h) { post("market/goods", 0, h, "page", page); }
    public void getCourierList(String checkId, ResponseHandler h) { post("guide/courier", 0, h, "checkID", checkId); }
    public void getYellowPages(String query, String checkId, ResponseHandler h) {
        post("guide/places", 0, h, "query", query, "checkID", checkId);
    }

    // ---- radio ----
    public void getRadioAll(ResponseHandler h) { post("radio/all", R.string.DATA_RADIO, h); }
    /** The lyrics of a program: data is HTML or "". */
    public void setRadio(int programId, ResponseHandler h) { post("radio/lyrics", 0, h, "id", String.valueOf(programId)); }
    /** Likes a program; the answer's likes replace data.radio of the stored user info. */
    public void setSubscribe(int programId, ResponseHandler h) { post("radio/like", 0, h, "id", String.valueOf(programId)); }
    public void removeLikedRadio(int programId, ResponseHandler h) { post("radio/unlike", 0, h, "id", String.valueOf(programId)); }

    /** Whether the stored user info lists the program among the liked ones. */
    public boolean isRadioLiked(int programId) {
        try {
            String radio = new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO))
                    .getJSONObject("data").optString("radio");
            if (radio.isEmpty()) return false;
            JSONArray liked = new JSONObject(radio).optJSONArray("liked");
            for (int i = 0; liked != null && i < liked.length(); i++) {
                if (liked.getJSONObject(i).optInt("id") == programId) return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    // ---- transport ----
    private void post(String path, int flag, ResponseHandler h, String... params) {
        send(path, flag, false, h, params);
    }

    private void send(final String path, final int flag, final boolean anyCode, final ResponseHandler h, String... params) {
        FormBody.Builder form = new FormBody.Builder()
                .add("sid", app.settings.getUsername())
                .add("token", app.settings.getSettingValue(R.string.TOKEN_PASS));
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        Request request = new Request.Builder().url(context.getString(R.string.api_base_url) + path)
                .post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(h, flag, -3101, errorMessage(-3101, context));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    fail(h, flag, -3101, errorMessage(-3101, context));
                    return;
                } finally {
                    response.close();
                }
                final JSONObject answer;
                int code;
                try {
                    answer = new JSONObject(body);
                    code = answer.getInt("code");
                } catch (JSONException e) {
                    fail(h, flag, -3101, errorMessage(-3101, context));
                    return;
                }
                if (code != 0 && !anyCode) {
                    fail(h, flag, code, answer.optString("msg"));
                    return;
                }
                synchronized (GongGongApi.class) {
                    if (code == 0) store(path, flag, answer, body);
                    h.onSuccess(answer);
                }
            }
        });
    }

    private void fail(ResponseHandler h, int flag, int code, String msg) {
        synchronized (GongGongApi.class) {
            h.onFailure(flag, code, msg);
        }
    }

    /** Saves a successful answer where the app reads it back. */
    private void store(String path, int flag, JSONObject answer, String body) {
        try {
            if (flag != 0) app.settings.saveTimedValue(flag, body);
            if (flag == R.string.DATA_USERINFO) {
                app.settings.saveTimedValue(R.string.TOKEN_PASS, answer.getString("token"));
                app.settings.saveCourseData();
                app.settings.restoreSettings(answer);
            } else if (flag == R.string.DATA_COURSE) {
                app.settings.saveTimedValue(R.string.DATA_WEEK, new JSONObject().put("code", 0).put("msg", "ok")
                        .put("data", answer.getJSONObject("week")).toString());
            } else if (path.startsWith("radio/") && path.endsWith("like")) {
                app.settings.putUserInfo("radio", answer.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
