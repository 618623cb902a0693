package com.soldelix.gonggong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import gonggong.server.GongGongServer;

import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * For the course, timer and notice tests: the replacement server at the app's address, and a user
 * logged in there as the Login screen leaves one (credentials stored, login answered, bound).
 */
public class LoggedInUser {
    public static GongGong logIn(String sid, String password) throws Exception {
        GongGong app = (GongGong) RuntimeEnvironment.getApplication();
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));
        app.settings.setUsername(sid);
        app.settings.setPassword(AppUtils.encodePassword(password));
        await(new Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
        app.settings.setBind(true);
        return app;
    }

    public interface Call {
        void run(GongGongApi api, ResponseHandler h);
    }

    public interface DataEdit {
        void edit(JSONObject data) throws Exception;
    }

    /** Copies the replacement server's data files to a new folder of tmp, edits one JSON file there, and returns the folder. */
    public static File serverDataWith(TemporaryFolder tmp, String name, DataEdit edit) throws Exception {
        File dir = tmp.newFolder();
        for (File f : new File("stubs/server/data").listFiles())
            if (f.isFile()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        File file = new File(dir, name);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        edit.edit(data);
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return dir;
    }

    /** Runs one GongGongApi request and returns its successful answer. */
    public static JSONObject await(Call call) throws Exception {
        final JSONObject[] answer = {null};
        call.run(new GongGongApi(RuntimeEnvironment.getApplication()), new ResponseHandler() {
            public void onSuccess(JSONObject object) { answer[0] = object; }
            public void onFailure(int step, int code, String content) { throw new AssertionError(code + " " + content); }
        });
        until(new Callable<Boolean>() {
            public Boolean call() { return answer[0] != null; }
        });
        return answer[0];
    }

    /**
     * Stops the replacement server once the app's requests in flight have answered and what their
     * handlers posted has run, so nothing of one test reaches the next.
     */
    public static void stopServer() throws Exception {
        awaitRequests();
        shadowOf(Looper.getMainLooper()).idle();
        GongGongServer.stop();
    }

    /** Waits until the app's requests in flight have answered. */
    public static void awaitRequests() throws Exception {
        java.lang.reflect.Field field = GongGongApi.class.getDeclaredField("client");
        field.setAccessible(true);
        final okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) field.get(null);
        until(new Callable<Boolean>() {
            public Boolean call() { return client.dispatcher().runningCallsCount() == 0; }
        });
    }

    /** Runs the main looper until the condition holds, or fails after 15 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }
}
