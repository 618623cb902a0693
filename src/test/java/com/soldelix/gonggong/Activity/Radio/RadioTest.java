/*
 * Runs the radio screens and the Radio service under Robolectric against a GongGongServer that
 * serves stubs/server/data on the port of the app's API base URL. setUp starts that server and the
 * service, and also records every media source the shadow player is given. Tests then build
 * activities with Robolectric controllers and poll with waitFor, which advances the paused main
 * looper and also sleeps in real time so the service's own threads can progress. Assertions read
 * the service's shared state object, files under external storage and the download path, and the
 * settings. tearDown detaches the state listeners, waits for the proxy socket and destroys the
 * service before calling LoggedInUser.stopServer().
 */
package com.soldelix.gonggong.Activity.Radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Service.Radio;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.RadioProgram;

import gonggong.server.GongGongServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The radio screens as the function button opens them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioTest {
    /**
     * Typed as GongGong so tests can reach its settings object, which the service and screens also
     * read.
     */
    private GongGong app;
    private ServiceController<Radio> service;
    private Radio radio;
    private ActivityController<Main> home;
    private Main main;
    /**
     * Filled by the media info provider in setUp; CopyOnWriteArrayList lets a waitFor condition
     * call contains on it while another thread may be adding to it.
     */
    private final java.util.List<DataSource> played = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (GongGong) RuntimeEnvironment.getApplication();
        // The port comes from R.string.api_base_url, so the app's API client talks to this server
        // without any other setup.
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), new File("stubs/server/data"));
        // the loading pulse repeats without end: frames run only as the clock moves (idle())
        ShadowChoreographer.setPaused(true);
        // Every source reports a 60000 ms duration and no preparation delay, so each prepared
        // program shows a total time of "01:00", which playFromAll and awaitNewPlayer wait for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // Only the wifi-only test turns this back on; with it on, a tapped program is refused
        // instead of loaded.
        app.settings.setRadioOnlyWifi(false);
        // Flags 0 and start id 1; the resumed-download test later sends a second command with
        // start id 2.
        service = Robolectric.buildService(Radio.class).create().startCommand(0, 1);
        radio = service.get();
    }

    @After
    public void tearDown() throws Exception {
        // The service's threads outlive the test. A late tick must not reach this test's screens:
        // in the next test frames are not paused yet, and their loading pulse would keep the main
        // looper busy without end.
        radio.state.progressListener = null;
        radio.state.downloadListener = null;
        // The proxy listens from a thread of its own. A service destroyed before that thread has
        // bound the port would leave it bound, and the next tests' proxies could not listen.
        java.lang.reflect.Field serverSocket = Radio.class.getDeclaredField("serverSocket");
        serverSocket.setAccessible(true);
        // Polls up to 500 times at 10 ms, about five seconds, for the field to be set; after that
        // the service is destroyed either way.
        for (int i = 0; i < 500 && serverSocket.get(radio) == null; i++) Thread.sleep(10);
        service.destroy();
        LoggedInUser.stopServer();
    }

    /**
     * Advances the main looper clock by 20 ms, running every task due in that window and, with the
     * choreographer paused, the frame callbacks that fall in it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Up to 500 rounds of 20 ms looper time plus 10 ms real sleep; the condition is checked once
     * more at the end, so a timeout shows up as an assertion failure rather than an exception.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void openHome() {
        // Granting both permissions before the activity is built keeps Main out of the
        // permission-request path, which two other tests cover.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(Main.class).setup();
        main = home.get();
    }

    /**
     * Depth-first search through each fragment and then its child fragment manager; returns the
     * first instance in that order, or null when none is attached anywhere.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Waits for the tab fragment to exist, looks it up again because the lambda's result is not
     * kept, then waits until the list has an adapter reporting at least one item.
     */
    private <T extends Fragment> AdapterView<?> list(Class<T> tab, int id) throws Exception {
        waitFor(() -> find(main.getSupportFragmentManager(), tab) != null);
        final AdapterView<?> list = (AdapterView<?>) find(main.getSupportFragmentManager(), tab).getView().findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Builds a new row view from the adapter and clicks it, so only a click listener that the
     * adapter sets on the row runs; the AdapterView's own item-click listener is not called this
     * way.
     */
    private static void tap(AdapterView<?> list, int position) {
        list.getAdapter().getView(position, null, (ViewGroup) list).performClick();
    }

    /** Taps a row of the all-programs tab and opens Play as the tap does. */
    private Play playFromAll(int position) throws Exception {
        // Main only records the Play intent, so the test checks the recorded component and then
        // builds Play itself.
        tap(list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List.class, R.id.radio_main_list), position);
        assertEquals(Play.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        final Play play = Robolectric.buildActivity(Play.class).setup().get();
        // "01:00" is the 60000 ms duration from the media info provider, shown once the service's
        // player is prepared.
        waitFor(() -> ((TextView) play.findViewById(R.id.radio_play_alltime)).getText().toString().equals("01:00"));
        return play;
    }

    /** Play's total time goes to 00:00 while the next program loads, then shows its length once prepared. */
    private static void awaitNewPlayer(final Play play) throws Exception {
        // Waiting for the reset first means a "01:00" still left over from the previous program
        // cannot satisfy the second wait.
        waitFor(() -> ((TextView) play.findViewById(R.id.radio_play_alltime)).getText().toString().equals("00:00"));
        waitFor(() -> ((TextView) play.findViewById(R.id.radio_play_alltime)).getText().toString().equals("01:00"));
    }

    private static File audioOf(RadioProgram program) {
        // The stub server keeps each audio file under the last path segment of the program's
        // audioSrc, so the expected bytes can be read straight from disk.
        return new File("stubs/server/data/files/audio", Uri.parse(program.audioSrc).getLastPathSegment());
    }

    private void login() throws Exception {
        // Credentials go into settings (the password through AppUtils.encodePassword) before
        // login, which reads them from there.
        app.settings.setUsername("2021001");
        app.settings.setPassword(com.soldelix.gonggong.AppUtils.encodePassword("gonggong123"));
        app.settings.setBind(true);
        // One-element array so the anonymous handler can set it; it holds "ok" on success or the
        // code and message on failure, so a failed assertion shows why.
        final String[] answer = {null};
        new GongGongApi(app).login(new ResponseHandler() {
            public void onSuccess(JSONObject o) { answer[0] = "ok"; }
            public void onFailure(int a, int b, String c) { answer[0] = b + " " + c; }
        });
        waitFor(() -> answer[0] != null);
        assertEquals("ok", answer[0]);
    }

    @Test
    public void homeAsksForStorageAndShowsTheTabsAndTheirButtons() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // With nothing granted, Main requests both storage permissions together in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Three page indicators while logged out; the likes test expects four after login.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.radio_slidingPageIndicator)).getChildCount());
        waitFor(() -> main.findViewById(R.id.radio_main_all) != null && main.findViewById(R.id.radio_main_all).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.radio_search).performClick();
        assertEquals(Search.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.radio_download).performClick();
        assertEquals(Download.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.radio_setting).performClick();
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seasonsAllProgramsAndAuthorsListTheirProgramsAndPullToRefreshReloads() throws Exception {
        openHome();
        // The stub data has four programs in the all list.
        assertEquals(4, list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List.class, R.id.radio_main_list).getAdapter().getCount());
        waitFor(() -> main.findViewById(R.id.radio_main_all).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.radio_season_spring).performClick();
        AdapterView<?> season = list(com.soldelix.gonggong.Activity.Radio.Fragment.List.class, R.id.radio_list_list);
        assertEquals("春", ((TextView) season.getRootView().findViewById(R.id.activity_header_fix_title)).getText().toString());
        // ListView.getCount includes header views, so these are subtracted to count program rows
        // only; the spring season has one.
        assertEquals(1, ((ListView) season).getCount() - ((ListView) season).getHeaderViewsCount());

        // Back returns from the season list to the tabs, and page 2 of the view pager is the
        // authors tab.
        main.onBackPressed();
        ((ViewPager) main.findViewById(R.id.radio_viewpager)).setCurrentItem(2);
        tap(list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.Author.class, R.id.radio_main_author), 0);
        final ListView author = (ListView) list(com.soldelix.gonggong.Activity.Radio.Fragment.Author.class, R.id.radio_author_list);
        // Waits for two program rows, since the author list can fill in after its adapter already
        // reports a header.
        waitFor(() -> author.getCount() - author.getHeaderViewsCount() == 2);
        assertEquals("小拱的节目", ((TextView) find(main.getSupportFragmentManager(), com.soldelix.gonggong.Activity.Radio.Fragment.Author.class)
                .getView().findViewById(R.id.activity_header_fix_title)).getText().toString());

        // Storing an empty DATA_RADIO value and refreshing: the wait only ends once the refresh
        // has fetched the data again and stored it.
        app.settings.saveTimedValue(R.string.DATA_RADIO, "");
        find(main.getSupportFragmentManager(), com.soldelix.gonggong.Activity.Radio.Fragment.Author.class).onRefresh();
        waitFor(() -> !app.settings.getSettingValue(R.string.DATA_RADIO).isEmpty());
    }

    /** Sends a request with the given extra header lines to the local proxy, and reads the whole answer. */
    private static String proxyAnswer(java.net.Socket socket, String headers) throws Exception {
        // A ten-second read timeout makes a proxy that never closes the connection fail the read
        // instead of hanging the test.
        socket.setSoTimeout(10000);
        // The blank line after the headers ends the request, so each extra header line must end in
        // CRLF itself.
        socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "\r\n").getBytes());
        java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the proxy closes the connection, so the answer holds the status line,
        // headers and body.
        for (int n; (n = socket.getInputStream().read(buffer)) != -1; ) answer.write(buffer, 0, n);
        // ISO-8859-1 maps each byte to exactly one char, so the body can be compared with the
        // audio decoded the same way, byte for byte.
        return answer.toString("ISO-8859-1");
    }

    @Test
    public void aTappedProgramIsCachedPlayedThroughTheLocalProxyAndShownInTheMiniPlayer() throws Exception {
        openHome();
        tap(list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List.class, R.id.radio_main_list), 1);
        // The test takes the service queue in the same order as the all list, so tapped row 1 is
        // programs.get(1).
        final RadioProgram program = radio.state.programs.get(1);
        final byte[] audio = java.nio.file.Files.readAllBytes(audioOf(program).toPath());
        final File cache = new File(Environment.getExternalStorageDirectory(), "GongGong/RadioCache/" + program.id + ".temp");
        // The cache file is named after the program id with ".temp" and counts as complete once
        // its length equals the stub file's.
        waitFor(() -> cache.length() == audio.length);
        waitFor(() -> program.title.equals(((TextView) main.findViewById(R.id.radio_player_title)).getText().toString()));
        assertTrue(radio.state.isPlaying);

        // 52312 is the local proxy port; with no Range header a 200 with the whole file is
        // expected.
        String text = proxyAnswer(new java.net.Socket("127.0.0.1", 52312), "");
        assertTrue(text.startsWith("HTTP/1.1 200 OK"));
        // The body starts after the first empty line, which ends the headers.
        assertEquals(new String(audio, "ISO-8859-1"), text.substring(text.indexOf("\r\n\r\n") + 4));
        main.findViewById(R.id.radio_player).performClick();
        assertEquals(Play.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLocalProxyAnswersARangeRequestThatArrivesLateWhileServingAnother() throws Exception {
        openHome();
        tap(list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List.class, R.id.radio_main_list), 1);
        final byte[] audio = java.nio.file.Files.readAllBytes(audioOf(radio.state.programs.get(1)).toPath());
        final File cache = new File(Environment.getExternalStorageDirectory(), "GongGong/RadioCache/" + radio.state.programs.get(1).id + ".temp");
        waitFor(() -> cache.length() == audio.length);

        // This connection is opened first but sends its request only after the second one has been
        // fully answered, so the proxy must not stay blocked on an idle connection while it serves
        // another.
        java.net.Socket late = new java.net.Socket("127.0.0.1", 52312);
        String other = proxyAnswer(new java.net.Socket("127.0.0.1", 52312), "Range: bytes=0-\r\n");
        assertTrue(other.startsWith("HTTP/1.1 206 Partial Content"));
        String answer = proxyAnswer(late, "Range: bytes=100-\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 206 Partial Content"));
        // For a file of 5000 bytes this expects "Content-Range: bytes 100-4999/5000" and a body of
        // the last 4900 bytes.
        assertTrue(answer.contains("Content-Range: bytes 100-" + (audio.length - 1) + "/" + audio.length + "\r\n"));
        assertEquals(new String(audio, 100, audio.length - 100, "ISO-8859-1"), answer.substring(answer.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void withWifiOnlyAndNoWifiAProgramIsRefusedAndItsLoaderEnds() throws Exception {
        // Set before Main opens, so the tap below is refused with the wifi notice toast.
        app.settings.setRadioOnlyWifi(true);
        openHome();
        tap(list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List.class, R.id.radio_main_list), 1);
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.radio_wifinotice)));
        // Scans every live thread's stack for a frame in Radio.loadAudio; the test passes only
        // once no thread is still inside it.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(Radio.class.getName()) && frame.getMethodName().equals("loadAudio"))));
    }

    /** The service's player, which no screen shows. */
    private android.media.MediaPlayer playerOf(Radio radio) throws Exception {
        // Read by reflection because the field is private and the player belongs to the service,
        // not to an activity.
        java.lang.reflect.Field player = Radio.class.getDeclaredField("player");
        player.setAccessible(true);
        return (android.media.MediaPlayer) player.get(radio);
    }

    @Test
    public void aFailedPlayerAndADestroyedServicesPlayerAndReceiversAreReleased() throws Exception {
        openHome();
        playFromAll(0);
        android.media.MediaPlayer failed = playerOf(radio);
        // The shadow's error listener runs the service's error handling; the failed player must
        // then be released, which the shadow reports as State.END.
        shadowOf(failed).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        // Taken again after the error, so destroy is checked against whichever player the service
        // holds at that point.
        android.media.MediaPlayer last = playerOf(radio);

        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
        // as the system restarts it
        service = Robolectric.buildService(Radio.class).create().startCommand(0, 1);
        radio = service.get();
        // Counts registered receivers whose class is nested in Radio; four are expected after one
        // instance was destroyed and a new one created.
        assertEquals(4, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(Radio.class.getName() + "$")).count());
    }

    @Test
    public void homeAsksAgainForStorageDeniedBefore() throws Exception {
        // With the rationale flag set for READ_EXTERNAL_STORAGE, Main shows the no-permission
        // toast and still requests both permissions again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        home = Robolectric.buildActivity(Main.class).setup();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.radio_nopermission)));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(home.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void playControlsMoveThroughTheQueueKeepTheModeAndGoOnAtTheEnd() throws Exception {
        openHome();
        Play play = playFromAll(0);
        // Next and previous change playingIndex at once, while the new player is prepared later,
        // hence awaitNewPlayer after each.
        play.findViewById(R.id.radio_play_next).performClick();
        assertEquals(1, radio.state.playingIndex);
        awaitNewPlayer(play);
        play.findViewById(R.id.radio_play_prev).performClick();
        assertEquals(0, radio.state.playingIndex);
        awaitNewPlayer(play);
        // Each round moves the looper 61 s, past the 60 s duration, so the shadow player completes
        // and the service starts the program at index 1.
        waitFor(() -> {   // the program plays to its end (60 s), then the next one starts
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return radio.state.playingIndex == 1;
        });

        // The click must store play mode 2, and the test then expects the player to be rebuilt.
        play.findViewById(R.id.radio_play_mode).performClick();
        assertEquals(2, app.settings.getRadioPlayMode());
        awaitNewPlayer(play);
        // While playing, the play button pauses.
        play.findViewById(R.id.radio_play_play).performClick();
        assertFalse(radio.state.isPlaying);

        play.findViewById(R.id.radio_play_currlist).performClick();
        ListView queue = (ListView) play.findViewById(R.id.radio_playlist_list);
        // Closing row 3 removes that program, taking the queue from four programs to three; row 2
        // is then clicked and must play at index 2.
        queue.getAdapter().getView(3, null, queue).findViewById(R.id.radio_playlist_list_close).performClick();
        assertEquals(3, radio.state.programs.size());
        queue.getAdapter().getView(2, null, queue).performClick();
        waitFor(() -> radio.state.playingIndex == 2 && radio.state.isPlaying);
    }

    @Test
    public void removingAQueueRowAboveThePlayingProgramKeepsThatProgramPlaying() throws Exception {
        openHome();
        Play play = playFromAll(2);
        RadioProgram playing = radio.state.programs.get(2);
        play.findViewById(R.id.radio_play_currlist).performClick();
        ListView queue = (ListView) play.findViewById(R.id.radio_playlist_list);
        queue.getAdapter().getView(0, null, queue).findViewById(R.id.radio_playlist_list_close).performClick();
        // With index 2 playing, removing row 0 shifts the index down to 1 while the same program
        // object stays the one playing.
        assertEquals(1, radio.state.playingIndex);
        assertEquals(playing, radio.state.programs.get(radio.state.playingIndex));
    }

    @Test
    public void aFirstPlayFetchedWholeEnablesPlaysSeekBar() throws Exception {
        openHome();
        final Play play = playFromAll(0);
        // The seek bar stays disabled until the first program has been fetched whole.
        waitFor(() -> play.findViewById(R.id.radio_play_seekbar).isEnabled());
    }

    @Test
    public void playShowsTheProgramsLyrics() throws Exception {
        openHome();
        final Play play = playFromAll(3);
        // Program 3 in the stub data has lyrics, so the no-lyrics view must be hidden.
        waitFor(() -> ((TextView) play.findViewById(R.id.radio_play_lyrics)).getText().toString().contains("主播：小拱"));
        assertEquals(View.GONE, play.findViewById(R.id.radio_play_nolyrics).getVisibility());
    }

    @Test
    public void aLikedProgramIsListedInLikesUntilDislikedThere() throws Exception {
        // Login comes before Main opens, so Main shows the fourth tab; page 3 is the likes tab.
        login();
        openHome();
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.radio_slidingPageIndicator)).getChildCount());
        Play play = playFromAll(0);
        final RadioProgram program = radio.state.programs.get(0);
        assertFalse(new GongGongApi(app).isRadioLiked(program.id));
        play.findViewById(R.id.radio_play_like).performClick();
        waitFor(() -> new GongGongApi(app).isRadioLiked(program.id));

        // Pause and resume run before the likes page is opened, so it shows the like made in Play.
        home.pause().resume();
        ((ViewPager) main.findViewById(R.id.radio_viewpager)).setCurrentItem(3);
        final ListView likes = (ListView) list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.Likes.class, R.id.radio_main_likes_list);
        // Two rows: one liked earlier in the stub data and the new one, which is the last row.
        waitFor(() -> likes.getCount() - likes.getHeaderViewsCount() == 2);   // with the one the user liked before
        View row = likes.getAdapter().getView(likes.getCount() - 1, null, likes);
        assertEquals(program.title, ((TextView) row.findViewById(R.id.radio_list_title)).getText().toString());
        // Dislike on that row must clear the like and drop the list to one program row.
        row.findViewById(R.id.radio_liked_dislike).performClick();
        waitFor(() -> !new GongGongApi(app).isRadioLiked(program.id) && likes.getCount() - likes.getHeaderViewsCount() == 1);
    }

    @Test
    public void searchKeepsProgramsHavingEveryKeywordInTitleOrAuthor() throws Exception {
        final Search search = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) search.findViewById(R.id.radio_search_key)).setText("湘大 小拱");
        search.findViewById(R.id.radio_search_button).performClick();
        final ListView results = (ListView) search.findViewById(R.id.radio_search_list);
        waitFor(() -> results.getCount() - results.getHeaderViewsCount() == 1);
        assertEquals("晚安，湘大", ((TextView) results.getAdapter().getView(results.getHeaderViewsCount(), null, results)
                .findViewById(R.id.radio_list_title)).getText().toString());
    }

    @Test
    public void theFirstRowOfASecondSearchPlaysItsOwnProgram() throws Exception {
        // Search is opened without Main, so the storage permissions are granted here for caching.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Search search = Robolectric.buildActivity(Search.class).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.radio_search_list);
        // Each pass searches one title and plays its first row; the second pass must play its own
        // program, not the first search's.
        for (final String title : new String[]{"晚安，湘大", "春天的图书馆"}) {
            ((EditText) search.findViewById(R.id.radio_search_key)).setText(title);
            search.findViewById(R.id.radio_search_button).performClick();
            waitFor(() -> results.getCount() - results.getHeaderViewsCount() == 1 && title.equals(((TextView) results.getAdapter()
                    .getView(results.getHeaderViewsCount(), null, results).findViewById(R.id.radio_list_title)).getText().toString()));
            results.getAdapter().getView(results.getHeaderViewsCount(), null, results).performClick();
            final RadioProgram program = radio.state.programs.get(radio.state.playingIndex);
            assertEquals(title, program.title);
            final File cache = new File(Environment.getExternalStorageDirectory(), "GongGong/RadioCache/" + program.id + ".temp");
            // The played program's cache file must reach the full length of its stub audio file.
            waitFor(() -> cache.length() == audioOf(program).length());
        }
    }

    @Test
    public void aDownloadIsSavedPlaysOfflineAndIsDeletedWithOrWithoutItsFile() throws Exception {
        openHome();
        Play play = playFromAll(0);
        // Downloads the current program, moves to the next and downloads that one too.
        play.findViewById(R.id.radio_play_download).performClick();
        play.findViewById(R.id.radio_play_next).performClick();
        play.findViewById(R.id.radio_play_download).performClick();
        final RadioProgram first = radio.state.programs.get(0), second = radio.state.programs.get(1);
        final File dir = new File(app.settings.getDownloadPath(), "GongGong/RadioDownload");
        // Downloads are named "<id>-<title>.mp3" under GongGong/RadioDownload in the download
        // path.
        final File firstFile = new File(dir, first.id + "-" + first.title + ".mp3"), secondFile = new File(dir, second.id + "-" + second.title + ".mp3");
        waitFor(() -> first.progressPercent == 100 && second.progressPercent == 100);
        assertArrayEquals(java.nio.file.Files.readAllBytes(audioOf(first).toPath()), java.nio.file.Files.readAllBytes(firstFile.toPath()));

        // With the server stopped and the cache cleared, playing from Download can only use the
        // saved file.
        GongGongServer.stop();
        app.settings.clearRadioCache();
        Download download = Robolectric.buildActivity(Download.class).setup().get();
        final ListView rows = (ListView) download.findViewById(R.id.radio_download_list);
        waitFor(() -> rows.getAdapter() != null && rows.getCount() == 2);
        rows.getAdapter().getView(1, null, rows).performClick();
        // Playing from Download sets the state title to "download" and plays the tapped program.
        assertEquals("download", radio.state.title);
        assertEquals(second.id, radio.state.programs.get(radio.state.playingIndex).id);
        // The shadow player must have been given the saved file's URI as its source.
        waitFor(() -> played.contains(DataSource.toDataSource(app, Uri.fromFile(secondFile))));

        // Negative first removes the first entry but keeps its file; the second entry then becomes
        // row 0, and positive removes it together with its file, leaving an empty download list.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.radio_download_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run what the dialog click posted before the list is read again.
        idle();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.radio_download_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(firstFile.exists());
        assertFalse(secondFile.exists());
        assertEquals("{\"radio\":[]}", app.settings.getDownloadList());
    }

    @Test
    public void settingsSetTheSleepTimerCacheSizeWifiOnlyAndClearTheCache() throws Exception {
        final Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ((EditText) setting.findViewById(R.id.radio_setting_night_time)).setText("30");
        long before = System.currentTimeMillis();
        setting.findViewById(R.id.radio_setting_night_on).performClick();
        assertTrue(radio.state.sleepTimerEnd >= before + 30 * 60000);
        setting.findViewById(R.id.radio_setting_onlywlan_on).performClick();
        assertTrue(app.settings.isRadioOnlyWifi());

        // Creates an empty cache file by hand so clearing has something to delete.
        File cached = new File(Environment.getExternalStorageDirectory(), "GongGong/RadioCache/9.temp");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        setting.findViewById(R.id.radio_setting_clean_cache).performClick();
        assertFalse(cached.exists());

        setting.findViewById(R.id.radio_setting_download).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        String folder = app.getExternalFilesDirs(null)[0].getPath() + "/Radio";
        assertEquals(folder, app.settings.getDownloadPath());
        assertEquals(folder, ((EditText) setting.findViewById(R.id.radio_setting_download)).getText().toString());

        ((EditText) setting.findViewById(R.id.radio_setting_cache_size)).setText("50");
        setting.onBackPressed();
        assertFalse(setting.isFinishing());
        ((EditText) setting.findViewById(R.id.radio_setting_cache_size)).setText("200");
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        assertEquals(200, app.settings.getRadioCacheSize());
    }

    @Test
    public void settingsKeepTheStoredValuesForEmptyFieldsAndClearACacheNeverMade() throws Exception {
        final Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        final int nightTime = app.settings.getRadioNightTime();
        // Clearing runs before any cache directory exists and must not fail.
        setting.findViewById(R.id.radio_setting_clean_cache).performClick();
        ((EditText) setting.findViewById(R.id.radio_setting_night_time)).setText("");
        setting.findViewById(R.id.radio_setting_night_on).performClick();
        ((EditText) setting.findViewById(R.id.radio_setting_cache_size)).setText("");
        setting.onBackPressed();
        assertFalse(setting.isFinishing());
        ((EditText) setting.findViewById(R.id.radio_setting_cache_size)).setText("200");
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        assertEquals(nightTime, app.settings.getRadioNightTime());
    }

    @Test
    public void notificationButtonsAndHeadsetUnplugControlPlaybackAndPlayShares() throws Exception {
        openHome();
        final Play play = playFromAll(0);
        // Share starts a chooser whose wrapped intent carries the program title in EXTRA_TEXT.
        play.findViewById(R.id.radio_play_share).performClick();
        Intent chooser = shadowOf(play).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(radio.state.programs.get(0).title));
        // Playback keeps the service in the foreground with a notification.
        assertTrue(shadowOf(radio).getLastForegroundNotification() != null);

        // The same play action toggles: first pause, then resume.
        app.sendBroadcast(new Intent("com.soldelix.gonggong.RADIO_PLAY"));
        idle();
        assertFalse(radio.state.isPlaying);
        app.sendBroadcast(new Intent("com.soldelix.gonggong.RADIO_PLAY"));
        idle();
        assertTrue(radio.state.isPlaying);
        app.sendBroadcast(new Intent("com.soldelix.gonggong.RADIO_NEXT"));
        idle();
        assertEquals(1, radio.state.playingIndex);
        awaitNewPlayer(play);
        // A headset plug broadcast with state 0 means unplugged and must pause.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(radio.state.isPlaying);
        // Close must take the service out of the foreground.
        app.sendBroadcast(new Intent("com.soldelix.gonggong.RADIO_CLOSE"));
        idle();
        assertTrue(shadowOf(radio).isForegroundStopped());
    }

    @Test
    public void streamingPastTheCacheLimitDeletesTheOldestCachedProgram() throws Exception {
        openHome();
        playFromAll(0);
        final File oldest = new File(Environment.getExternalStorageDirectory(), "GongGong/RadioCache/" + radio.state.programs.get(0).id + ".temp");
        assertTrue(oldest.exists());
        // With cache size 0, caching the next program must delete the oldest cached file, program
        // 0's.
        app.settings.setRadioCacheSize(0);
        radio.playNext();
        final File next = new File(Environment.getExternalStorageDirectory(), "GongGong/RadioCache/" + radio.state.programs.get(1).id + ".temp");
        waitFor(() -> !oldest.exists() && next.length() > 0);
    }

    @Test
    public void resumingAnInterruptedDownloadFetchesThatProgramWhileNothingPlays() throws Exception {
        openHome();
        // Waiting for the list makes sure DATA_RADIO holds the fetched data before it is parsed.
        list(com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List.class, R.id.radio_main_list);
        JSONObject json = new JSONObject(app.settings.getSettingValue(R.string.DATA_RADIO)).getJSONObject("data").getJSONArray("all").getJSONObject(2);
        // Saves all[2] as a download with size "4044" and no file, then sends a second start
        // command so the service sees it.
        app.settings.saveRadioDownload(new RadioProgram(json.put("size", "4044"), true));
        service.startCommand(0, 2);

        Download download = Robolectric.buildActivity(Download.class).setup().get();
        final ListView rows = (ListView) download.findViewById(R.id.radio_download_list);
        waitFor(() -> rows.getAdapter() != null && rows.getCount() == 1);
        // The status view of the only row resumes the download while nothing is playing.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.radio_download_status).performClick();
        final RadioProgram program = radio.state.playlist.get(0);
        waitFor(() -> program.progressPercent == 100);
        // The finished file must equal the stub audio byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(audioOf(program).toPath()), java.nio.file.Files.readAllBytes(
                new File(app.settings.getDownloadPath(), "GongGong/RadioDownload/" + program.id + "-" + program.title + ".mp3").toPath()));
    }
}
