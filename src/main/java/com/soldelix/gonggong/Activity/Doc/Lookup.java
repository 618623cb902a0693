/*
 * Shows a searchable, paged list of shared documents. A keyword and a type filter go to
 * GongGongApi.searchDocs, and the reply's "data" object ("list", "pages", "count") fills the docs
 * list that DocResultAdapter shows. search() starts again at page 1 and increments
 * searchGeneration so that replies from older requests are dropped. loadNextPage() appends the
 * next page when the footer item is clicked. Both paths and the shared error handler use
 * currentPage, totalPages, docs and the header and footer views, and change views only inside
 * runOnUiThread.
 */
package com.soldelix.gonggong.Activity.Doc;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.SharedFile;
import com.soldelix.gonggong.model.SharedFileList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the search button, the type button and the load-more footer item;
 * onClick tells them apart by view id.
 */
public class Lookup extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Application object whose animated flag decides whether the next result or failure may show a
     * toast.
     */
    private GongGong app;

    // Data
    private String keyword = "", typeFilter = "all";

    // Views
    private TextView searchButton, typeButton, loadMoreText;

    private LinearLayout loadMoreItem;

    private EditText searchInput;

    /**
     * One notice view reused as the list header for the searching, nothing-found and failure
     * texts. Its text is swapped and it is removed before each re-add, so the list never holds it
     * twice.
     */
    private View emptyHeader;

    private ListView listView;

    // Adapter

    private DocResultAdapter adapter = null;

    // File list

    private ArrayList<SharedFile> docs = new ArrayList<>();

    /**
     * Footer wrapping loadMoreItem and loadMoreText; it is in the list only while more pages
     * remain.
     */
    private View loadMoreFooter;

    /**
     * Shared failure path for search() and loadNextPage(). The toast appears only while
     * app.animated is set and the message is non-empty, and the flag is then cleared, so a request
     * toasts at most once. The failure notice becomes the header only when nothing is loaded, so a
     * failed load-more keeps the rows already shown. Putting the loadmore text back re-opens the
     * footer click guard in onClick, which allows a retry.
     */
    private ErrorCallback errorHandler = new ErrorCallback() {

        @Override
        public void onFailure(int statusCode, int errorCode, final String errorMsg) {

            Lookup.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (app.animated && !errorMsg.isEmpty()) {
                        Toast.makeText(app, errorMsg, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    if (docs.size() == 0) {
                        listView.setDividerHeight(0);
                        listView.removeHeaderView(emptyHeader);
                        TextView load_text = (TextView) emptyHeader.findViewById(R.id.load_text);
                        load_text.setText(app.getString(R.string.fail_notice));
                        listView.addHeaderView(emptyHeader);
                    }
                    loadMoreText.setText(app.getString(R.string.loadmore));
                }
            });
        }
    };

    /**
     * Finds and wires the views and builds the footer and header from their layouts. It ends with
     * refreshList, so the adapter exists before any search reply arrives. It must run after
     * setContentView, because findViewById searches the content layout.
     */
    private void initViews() {

        searchInput = (EditText) findViewById(R.id.doc_lookup_name);

        searchButton = (TextView) findViewById(R.id.doc_lookup_smallbutton);
        searchButton.setOnClickListener(this);
        searchButton.setOnTouchListener(ThemeTouch.getTouchListener());

        listView = (ListView) findViewById(R.id.doc_lookup_list);

        // Inflated without a parent; the reply handlers add it to the list only when pages remain.
        loadMoreFooter = View.inflate(app, R.layout.style_list_load, null);
        loadMoreItem = (LinearLayout) loadMoreFooter.findViewById(R.id.load_item);
        loadMoreText = (TextView) loadMoreFooter.findViewById(R.id.load_text);

        loadMoreItem.setOnClickListener(this);

        emptyHeader = View.inflate(app, R.layout.style_list_notice, null);
        TextView load_text = (TextView) emptyHeader.findViewById(R.id.load_text);
        // Default header text; search() replaces it before it first adds the header.
        load_text.setText(app.getString(R.string.nothing_data));

        typeButton = (TextView) findViewById(R.id.doc_type);
        typeButton.setOnClickListener(this);


        // Search input listener

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false leaves other
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByKeyword();
                    return true;
                }
                return false;
            }
        });

        AppUtils.setStatusBarColor(this, R.color.colorGongGongDoc);

        refreshList();

    }

    /**
     * Launches Show with the document id under "fid" and its name under "name".
     */
    private void openDoc(String id, String name) {

        Intent intent = new Intent(this, Show.class);
        intent.putExtra("fid", id);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    /**
     * Hides the divider when docs is empty, so the notice header stands alone. The adapter is
     * created once; later calls give it a fresh copy of docs, so changes to docs reach the screen
     * only through this method.
     */
    private void refreshList() {
        listView.setDividerHeight(docs.size() > 0 ? 1 : 0);
        if(adapter != null) {
            adapter.setItems(docs);
            return;
        }
        adapter = new DocResultAdapter(docs);
        listView.setAdapter(adapter);
    }

    /**
     * Requests page currentPage with the current filter and keyword, then appends the results to
     * docs. The footer is re-added only while currentPage <= totalPages.
     */
    private void loadNextPage() {

        // Marks the request so that errorHandler may toast its failure.
        app.animated = true;
        final GongGongApi api = new GongGongApi(this);
        // Captured so that a reply arriving after a newer search() returns without touching docs.
        final int generation = searchGeneration;

        api.searchDocs(typeFilter, keyword, currentPage, new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                if (generation != searchGeneration)
                    return;
                try {
                    // Advanced before parsing. With 3 pages, after page 2 loads currentPage is 3,
                    // and 3 <= 3 keeps the footer; after page 3 it is 4 and the footer stays
                    // removed.
                    currentPage++;
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");
                    totalPages = data.getInt("pages");

                    SharedFileList fileList = new SharedFileList(list);
                    ArrayList<SharedFile> extra = fileList.getFiles();
                    // New files are appended, so rows already shown keep their positions.
                    for(int i = 0; i < extra.size(); i++)
                        docs.add(extra.get(i));

                    Lookup.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // Removed first and re-added only if pages remain, so the footer is
                            // never added twice.
                            listView.removeFooterView(loadMoreFooter);

                            if (currentPage <= totalPages) {
                                loadMoreText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(loadMoreFooter);
                            }

                            refreshList();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, int errorCode, final String errorMsg) {
                errorHandler.onFailure(statusCode, errorCode, errorMsg);
            }
        });
    }

    // When set, the next search result shows no toast
    private boolean showToast = false;

    /**
     * Starts over at page 1: clears docs, shows the searching notice as the header and requests
     * the first page. Because searchGeneration is incremented, every reply still pending from an
     * older search or load-more returns without changing the list.
     */
    private void search() {
        currentPage = 1;
        searchGeneration++;
        app.animated = true;
        docs.clear();
        refreshList();
        listView.removeFooterView(loadMoreFooter);
        listView.removeHeaderView(emptyHeader);
        TextView load_text = (TextView) emptyHeader.findViewById(R.id.load_text);
        load_text.setText("\u6b63\u5728\u67e5\u627e\u4e2d...");
        listView.addHeaderView(emptyHeader);

        final GongGongApi api = new GongGongApi(this);
        final int generation = searchGeneration;
        api.searchDocs(typeFilter, keyword, currentPage, new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                if (generation != searchGeneration)
                    return;

                docs.clear();

                try {

                    currentPage++;
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");
                    // count is the total number of matching files and is used only in the result
                    // toast; pages sets totalPages for the footer check.
                    final int count = data.getInt("count");
                    totalPages = data.getInt("pages");

                    SharedFileList fileList = new SharedFileList(list);
                    // docs now refers to the list returned by getFiles instead of being filled in
                    // place; later load-more pages append to this list.
                    docs = fileList.getFiles();

                    Lookup.this.runOnUiThread(new Runnable() {
                        public void run() {
                            listView.removeFooterView(loadMoreFooter);
                            listView.removeHeaderView(emptyHeader);
                            // Three outcomes. If totalPages is 3, currentPage is now 2 and the
                            // footer appears. If totalPages is 0, the not-found notice becomes the
                            // header. If totalPages is 1, neither is shown and the list holds just
                            // the first page.
                            if (currentPage <= totalPages) {
                                loadMoreText.setText(app.getString(R.string.loadmore));
                                listView.addFooterView(loadMoreFooter);
                            } else if(totalPages == 0) {
                                TextView load_text = (TextView) emptyHeader.findViewById(R.id.load_text);
                                load_text.setText("\u6ca1\u6709\u627e\u5230\u76f8\u5173\u7684\u6587\u6863");
                                listView.addHeaderView(emptyHeader);
                            }
                            refreshList();
                            // A set showToast is consumed here and skips one toast, and in that
                            // branch app.animated stays set. Otherwise a count toast shows when
                            // results exist and animated is still set, and animated is then
                            // cleared.
                            if (showToast) {
                                showToast = false;
                            } else {
                                if (app.animated && totalPages > 0) {
                                    Toast.makeText(app, "\u4e00\u5171\u627e\u5230 " + count + " \u7bc7\u6587\u6863", Toast.LENGTH_SHORT).show();
                                }
                                app.animated = false;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, int erorrCode, final String errorMsg) {
                errorHandler.onFailure(statusCode, erorrCode, errorMsg);
            }
        });
    }

    /**
     * Runs with the keyword and filter already stored (from the intent in onCreate) and does not
     * read the input box.
     */
    private void startSearch() {
        search();
    }

    /**
     * Takes the keyword from the input box and keeps the current typeFilter.
     */
    private void searchByKeyword() {
        keyword = searchInput.getText().toString();
        search();
    }

    /**
     * currentPage is the next page to request; totalPages comes from the "pages" value of the last
     * successful reply.
     */
    private int currentPage = 1, totalPages;

    // Incremented by every search() so responses from an earlier search are ignored.
    private int searchGeneration = 0;

    @Override
    public void onBackPressed() {
        // Closes the activity directly.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doc_lookup_smallbutton:
                searchByKeyword();
                break;

            case R.id.doc_type:
                // The chosen item updates only the button label and typeFilter and sends no
                // request, so the new filter applies to the next search or load-more.
                PopupMenu popup = new PopupMenu(app, typeButton);
                popup.getMenuInflater().inflate(R.menu.doc_type, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_doc_type_all:
                                typeButton.setText(getResources().getText(R.string.doc_type_all));
                                typeFilter = getResources().getText(R.string.doc_type_all_p).toString();
                                break;
                            case R.id.menu_doc_type_doc:
                                typeButton.setText(getResources().getText(R.string.doc_type_doc));
                                typeFilter = getResources().getText(R.string.doc_type_doc_p).toString();
                                break;
                            case R.id.menu_doc_type_pdf:
                                typeButton.setText(getResources().getText(R.string.doc_type_pdf));
                                typeFilter = getResources().getText(R.string.doc_type_pdf_p).toString();
                                break;
                            case R.id.menu_doc_type_ppt:
                                typeButton.setText(getResources().getText(R.string.doc_type_ppt));
                                typeFilter = getResources().getText(R.string.doc_type_ppt_p).toString();
                                break;
                            case R.id.menu_doc_type_xls:
                                typeButton.setText(getResources().getText(R.string.doc_type_xls));
                                typeFilter = getResources().getText(R.string.doc_type_xls_p).toString();
                                break;
                            default:
                                return false;
                        }
                        return false;
                    }
                });
                popup.show();
                break;

            case R.id.load_item:
                // The footer text also serves as a busy flag. While it shows the loading string,
                // clicks are ignored, so only one load-more request runs at a time. A success with
                // pages left, or any failure, puts the loadmore text back.
                if (!loadMoreText.getText().equals(app.getString(R.string.loadmore)))
                    return;
                loadMoreText.setText(app.getString(R.string.loading));
                loadNextPage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (GongGong) getApplication();

        // The extras are read before the layout exists. initViews, which calls refreshList, then
        // runs before the first request is sent.
        Intent intent = getIntent();
        keyword = intent.getStringExtra("key");
        typeFilter = intent.getStringExtra("type");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_lookup);

        initViews();

        // Maps the intent's filter value back to its button label by comparing it with each *_p
        // resource string; if none matches, the layout's label stays.
        if(typeFilter.equals(getResources().getText(R.string.doc_type_all_p).toString())) {
            typeButton.setText(getResources().getText(R.string.doc_type_all));
        } else if(typeFilter.equals(getResources().getText(R.string.doc_type_doc_p).toString())) {
            typeButton.setText(getResources().getText(R.string.doc_type_doc));
        } else if(typeFilter.equals(getResources().getText(R.string.doc_type_ppt_p).toString())) {
            typeButton.setText(getResources().getText(R.string.doc_type_ppt));
        } else if(typeFilter.equals(getResources().getText(R.string.doc_type_xls_p).toString())) {
            typeButton.setText(getResources().getText(R.string.doc_type_xls));
        } else if(typeFilter.equals(getResources().getText(R.string.doc_type_pdf_p).toString())) {
            typeButton.setText(getResources().getText(R.string.doc_type_pdf));
        }

        // The input box is filled with the intent keyword, so a later search from the box or a
        // swipe refresh starts from the same query.
        searchInput.setText(keyword);
        startSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A swipe refresh reruns the search with the stored keyword, so edits in the input box
        // that were never submitted are ignored.
        search();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Row views cached as the row's tag. labelBackground keeps the label's drawable from the
     * layout so that recycled rows can restore it.
     */
    public final class DocViewHolder {
        public TextView nameView, dateView, authorView, downloadView, pagesView, labelView, typeView, introView;
        public Drawable labelBackground;
        public View itemView;
    }

    /**
     * Serves rows from its own shallow copy of the files; the activity swaps that copy through
     * setItems.
     */
    public class DocResultAdapter extends BaseAdapter {

        private ArrayList<SharedFile> items;

        // Constructor
        public DocResultAdapter(ArrayList<SharedFile> items) {
            super();
            // A shallow copy, so adding to or clearing the activity's docs list leaves the rows
            // unchanged until setItems is called.
            this.items = (ArrayList<SharedFile>) items.clone();
        }

        public void setItems(ArrayList<SharedFile> items) {
            this.items = (ArrayList<SharedFile>) items.clone();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocViewHolder holder;

            // A new row is inflated and its views cached only when no recycled row is offered.
            if (convertView == null) {
                holder = new DocViewHolder();

                convertView = View.inflate(app, R.layout.style_doc_lookup_list, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.doc_list_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.doc_list_date);
                holder.authorView = (TextView) convertView.findViewById(R.id.doc_list_author);
                holder.downloadView = (TextView) convertView.findViewById(R.id.doc_list_download);
                holder.pagesView = (TextView) convertView.findViewById(R.id.doc_list_pages);
                holder.labelView = (TextView) convertView.findViewById(R.id.doc_list_label);
                // Saved right after inflation, so it stays the layout's own background even after
                // the row is reused and its label background is replaced.
                holder.labelBackground = holder.labelView.getBackground();
                holder.typeView = (TextView) convertView.findViewById(R.id.doc_list_type);
                holder.introView = (TextView) convertView.findViewById(R.id.doc_list_intro);
                holder.itemView = convertView.findViewById(R.id.doc_lookup_list_item);

                convertView.setTag(holder);
            } else {
                holder = (DocViewHolder) convertView.getTag();
            }

            final SharedFile item = items.get(position);

            if (holder.nameView != null) {

                holder.nameView.setText(Html.fromHtml(item.fileName));

                // Only the listed extensions set a label background; others get the layout's
                // own background. The label text is the extension in upper case in every case.
                switch(item.extension) {

                    case "doc":
                    case "docx":
                        holder.labelView.setBackground(getResources().getDrawable(R.drawable.bk_doc_doc));
                        break;

                    case "ppt":
                    case "pptx":
                        holder.labelView.setBackground(getResources().getDrawable(R.drawable.bk_doc_ppt));
                        break;

                    case "xls":
                    case "xlsx":
                        holder.labelView.setBackground(getResources().getDrawable(R.drawable.bk_doc_xls));
                        break;

                    case "pdf":
                        holder.labelView.setBackground(getResources().getDrawable(R.drawable.bk_doc_pdf));
                        break;

                    default:
                        holder.labelView.setBackground(holder.labelBackground);
                        break;
                }
                holder.labelView.setText(item.extension.toUpperCase());

                // Downloads

                holder.downloadView.setText(item.downloads + "\u6b21\u4e0b\u8f7d");

                // Type , Date, Authors

                holder.typeView.setText(item.catalog);
                holder.dateView.setText(item.upDate);
                holder.authorView.setText(item.uploader + " \u4e0a\u4f20");

                // Zero, negative and positive page counts each get their own text; only a positive
                // count shows the number itself.
                if(item.pages == 0) {
                    holder.pagesView.setText("\u6b63\u5728\u5904\u7406\u6682\u65f6\u65e0\u6cd5\u67e5\u770b");
                } else if (item.pages < 0) {
                    holder.pagesView.setText("\u4e0d\u53ef\u9884\u89c8");
                } else {
                    holder.pagesView.setText(item.pages + "\u9875");
                }

                // Intro

                holder.introView.setText(Html.fromHtml(item.intro));

            }

            // The listener is set on every bind, so a recycled row opens the file it now shows
            // rather than the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDoc(item.fileId, item.fileName);
                }
            });

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
