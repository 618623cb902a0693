/*
 * Robolectric tests for the library loan screen, the catalogue search and the shared-document
 * screens, each run as the student that logIn signs in with. They rely on helpers inherited from
 * ServerUser: logIn, until to poll a condition, row to fetch a list row, day to build an expected
 * date string, nextStarted to take the next started Intent, and app. openLoans is the common entry
 * for the library tests, and it returns only once the loan list is filled, so every later
 * assertion reads rows that already exist.
 */
package com.soldelix.gonggong.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.soldelix.gonggong.Activity.Doc.Lookup;
import com.soldelix.gonggong.Activity.Doc.Show;
import com.soldelix.gonggong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Library loans, renewals and catalogue search; shared documents, as a logged-in user opens them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDocScreensTest extends ServerUser {

    /**
     * Looks the view up by id under parent, casts it to TextView and returns its text as a String;
     * a missing id gives a NullPointerException and a non-text view a ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * setup() runs the activity through create, start and resume, so the list exists on return,
     * but its adapter fills asynchronously; hence the wait before returning.
     */
    private ListView openLoans() throws Exception {
        logIn("2021001", "gonggong123");
        ListView books = Robolectric.buildActivity(com.soldelix.gonggong.Activity.Library.Main.class).setup().get()
                .findViewById(R.id.library_list);
        // Four rows are one header plus three loans, which is why the header's counter reads "3"
        // and loans sit at positions 1 to 3.
        until(() -> books.getAdapter() != null && books.getAdapter().getCount() == 4);
        return books;
    }

    @Test
    public void loansShowCountValidityDeadlinesAndWhichMayBeRenewed() throws Exception {
        ListView books = openLoans();
        View header = row(books, 0);
        assertEquals("3", text(header, R.id.library_counter));
        assertEquals("有效期至：2025/07/01", text(header, R.id.library_date_end));
        assertEquals("数据结构(C语言版)", text(row(books, 1), R.id.library_title));
        // Only the prefix is compared because the remaining-days text after "剩余:" is not checked
        // here.
        assertTrue(text(row(books, 1), R.id.library_deadline).startsWith("应还日期:" + day(4, "yyyy/MM/dd") + "  剩余:"));
        assertEquals("续借", text(row(books, 1), R.id.library_xujie));
        // The loan in row 3 is past due, so its button shows the overdue label in place of "续借".
        assertEquals("已超期", text(row(books, 3), R.id.library_xujie));
    }

    @Test
    public void renewingMovesTheDueDateAndBooksDueInFifteenDaysOrMoreAreRefused() throws Exception {
        ListView books = openLoans();
        // Row 2's renewal is refused locally with a toast, before any wait, so the latest toast
        // can be read at once.
        row(books, 2).findViewById(R.id.library_xujie).performClick();
        assertEquals(app.getString(R.string.library_me_xujie_no), ShadowToast.getTextOfLatestToast());

        row(books, 1).findViewById(R.id.library_xujie).performClick();
        // The renewal request is asynchronous; the due date moves from day 4 to day 34, that is,
        // 30 days later.
        until(() -> text(row(books, 1), R.id.library_deadline).startsWith("应还日期:" + day(34, "yyyy/MM/dd")));
        assertEquals("已续借", text(row(books, 1), R.id.library_xujie));
    }

    @Test
    public void catalogueSearchListsBooksAndATapLoadsTheHoldings() throws Exception {
        View screen = openLoans().getRootView();
        screen.findViewById(R.id.library_lookup_button).performClick();
        // With the name field empty the button only shows an alert toast.
        assertEquals(app.getString(R.string.library_lookup_alert_name), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.library_lookup_name)).setText("数据");
        screen.findViewById(R.id.library_lookup_button).performClick();
        ListView results = screen.findViewById(R.id.library_lookup_list);
        until(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        assertEquals("严蔚敏", text(row(results, 0), R.id.library_search_result_author));

        View book = row(results, 0);
        book.findViewById(R.id.library_search_result_item).performClick();
        // This waits on the row view captured before the tap, whose nested list gets the holdings
        // adapter.
        until(() -> ((ListView) book.findViewById(R.id.library_search_result_list)).getAdapter() != null);
        // a rebuilt row shows the holdings already loaded
        ListView copies = row(results, 0).findViewById(R.id.library_search_result_list);
        assertEquals("TP311.12/Y2", text(row(copies, 0), R.id.library_search_result_list_id));
        // The first copy's return time is the same formatted date as the loan due in row 1.
        assertEquals(day(4, "yyyy/MM/dd"), text(row(copies, 0), R.id.library_search_result_list_backtime));
        assertEquals("可借", text(row(copies, 1), R.id.library_search_result_list_status));
    }

    @Test
    public void documentsListNewUploadsAndTopDownloadsAndATapOpensOne() throws Exception {
        logIn("2021001", "gonggong123");
        com.soldelix.gonggong.Activity.Doc.Main screen =
                Robolectric.buildActivity(com.soldelix.gonggong.Activity.Doc.Main.class).setup().get();
        ListView uploads = screen.findViewById(R.id.doc_upload_list);
        until(() -> uploads.getAdapter() != null);
        assertEquals(5, uploads.getCount());
        assertEquals("185", text(row(screen.findViewById(R.id.doc_download_list), 0), R.id.doc_list_downtimes));

        // performItemClick runs the list's item-click listener with position 0, as a real tap on
        // the first upload would.
        uploads.performItemClick(row(uploads, 0), 0, 0);
        Intent show = nextStarted();
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals("1012", show.getStringExtra("fid"));
        assertEquals("英语写作模板", show.getStringExtra("name"));
    }

    @Test
    public void documentSearchTakesTheChosenTypeAndPagesUpToPages() throws Exception {
        logIn("2021001", "gonggong123");
        com.soldelix.gonggong.Activity.Doc.Main home =
                Robolectric.buildActivity(com.soldelix.gonggong.Activity.Doc.Main.class).setup().get();
        ListView uploads = home.findViewById(R.id.doc_upload_list);
        until(() -> uploads.getAdapter() != null); // the lists a user sees before searching
        // The type button opens a PopupMenu; the shadow hands back the listener the screen
        // registered, so calling it with the PDF item runs the same code as choosing that item.
        home.findViewById(R.id.doc_type).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_doc_type_pdf));
        home.findViewById(R.id.doc_lookup_smallbutton).performClick();

        Intent search = nextStarted();
        assertEquals("pdf", search.getStringExtra("type"));
        ListView list = Robolectric.buildActivity(Lookup.class, search).setup().get().findViewById(R.id.doc_lookup_list);
        // The search's first page ends with a load-more footer, and the toast reports 6 matches in
        // total.
        until(() -> list.getFooterViewsCount() == 1);
        assertEquals("一共找到 6 篇文档", ShadowToast.getTextOfLatestToast());
        assertEquals("PDF", text(row(list, 0), R.id.doc_list_label));
        // Position 5 holds the footer after the first page's rows; tapping its load_item fetches
        // the next page, and the wait ends when the footer is removed and all 6 documents are
        // listed.
        row(list, 5).findViewById(R.id.load_item).performClick();
        until(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 6);
    }

    @Test
    public void aDocumentLoadsItsViewPageAndSharesItsLink() {
        // The extras match what Doc.Main sends when a document is tapped, so Show can be opened
        // directly.
        Intent open = new Intent(app, Show.class).putExtra("fid", "1012").putExtra("name", "英语写作模板");
        Show screen = Robolectric.buildActivity(Show.class, open).setup().get();
        WebView page = screen.findViewById(R.id.doc_pdfview);
        // The WebView's last loaded URL carries fid 1012 as its final path segment.
        assertEquals("https://docs.portal.example/api/pdfShow/1012?role=gonggong-android&hash=YOUR_API_HASH",
                shadowOf(page).getLastLoadedUrl());
        assertEquals("英语写作模板", text(screen.getWindow().getDecorView(), R.id.doc_show_name));

        screen.findViewById(R.id.doc_share).performClick();
        // The started Intent wraps the actual send Intent under EXTRA_INTENT, as a chooser does,
        // so the text is read from the inner one.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://docs.portal.example/view/1012 " + app.getString(R.string.share_msg_add),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
