/*
 * Shows a scrollable list of elective entries fetched page by page from ApiClient.fetchElectives,
 * using a numeric cursor (checkId) that each server response replaces. refresh() resets the cursor
 * to 0 and replaces the shared items list, while loadMore() appends the next page to it. Both
 * parse each JSON entry into a map with a title, a formatted date and a url, then on the UI thread
 * update the footer and notice views and call refreshList to push a copy into ElectiveAdapter.
 * Failures from either path go to loadCallback. UI work is skipped unless app.currentActivity
 * names this class, and app.showToast limits each request to at most one toast.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Elective extends BaseActivity  implements SwipeRefreshLayout.OnRefreshListener {
	private GongGong app;
	
	private boolean firstLoad = true;

	
	private SwipeRefreshLayout swipeLayout; 
	private ListView listView; 
	private View footerView;
	private View noticeView;
	private TextView loadText;
	private LinearLayout loadItem;

	private ImageView backButton;
	
	private ElectiveAdapter adapter = null;
	/**
	 * Master list that refresh and loadMore write to; the adapter keeps its own shallow copy, so
	 * changes here appear on screen only after refreshList hands them over.
	 */
	private ArrayList<Map<String, Object>> items = new ArrayList<>();
	
	/**
	 * Paging cursor sent to fetchElectives: refresh sets it to 0, and every parsed response
	 * overwrites it with the server's checkID, which the next loadMore sends.
	 */
	private int checkId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (GongGong)this.getApplication();
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_elective);
		
	    initViews();
	    // The spinner is shown before the first request because no pull gesture started it.
	    startRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		app.currentActivity = this.getClass().getSimpleName();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void initViews() {
	    swipeLayout= (SwipeRefreshLayout) findViewById(R.id.elective_swipe);
	    swipeLayout.setOnRefreshListener(this);
	    swipeLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));
		
		listView = (ListView)findViewById(R.id.elective_list);
		
		footerView = View.inflate(app, R.layout.style_list_load, null);
		loadItem = (LinearLayout)footerView.findViewById(R.id.load_item);
		loadText = (TextView)footerView.findViewById(R.id.load_text);
		// Taps only act while the footer shows the load-more text; loadMore switches it to the
		// loading text, so extra taps during a request do nothing until a result or error restores
		// it.
		loadItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (loadText.getText().equals(app.getString(R.string.loadmore))) {
					swipeLayout.setRefreshing(true);
					loadText.setText(app.getString(R.string.loading));
					loadMore();
				}
			}
		});
		
		// Header shown when a refresh returns no entries; loadCallback reuses the same view with
		// failure text.
		noticeView = View.inflate(app, R.layout.style_list_notice, null);
		TextView noticeText = (TextView)noticeView.findViewById(R.id.load_text);
		noticeText.setText(app.getString(R.string.nothing_data));
		
		backButton = (ImageView) findViewById(R.id.elective_back);
		backButton.setOnTouchListener(TouchFeedback.getTouchListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// Attaches an adapter over the still-empty list so later refreshes only need setItems.
		refreshList();
	}
	
	private void refreshList() {
		// The error path sets the divider to 0 when the list is empty, so it is restored here on
		// every update.
		listView.setDividerHeight(1);
		
		if(adapter != null){
			adapter.setItems(items);			
		}else{
			adapter = new ElectiveAdapter(items);  
			listView.setAdapter(adapter);
		}
	}
	
	private void loadMore() {
		app.showToast = true;
		ApiClient apiClient = new ApiClient(this);
		// One-element array so the anonymous callback can hand the page size to the UI runnable,
		// since captured locals must be final.
		final int[] itemCount = new int[1];
		apiClient.fetchElectives(String.valueOf(checkId), new ApiCallback() {
			@Override
			public void onError(int code, int errorType, String message) {
				loadCallback.onError(code, errorType, message);
			}

			@Override
			public void onSuccess(JSONObject data) {
				try {
					checkId = Integer.parseInt(data.getString("checkID"));
					JSONArray dataArray = data.getJSONArray("data");

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					
					itemCount[0] = dataArray.length();
					
					for (int i = 0; i < dataArray.length() ; i++) {
						JSONObject itemObj = dataArray.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("title", itemObj.getString("title"));
						Calendar cal = Calendar.getInstance();
						// updatetime arrives as seconds in a string; multiplying by 1000 gives
						// milliseconds, e.g. "1000" becomes 1,000,000 ms, then it is formatted as
						// year-month-day in the device time zone.
						cal.setTimeInMillis(Long.parseLong(itemObj.getString("updatetime")) * 1000);
						item.put("time", sdf.format(cal.getTime()));
						item.put("url", itemObj.getString("url"));
						// Unlike refresh, this path appends straight to the shared list and stores
						// no description.
						items.add(item);
					}
				
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Only acts when this activity was the last one resumed; otherwise the
							// list and spinner are left as they are.
							if (app.currentActivity.equals(Activity_Elective.this.getClass().getSimpleName())) {
								// Removing the footer first keeps it attached at most once when it
								// is added again below.
								listView.removeFooterView(footerView);
								// a full page means more items may follow
								if (itemCount[0] >= 15) {
									loadText.setText(app.getString(R.string.loadmore));
									listView.addFooterView(footerView);
								} else {
									// A short page means the end was reached: for example 15
									// entries bring the footer back, while 6 leave it off and show
									// the nothing-more toast once.
									if (app.showToast) {
										Toast.makeText(
												app, 
												app.getString(R.string.nothing_load), 
												Toast.LENGTH_SHORT ).show();
									}
									app.showToast = false;
								}
					
								refreshList();
								swipeLayout.setRefreshing(false);
							}
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
					loadCallback.onError(0, 0, app.getString(R.string.fail_notice));
				}
			}
		});
	}
	
	private void refresh() {
		checkId = 0;
		app.showToast = true;
		ApiClient apiClient = new ApiClient(this);
		apiClient.fetchElectives(String.valueOf(checkId), new ApiCallback() {
			@Override
			public void onError(int code, int errorType, String message) {
				loadCallback.onError(code, errorType, message);
			}

			@Override
			public void onSuccess(JSONObject data) {
				// Entries are parsed into a separate list and swapped in only after the whole
				// array parses, so a JSON error partway through leaves the shown items as they
				// were.
				ArrayList<Map<String, Object>> newItems = new ArrayList<>();
				try {
					checkId = Integer.parseInt(data.getString("checkID"));
					JSONArray dataArray = data.getJSONArray("data");
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

					for (int i = 0; i < dataArray.length() ; i++) {
						JSONObject itemObj = dataArray.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("title", itemObj.getString("title"));
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(Long.parseLong(itemObj.getString("updatetime")) * 1000);
						item.put("time", sdf.format(cal.getTime()));
						item.put("disc", itemObj.getString("description"));
						item.put("url", itemObj.getString("url"));
						newItems.add(item);
					}
					items.clear();
					items.addAll(newItems);
				
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (app.currentActivity.equals(Activity_Elective.this.getClass().getSimpleName())) {
								// Both extra views are removed so each refresh decides again: 15
								// or more items add the footer, 0 items add the notice header, and
								// 1 to 14 add neither.
								listView.removeFooterView(footerView);
								listView.removeHeaderView(noticeView);
								
								if (items.size() >= 15) {
									loadText.setText(app.getString(R.string.loadmore));
									listView.addFooterView(footerView);
								} else if (items.size() == 0) {
									listView.addHeaderView(noticeView);
								}
							
								refreshList();
								swipeLayout.setRefreshing(false);
	
								// no success toast for the initial load
								if (firstLoad) {
									firstLoad = false;
								} else {
									if (app.showToast) {
										Toast.makeText(
												app, 
												app.getString(R.string.success_refresh), 
												Toast.LENGTH_SHORT ).show();
									}									
									app.showToast = false;
								}
							}
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
					loadCallback.onError(0, 0, app.getString(R.string.fail_notice));
				}
			}
		});
	}

	/**
	 * Shared failure path for both requests and for JSON errors; it sleeps one second on the
	 * calling thread, then posts UI work only if this activity is still current.
	 */
	private ErrorCallback loadCallback = new ErrorCallback() {

		@Override
		public void onError(int code, int errorType, final String message) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			if (app.currentActivity.equals(Activity_Elective.this.getClass().getSimpleName())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty message gives no toast, and clearing showToast stops a second
						// toast for the same request.
						if (app.showToast && !message.isEmpty()) {
							Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
							app.showToast = false;
						}
						AppUtils.stopRefreshing(swipeLayout);
						
						// Only when nothing has loaded: the notice text becomes the failure text,
						// and the header is removed before being added so it appears once.
						if (items.size() == 0) {
							listView.setDividerHeight(0);
							listView.removeHeaderView(noticeView);
							((TextView)noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
							listView.addHeaderView(noticeView);
						}
						// Restores the footer text so the load-more tap works again after a
						// failure.
						loadText.setText(app.getString(R.string.loadmore));
					}
				});
			}
		}
	};

	private void startRefresh() {
		AppUtils.startRefreshing(swipeLayout);
		refresh();
	}
	
	@Override
	public void onRefresh() {
        refresh();
	}
	
	/**
	 * Draws rows from its own copy of the entries; getItem and getItemId return fixed values, so
	 * rows are reached only through getView.
	 */
	public class ElectiveAdapter extends BaseAdapter{
		private ArrayList<Map<String, Object>> items;
		
		public ElectiveAdapter(ArrayList<Map<String, Object>> mItems){
			// clone makes a new list over the same maps, so later appends to the activity's list
			// do not change getCount until setItems is called.
			items = (ArrayList<Map<String, Object>>) mItems.clone();
		}
		
		public void setItems(ArrayList<Map<String, Object>> mItems) {
			items = (ArrayList<Map<String, Object>>) mItems.clone();
			notifyDataSetChanged();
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
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is given; its holder is stored as
			// the tag so reuse skips the findViewById lookups.
			ElectiveViewHolder holder;
			if (convertView == null) {
				holder = new ElectiveViewHolder();
				convertView = View.inflate(app, R.layout.style_elective_list, null);
				
				holder.titleView = (TextView) convertView.findViewById(R.id.elective_title);
				holder.timeView = (TextView) convertView.findViewById(R.id.elective_time);
				holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.elective_item);
				
				convertView.setTag(holder);
			} else {
				holder = (ElectiveViewHolder) convertView.getTag();
			}
			
			if (holder.titleView != null) {
				holder.titleView.setText((String)items.get(position).get("title"));
				holder.timeView.setText((String)items.get(position).get("time"));
				
				// The listener is set on every bind, so a recycled row opens the url for its
				// current position, not the one it first showed.
				holder.itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.openUrl(Activity_Elective.this, (String)items.get(position).get("url"));
					}
				});
			}

			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged(){ 
	       super.notifyDataSetChanged(); 
	    }
	}
		
	
	public final class ElectiveViewHolder{  
	    public TextView titleView;  
	    public TextView timeView;  
	    public LinearLayout itemLayout;
	}  

}
