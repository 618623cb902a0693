/*
 * Shows the document hub screen. On creation it wires the views, then fetches document data
 * through GongGongApi and fills two auto-height lists, one of recent uploads and one of this
 * month's downloads, each rendered by a SimpleAdapter from maps built by SharedFileList. Tapping a
 * row opens Show with that row's fid and name. The search box or the small button opens Lookup
 * with the typed key and the type picked from a popup menu. The animated flag on the shared
 * application object decides whether a finished load shows a toast: the first load clears it, a
 * swipe refresh sets it, and showing a toast clears it again.
 */
package com.soldelix.gonggong.Activity.Doc;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.ListViewAutoHeight;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.SharedFileList;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
	/**
	 * Application object; its animated field is state shared by the success path in refresh and by
	 * errorListener.
	 */
	private GongGong app;
	private ListViewAutoHeight downloadList;
	private ListViewAutoHeight uploadList;
	private SwipeRefreshLayout refreshLayout;
	private EditText lookupInput;
	private TextView lookupButton;
	private TextView typeView;
	private View backView;
	/**
	 * Type filter handed to Lookup; it starts as "all" and is replaced by a resource string when a
	 * popup menu item is picked.
	 */
	private String docType = "all";

	/**
	 * Shows the spinner before the request so the first load is visible, and clears animated so
	 * this first result produces no toast.
	 */
	private void initData()
	{
		AppUtils.startRefreshing(refreshLayout);
		app.animated = false;
		refresh();
	}

	private void openShow(String fid, String name)
	{
		Intent intent = new Intent(this, Show.class);
		intent.putExtra("fid" , fid);
		intent.putExtra("name" , name);
		startActivity(intent);
	}

	private void initViews()
	{
		lookupInput = (EditText) findViewById(R.id.doc_lookup_name);
		lookupButton = (TextView) findViewById(R.id.doc_lookup_smallbutton);
		lookupButton.setOnClickListener(this);
		lookupButton.setOnTouchListener(ThemeTouch.getTouchListener());

		downloadList = (ListViewAutoHeight) findViewById(R.id.doc_download_list);
		uploadList = (ListViewAutoHeight) findViewById(R.id.doc_upload_list);

		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Negative ids are skipped; otherwise the id is used as a position, which works
				// because SimpleAdapter returns the position as the item id.
				if (l < 0)
				{
					return;
				}
				// Rows are the maps produced by SharedFileList, so the fid and name keys read here
				// must match the keys it writes.
				Map<String, String> data = (Map<String, String>) downloadList.getItemAtPosition((int)l);
				String fid = data.get("fid");
				String name = data.get("name");
				openShow(fid, name);
			}
		});

		uploadList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				if (l < 0)
				{
					return;
				}
				Map<String, String> data = (Map<String, String>) uploadList.getItemAtPosition((int)l);
				String fid = data.get("fid");
				String name = data.get("name");
				openShow(fid, name);
			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.doc_swipe);
		refreshLayout.setColorSchemeResources(R.color.colorGongGongDoc);
		refreshLayout.setOnRefreshListener(this);
		typeView = (TextView) findViewById(R.id.doc_type);
		typeView.setOnClickListener(this);
		typeView.setOnTouchListener(ThemeTouch.getTouchListener());
		backView = findViewById(R.id.doc_back);
		backView.setOnTouchListener(ThemeTouch.getTouchListener());
		backView.setOnClickListener(this);

		// The keyboard's search action runs the same lookup as the small button; other actions
		// return false so default handling continues.
		lookupInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
			{
				if (i == EditorInfo.IME_ACTION_SEARCH)
				{
					openLookup();
					return true;
				}
				return false;
			}
		});

		AppUtils.setStatusBarColor(this , R.color.colorGongGongDoc);
	}

	private void openLookup()
	{
		Intent intent = new Intent(this, Lookup.class);
		// The key is the raw input text, which may be empty; Lookup receives it together with the
		// current docType.
		intent.putExtra("key" , lookupInput.getText().toString());
		intent.putExtra("type" , docType);
		startActivity(intent);
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.doc_lookup_smallbutton:
				openLookup();
				break;
			case R.id.doc_back:
				onBackPressed();
				break;
			case R.id.doc_type:
				// The popup is anchored to the type label. Picking an item updates both the label
				// text and docType, and docType is read only when the next lookup is opened.
				PopupMenu popupMenu = new PopupMenu(app, typeView);
				MenuInflater inflater = popupMenu.getMenuInflater();
				inflater.inflate(R.menu.doc_type, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem menuItem)
					{
						switch (menuItem.getItemId())
						{
							case R.id.menu_doc_type_all:
								typeView.setText(getResources().getText(R.string.doc_type_all));
								docType = getResources().getText(R.string.doc_type_all_p).toString();
								break;
							case R.id.menu_doc_type_pdf:
								typeView.setText(getResources().getText(R.string.doc_type_pdf));
								docType = getResources().getText(R.string.doc_type_pdf_p).toString();
								break;
							case R.id.menu_doc_type_doc:
								typeView.setText(getResources().getText(R.string.doc_type_doc));
								docType = getResources().getText(R.string.doc_type_doc_p).toString();
								break;
							case R.id.menu_doc_type_ppt:
								typeView.setText(getResources().getText(R.string.doc_type_ppt));
								docType = getResources().getText(R.string.doc_type_ppt_p).toString();
								break;
							case R.id.menu_doc_type_xls:
								typeView.setText(getResources().getText(R.string.doc_type_xls));
								docType = getResources().getText(R.string.doc_type_xls_p).toString();
								break;
							default:
								return false;
						}
						return false;
					}
				});
				popupMenu.show();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		app = ((GongGong) getApplication());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc);
		// initViews must run before initData, because initData uses refreshLayout and refresh
		// fills the lists, both of which initViews looks up.
		initViews();
		initData();
	}

	@Override
	public void onRefresh()
	{
		// A user-driven refresh sets animated so that its outcome is announced with a toast.
		app.animated = true;
		refresh();
	}

	/**
	 * Used by refresh's failure path. It switches to the UI thread, shows the message only when
	 * animated is set and the message is non-empty, clears animated after that toast, and stops
	 * the spinner in every case.
	 */
	private ErrorCallback errorListener = new ErrorCallback() {
		@Override
		public void onFailure(int statusCode, int code, final String message)
		{
			Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (app.animated && !message.isEmpty())
					{
						Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
						app.animated = false;
					}
					AppUtils.stopRefreshing(refreshLayout);
				}
			});
		}
	};

	/**
	 * Requests the document data. Only when the response code is 0 does it read data.new_file_list
	 * into the upload list and data.month_list into the download list. Other codes and JSON errors
	 * leave both lists as they were.
	 */
	public void refresh()
	{
		new GongGongApi(getBaseContext()).getDocApi(new ResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, int code, final String message)
			{
				errorListener.onFailure(statusCode, code, message);
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				try
				{
					if (response.getInt("code") == 0)
					{
						JSONArray newFileArray = response.getJSONObject("data").getJSONArray("new_file_list");
						JSONArray monthFileArray = response.getJSONObject("data").getJSONArray("month_list");

						final List<? extends Map<String, ?>> newFiles = new SharedFileList(newFileArray).toMaps();
						final List<? extends Map<String, ?>> monthFiles = new SharedFileList(monthFileArray).toMaps();

						// Adapters are created and set on the UI thread because the response
						// arrives through a callback. After that the spinner stops and, if
						// animated is set, a success toast is shown.
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								// Upload rows bind the name and nickname keys, while the download
								// rows below bind name and downTimes.
								SimpleAdapter newFilesAdapter = new SimpleAdapter(
										getBaseContext(),
										newFiles,
										R.layout.style_doc_upload_list,
										new String[]{"name", "nickname"},
										new int[]{R.id.doc_list_name, R.id.doc_list_author}
								);

								uploadList.setAdapter(newFilesAdapter);

								SimpleAdapter monthFilesAdapter = new SimpleAdapter(
										getBaseContext(),
										monthFiles,
										R.layout.style_doc_download_list,
										new String[]{"name", "downTimes"},
										new int[]{R.id.doc_list_name, R.id.doc_list_downtimes}
								);

								downloadList.setAdapter(monthFilesAdapter);

								AppUtils.stopRefreshing(refreshLayout);

								if (app.animated)
								{
									Toast.makeText(app, getResources().getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
									app.animated = false;
								}
							}
						});
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
