/*
 * Tests the campus guide activity against a local server whose data is copied into a temporary
 * folder, with 21 extra study rooms and couriers added to lists.json. setUp starts that server,
 * stores the credentials, logs in and marks the account bound before any guide opens. awaitRows
 * polls a list's adapter count, and row() builds row views straight from the adapter. The tests
 * page through both lists, open the detail dialog and popup menu, refresh the courier page and
 * switch the courier guide off through a stored setting.
 */
package com.soldelix.gonggong.Activity.Guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.amap.api.maps2d.model.Marker;
import com.soldelix.gonggong.Activity.Guide.Fragment.ExpressGuide;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.LoggedInUser;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Widget.FragmentPager;
import com.soldelix.gonggong.Widget.FragmentPagerIndicator;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;

import gonggong.server.GongGongServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/**
 * The campus guide as the guide button opens it, against the replacement server. Its data gets 21
 * more study rooms and couriers, so both lists run past one page of 20.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GongGong app;

    @Before
    public void setUp() throws Exception {
        // Builds a server data directory in the temporary folder, with lists.json changed by the
        // lambda.
        File dir = LoggedInUser.serverDataWith(tmp, "lists.json", lists -> {
            for (int i = 1; i <= 21; i++) {
                // For i=3 this gives phone 0731-58293003, longitude 112.93 and latitude 27.93, the
                // values asserted in the first test.
                JSONObject place = new JSONObject().put("title", "自习室" + i).put("address", "教学楼" + i)
                        .put("phone", "0731-5829" + (3000 + i)).put("longitude", "112.9" + i).put("latitude", "27.9" + i);
                lists.getJSONArray("places").put(place);
                // The courier is built from a copy of the place's JSON text, so renaming it and
                // adding an empty url leave the place unchanged.
                lists.getJSONArray("couriers").put(new JSONObject(place.toString()).put("title", "快递" + i).put("url", ""));
            }
        });
        app = (GongGong) RuntimeEnvironment.getApplication();
        // Starts the server on api_base_url's port with the prepared data.
        GongGongServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort(), dir);
        app.settings.setUsername("2021001");
        // The password is stored after encodePassword, and the login request below is made with
        // these settings.
        app.settings.setPassword(AppUtils.encodePassword("gonggong123"));
        LoggedInUser.await(new LoggedInUser.Call() {
            public void run(GongGongApi api, ResponseHandler h) { api.login(h); }
        });
        // Marks the account as bound only after the login has succeeded.
        app.settings.setBind(true);
    }

    @After
    public void tearDown() throws Exception {
        LoggedInUser.stopServer();
    }

    private Main openGuide() {
        return Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
    }

    private static void awaitRows(final ListView list, final int n) throws Exception {
        // Polls until the adapter exists and holds at least n rows, footer included.
        LoggedInUser.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView builds a fresh row from the adapter, whether or not the
        // ListView has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void yellowPagesSearchPagesOnOpensTheMapAndCopiesThePhone() throws Exception {
        Main guide = openGuide();
        ((EditText) guide.findViewById(R.id.guide_ypage_lookup_name)).setText("自习室");
        guide.findViewById(R.id.guide_ypage_lookup_button).performClick();
        ListView list = guide.findViewById(R.id.guide_ypage_list);
        awaitRows(list, 21);  // 20 places and the load-more footer
        // Position 20 is the load-more footer; clicking it loads the 21st place, after which the
        // footer is removed.
        row(list, 20).performClick();
        LoggedInUser.until(() -> list.getFooterViewsCount() == 0);
        assertEquals("自习室21", ((TextView) row(list, 20).findViewById(R.id.guide_ypage_name)).getText().toString());

        // Position 2 is the third added place, whose phone and coordinates follow from i=3.
        View item = row(list, 2).findViewById(R.id.guide_ypage_list_item);
        item.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("0731-58293003", ((TextView) dialog.findViewById(R.id.phone)).getText().toString());
        assertNotNull(dialog.findViewById(R.id.map_view));
        dialog.findViewById(R.id.call_phone).performClick();
        // The call button starts an activity with a tel: URI built from the phone text.
        assertEquals("tel:0731-58293003", shadowOf(guide).getNextStartedActivity().getDataString());
        // The map marker is read through reflection from Main's private "marker" field.
        java.lang.reflect.Field field = Main.class.getDeclaredField("marker");
        field.setAccessible(true);
        Marker marker = (Marker) field.get(guide);
        assertEquals(27.93, marker.getPosition().latitude, 1e-6);
        assertEquals(112.93, marker.getPosition().longitude, 1e-6);
        dialog.dismiss();

        item.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the copy-phone item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_guide_copy_tel));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0731-58293003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void courierPageRefreshesAndPagesOn() throws Exception {
        Main guide = openGuide();
        ((FragmentPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(1);
        ListView list = guide.findViewById(R.id.guide_express_list);
        awaitRows(list, 21);
        assertEquals(21, list.getAdapter().getCount());
        // Clicking the footer loads the next page; the last place is then at position 25.
        row(list, 20).performClick();
        awaitRows(list, 26);
        assertEquals("快递21", ((TextView) row(list, 25).findViewById(R.id.guide_express_name)).getText().toString());

        ExpressGuide page = (ExpressGuide) guide.getSupportFragmentManager().getFragments().get(1);
        // Refreshing resets the list to its first 21 rows.
        page.onRefresh();
        LoggedInUser.until(() -> list.getAdapter().getCount() == 21);
        row(list, 0).findViewById(R.id.guide_express_list_item).performClick();
        // The first row after the refresh is a courier from the base data, not one of the added
        // ones.
        assertEquals("顺丰快递", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void switchedOffCourierGuideLeavesOneTabAndOnePage() throws Exception {
        // A stored plan with status 0 switches the courier guide off.
        app.settings.saveTimedValue(R.string.SETTING_PLAN, "{\"status\":0}");
        Main guide = openGuide();
        assertEquals(1, ((FragmentPagerIndicator) guide.findViewById(R.id.guide_slidingPageIndicator)).getChildCount());
        // Both the tab indicator and the pager must then hold a single page.
        assertEquals(1, ((FragmentPager) guide.findViewById(R.id.guide_viewpager)).getAdapter().getCount());
    }
}
