/*
 * Drives the grade, campus card, elective, movie, flea market and in-app web screens through
 * Robolectric against the replacement server that ServerUser starts, logging in first where a
 * screen needs a session. Lists are read through row(), which asks the adapter for a fresh view
 * per position, so load-more footers can be clicked and rows rebuilt after a page arrives. until()
 * runs the main looper until server answers reach the views, and started intents are read from the
 * application shadow in launch order.
 */
package com.soldelix.gonggong.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelix.gonggong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Grades, campus card, elective and movie notices and the in-app web page, as a logged-in user opens them. */
@RunWith(RobolectricTestRunner.class)
public class SchoolRecordScreensTest extends ServerUser {

    /**
     * A wrong id or a view of another type makes the cast or the call throw, which fails the test.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void gradesShowTheOverallSummaryThenOneCardPerTermLatestFirst() throws Exception {
        logIn("2021001", "gonggong123");
        GradeReport screen = Robolectric.buildActivity(GradeReport.class).setup().get();
        LinearLayout cards = screen.findViewById(R.id.grade_card_container);
        // Three cards in the container are the sign the answer has been drawn; asserting earlier
        // would race the server.
        until(() -> cards.getChildCount() == 3);
        // The GPA is outside the card container, so it is looked up from the whole decor view.
        assertEquals("3.12", text(screen.getWindow().getDecorView(), R.id.grade_gpa));
        // Child 1 is the second card; its credit fields read 14.0 and 13.0 and its list holds four
        // grades.
        View term2 = cards.getChildAt(1);
        assertEquals("大一下学期", text(term2, R.id.grade_card_title));
        assertEquals("14.0", text(term2, R.id.grade_card_allcredit));
        assertEquals("13.0", text(term2, R.id.grade_card_all_must_credit));
        assertEquals(4, ((ListView) term2.findViewById(R.id.grade_card_grade_list)).getCount());
        // The counter is read from app.settings rather than the screen, so this checks what the
        // screen stored, not what it drew.
        assertEquals(8, app.settings.getCounter(R.string.DATA_GRADE));
    }

    @Test
    public void unconfirmedGradesOpenTheCheckPageInTheBrowserWithItsToast() throws Exception {
        logIn("2021005", "sunqi5");
        Robolectric.buildActivity(GradeReport.class).setup();
        // The toast is the only visible sign the answer arrived, so it doubles as the wait
        // condition.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.fail_grade_nocheck), ShadowToast.getTextOfLatestToast());
        // The check page goes out as ACTION_VIEW with the grade_checkurl address, so the device
        // browser opens it rather than the in-app Web screen.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.grade_checkurl), browser.getDataString());
    }

    @Test
    public void cardShowsBalanceAndThisMonthThenTheFooterAddsTheMonthBefore() throws Exception {
        logIn("2021001", "gonggong123");
        ConsumeReport screen = Robolectric.buildActivity(ConsumeReport.class).setup().get();
        ListView list = screen.findViewById(R.id.consume_list);
        // Seven rows: card header at 0, this month's header at 1, its entries from 2, and the
        // load-more footer at 6; the null check is needed until the adapter is set.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        View header = row(list, 0);
        assertEquals("余额：388.70", text(header, R.id.consume_balance));
        assertEquals("*******0023", text(header, R.id.consume_cardid));
        assertEquals("正常", text(header, R.id.consume_card_status));
        assertEquals("本月", text(row(list, 1), R.id.consume_month));
        assertEquals("充值  0.00  |  支出  64.80", text(row(list, 1), R.id.consume_month_spent));
        assertEquals("-35.90", text(row(list, 2), R.id.consume_amount));

        // The footer fetches the month before: the list grows from 7 to 13 rows and position 6,
        // where the footer was, becomes that month's header.
        row(list, 6).findViewById(R.id.load_item).performClick();
        until(() -> list.getAdapter().getCount() == 13);
        assertEquals("充值  200.00  |  支出  46.50", text(row(list, 6), R.id.consume_month_spent));
    }

    @Test
    public void electivesPageByFifteenRefreshAndATapOpensTheNoticeInWeb() throws Exception {
        logIn("2021001", "gonggong123");
        ElectiveGuide screen = Robolectric.buildActivity(ElectiveGuide.class).setup().get();
        ListView list = screen.findViewById(R.id.elective_list);
        // Sixteen rows are a page of fifteen notices plus the footer at position 15.
        until(() -> list.getAdapter().getCount() == 16);
        row(list, 15).findViewById(R.id.load_item).performClick();
        until(() -> list.getAdapter().getCount() == 20);
        // The second request brings the count to 20 and the screen toasts nothing_load.
        assertEquals(app.getString(R.string.nothing_load), ShadowToast.getTextOfLatestToast());
        // Called directly as a pull-to-refresh would; the list drops back to the first page of 16
        // rows.
        screen.onRefresh();
        until(() -> list.getAdapter().getCount() == 16);

        // Notices open in the in-app Web screen with their link in the url extra, unlike
        // unconfirmed grades, which go to the browser.
        row(list, 0).findViewById(R.id.elective_item).performClick();
        Intent web = nextStarted();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals("https://campus.example/elective/1", web.getStringExtra("url"));
    }

    @Test
    public void moviesNewestFirstPastOnesDimmedAndATapOpensTheLink() throws Exception {
        logIn("2021001", "gonggong123");
        MovieGuide screen = Robolectric.buildActivity(MovieGuide.class).setup().get();
        ListView list = screen.findViewById(R.id.movie_list);
        // Eleven rows: the first page with its footer at position 10.
        until(() -> list.getAdapter().getCount() == 11);
        assertEquals("攀登者", text(row(list, 0), R.id.movie_title));   // the newest film is on the first page
        View past = row(list, 2);
        assertEquals("我和我的祖国", text(past, R.id.movie_title));
        // A showing dated yesterday is past: place and date-time are joined with a bullet, and the
        // row is drawn at 0.7 alpha.
        assertEquals("大礼堂 • " + day(-1, "yyyy-MM-dd") + " 19:30:00", text(past, R.id.movie_place_time));
        assertEquals(0.7f, past.findViewById(R.id.movie_item).getAlpha(), 0.001f);
        row(list, 10).findViewById(R.id.load_item).performClick();
        // The next page adds a single row, and position 11 holds the older film.
        until(() -> list.getAdapter().getCount() == 12);
        assertEquals("流浪地球", text(row(list, 11), R.id.movie_title));

        row(list, 2).findViewById(R.id.movie_item).performClick();
        assertEquals("https://campus.example/movie/10", nextStarted().getStringExtra("url"));
    }

    @Test
    public void webLoadsThePageSharesItsLinkAndHandsOtherSchemesOn() {
        // Web needs no login; it runs on the url and color extras alone.
        Intent open = new Intent(app, Web.class).putExtra("url", "https://campus.example/movie/1").putExtra("color", "#3478c8");
        Web screen = Robolectric.buildActivity(Web.class, open).setup().get();
        WebView web = screen.findViewById(R.id.web_web);
        // The URL had no query, so gonggong=true is added after a question mark.
        assertEquals("https://campus.example/movie/1?gonggong=true", shadowOf(web).getLastLoadedUrl());

        screen.findViewById(R.id.web_share).performClick();
        // Sharing starts a chooser, so the send intent is read from its EXTRA_INTENT; its text is
        // the marked URL, a space, then share_msg_add.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://campus.example/movie/1?gonggong=true " + app.getString(R.string.share_msg_add),
                send.getStringExtra(Intent.EXTRA_TEXT));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // false leaves https links to the WebView; true means the client takes the weixin: link
        // away from it.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://campus.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/chat"));
    }

    @Test
    public void aGoodsPageFromTheFleaMarketLoadsWithTheAppMarkerJoiningItsQuery() throws Exception {
        logIn("2021001", "gonggong123");
        ListView goods = Robolectric.buildActivity(Buy.class).setup().get().findViewById(R.id.buy_list);
        until(() -> goods.getAdapter().getCount() > 0);
        row(goods, 0).findViewById(R.id.find_buy_item).performClick();
        // The intent Buy started is replayed into Web, so this follows the path a real tap takes.
        Web screen = Robolectric.buildActivity(Web.class, nextStarted()).setup().get();
        // The goods URL already has gid=1 in its query, so the marker is joined with an ampersand.
        assertEquals("https://shop.example/show.html?gid=1&gonggong=true", shadowOf((WebView) screen.findViewById(R.id.web_web)).getLastLoadedUrl());
    }

    @Test
    public void webHandsALinkToTheAppThatOpensIt() {
        Intent weixin = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/business")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new ActivityInfo();
        wechat.activityInfo.packageName = "com.tencent.mm";
        wechat.activityInfo.name = "com.tencent.mm.Browse";
        // Registering a handler for this browsable VIEW intent lets the package manager resolve
        // the link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(weixin, wechat);
        Web screen = Robolectric.buildActivity(Web.class, new Intent(app, Web.class).putExtra("url", "https://campus.example/movie/1")).setup().get();
        WebView web = screen.findViewById(R.id.web_web);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business"));
        // With a handler present, the started intent carries the same URI as data; it is read from
        // the activity's shadow, not the application's.
        assertEquals("weixin://dl/business", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
