/*
 * Answers the app's form POSTs from JSON data read once per start and held in static fields, so
 * one server runs per JVM. Each request passes through handle under the class lock: /files/ paths
 * go to file, and every other path goes to answer. answer first serves the paths that need no
 * login, then checks sid and token and serves the per-student paths from that student's entry in
 * school.json's "school" object. Changes made by requests are written into those in-memory
 * objects, so later answers see them until the next start reloads the files. Each "/files/ prefix
 * in a JSON answer is rewritten to an absolute URL built from the request's Host header.
 */
package gonggong.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the GongGong app's own server, which can't be had: a small HTTP server on the
 * JDK's com.sun.net.httpserver for runs and tests. It reads its data from the JSON files in the
 * data directory (stubs/server/data) and computes every answer from the request and that data:
 * it checks passwords and tokens, keeps each user's uploads, likes and bindings (in memory, for as
 * long as it runs), searches, pages, renews, and serves the audio and image files under /files/.
 * Requests are form POSTs to the paths GongGongApi uses, answered {"code":0,"msg":…,"data":…}.
 * Start: GongGongServer.start(port, dataDir) / stop(), or main [port] [dataDir].
 * Dates tied to "now" are written in the data relative to the day the server starts: "@today+4" is
 * that day plus 4 days, "@month-1-03" the 3rd of the month before, "@week-14" the Monday of that
 * day's week less 14 weeks; all give yyyy-MM-dd, or yyyy/MM/dd with a "/" before the sign
 * ("@today/+4"). They are resolved wherever they stand, also inside strings.
 */
public class GongGongServer {
    /**
     * serializeNulls keeps members set to JsonNull, such as data in err answers, in the output.
     * disableHtmlEscaping leaves characters such as < and = as they are, so the <em> marks added
     * by docSearch reach the app unescaped.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * Indexed by the type number sent to user/upload and by the t of user/sync's type_t keys: 0 is
     * setting and 3 is subscribe. A missing or non-numeric type gives -1 through num, and like any
     * index outside 0..3 it throws ArrayIndexOutOfBoundsException, which handle answers with code
     * 500.
     */
    private static final String[] FIELDS = {"setting", "course", "timer", "subscribe"};
    private static HttpServer server;
    private static File dir;
    /**
     * The day that relative dates in the data are resolved against; it is set once per start.
     */
    private static Calendar day;
    /**
     * These are replaced whole on each start. answer changes users and school in place, through
     * logins, bindings, profiles and renewals.
     */
    private static JsonObject app, school, users, cms, lists, radio;
    private static JsonArray books, docs;
    /**
     * Avatar bytes keyed by their path under /files/ (avatar/<sid>-<n>.png). They are cleared on
     * start and looked up by file before the data directory.
     */
    private static final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Play counts keyed by the audio path as a program's audio src carries it ("/files/audio/…").
     * file adds to them and show reads them.
     */
    private static final Map<String, Integer> plays = new HashMap<>();

    public static void start(int port, File dataDir) throws IOException {
        start(port, dataDir, Calendar.getInstance());
    }

    /** Starts with the data's dates resolved for the given day instead of today. */
    public static synchronized void start(int port, File dataDir, Calendar day) throws IOException {
        // dir and day must be set before the reads, because read opens files under dir and
        // resolves relative dates against day.
        dir = dataDir;
        GongGongServer.day = day;
        app = read("app.json").getAsJsonObject();
        school = read("school.json").getAsJsonObject();
        users = read("users.json").getAsJsonObject();
        cms = read("cms.json").getAsJsonObject();
        lists = read("lists.json").getAsJsonObject();
        radio = read("radio.json").getAsJsonObject();
        books = read("books.json").getAsJsonArray();
        docs = read("docs.json").getAsJsonArray();
        // Uploads and play counts from an earlier run are dropped, so each start begins from the
        // state of the data files.
        uploads.clear();
        plays.clear();
        // Bound to the loopback address only; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single handler takes every path, and handle routes by the path itself.
        server.createContext("/", GongGongServer::handle);
        server.start();
    }

