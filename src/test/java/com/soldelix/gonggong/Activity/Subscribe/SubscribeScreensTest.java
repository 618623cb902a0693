/*
 * Opens the Find page's boxes, a news source in Main, campus activities in Activity and the flea
 * market in Buy, with the extras a box passes, on an account logged in against the replacement
 * server. Each test waits for the list to fill, pages with the load-more footer where the box has
 * one, and checks that a tap starts Web with the item's url and, for news, the box's colour.
 */
package com.soldelix.gonggong.Activity.Subscribe;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelix.gonggong.Activity.Buy;
import com.soldelix.gonggong.Activity.ServerUser;
import com.soldelix.gonggong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The boxes of the Find page: a news source, the campus activities and the flea market. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeScreensTest extends ServerUser {

    /**
     * Throws, and so fails the test, when the id is missing or not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The intent Find's box starts, with the box's fields (stubs/server/data/app.json) as extras. */
    private Intent box(Class<?> screen, String icon, String title, String catname, String color, int subid) {
        // addition is empty in every test; subid varies: 0 and 4 for news, 1 for activities, -1
        // for the market.
        return new Intent(app, screen).putExtra("icon", icon).putExtra("title", title).putExtra("subscribe", catname)
                .putExtra("color", color).putExtra("addition", "").putExtra("subid", subid);
    }

    @Test
    public void aNewsSourcePagesByTwentyAndATapOpensTheItemInItsColour() throws Exception {
        logIn("2021001", "gonggong123");
        ListView list = Robolectric.buildActivity(Main.class, box(Main.class, "&#xe600;", "校园新闻", "news", "#3478c8", 0))
                .setup().get().findViewById(R.id.subscribe_list);
        // Twenty-one rows are twenty items plus the footer at position 20; the second page adds
        // three more for 24.
        until(() -> list.getAdapter().getCount() == 21);
        row(list, 20).findViewById(R.id.load_item).performClick();
        until(() -> list.getAdapter().getCount() == 24);

        View first = row(list, 0);
        assertEquals("第1期校园新闻：学校召开教学工作会议", text(first, R.id.subscribe_list_title));
        // first was built before the second page loaded, yet still opens item 1's link and hands
        // on the box colour.
        first.findViewById(R.id.subscribe_list_item).performClick();
        Intent web = nextStarted();
        assertEquals("https://campus.example/news/1", web.getStringExtra("url"));
        assertEquals("#3478c8", web.getStringExtra("color"));
    }

    @Test
    public void itemsWithAPictureShowForASubscriptionOtherThanZeroAndTwo() throws Exception {
        logIn("2021001", "gonggong123");
        ListView list = Robolectric.buildActivity(Main.class, box(Main.class, "&#xe600;", "校园新闻", "news", "#3478c8", 4))
                .setup().get().findViewById(R.id.subscribe_list);
        // With subid 4 the list still holds 21 rows, and row 1 is the second issue.
        until(() -> list.getAdapter().getCount() == 21);
        assertEquals("第2期校园新闻：秋季运动会圆满落幕", text(row(list, 1), R.id.subscribe_list_title));
    }

    @Test
    public void activitiesShowPlaceAndTimeAndATapOpensTheLink() throws Exception {
        logIn("2021001", "gonggong123");
        ListView list = Robolectric.buildActivity(Activity.class, box(Activity.class, "&#xe601;", "校园活动", "activity", "#3ca05a", 1))
                .setup().get().findViewById(R.id.subscribe_list);
        // Five rows and no paging in this test; row 2's place reads 湘大校园.
        until(() -> list.getAdapter().getCount() == 5);
        View first = row(list, 0);
        assertEquals("冬季篮球赛", text(first, R.id.find_activity_title));
        assertEquals("篮球场", text(first, R.id.find_activity_place));
        assertEquals("2026-12-11 19:00", text(first, R.id.find_activity_time));
        assertEquals("湘大校园", text(row(list, 2), R.id.find_activity_place));
        first.findViewById(R.id.find_activity_item).performClick();
        assertEquals("https://campus.example/act/1", nextStarted().getStringExtra("url"));
    }

    @Test
    public void fleaMarketPagesByTwentyOpensGoodsAndThePublishPage() throws Exception {
        logIn("2021001", "gonggong123");
        // subid -1 marks the market box; Buy is the screen, not Main.
        Buy screen = Robolectric.buildActivity(Buy.class, box(Buy.class, "&#xe602;", "跳蚤市场", "market", "#c83c50", -1)).setup().get();
        ListView list = screen.findViewById(R.id.buy_list);
        until(() -> list.getAdapter().getCount() == 21);
        View first = row(list, 0);
        assertEquals("二手自行车", text(first, R.id.find_buy_title));
        assertEquals("￥8", text(first, R.id.find_buy_price));
        row(list, 20).findViewById(R.id.load_item).performClick();
        until(() -> list.getAdapter().getCount() == 24);

        first.findViewById(R.id.find_buy_item).performClick();
        Intent goods = nextStarted();
        assertEquals("https://shop.example/show.html?gid=1", goods.getStringExtra("url"));
        // Goods open in #FF7043, not the box's #c83c50, so Buy sets the colour itself.
        assertEquals("#FF7043", goods.getStringExtra("color"));
        screen.findViewById(R.id.buy_add).performClick();
        // The add button opens the publish page from buy_url in Web.
        assertEquals(app.getString(R.string.buy_url), nextStarted().getStringExtra("url"));
    }
}
