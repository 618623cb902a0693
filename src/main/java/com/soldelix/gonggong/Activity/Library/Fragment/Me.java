/*
 * Shows the signed-in user's borrowed books and lets each one be renewed. The data always comes
 * from the DATA_LIBRARY setting. loadData first draws what is cached, then calls refreshBooks if
 * the setting is stale; the success handler of refreshBooks ignores the response body and re-reads
 * the setting through parseBooks. parseBooks rebuilds books, posts a UI update of the header,
 * empty notice and adapter, and writes a counter back into settings. Renewing goes through renew
 * and ends with refreshBooks, and pull-to-refresh calls refreshBooks as well.
 */
package com.soldelix.gonggong.Activity.Library.Fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Widget.SwipeListView;
import com.soldelix.gonggong.Widget.SwipeListViewScroll;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.BookListParser;
import com.soldelix.gonggong.model.BorrowedBook;
import com.soldelix.gonggong.model.LibraryInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me extends GongGongFragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private GongGong app;

    private SwipeListView bookList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Inflated once in initViews, then removed and added again on every parseBooks pass.
     */
    private View noticeView, headerView = null;

    private BookAdapter adapter = null;
    /**
     * parseBooks replaces this list rather than changing it. The adapter holds its own copy, so
     * changes reach the screen only through updateAdapter.
     */
    private ArrayList<BorrowedBook> books = new ArrayList<BorrowedBook>();

    /**
     * Shared failure path: shows one toast if animated is still set and there is a message, and
     * always stops the refresh spinner.
     */
    private ErrorCallback failListener = new ErrorCallback() {
        @Override
        public void onFailure(int code, final int subCode, final String message) {
            if (rootView != null)
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated && !message.isEmpty() && isVisible()) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(refreshLayout);
                    }
                });
        }
    };

    /**
     * Adapter for borrowed books with one renew button per row; each button's label and enabled
     * state come from the book's state.
     */
    public class BookAdapter extends BaseAdapter {
        private ArrayList<BorrowedBook> books;
        private SwipeRefreshLayout refreshLayout = null;

        public BookAdapter(ArrayList<BorrowedBook> list, SwipeRefreshLayout layout) {
            // clone makes a shallow copy: the adapter's list is separate, but it holds the same
            // BorrowedBook objects.
            books = (ArrayList<BorrowedBook>)list.clone();
            refreshLayout = layout;
        }

        public void setBooks(ArrayList<BorrowedBook> list) {
            books = (ArrayList<BorrowedBook>)list.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BookViewHolder holder;
            View view;
            // Rows are recycled, so every text and button setting below is applied again on each
            // call.
            if (convertView == null) {
                holder = new BookViewHolder();
                view = View.inflate(getContext(), R.layout.style_library_list, null);

                holder.title = (TextView)view.findViewById(R.id.library_title);
                holder.deadline = (TextView)view.findViewById(R.id.library_deadline);
                holder.renewButton = (Button)view.findViewById(R.id.library_xujie);
                holder.item = (LinearLayout)view.findViewById(R.id.library_item);
                holder.scrollList = (SwipeListViewScroll)view.findViewById(R.id.library_list_scroll);

                view.setTag(holder);
            } else {
                holder = (BookViewHolder)convertView.getTag();
                view = convertView;
            }

            final BorrowedBook book = books.get(position);
            holder.title.setText(book.name);
            holder.deadline.setText(book.note);

            // Only state 0 can be renewed. The click disables and greys the button at once, so a
            // second tap cannot send another request while this one runs.
            if (book.state == 0) {
                holder.renewButton.setText(app.getString(R.string.library_me_xujie));
                holder.renewButton.setBackgroundColor(app.getResources().getColor(R.color.colorGongGongLibraryXujie));
                holder.renewButton.setEnabled(true);
                holder.renewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        v.setBackgroundColor(app.getResources().getColor(R.color.colorGongGongDisabled));
                        renew(book.daysLeft, book.bookId, book.deptId, book.libraryId);
                    }
                });
            }
            else {
                // State 1 and state -1 each have their own label; any other non-zero state gets
                // library_me_xujie_ing.
                holder.renewButton.setText(
                        book.state == 1 ? app.getString(R.string.library_me_xujie_ed)
                        : book.state == -1 ? app.getString(R.string.library_me_xujie_out)
                                : app.getString(R.string.library_me_xujie_ing));
                holder.renewButton.setBackgroundColor(app.getResources().getColor(R.color.colorGongGongDisabled));
                // Disabling the button is what stops a click listener left over from an earlier
                // state-0 binding of a recycled row from firing.
                holder.renewButton.setEnabled(false);
            }

            // A long press opens the row's swipe area and consumes the event.
            holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder.scrollList.open();
                    return true;
                }
            });
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Any change to the data closes every row that was swiped open.
            bookList.closeAll();
        }
    }

    public final class BookViewHolder {
        public TextView title;
        public TextView deadline;
        public Button renewButton;
        public LinearLayout item;
        public SwipeListViewScroll scrollList;
    }

    private void updateAdapter() {
        // A new adapter is built when none exists or the list has none, as after the view is
        // rebuilt; otherwise the existing adapter gets a fresh copy of books.
        if (adapter != null && bookList.getAdapter() != null)
            adapter.setBooks(books);
        else {
            adapter = new BookAdapter(books, refreshLayout);
            bookList.setAdapter(adapter);
        }
    }

    private void renew(final int daysLeft, String bookId, String deptId, String libraryId) {
        // renewing is refused while 15 or more days remain
        if (daysLeft >= 15) {
            Toast.makeText(getContext(), app.getString(R.string.library_me_xujie_no), Toast.LENGTH_SHORT).show();
            return;
        }

        // Set so failListener may show the server's failure message.
        app.animated = true;
        Toast.makeText(getContext(), app.getString(R.string.library_me_xujie_ing_t), Toast.LENGTH_LONG).show();
        new GongGongApi(app).renewBook(bookId, deptId, libraryId, new ResponseHandler() {
            @Override
            public void onFailure(int code, int subCode, String message) {
                failListener.onFailure(code, subCode, message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (rootView != null)
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), app.getString(R.string.library_me_xujie_ok), Toast.LENGTH_SHORT).show();
                            // Reloads the list so the book's new state replaces the disabled
                            // button.
                            refreshBooks();
                        }
                    });
            }
        });
    }

    private void initViews() {
        bookList = (SwipeListView) rootView.findViewById(R.id.library_list);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.library_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                AppUtils.getColorResId(app, "colorGongGongPrimary"));
        noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
        ((TextView)noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_library));
        headerView = View.inflate(getContext(), R.layout.listheader_library_me, null);
    }

    /**
     * animated stays false while the cached copy is drawn and becomes true only when a network
     * refresh follows.
     */
    private void loadData() {
        app.animated = false;
        parseBooks();
        if (app.settings.isStale(R.string.DATA_LIBRARY)) {
            // The spinner is started by hand because this refresh does not come from a pull
            // gesture.
            AppUtils.startRefreshing(refreshLayout);
            app.animated = true;
            refreshBooks();
        }
    }

    private void parseBooks() {
        try {
            // Reads the cached reply. A missing or malformed value throws and is only logged,
            // which leaves the current list as it was.
            JSONObject jobject = new JSONObject(app.settings.getSettingValue(R.string.DATA_LIBRARY));
            // Only a reply with code 0 is used; any other code keeps the previous books.
            if (jobject.has("code") && jobject.getInt("code") == 0) {
                JSONArray listArray = jobject.getJSONObject("data").getJSONArray("list");
                ArrayList<BorrowedBook> books = new BookListParser(listArray).getItems();
                this.books.clear();
                int counter = 0;
                // Books due within this many days count toward the alert counter.
                int threshold = app.settings.getLibraryAlertTime();
                for (int i=0; i<books.size(); i++) {
                    BorrowedBook book = books.get(i);
                    book.note = app.getString(R.string.library_me_deadline) + ":" + book.deadline
                            + "  " + app.getString(R.string.library_me_deadline_remain) + ":"
                            + book.daysLeft + app.getString(R.string.library_day);
                    // A book is counted when daysLeft is at or below the threshold; with a
                    // threshold of 5, a book with 5 days left counts.
                    if (book.daysLeft <= threshold) counter++;
                    books.set(i, book);
                }
                this.books = books;

                JSONObject infoJson = jobject.getJSONObject("data").getJSONObject("info");
                final LibraryInfo info = new LibraryInfo(infoJson);

                if (rootView != null)
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Header and footer are removed first so that repeated passes never
                            // add them twice.
                            bookList.removeHeaderView(headerView);
                            bookList.removeFooterView(noticeView);
                            if (Me.this.books.size() == 0) {
                                bookList.addFooterView(noticeView);
                                // With no books, the notice footer stands in for the list and the
                                // dividers are hidden.
                                bookList.setDividerHeight(0);
                            } else {
                                bookList.setDividerHeight(1);
                            }
                            ((TextView) headerView.findViewById(R.id.library_counter)).setText(String.valueOf(Me.this.books.size()));
                            ((TextView) headerView.findViewById(R.id.library_debt)).setText(app.getString(R.string.library_label_debt) + info.debt);
                            ((TextView) headerView.findViewById(R.id.library_date_end)).setText(app.getString(R.string.library_label_date_end) + info.validDateEnd);
                            // The header is added before updateAdapter, so on the first pass it is
                            // attached before setAdapter, which older ListView versions require.
                            bookList.addHeaderView(headerView);
                            updateAdapter();
                        }
                    });

                // The stored counter is the list size plus the due-soon count. For example, 3
                // books with daysLeft 2, 10 and 20 and a threshold of 5 give 3 + 1 = 4.
                app.settings.setCounter(R.string.DATA_LIBRARY, books.size() + counter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshBooks() {
        app.animated = true;
        new GongGongApi(app).getLibraryInfo(new ResponseHandler() {
            @Override
            public void onFailure(int code, int subCode, String message) {
                failListener.onFailure(code, subCode, message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The response itself is not read here; parseBooks re-reads the DATA_LIBRARY
                // setting.
                parseBooks();
                // The spinner is stopped and the success toast shown only while animated is still
                // set.
                if (rootView != null && app.animated)
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            if (app.animated)
                                Toast.makeText(getContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                    });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        initViews();
        // loadData needs the views that initViews finds, so this order matters.
        loadData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong) getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_library_me, container, false);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onRefresh() {
        // The pull gesture has already shown the spinner, so only the request is started.
        refreshBooks();
    }
}