    /** Not synchronized: HttpServer.stop waits for a request in hand, which needs the class lock. */
    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        // The defaults are port 18321 and the data directory relative to the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18321;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("GongGong replacement server on http://127.0.0.1:" + port + "/");
    }

    private static JsonElement read(String name) throws IOException {
        // Placeholders are replaced in the raw text before parsing, so the parser only ever sees
        // finished dates. A missing file makes start throw IOException.
        return new JsonParser().parse(relative(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)));
    }

    /** Writes each "@today±N" / "@month±M-DD" / "@week±N" (see the top comment) as the date it stands for. */
    private static String relative(String text) {
        // Group 1 is the kind, group 2 the optional slash, group 3 the signed count, and group 4
        // the day of the month. For "@month-1-03", group 3 is "-1" and group 4 is "03".
        Matcher m = Pattern.compile("@(today|month|week)(/?)([+-]\\d+)(?:-(\\d\\d))?").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Cloned so that each placeholder starts from the start day and day itself never
            // moves.
            Calendar c = (Calendar) day.clone();
            if (m.group(1).equals("today")) {
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
            } else if (m.group(1).equals("week")) {
                // Calendar numbers Sunday 1 to Saturday 7, so (d + 5) % 7 counts the days since
                // Monday: Monday (2) gives 0, Sunday (1) gives 6 and Saturday (7) gives 5.
                int sinceMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // Example: "@week-14" on a Wednesday (sinceMonday 2) moves 7 * -14 - 2 = -100
                // days, which lands on the Monday 14 weeks earlier.
                c.add(Calendar.DAY_OF_MONTH, 7 * Integer.parseInt(m.group(3)) - sinceMonday);
            } else {
                // The month form needs group 4: without "-DD", parseInt gets null and start fails
                // with NumberFormatException. Example: "@month-1-03" from 20 May goes to 1 May,
                // then 1 April, then 3 April.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, Integer.parseInt(m.group(3)));
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(4)));
            }
            // The slash captured in group 2 selects the yyyy/MM/dd form, so "@today/+4" and
            // "@today+4" name the same day in two spellings.
            m.appendReplacement(out, new SimpleDateFormat(m.group(2).isEmpty() ? "yyyy-MM-dd" : "yyyy/MM/dd", Locale.ROOT).format(c.getTime()));
        }
        // Copies the text after the last placeholder.
        m.appendTail(out);
        return out.toString();
    }

    private static void handle(HttpExchange ex) throws IOException {
        // The path without its leading slash, for example "app/loading". Query strings are not
        // part of it; parameters come only from the body.
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        // Data and in-memory state are read and changed only inside this block, so requests are
        // answered one at a time. Sending the response happens outside the lock.
        synchronized (GongGongServer.class) {
            if (path.startsWith("files/")) {
                out = file(path.substring(6));
                if (out == null) status = 404;
                // The content type follows the extension even when the file is missing and the
                // status is 404.
                type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                JsonObject answer;
                try {
                    // Any RuntimeException raised while answering, such as from a missing data
                    // member or a bad number, becomes a code 500 answer; the HTTP status stays
                    // 200.
                    answer = answer(path, form(ex.getRequestBody()));
                } catch (RuntimeException e) {
                    answer = err(500, "服务器内部错误：" + e);
                }
                String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
                // Only string values that begin with /files/ are touched, because the match
                // includes the opening quote.
                out = GSON.toJson(answer).replace("\"/files/", "\"" + host).getBytes(StandardCharsets.UTF_8);
            }
        }
        // A missing file is answered with an empty body.
        if (out == null) out = new byte[0];
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange reads a length of 0, used here for an empty body, as chunked encoding,
        // which then carries no data. A positive length is sent as an exact Content-Length.
        ex.sendResponseHeaders(status, out.length);
        // Closing the body stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> p = new HashMap<>();
        // The body is parsed as application/x-www-form-urlencoded: pairs are split on &, and names
        // and values are URL-decoded as UTF-8, so + becomes a space.
        for (String pair : buf.toString("UTF-8").split("&")) {
            int i = pair.indexOf('=');
            // A pair with no = or with an empty name is dropped, and a repeated name keeps its
            // last value. An empty body gives an empty map.
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    /** Uploaded avatars first, then the data directory's files; an audio file served counts as a play. */
    private static byte[] file(String name) throws IOException {
        if (uploads.containsKey(name)) return uploads.get(name);
        File f = new File(new File(dir, "files"), name);
        // A name containing .. is answered like a missing file, with null and then 404.
        if (name.contains("..") || !f.isFile()) return null;
        // The key takes the same form as a program's audio src, so show can add these plays to
        // total_play.
        if (name.startsWith("audio/")) plays.merge("/files/" + name, 1, Integer::sum);
        return Files.readAllBytes(f.toPath());
    }

    private static JsonObject answer(String path, Map<String, String> p) {
        // Paths in this first switch need no token. Every other path falls through to the token
        // check below.
        String sid = p.getOrDefault("sid", "");
        switch (path) {
            case "app/loading": return ok(active(app.getAsJsonArray("loading")));
            case "app/theme": return ok(active(app.getAsJsonArray("theme")));
            case "app/update": return ok(app.get("update"));
            case "app/notice": return ok(active(app.getAsJsonArray("notice")));
            case "app/news": return ok(active(app.getAsJsonArray("news")));
            case "find/focus": return ok(app.get("focus"));
            case "find/subscribe": return ok(app.get("subscribe"));
            case "timer/official": return ok(app.get("official_timer"));
            case "library/search": return ok(searchBooks(p.getOrDefault("keyword", "").trim()));
            case "library/detail": return ok(holdings(p.getOrDefault("url", "")));
            case "doc/home": return docHome();
            case "doc/search": return docSearch(p.getOrDefault("type", "all"), p.getOrDefault("keyword", ""), num(p.get("page"), 1));
            // The category names an array in cms.json; an unknown category gives null, which page
            // turns into an empty page. When addition is sent, only items with an equal addition
            // are kept. checkID is the offset to continue from, and count is the page size.
            case "cms/list": return page(filter(cms.getAsJsonArray(p.getOrDefault("category", "")), "addition", p.getOrDefault("addition", "")),
                    num(p.get("checkID"), 0), num(p.get("count"), 20));
            case "notice/elective": return page(lists.getAsJsonArray("elective"), num(p.get("checkID"), 0), 15);
            case "notice/movie": return page(lists.getAsJsonArray("movie"), num(p.get("checkID"), 0), 10);
            case "guide/courier": return page(lists.getAsJsonArray("couriers"), num(p.get("checkID"), 0), 20);
            case "guide/places": return page(places(p.getOrDefault("query", "")), num(p.get("checkID"), 0), 20);
            case "market/goods": {
                // The market pages by a 0-based page number, so page 2 starts at offset 40. The
                // checkID that page adds is removed from this answer.
                JsonObject a = page(lists.getAsJsonArray("goods"), num(p.get("page"), 0) * 20, 20);
                a.remove("checkID");
                return a;
            }
            case "radio/all": return ok(radioAll());
            case "radio/lyrics": {
                JsonObject prog = program(p.get("id"));
                return prog == null ? err(2, "没有这个节目") : ok(prog.get("lyrics"));
            }
            case "user/login": {
                JsonObject u = user(sid);
                // The checks run in order: password, then a block entry in the user's record,
                // which answers with its own code and message, then an unbound account (code 9). A
                // token is issued only after all three pass.
                if (!passwordOk(u, p.get("password"))) return err(1, "学号或密码错误");
                if (u.has("block")) return err(u.getAsJsonObject("block").get("code").getAsInt(), u.getAsJsonObject("block").get("msg").getAsString());
                if (!u.get("bound").getAsBoolean()) return err(9, "请先绑定图书馆和校园卡账号");
                JsonObject a = ok(userInfo(u));
                a.addProperty("token", token(u));
                return a;
            }
            case "user/bind": {
                JsonObject u = user(sid);
                if (!passwordOk(u, p.get("password"))) return err(1, "学号或密码错误");
                // Binding needs the password plus a non-empty library password and phone. ecard is
                // optional and is written only when sent.
                if (p.getOrDefault("library", "").isEmpty() || p.getOrDefault("phone", "").isEmpty()) return err(2, "请填写图书馆密码和手机号");
                for (String k : new String[]{"library", "ecard", "phone"}) if (p.containsKey(k)) u.addProperty(k, p.get(k));
                u.addProperty("bound", true);
                return ok(JsonNull.INSTANCE);
            }
        }
        JsonObject me = user(sid);
        // Every path below needs the token that token computes from the stored sid and password.
        // An unknown sid fails the same way as a wrong token.
        if (me == null || !token(me).equals(p.get("token"))) return err(1, "登录已失效，请重新登录");
        // The student's school record, or an empty object when school.json has none, so the cases
        // below can read it without null checks.
        JsonObject mine = school.getAsJsonObject("school").has(sid) ? school.getAsJsonObject("school").getAsJsonObject(sid) : new JsonObject();
        switch (path) {
            case "user/verify": return ok(me.get("nickname"));
            case "user/profile": {
                // nickname is always overwritten, with an empty value when none is sent. img
                // changes only when sent.
                me.addProperty("nickname", p.getOrDefault("nickname", ""));
                if (!p.getOrDefault("img", "").isEmpty()) {
                    // Numbered by the count of all uploads so far: when two are stored, the next
                    // is avatar/<sid>-3.png. Invalid Base64 throws and is answered with 500.
                    String name = "avatar/" + sid + "-" + (uploads.size() + 1) + ".png";
                    uploads.put(name, Base64.getDecoder().decode(p.get("img")));
                    me.addProperty("img", "/files/" + name);
                }
                return ok(userInfo(me));
            }
            case "user/upload": {
                // The value is stored as the string sent and echoed back.
                me.addProperty(FIELDS[num(p.get("type"), -1)], p.getOrDefault("value", ""));
                return ok(me.get(FIELDS[num(p.get("type"), -1)]));
            }
            case "user/sync": {
                JsonArray stored = new JsonArray();
                // Each type_t present is stored, and the answer lists the stored t values: sending
                // type_0 and type_2 gives [0,2].
                for (int t = 0; t < FIELDS.length; t++) {
                    if (!p.containsKey("type_" + t)) continue;
                    me.addProperty(FIELDS[t], p.get("type_" + t));
                    stored.add(t);
                }
                return ok(stored);
            }
            case "course/table": {
                JsonObject a = ok(mine.has("timetable") ? mine.get("timetable") : new JsonObject());
                JsonObject week = new JsonObject();
                // first_week_monday is sent apart from the table, under week, whether or not the
                // student has a timetable.
                week.add("first_week_monday", school.get("first_week_monday"));
                a.add("week", week);
                return a;
            }
            case "course/follow": return ok(follows(me));
            case "course/check": {
                // status is 1 only when the target exists, has a non-empty share code equal to the
                // code sent, and has shared a timetable; otherwise it is 0.
                JsonObject t = user(p.getOrDefault("target", "")), d = new JsonObject();
                d.addProperty("status", t != null && !str(t, "course_share_code").isEmpty() && str(t, "course_share_code").equals(p.get("code"))
                        && !str(t, "shared_course").isEmpty() ? 1 : 0);
                return ok(d);
            }
            // Stored as the raw string. follows later parses it as a JSON array of {sid, code}
            // objects.
            case "course/setfollow": me.addProperty("course_follow", p.getOrDefault("value", "")); return ok(me.get("course_follow"));
            case "course/share": {
                me.addProperty("course_share_code", p.getOrDefault("code", ""));
                me.addProperty("shared_course", p.getOrDefault("value", ""));
                return ok(me.get("course_share_code"));
            }
            // A grades_unconfirmed member, whatever its value, withholds every grade with code 5.
            case "grade": return mine.has("grades_unconfirmed") ? err(5, "成绩尚未确认") : ok(grades(sid, mine));
            case "timer/exam": return ok(mine.has("exams") ? mine.get("exams") : new JsonArray());
            case "ecard/info": {
                JsonObject card = mine.has("ecard") ? mine.getAsJsonObject("ecard") : null, d = new JsonObject();
                if (card == null) return err(2, "没有校园卡信息");
                // The balance is the opening amount plus each bill's signed amount. Opening 100
                // with bills -12.5 and +50 gives 137.50.
                double balance = Double.parseDouble(card.get("opening").getAsString());
                for (JsonElement b : card.getAsJsonArray("bills")) balance += Double.parseDouble(b.getAsJsonObject().get("amount").getAsString());
                d.addProperty("balance", String.format(Locale.ROOT, "%.2f", balance));
                d.add("unclaimed", card.get("unclaimed"));
                d.add("status", card.get("status"));
                JsonObject a = ok(d);
                a.add("card_id", card.get("card_id"));
                return a;
            }
            case "ecard/bills": return ok(bills(mine, p.get("start"), p.get("end")));
            case "library/me": return ok(library(mine, me));
            // There is no break, so after storing, this case runs on into library/sms. A status
            // that is not a number is stored as 0.
            case "library/sms/set": me.addProperty("sms", num(p.get("status"), 0)); // answers the new status
            case "library/sms": {
                JsonObject a = ok(JsonNull.INSTANCE);
                a.add("status", me.get("sms"));
                return a;
            }
            case "library/renew": return renew(mine, p.get("book_id"), p.get("library_id"));
            case "radio/like":
            case "radio/unlike": {
                if (program(p.get("id")) == null) return err(2, "没有这个节目");
                // Removing first means a program is never listed twice, and unliking one that was
                // never liked changes nothing. Only ids stored as numbers equal this primitive.
                JsonPrimitive id = new JsonPrimitive(num(p.get("id"), 0));
                JsonArray liked = me.getAsJsonArray("liked");
                liked.remove(id);
                if (path.equals("radio/like")) liked.add(id);
                return ok(radioLikes(me));
            }
        }
        // An unknown path gets code 404 inside a normal HTTP 200 answer.
        return err(404, "没有这个接口：" + path);
    }

    // ---- answers ----
    private static JsonObject ok(JsonElement data) {
        JsonObject a = new JsonObject();
        a.addProperty("code", 0);
        a.addProperty("msg", "ok");
        a.add("data", data);
        return a;
    }

    private static JsonObject err(int code, String msg) {
        JsonObject a = new JsonObject();
        a.addProperty("code", code);
        a.addProperty("msg", msg);
        a.add("data", JsonNull.INSTANCE);
        return a;
    }

    /** A page of items from offset on; checkID is where the next page starts. */
    private static JsonObject page(JsonArray items, int offset, int size) {
        JsonArray part = new JsonArray();
        // An offset below 0 counts as 0. The loop stops at the end of the items or after size
        // items, and a null array gives an empty page.
        for (int i = Math.max(offset, 0); items != null && i < items.size() && part.size() < size; i++) part.add(items.get(i));
        JsonObject a = ok(part);
        // Example: offset 20, size 20, with 7 items left, gives those 7 items and checkID "27".
        // Past the end, checkID stays equal to the offset.
        a.addProperty("checkID", String.valueOf(Math.max(offset, 0) + part.size()));
        return a;
    }

    private static JsonArray filter(JsonArray items, String key, String value) {
        // With no value or no array, the items come back unfiltered.
        if (items == null || value.isEmpty()) return items;
        JsonArray out = new JsonArray();
        for (JsonElement e : items) if (str(e.getAsJsonObject(), key).equals(value)) out.add(e);
        return out;
    }

    /** Entries whose starttime..endtime window holds now. */
    private static JsonArray active(JsonArray items) {
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement e : items) {
            Date s = date(str(e.getAsJsonObject(), "starttime")), t = date(str(e.getAsJsonObject(), "endtime"));
            // Both ends must parse and both are exclusive, so an entry without dates is never
            // active. now is the clock at request time, not the start day.
            if (s != null && t != null && s.getTime() < now && now < t.getTime()) out.add(e);
        }
        return out;
    }

    // ---- users ----
    private static JsonObject user(String sid) {
        // The first user whose sid matches.
        for (JsonElement e : users.getAsJsonArray("users")) if (str(e.getAsJsonObject(), "sid").equals(sid)) return e.getAsJsonObject();
        return null;
    }

    /** The app sends the password Base64-encoded, as AppUtils.encodePassword stores it. */
    private static boolean passwordOk(JsonObject u, String sent) {
        try {
            // The stored password is compared as plain text with the decoded value sent. Malformed
            // Base64 fails the check instead of throwing.
            return u != null && sent != null && str(u, "password").equals(new String(Base64.getDecoder().decode(sent), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Valid until the password changes. */
    private static String token(JsonObject u) {
        try {
            // SHA-256 over sid, password and token_secret, joined by newlines. The first 16 bytes
            // are written as 32 hex digits, so the token also changes when the secret does.
            byte[] h = MessageDigest.getInstance("SHA-256").digest((str(u, "sid") + "\n" + str(u, "password") + "\n"
                    + users.get("token_secret").getAsString()).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 16; i++) s.append(String.format("%02x", h[i]));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject userInfo(JsonObject u) {
        JsonObject d = new JsonObject();
        // Members missing from the record are sent as null, because JsonObject.add stores a null
        // as JsonNull and serializeNulls writes it.
        for (String k : new String[]{"nickname", "img", "sex", "course", "timer", "subscribe", "course_follow", "course_share_code", "setting"}) d.add(k, u.get(k));
        d.add("radio", radioLikes(u));
        return d;
    }

    /** The followed timetables: each {sid, code} pair whose code is still the student's share code. */
    private static JsonArray follows(JsonObject me) {
        JsonArray out = new JsonArray();
        String follow = str(me, "course_follow");
        if (follow.isEmpty()) return out;
        for (JsonElement e : new JsonParser().parse(follow).getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject(), t = user(str(f, "sid"));
            // A follow is dropped when the student is unknown, has shared nothing, or has changed
            // the share code since.
            if (t == null || str(t, "shared_course").isEmpty() || !str(t, "course_share_code").equals(str(f, "code"))) continue;
            JsonObject item = new JsonObject();
            for (String k : new String[]{"sid", "nickname", "img"}) item.add(k, t.get(k));
            item.add("course", t.get("shared_course"));
            // modify carries the followed student's own course value next to the shared timetable.
            item.add("modify", t.get("course"));
            out.add(item);
        }
        return out;
    }

    // ---- grades: GPA and ranks computed from the reports of all students ----
    private static JsonObject grades(String sid, JsonObject mine) {
        JsonArray report = mine.has("grades") ? mine.getAsJsonArray("grades") : new JsonArray();
        int terms = 0;
        // terms is the highest term number in the report. rank then gets terms + 1 entries, and
        // entry 0 covers all terms.
        for (JsonElement g : report) terms = Math.max(terms, num(str(g.getAsJsonObject(), "term"), 0));
        JsonArray rank = new JsonArray();
        for (int term = 0; term <= terms; term++) {
            double[] own = gpa(report, term);
            int classRank = 1, majorRank = 1;
            for (Map.Entry<String, JsonElement> other : school.getAsJsonObject("school").entrySet()) {
                JsonObject o = other.getValue().getAsJsonObject();
                // A rank is 1 plus the count of other students in the same class (or major) with a
                // strictly higher GPA for that term, so tied students share a rank.
                if (other.getKey().equals(sid) || !o.has("grades") || gpa(o.getAsJsonArray("grades"), term)[0] <= own[0]) continue;
                if (str(o, "class").equals(str(mine, "class"))) classRank++;
                if (str(o, "major").equals(str(mine, "major"))) majorRank++;
            }
            JsonObject r = new JsonObject();
            r.addProperty("gpa", String.format(Locale.ROOT, "%.2f", own[0]));
            r.addProperty("average_grade", String.format(Locale.ROOT, "%.2f", own[1]));
            r.addProperty("gpa_class_rank", String.valueOf(classRank));
            r.addProperty("gpa_major_rank", String.valueOf(majorRank));
            rank.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("report", report);
        d.add("rank", rank);
        return d;
    }

    /** {gpa, credit-weighted average} of one term (0: all terms); 90+ gives 4.0, 60 gives 1.0, below 60 nothing. */
    private static double[] gpa(JsonArray report, int term) {
        double credits = 0, points = 0, scores = 0;
        for (JsonElement e : report) {
            JsonObject g = e.getAsJsonObject();
            if (term != 0 && num(str(g, "term"), 0) != term) continue;
            double credit = Double.parseDouble(str(g, "credit")), score = Double.parseDouble(str(g, "comp_grade"));
            credits += credit;
            scores += credit * score;
            // Points are (score - 50) / 10 capped at 4. A 4-credit 85 (3.5) and a 2-credit 55 (0)
            // give a GPA of 14 / 6 = 2.33 and an average of (340 + 110) / 6 = 75.00.
            points += credit * (score < 60 ? 0 : Math.min(4.0, (score - 50) / 10.0));
        }
        // No credits in the term gives zeros instead of a division by zero.
        return credits == 0 ? new double[]{0, 0} : new double[]{points / credits, scores / credits};
    }

    // ---- e-card ----
    private static JsonArray bills(JsonObject mine, String start, String end) {
        JsonArray out = new JsonArray();
        if (!mine.has("ecard")) return out;
        Date from = date(start), to = date(end);
        // An end given as a bare date covers that whole day: adding a day less 1 ms moves it to
        // 23:59:59.999. A missing start or end leaves that side open.
        if (to != null && end.trim().length() <= 10) to = new Date(to.getTime() + 86400000L - 1);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : mine.getAsJsonObject("ecard").getAsJsonArray("bills")) {
            Date d = date(str(e.getAsJsonObject(), "date"));
            if (d != null && (from == null || !d.before(from)) && (to == null || !d.after(to))) found.add(e.getAsJsonObject());
        }
        // Newest first, comparing the date strings as text.
        found.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        for (JsonObject o : found) out.add(o);
        return out;
    }

    // ---- library ----
    private static JsonObject library(JsonObject mine, JsonObject me) {
        JsonObject lib = mine.has("library") ? mine.getAsJsonObject("library") : new JsonObject(), d = new JsonObject();
        JsonArray list = lib.has("list") ? lib.getAsJsonArray("list") : new JsonArray();
        double debt = 0;
        for (JsonElement e : list) {
            Date due = date(str(e.getAsJsonObject(), "deadline"));
            // The fine is 0.1 per whole day past the deadline, counted from the current clock: 25
            // hours late counts 1 day, which is 0.10.
            if (due != null && due.getTime() < System.currentTimeMillis()) debt += 0.1 * ((System.currentTimeMillis() - due.getTime()) / 86400000L);
        }
        JsonObject info = new JsonObject();
        if (lib.has("info")) {
            // A copy, so the debt added below does not stay in the school data.
            info = lib.getAsJsonObject("info").deepCopy();
        } else { // a student without a library record: a card from the user's record, valid for four years
            // The first four digits of the sid are taken as the entry year: sid 2021… gives a card
            // valid from 2021/09/01 to 2025/07/01. A shorter or non-numeric sid throws, which is
            // answered with 500.
            int year = Integer.parseInt(str(me, "sid").substring(0, 4));
            info.addProperty("name", str(me, "nickname"));
            info.addProperty("sex", str(me, "sex"));
            info.addProperty("valid_date_start", year + "/09/01");
            info.addProperty("valid_date_end", (year + 4) + "/07/01");
        }
        info.addProperty("debt", String.format(Locale.ROOT, "%.2f", debt));
        d.add("list", list);
        d.add("info", info);
        return d;
    }

    /** A renewal moves the due date 30 days on, once per loan. */
    private static JsonObject renew(JsonObject mine, String bookId, String libraryId) {
        JsonArray list = mine.has("library") ? mine.getAsJsonObject("library").getAsJsonArray("list") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject b = e.getAsJsonObject();
            if (!str(b, "book_id").equals(bookId) || !str(b, "library_id").equals(libraryId)) continue;
            // A loan whose status already contains 续借 is refused. Because a successful renewal
            // writes 续借, this check is what holds each loan to one renewal.
            if (str(b, "status").contains("续借")) return err(2, "这本书已经续借过了");
            Calendar c = Calendar.getInstance();
            // The new date counts from the current deadline, not from today. A deadline that does
            // not parse gives null here, and the exception that follows is answered with 500.
            c.setTime(date(str(b, "deadline")));
            c.add(Calendar.DAY_OF_MONTH, 30);
            // The new deadline and status are written into the school data itself, so later
            // library/me and library/detail answers show them.
            b.addProperty("deadline", new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(c.getTime()));
            b.addProperty("status", "续借");
            return ok(b);
        }
        return err(3, "没有找到这本借阅的书");
    }

    private static JsonArray searchBooks(String keyword) {
        JsonArray out = new JsonArray();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            // A plain substring match over name, author and publisher joined by spaces. An empty
            // keyword lists every book.
            if (keyword.isEmpty() || (str(b, "name") + " " + str(b, "author") + " " + str(b, "publisher")).contains(keyword)) {
                JsonObject r = new JsonObject();
                for (String k : new String[]{"name", "author", "publisher"}) r.add(k, b.get(k));
                r.addProperty("url", "book/" + str(b, "id"));
                out.add(r);
            }
        }
        return out;
    }

    /** The copies of a book; a copy someone has borrowed shows its due date. */
    private static JsonObject holdings(String url) {
        JsonArray rest = new JsonArray();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            if (!url.equals("book/" + str(b, "id"))) continue;
            for (JsonElement c : b.getAsJsonArray("copies")) {
                JsonObject copy = c.getAsJsonObject(), r = new JsonObject();
                String due = "";
                // A copy counts as lent when any student's loan list holds the same book_id and
                // library_id. If there are several, the last one found gives the date.
                for (Map.Entry<String, JsonElement> s : school.getAsJsonObject("school").entrySet()) {
                    JsonObject lib = s.getValue().getAsJsonObject().getAsJsonObject("library");
                    for (JsonElement l : lib == null ? new JsonArray() : lib.getAsJsonArray("list")) {
                        if (str(l.getAsJsonObject(), "book_id").equals(str(b, "id")) && str(l.getAsJsonObject(), "library_id").equals(str(copy, "library_id"))) {
                            due = str(l.getAsJsonObject(), "deadline");
                        }
                    }
                }
                r.add("callNumbers", copy.get("callNumbers"));
                r.add("location", copy.get("location"));
                r.addProperty("endTime", due);
                r.addProperty("status", due.isEmpty() ? "可借" : "借出");
                rest.add(r);
            }
        }
        JsonObject d = new JsonObject();
        d.add("restbooks", rest);
        return d;
    }

    // ---- documents ----
    private static JsonObject docHome() {
        JsonObject d = new JsonObject();
        d.add("new_file_list", top(docs, "up_date", 5));
        d.add("month_list", top(docs, "down_times", 5));
        return ok(d);
    }

    private static JsonArray top(JsonArray items, String key, int n) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : items) all.add(e.getAsJsonObject());
        // Sorted descending by the value's number. A value that is not a whole number throws
        // NumberFormatException.
        all.sort((a, b) -> Long.compare(Long.parseLong(str(b, key)), Long.parseLong(str(a, key))));
        JsonArray out = new JsonArray();
        for (int i = 0; i < n && i < all.size(); i++) out.add(all.get(i));
        return out;
    }

    /** Five documents a page; the keyword is marked with <em> in the names. */
    private static JsonObject docSearch(String type, String keyword, int page) {
        JsonArray found = new JsonArray();
        for (JsonElement e : docs) {
            JsonObject f = e.getAsJsonObject();
            // An empty type or "all" matches every extension; any other type is compared ignoring
            // case.
            if (!type.isEmpty() && !type.equals("all") && !str(f, "extension").equalsIgnoreCase(type)) continue;
            if (!(str(f, "fname") + " " + str(f, "intro")).contains(keyword)) continue;
            JsonObject r = f.deepCopy();
            // Every occurrence of the keyword in fname is wrapped. intro is searched but not
            // marked.
            if (!keyword.isEmpty()) r.addProperty("fname", str(f, "fname").replace(keyword, "<em>" + keyword + "</em>"));
            found.add(r);
        }
        // Page 1 starts at offset 0. pages rounds up, so 11 documents give 3 pages and page 3
        // holds one.
        JsonObject d = page(found, (page - 1) * 5, 5).deepCopy(), out = new JsonObject();
        out.add("list", d.get("data"));
        out.addProperty("count", found.size());
        out.addProperty("pages", (found.size() + 4) / 5);
        return ok(out);
    }

    private static JsonArray places(String query) {
        if (query.isEmpty()) return lists.getAsJsonArray("places");
        // The query is a JSON object. A place matches when its title contains the query's title or
        // its address contains the query's address.
        JsonObject q = new JsonParser().parse(query).getAsJsonObject();
        JsonArray out = new JsonArray();
        for (JsonElement e : lists.getAsJsonArray("places")) {
            JsonObject pl = e.getAsJsonObject();
            if (str(pl, "title").contains(str(q, "title")) || str(pl, "address").contains(str(q, "address"))) out.add(pl);
        }
        return out;
    }

    // ---- radio ----
    private static JsonObject program(String id) {
        for (JsonElement e : radio.getAsJsonArray("programs")) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** A program as the app reads it, its play count including the plays served here. */
    private static JsonObject show(JsonObject prog) {
        // A copy without season and lyrics; lyrics are served only by radio/lyrics.
        JsonObject p = prog.deepCopy();
        p.remove("season");
        p.remove("lyrics");
        String src = p.getAsJsonObject("audio").get("src").getAsString();
        // The total is the data's total_play plus the plays counted since this start.
        p.addProperty("total_play", String.valueOf(num(str(prog, "total_play"), 0) + plays.getOrDefault(src, 0)));
        return p;
    }

    private static JsonObject radioAll() {
        JsonObject d = new JsonObject();
        JsonArray seasons = new JsonArray(), activities = new JsonArray(), all = new JsonArray();
        for (JsonElement s : radio.getAsJsonArray("seasons")) {
            JsonObject season = s.getAsJsonObject().deepCopy();
            JsonArray progs = new JsonArray();
            // Each program goes under the season whose id equals its season member.
            for (JsonElement e : radio.getAsJsonArray("programs")) if (str(e.getAsJsonObject(), "season").equals(str(season, "id"))) progs.add(show(e.getAsJsonObject()));
            season.add("programs", progs);
            seasons.add(season);
        }
        for (JsonElement a : radio.getAsJsonArray("activities")) {
            JsonObject act = a.getAsJsonObject().deepCopy();
            JsonArray progs = new JsonArray();
            for (JsonElement id : a.getAsJsonObject().getAsJsonArray("programs")) progs.add(show(program(id.getAsString())));
            act.add("programs", progs);
            activities.add(act);
        }
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : radio.getAsJsonArray("programs")) sorted.add(show(e.getAsJsonObject()));
        // Newest first, comparing the updated_at strings.
        sorted.sort((a, b) -> str(b, "updated_at").compareTo(str(a, "updated_at")));
        for (JsonObject o : sorted) all.add(o);
        d.add("seasons", seasons);
        d.add("activities", activities);
        d.add("authors", radio.get("authors"));
        d.add("all", all);
        return d;
    }

    /** The user's likes as the string user info carries: {"liked":[program…]}. */
    private static JsonPrimitive radioLikes(JsonObject u) {
        JsonArray liked = new JsonArray();
        // Likes whose program no longer exists are skipped.
        for (JsonElement id : u.getAsJsonArray("liked")) {
            JsonObject prog = program(id.getAsString());
            if (prog != null) liked.add(show(prog));
        }
        JsonObject r = new JsonObject();
        r.add("liked", liked);
        // Returned as a JSON string rather than an object, so the radio member of the user info is
        // text that holds JSON.
        return new JsonPrimitive(GSON.toJson(r));
    }

    // ---- helpers ----
    private static String str(JsonObject o, String key) {
        // A null object, a missing key and a JSON null all give "", so callers can compare the
        // result without null checks.
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int num(String s, int fallback) {
        // A null input (through trim) and a non-number both give the fallback.
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Dates as the data and the app write them: yyyy-MM-dd or yyyy/MM/dd, with or without a time, or epoch millis. */
    private static Date date(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        // Eleven or more digits are read as epoch millis; shorter all-digit strings match no
        // format and give null.
        if (s.matches("\\d{11,}")) return new Date(Long.parseLong(s));
        // Slashes become dashes, so yyyy/MM/dd and yyyy-MM-dd parse with the same formats.
        String t = s.replace('/', '-');
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.ROOT);
                fmt.setLenient(false);
                // The format is chosen by length, so "2024-05-01 09:00" uses yyyy-MM-dd HH:mm.
                // Non-lenient parsing rejects parts out of range, such as month 13. A date with a
                // one-digit month fits no length and gives null.
                if (t.length() == f.length()) return fmt.parse(t);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
