/*
 * Shows one subscription's activity list, fetched page by page from the subscribe URL, title,
 * icon, colour and extra parameter passed in the launching Intent. onCreate reads those extras,
 * builds the views, then loads the first page; swipe-to-refresh reloads from the start, and the
 * footer loads further pages. Each request sends checkId as a cursor and stores the server's new
 * value on success. Success and failure callbacks apply their UI changes through runOnUiThread,
 * and only while currentActivity still names this class, which onResume sets. The shared needToast
 * flag limits each request to at most one toast.
 */
package com.soldelix.gonggong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现页面活动列表
 * 
 * 查看一个订阅关注的活动
 */
public class Activity_Subscribe_Activity extends Activity implements SwipeRefreshLayout.OnRefreshListener{
	private GongGong application;
	/**
	 * True until the first successful page load, so the load triggered on opening shows no
	 * "refreshed" toast while later refreshes do.
	 */
	private boolean firstLoad = true;
	private SubscribeAdapter adapter = null;
	/**
	 * Master list of rows; loadFirstPage replaces it and loadMore appends to it, and the adapter
	 * only sees changes after updateAdapter.
	 */
	private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Shared failure path for both loaders and for JSON parse errors; it waits a second, then
	 * updates the UI only if this screen is still current.
	 */
	private ErrorCallback errorCallback = new ErrorCallback() {
		public void onError(int errorType, int errorCode, final String errorMessage) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//判断当前是否在该Activity
			if(application.currentActivity.equals(Activity_Subscribe_Activity.this.getClass().getSimpleName())) {
				runOnUiThread(new Runnable() {
					public void run() {
						//如果需要toast，则提示错误原因
						if(application.needToast && !errorMessage.isEmpty()) {
							Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
							application.needToast = false;
						}
						//关闭刷新动画
						AppUtils.stopRefreshing(swipeRefresh);
						//如果没有数据，显示加载失败提示
						if(items.size() == 0) {
							listView.removeHeaderView(noticeView);
							((TextView)noticeView.findViewById(R.id.load_text)).setText(
									application.getString(R.string.fail_notice));
							listView.addHeaderView(noticeView);
						}
						// Resets the footer label so a failed load-more can be clicked again.
						loadText.setText(application.getString(R.string.loadmore));
					}
				});
			}
		}
	};

	private ListView listView;
	private View noticeView;
	private ImageView backButton;
	private SwipeRefreshLayout swipeRefresh;
	private View loadMoreView;
	private LinearLayout loadItem;
	private TextView loadText;

	/**
	 * Paging cursor sent with each request; 0 asks for the first page and each success stores the
	 * server's checkID for the next call.
	 */
	private int checkId = 0;
	private String iconUrl;
	private String title;
	private String subscribeUrl;
	private String addition;
	private String color;

	//初始化界面布局
	private void initViews() {
		//下拉刷新
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.subscribe_swipe);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeColors(Color.parseColor(color));
		//设置头部
		findViewById(R.id.subscribe_header).setBackgroundColor(Color.parseColor(color));
		//设置状态栏颜色
		AppUtils.setStatusBarColor(this, color);
		//标题
		((TextView)findViewById(R.id.subscribe_title)).setText(title);
		// An empty icon URL hides the icon view instead of loading an image.
		if(!iconUrl.isEmpty()) {
			com.a.a.t.a(this).a(iconUrl).a().c()
			.a((ImageView)findViewById(R.id.subscribe_icon));
		} else {
			findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
		}

		//初始化ListView
		listView = (ListView)findViewById(R.id.subscribe_list);
		//设置加载更多
		loadMoreView = View.inflate(getBaseContext(), R.layout.style_list_load, null);
		loadItem = (LinearLayout)loadMoreView.findViewById(R.id.load_item);
		loadText = (TextView)loadMoreView.findViewById(R.id.load_text);
		//点击加载更多
		loadItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Loads only while the footer reads the load-more text; setting it to the loading
				// text makes repeat clicks do nothing until a response resets it.
				if(loadText.getText().equals(application.getString(R.string.loadmore))) {
					swipeRefresh.setRefreshing(true);
					loadText.setText(application.getString(R.string.loading));
					loadMore();
				}
			}
		});

		//返回按钮
		backButton = (ImageView)findViewById(R.id.subscribe_back);
		backButton.setOnTouchListener(TouchFeedback.getTouchListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//设置无数据notice
		noticeView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
		((TextView)noticeView.findViewById(R.id.load_text)).setText(
				application.getString(R.string.nothing_data));

		//更新adapter
		updateAdapter();
	}

	/**
	 * The adapter copies the list, so this must be called after items changes; the first call
	 * creates and attaches the adapter.
	 */
	private void updateAdapter() {
		if(adapter != null) {
			adapter.setItems(items);
		} else {
			adapter = new SubscribeAdapter(items);
			listView.setAdapter(adapter);
		}
	}

	//加载更多
	private void loadMore() {
		application.needToast = true;
		ApiClient client = new ApiClient(this);
		// A one-element array lets the anonymous callback record the page size for the UI
		// runnable, since captured locals must be final.
		final int[] loaded = {0};
		client.getSubscribeList(subscribeUrl, 20, addition, String.valueOf(checkId), new ApiCallback() {
			public void onFailure(int errorType, int errorCode, final String errorMessage) {
				errorCallback.onError(errorType, errorCode, errorMessage);
			}
			public void onSuccess(JSONObject jsonObject) {
				try {
					// A missing or non-numeric checkID throws, and the catch below treats it as a
					// failure without adding rows.
					checkId = Integer.parseInt(jsonObject.getString("checkID"));
					JSONArray dataArray = jsonObject.getJSONArray("data");
					loaded[0] = dataArray.length();
					for(int i = 0; i < dataArray.length(); ++i) {
						JSONObject subscribeInfo = dataArray.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("title", subscribeInfo.getString("title"));
						item.put("pic", AppUtils.fixUrl(subscribeInfo.getString("thumb")));
						item.put("time", subscribeInfo.getString("act_time"));
						String type = subscribeInfo.getString("type");
						String place = subscribeInfo.getString("act_place");
						// Empty fields get defaults, so an item with empty type and place "图书馆"
						// shows "校内 • 图书馆".
						if(type.equals("")) type = "校内";
						if(place.equals("")) place = "湘大校园";
						item.put("place", type + " • "+ place);
						item.put("desc", subscribeInfo.getString("description"));
						item.put("url", AppUtils.fixUrl(subscribeInfo.getString("url")));
						items.add(item);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							//判断当前页面是否正确
							if(application.currentActivity.equals(Activity_Subscribe_Activity.this.getClass().getSimpleName())) {
								listView.removeFooterView(loadMoreView);
								// A full page of 20 suggests more data, so the footer is shown
								// again; a short page leaves it removed and toasts that nothing
								// more is available.
								if(loaded[0] >= 20) {
									loadText.setText(application.getString(R.string.loadmore));
									listView.addFooterView(loadMoreView);
								} else {
									if(application.needToast) {
										Toast.makeText(getBaseContext(), application.getString(R.string.nothing_load), Toast.LENGTH_SHORT).show();
									}
									application.needToast = false;
								}
								AppUtils.stopRefreshing(swipeRefresh);
								updateAdapter();
							}
						}

					});
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.onError(0, 0, application.getString(R.string.fail_notice));
				}
			}
		});
	}

	//加载新数据
	private void loadFirstPage() {
		//首先设置checkId为0
		checkId = 0;
		// The cursor is reset above and the toast flag armed before the request, so a refresh
		// always restarts from the first page.
		application.needToast = true;
		ApiClient client = new ApiClient(this);
		client.getSubscribeList(subscribeUrl, 20, addition, String.valueOf(checkId), new ApiCallback() {
			public void onFailure(int errorType, int errorCode, final String errorMessage) {
				errorCallback.onError(errorType, errorCode, errorMessage);
			}

			public void onSuccess(JSONObject jsonObject) {
				// The new list replaces the old one only on success; on failure the previous rows
				// stay visible.
				items = new ArrayList<Map<String, Object>>();
				try {
					checkId = Integer.parseInt(jsonObject.getString("checkID"));
					JSONArray dataArray = jsonObject.getJSONArray("data");
					for(int i = 0; i < dataArray.length(); ++i) {
						JSONObject subscribeInfo = dataArray.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("title", subscribeInfo.getString("title"));
						item.put("pic", AppUtils.fixUrl(subscribeInfo.getString("thumb")));
						item.put("time", subscribeInfo.getString("act_time"));
						String type = subscribeInfo.getString("type");
						String place = subscribeInfo.getString("act_place");
						if(type.equals("")) type = "校内";
						if(place.equals("")) place = "湘大校园";
						item.put("place", type + " • "+ place);
						item.put("desc", subscribeInfo.getString("description"));
						item.put("url", AppUtils.fixUrl(subscribeInfo.getString("url")));
						items.add(item);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							//判断当前页面是否正确
							if(application.currentActivity.equals(Activity_Subscribe_Activity.this.getClass().getSimpleName())) {
								// Header and footer are cleared first so they reflect only this
								// page: footer for 20 or more rows, notice header for zero,
								// neither for 1 to 19.
								listView.removeFooterView(loadMoreView);
								listView.removeHeaderView(noticeView);
								if(items.size() >= 20) {
									loadText.setText(application.getString(R.string.loadmore));
									listView.addFooterView(loadMoreView);
								} else if(items.size() == 0) {
									listView.addHeaderView(noticeView);
								}
								AppUtils.stopRefreshing(swipeRefresh);
								updateAdapter();
								// The first load just clears the flag; later refreshes toast
								// success once.
								if(firstLoad) {
									firstLoad = false;
								} else {
									if(application.needToast) {
										Toast.makeText(getBaseContext(), application.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
									}
									application.needToast = false;
								}
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.onError(0, 0, application.getString(R.string.fail_notice));
				}
			}
		});
	}
	
	//正式开始刷新
	private void startRefresh() {
		// Shows the spinner explicitly because the initial load is not started by a swipe, unlike
		// onRefresh where the gesture already shows it.
		AppUtils.startRefreshing(swipeRefresh);
		loadFirstPage();
	}

	public void onRefresh() {
		loadFirstPage();
	}

	public void onBackPressed() {
		finish();
	}

	/**
	 * The application reference is taken before anything else because every callback and onResume
	 * rely on it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		application = (GongGong)getApplication();
		//获取传递数据
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		// The extras must be read before initViews, which uses color, title and iconUrl.
		try {
			title = intent.getStringExtra("title");
			iconUrl = intent.getStringExtra("icon");
			subscribeUrl = intent.getStringExtra("subscribe");
			color = intent.getStringExtra("color");
			addition = intent.getStringExtra("addition");
		} catch (Exception e) {
			finish();
		}
		initViews();
		startRefresh();
	}
	
	protected void onResume() {
		// Callbacks compare against this name to ignore results that arrive after another screen
		// has come to the front.
		application.currentActivity = this.getClass().getSimpleName();
		super.onResume();
	}

	//活动列表适配器
	public class SubscribeAdapter extends BaseAdapter {  
		private ArrayList<Map<String, Object>> items;

		/**
		 * Holds a shallow copy, so later changes to the activity's list do not reach the ListView
		 * until setItems is called.
		 */
		public SubscribeAdapter(ArrayList<Map<String, Object>> items) {
			this.items = (ArrayList<Map<String, Object>>) items.clone();
		}

		public void setItems(ArrayList<Map<String, Object>> items) {
			this.items = (ArrayList<Map<String, Object>>) items.clone();
			notifyDataSetChanged();
		}

		public int getCount() {  
			return items.size();
		}  

		public Object getItem(int position) {  
			return null;  
		}  

		public long getItemId(int position) {  
			return 0;  
		}  

		/**
		 * Inflates a new row on each call, choosing the picture layout when the item has a
		 * non-empty pic URL and the plain layout otherwise.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {  
			ViewHolder holder = new ViewHolder();
			View view;
			String imageUrl = (String) items.get(position).get("pic");
			if(!imageUrl.isEmpty()) {
				view = View.inflate(Activity_Subscribe_Activity.this, R.layout.style_subscribe_activity_list_pic, null);
				holder.picView = (ImageView)view.findViewById(R.id.find_activity_img);
			} else {
				view = View.inflate(Activity_Subscribe_Activity.this, R.layout.style_subscribe_activity_list_nopic, null);
			}
			holder.titleView = (TextView)view.findViewById(R.id.find_activity_title);
			holder.descView = (TextView)view.findViewById(R.id.find_activity_desc);
			holder.placeView = (TextView)view.findViewById(R.id.find_activity_place);
			holder.timeView = (TextView)view.findViewById(R.id.find_activity_time);
			holder.itemLayout = (LinearLayout)view.findViewById(R.id.find_activity_item);

			if (holder.titleView != null) {
				holder.titleView.setText((String)items.get(position).get("title"));
				holder.descView.setText((String)items.get(position).get("desc"));
				holder.placeView.setText((String)items.get(position).get("place"));
				holder.timeView.setText((String)items.get(position).get("time"));

				// The click opens the row's url with the subscription colour, reading it from the
				// adapter's copy at the captured position.
				holder.itemLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppUtils.openUrl(
								Activity_Subscribe_Activity.this, 
								(String)items.get(position).get("url"),
								color);
					}
				});
				
				// picView is set only for the picture layout, so rows without an image skip
				// loading.
				if(holder.picView != null) {
					com.a.a.t.a(getBaseContext())
						.a(imageUrl)
						.a()
						.c()
						.a(Bitmap.Config.RGB_565)
						.a(holder.picView);
				}
			} 

			return view; 
		}  
	}  
	
	//holder实例
	public final class ViewHolder {  
		public ImageView picView;  
		public TextView titleView;  
		public TextView descView;  
		public TextView placeView;  
		public TextView timeView;  
		public LinearLayout itemLayout;
	}  
}
