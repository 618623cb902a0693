/*
 * Shows a pull-to-refresh list of second-hand listings, with a footer to load further pages.
 * onCreate reads the header title, icon and colour from Intent extras, builds the views in
 * initViews, then calls startRefresh to fetch page 0 through ApiClient.getBuyList. Pull-to-refresh
 * resets to page 0 and replaces the list. A tap on the footer fetches the next page and appends
 * it. Each response is parsed into maps, merged into items on the UI thread, and passed to the
 * adapter as a cloned snapshot, while app.showToast and app.currentActivity decide whether toasts
 * and view changes happen.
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

import com.a.a.t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订阅号 - 发现 - 二手交易
 */
public class Activity_Subscribe_Buy extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The application object; its showToast and currentActivity fields gate every toast and view
	 * update made by the network callbacks below.
	 */
	private GongGong app;

	private SwipeRefreshLayout swipeRefresh; //  下拉刷新
	private ListView listView; // 项目列表

	private String title; // 栏目标题
	private String icon; // 订阅号图标
	private String subscribe; // 订阅号名称
	/**
	 * Passed to Color.parseColor, which throws IllegalArgumentException for a string it cannot
	 * parse, so the extra must hold a valid colour; it also tints opened pages.
	 */
	private String color; // 订阅号主题颜色
	private String addition;

	private View footerView;
	private LinearLayout loadItem; // 下拉加载元素
	private TextView loadText; // 下拉加载文字
	private View noticeView; // 无结果提示
	private ImageView backButton; // 返回按钮

	/**
	 * True only until the first refresh succeeds, so the initial load from onCreate never shows
	 * the "refresh succeeded" toast while later pulls do.
	 */
	private boolean firstLoad = true;
	private BuyListAdapter adapter = null;
	/**
	 * The master list, one map per listing with keys title, price, author, desc, pic and url; it
	 * is changed only inside runOnUiThread runnables.
	 */
	private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	private void initViews() {

		// Refresh
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.subscribe_swipe);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeColors(Color.parseColor(color));

		// Header
		findViewById(R.id.subscribe_header).setBackgroundColor(Color.parseColor(color));
		Utils.setStatusBarColor(this, color);
		((TextView) findViewById(R.id.subscribe_title)).setText(title);

		// Icon
		if (!icon.isEmpty()) {
			ImageView imageView = (ImageView) findViewById(R.id.subscribe_icon);
			t.a(this)
					.a(icon)
					.a()
					.c()
					.a(imageView);
		} else {
			findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
		}

		// ListView
		listView = (ListView) findViewById(R.id.subscribe_list);

		// Footer view
		footerView = View.inflate(getBaseContext(), R.layout.style_list_load, null);
		loadItem = (LinearLayout) footerView.findViewById(R.id.load_item);
		loadText = (TextView) footerView.findViewById(R.id.load_text);
		loadItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The footer acts only while it reads "load more"; it switches to "loading" before
				// the request and is reset only by the success or error path, so extra taps cannot
				// request the same page twice.
				if (loadText.getText().equals(app.getString(R.string.loadmore))) {
					swipeRefresh.setRefreshing(true);
					loadText.setText(app.getString(R.string.loading));
					loadMore();
				}
			}
		});

		// Header Back Button
		backButton = (ImageView) findViewById(R.id.subscribe_back);
		backButton.setOnTouchListener(TouchFeedback.getListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// noticeView
		noticeView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
		((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.nothing_data));

		// Right button
		findViewById(R.id.subscribe_add).setVisibility(View.VISIBLE);
		findViewById(R.id.subscribe_add).setOnTouchListener(TouchFeedback.getListener());
		findViewById(R.id.subscribe_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.openUrl(Activity_Subscribe_Buy.this, getString(R.string.buy_url), color);
			}
		});

		// Installs the adapter over the still-empty list before the first request, so the ListView
		// has an adapter from the start.
		updateAdapter();
	}

	/**
	 * The first call creates and attaches the adapter; later calls give it a fresh clone of items
	 * and notify it. The adapter never reads the live list, so changes to items appear only after
	 * this runs.
	 */
	private void updateAdapter() {

		listView.setDividerHeight(1);
		if (adapter != null) {
			adapter.setItems(items);
		} else {
			adapter = new BuyListAdapter(items);
			listView.setAdapter(adapter);
		}
	}

	private int page = 0;
	/**
	 * Requests the current page and appends the result. page is incremented in onSuccess, so after
	 * a page-0 refresh succeeds page is 1 and the next loadMore asks for "1".
	 */
	private void loadMore() {

		app.showToast = true;
		ApiClient apiClient = new ApiClient(app);

		// A one-element array lets the anonymous callback record the batch size, because a local
		// int cannot be assigned from inside it.
		final int[] datalen = new int[1];
		apiClient.getBuyList(String.valueOf(page), new ApiCallback() {
			@Override
			public void onError(int err1, int err2, String msg) {
				errorHandler.onError(err1, err2, msg);
			}

			@Override
			public void onSuccess(JSONObject data) {
				final ArrayList<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
				try {
					// The page advances as soon as a response arrives, before any field is parsed.
					page++;
					JSONArray array = data.getJSONArray("data");
					datalen[0] = array.length();
					for (int i = 0; i < array.length(); ++i) {
						JSONObject object = array.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();

						item.put("title", object.getString("title"));
						item.put("price", "\uFFE5" + object.getString("price"));
						item.put("author", object.getString("seller"));
						item.put("desc", object.getString("describe"));
						// The image path joins picsrc, an "m_" prefix and the picname entry under
						// key "1". A listing missing any of these fields throws JSONException, and
						// only the rows parsed before it reach the catch branch.
						item.put("pic", "http://shop.example/fleaapi" + object.getString("picsrc") + "m_" + object.getJSONObject("picname").getString("1"));
						item.put("url", "http://shop.example/show.html?gid=" + object.getString("id"));

						newItems.add(item);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							items.addAll(newItems);
							// New rows are always merged into items, but the views are touched
							// only when onResume last recorded this activity as current.
							if (app.currentActivity.equals(Activity_Subscribe_Buy.this.getClass().getSimpleName())) {
								listView.removeFooterView(footerView);
								// A full page is 20 rows. With 20 the footer is added again; with,
								// say, 7 it stays removed and a single "nothing more" toast is
								// shown.
								if (datalen[0] >= 20) {
									loadText.setText(app.getString(R.string.loadmore));
									listView.addFooterView(footerView);
								} else {
									// showToast is set true at each request and cleared after the
									// first toast, so a request produces at most one toast.
									if (app.showToast) {
										Toast.makeText(
												Activity_Subscribe_Buy.this,
												app.getString(R.string.nothing_load),
												Toast.LENGTH_SHORT
										).show();
										app.showToast = false;
									}
								}
								Utils.stopRefreshing(swipeRefresh);
								updateAdapter();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							items.addAll(newItems);
							if (app.currentActivity.equals(Activity_Subscribe_Buy.this.getClass().getSimpleName())) {
								listView.removeFooterView(footerView);
								listView.removeHeaderView(noticeView);
								// This branch decides by the total row count instead of the batch
								// size, e.g. 40 rows keeps the footer even if the batch was short.
								if (items.size() >= 20) {
									loadText.setText(app.getString(R.string.loadmore));
									listView.addFooterView(footerView);
								} else {
									if (items.size() == 0) {
										listView.addHeaderView(noticeView);
									}
								}

								updateAdapter();

								swipeRefresh.setRefreshing(false);
							}
						}
					});
				}
			}
		});
	}

	private void refreshData() {

		// A refresh always restarts from page 0, so after it succeeds page is 1.
		page = 0;
		app.showToast = true;
		ApiClient apiClient = new ApiClient(app);
		apiClient.getBuyList(String.valueOf(page), new ApiCallback() {
			@Override
			public void onError(int err1, int err2, String msg) {
				errorHandler.onError(err1, err2, msg);
			}

			@Override
			public void onSuccess(JSONObject data) {
				final ArrayList<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
				try {
					page++;

					JSONArray array = data.getJSONArray("data");
					for (int i = 0; i < array.length(); ++i) {
						JSONObject object = array.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();

						item.put("title", object.getString("title"));
						item.put("price", "\uFFE5" + object.getString("price"));
						item.put("author", object.getString("seller"));
						item.put("desc", object.getString("describe"));
						item.put("pic", "http://shop.example/fleaapi" + object.getString("picsrc") + "m_" + object.getJSONObject("picname").getString("1"));
						item.put("url", "http://shop.example/show.html?gid=" + object.getString("id"));

						newItems.add(item);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// Clearing before adding replaces the list, so a refresh drops every
							// page loaded earlier.
							items.clear();
							items.addAll(newItems);
							if (app.currentActivity.equals(Activity_Subscribe_Buy.this.getClass().getSimpleName())) {
								listView.removeFooterView(footerView);
								listView.removeHeaderView(noticeView);
								// For example, 20 rows re-add the footer, while 0 rows show the
								// "nothing data" notice as a list header; it was removed just
								// before, so it is never added twice.
								if (items.size() >= 20) {
									loadText.setText(app.getString(R.string.loadmore));
									listView.addFooterView(footerView);
								} else {
									if (items.size() == 0) {
										listView.addHeaderView(noticeView);
									}
								}

								updateAdapter();

								swipeRefresh.setRefreshing(false);
								// Clearing the flag here means only refreshes after the first one
								// reach the success toast.
								if (firstLoad) {
									firstLoad = false;
								} else {
									if (app.showToast) {
										Toast.makeText(
												Activity_Subscribe_Buy.this,
												app.getString(R.string.success_refresh),
												Toast.LENGTH_SHORT
										).show();
										app.showToast = false;
									}
								}
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							items.clear();
							items.addAll(newItems);
							if (app.currentActivity.equals(Activity_Subscribe_Buy.this.getClass().getSimpleName())) {
								listView.removeFooterView(footerView);
								listView.removeHeaderView(noticeView);
								if (items.size() >= 20) {
									loadText.setText(app.getString(R.string.loadmore));
									listView.addFooterView(footerView);
								} else {
									if (items.size() == 0) {
										listView.addHeaderView(noticeView);
									}
								}

								updateAdapter();

								swipeRefresh.setRefreshing(false);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Shared by both requests. It blocks the calling thread for one second, then posts the UI
	 * reset only if this activity is still current.
	 */
	private ErrorCallback errorHandler = new ErrorCallback() {
		@Override
		public void onError(int err1, int err2, final String msg) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (app.currentActivity.equals(Activity_Subscribe_Buy.this.getClass().getSimpleName())) {
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty message produces no toast, though the spinner and footer are
						// still reset.
						if (app.showToast && !msg.isEmpty()) {
							Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
							app.showToast = false;
						}
						Utils.stopRefreshing(swipeRefresh);
						// The failure notice appears only when no rows are loaded; loaded rows
						// stay visible after a failed page request.
						if (items.size() == 0) {
							listView.removeHeaderView(noticeView);
							((TextView) noticeView.findViewById(R.id.load_text)).setText(app.getString(R.string.fail_notice));
							listView.addHeaderView(noticeView);
						}
						// Resetting the footer text re-arms the footer click check so the user can
						// retry.
						loadText.setText(app.getString(R.string.loadmore));
					}
				});
			}
		}
	};

	/**
	 * 初始化
	 */

	private void startRefresh() {
		// Shows the spinner explicitly because this load is not started by a swipe; onRefresh
		// skips this step since the layout already shows its indicator.
		Utils.startRefreshing(swipeRefresh);
		refreshData();
	}

	/**
	 * 事件监听
	 */

	@Override
	public void onRefresh() {
		refreshData();
	}

	/**
	 * 界面跳转
	 */

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 继承方法
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// app must be set before initViews and startRefresh, which read its fields.
		app = (GongGong) getApplication();
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);

		// Get object parameters
		try {
			title = intent.getStringExtra("title");
			icon = intent.getStringExtra("icon");
			subscribe = intent.getStringExtra("subscribe");
			color = intent.getStringExtra("color");
			addition = intent.getStringExtra("addition");
		} catch (Exception e) {
			finish();
		}

		// Init views
		initViews();

		// Start load
		startRefresh();
	}

	@Override
	protected void onResume() {
		// Records the simple class name that every callback compares against before touching
		// views.
		app.currentActivity = this.getClass().getSimpleName();
		super.onResume();
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class BuyViewHolder {
		public TextView title;
		public TextView price;
		public TextView author;
		public TextView desc;
		public ImageView image;
		public LinearLayout itemLayout;
	}

	/**
	 * Draws rows only from its own cloned list, which is replaced whenever setItems is called.
	 */
	public class BuyListAdapter extends BaseAdapter {

		private ArrayList<Map<String, Object>> items;

		public BuyListAdapter(ArrayList<Map<String, Object>> list) {
			// ArrayList.clone is shallow: the list is separate, but the row maps are shared with
			// the activity.
			items = (ArrayList<Map<String, Object>>) list.clone();
		}

		public void setItems(ArrayList<Map<String, Object>> list) {
			items = (ArrayList<Map<String, Object>>) list.clone();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {

			final BuyViewHolder holder;
			// A null view means a new row must be inflated; otherwise the recycled row's cached
			// holder is reused.
			if (view == null) {

				holder = new BuyViewHolder();

				view = View.inflate(
						Activity_Subscribe_Buy.this,
						R.layout.style_subscribe_list_buy_list, null
				);

				// Get views
				holder.title = (TextView) view.findViewById(R.id.find_buy_title);
				holder.price = (TextView) view.findViewById(R.id.find_buy_price);
				holder.author = (TextView) view.findViewById(R.id.find_buy_author);
				holder.desc = (TextView) view.findViewById(R.id.find_buy_desc);
				holder.image = (ImageView) view.findViewById(R.id.find_buy_image);
				holder.itemLayout = (LinearLayout) view.findViewById(R.id.find_buy_item);

				view.setTag(holder);
			} else {
				holder = (BuyViewHolder) view.getTag();
			}

			// Set data
			holder.title.setText((String) items.get(position).get("title"));
			holder.price.setText((String) items.get(position).get("price"));
			holder.author.setText((String) items.get(position).get("author"));
			holder.desc.setText((String) items.get(position).get("desc"));

			// A new listener is bound on each call so a recycled row opens the URL of its current
			// position.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.openUrl(Activity_Subscribe_Buy.this, (String) items.get(position).get("url"), color);
				}
			});

			// Set image
			float density = getResources().getDisplayMetrics().density;
			t.a(Activity_Subscribe_Buy.this)
					.a((String) items.get(position).get("pic"))
					.c()
					.a()
					.a(Bitmap.Config.RGB_565)
					.a(holder.image);

			return view;
		}
	}
}
