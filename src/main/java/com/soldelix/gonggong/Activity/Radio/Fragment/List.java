/*
 * Shows the program list of the radio station held in app.radioService.state.detail, under a
 * header with the station cover, name, program count and latest update time. showRadioInfo parses
 * that JSON on a worker thread while holding the programs lock, then posts view updates to
 * rootView. refreshAdapter hands a copy of the list to ProgramAdapter. A callback registered with
 * app.dataManager runs showRadioInfo again after each fetch, and pull-to-refresh starts that
 * fetch. Tapping a row opens the player, and playback restarts only when the station or the row
 * has changed.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.Radio.Main;
import com.soldelix.gonggong.Activity.Radio.Play;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.GaussianImageView;
import com.soldelix.gonggong.Widget.ListViewGetY;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.ProgramParser;
import com.soldelix.gonggong.model.RadioProgram;
import com.soldelix.gonggong.radio.RadioData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends GongGongFragment
		implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Set in onCreateView from the application context, so it is available to every later
	 * lifecycle call.
	 */
	private GongGong app;
	private View rootView, backButton;
	private ListViewGetY listView;
	private SwipeRefreshLayout refreshLayout;
	private GaussianImageView headerBgView;
	/**
	 * Stays null until the first refreshAdapter call. It is reset to null on destroy and on a
	 * station change, so the next refresh builds a fresh adapter and attaches it.
	 */
	private ProgramAdapter adapter = null;
	private View headerView, noticeView;
	private TextView titleView;
	//当前displayFragment的RadioId
	private String radioId;
	//已加载节目列表的RadioId
	private String lastRadioId;
	private ResponseHandler radioCallback;

	/**
	 * Filled by worker threads and read on the UI thread, so the list also serves as the lock for
	 * every block that parses or reads it. It is never reassigned, which keeps that lock object
	 * stable.
	 */
	ArrayList<RadioProgram> programs = new ArrayList<>();

	/**
	 * Needs rootView and app, so it can only run after onCreateView.
	 */
	private void initViews() {
		adjustStatusBar();
		// Inflated without a parent. It only enters the list once showRadioInfo or errorListener
		// adds it as a header view.
		headerView = View.inflate(getContext(), R.layout.listheader_radio_list, null);
		listView = (ListViewGetY) rootView.findViewById(R.id.radio_list_list);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.radio_list_swipe);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.colorGongGongRadio);
		titleView = (TextView) rootView.findViewById(R.id.activity_header_fix_title);
		headerBgView = (GaussianImageView) rootView.findViewById(R.id.activity_header_bg);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
				// getDimension returns pixels, the same unit getScrolledY is compared against.
				final float height = app.getResources().getDimension(R.dimen.activity_header);
				// Header fade is the scrolled distance over the header height, capped at 1. With
				// a header height of 224 pixels, a scroll of 112 gives alpha 0.5.
				float alpha = listView.getScrolledY() / height;
				alpha = alpha > 1 ? 1 : alpha;
				//数值相同不重新赋值
				if (titleView.getAlpha() != alpha) {
					titleView.setAlpha(alpha);
					rootView.findViewById(R.id.activity_header_bg_cover).setAlpha(alpha);
					headerBgView.setAlpha(alpha);
				}
			}
		});
		// Holds the load message. errorListener adds it as a header only while no programs have
		// loaded.
		noticeView = View.inflate(getContext(), R.layout.style_list_notice, null);
		// This local shadows the field: the field is the inflated notice layout, and the local is
		// its text view.
		TextView noticeView = (TextView) this.noticeView.findViewById(R.id.load_text);
		noticeView.setText(app.getString(R.string.nothing_data));
		backButton = rootView.findViewById(R.id.radio_back);
		backButton.setOnTouchListener(ThemeTouch.getTouchListener());

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Main) getActivity()).activityGoback();
			}
		});
	}
	
	/**
	 * Registers the fetch callback first, then parses whatever detail is already cached on a new
	 * thread, so a known station shows without waiting for the network.
	 */
	private void loadRadioData() {
		radioCallback = new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// Holding the lock keeps this parse from interleaving with a parse started by
				// onHiddenChanged or loadRadioData.
				synchronized (programs) {
					showRadioInfo();
				}
				// Stops the spinner, and shows the success toast if the user started the refresh.
				// Its view work is posted, so calling it off the UI thread is fine.
				refreshFinished.run();
			}

			@Override
			public void onFailure(int errorCode, int responseCode, String msg) {
				errorListener.onFailure(errorCode, responseCode, msg);
			}
		};
		app.dataManager.addCallback(R.string.DATA_RADIO, radioCallback);
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (programs) {
					showRadioInfo();
				}
			}
		}).start();
	}

	//显示主副标题
	private void showRadioInfo() {
		// A null detail means no station is loaded yet, and the method leaves every view
		// untouched.
		JSONObject json = app.radioService.state.detail;
		if (json == null) return;
		try {
			radioId = json.getString("id");
			// Recording the loaded id lets onHiddenChanged notice that a different station is now
			// playing.
			lastRadioId = radioId;
			final String base = json.getString("name");
			JSONArray list = json.getJSONArray("programs");
			final String cover = AppUtils.absoluteUrl(json.getString("cover"));
			final TextView titleView = (TextView) headerView.findViewById(R.id.radio_list_title);
			final TextView counterView = (TextView) headerView.findViewById(R.id.radio_list_counter);
			if (rootView != null) {
				// Views may only be touched on the UI thread, so everything in here is posted from
				// the worker thread.
				rootView.post(new Runnable() {
					@Override
					public void run() {
						GaussianImageView bg = (GaussianImageView) headerView.findViewById(R.id.radio_list_bg);
						Picasso.with(getContext()).load(cover).placeholder(R.drawable.radio_summer)
								.config(Bitmap.Config.RGB_565).centerCrop().fit().into(bg);
						Picasso.with(getContext()).load(cover).placeholder(R.drawable.radio_summer)
								.config(Bitmap.Config.RGB_565).fit().into(headerBgView);
						titleView.setText(base);
						// Placeholder count. The second posted runnable replaces it once parsing
						// finishes, since both posts run in the order they were queued.
						counterView.setText("节目:" + 0);
						List.this.titleView.setText(base);
						// From KitKat on, the status bar is translucent and content draws under
						// it. The list header therefore grows by the status bar height, matching
						// adjustStatusBar.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
							RelativeLayout header = (RelativeLayout) headerView.findViewById(R.id.radio_list_header);
							LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) header.getLayoutParams();
							int height = (int) app.getResources().getDimension(R.dimen.radio_list_header) + AppUtils.getStatusBarHeight(getContext());
							param.height = height;
							header.setLayoutParams(param);
						}
					}
				});

			}
			String updateTime = "";
			if (programs == null) return;
			// This refills the programs list in place, so the clone in refreshAdapter is taken
			// from the freshly parsed items.
			programs.clear();
			programs.addAll(new ProgramParser(list).getItems());
			// Picks updatedAt from the program with the largest timestamp. For timestamps 5, 9 and
			// 7, the second program's updatedAt is used. If no timestamp exceeds 0, the text stays
			// empty.
			int timestamp = 0;
			for (int i = 0; i < programs.size(); i++) {
				RadioProgram program = programs.get(i);
				if (timestamp < program.timestamp) {
					timestamp = program.timestamp;
					updateTime = program.updatedAt;
				}
			}
			if (rootView != null) {
				final String finalUpdateTime = updateTime;
				rootView.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread but still takes the lock, so the count and the
						// adapter's clone never see a list that is only half refilled.
						synchronized (programs) {
							counterView.setText("节目:" + programs.size());
							TextView updateView = (TextView) headerView.findViewById(R.id.radio_list_update);
							updateView.setText("更新时间:" + finalUpdateTime);
							listView.setDividerHeight(1);
							// Removing both headers before adding headerView leaves exactly one
							// header and drops any failure notice. removeHeaderView simply returns
							// false for a view that is not attached.
							listView.removeHeaderView(noticeView);
							listView.removeHeaderView(headerView);
							listView.addHeaderView(headerView);
							refreshAdapter();
						}
					}
				});
			}
		} catch (JSONException e) {
			// A missing key or a wrong type stops parsing at that point, and views keep whatever
			// was already shown.
			e.printStackTrace();
		}
	}

	//刷新adapter
	private void refreshAdapter() {
		// The adapter keeps its own copy, so clearing programs later leaves the rows on screen
		// unchanged until setPrograms runs again.
		if (adapter != null) {
			adapter.setPrograms(programs);
		} else {
			adapter = new ProgramAdapter(programs);
			listView.setAdapter(adapter);
		}
	}

	//调整状态栏
	private void adjustStatusBar() {
		// Under a translucent status bar, the fixed header must cover the bar too. With a 200 px
		// header dimension and a 24 px status bar, its height becomes 224.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.activity_header_fix);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) header.getLayoutParams();
			int height = (int) app.getResources().getDimension(R.dimen.activity_header) + AppUtils.getStatusBarHeight(getContext());
			param.height = height;
			header.setLayoutParams(param);
		}
	}

	//下拉刷新完成之后要执行的
	private Runnable refreshFinished = new Runnable() {
		@Override
		public void run() {
			if (rootView != null) {
				rootView.post(new Runnable() {
					@Override
					public void run() {
						if (app.animated && isVisible()) {
							Toast.makeText(getContext(), app.getString(R.string.success_refresh),
									Toast.LENGTH_SHORT).show();
							app.animated = false;
						}
						AppUtils.stopRefreshing(refreshLayout);
					}
				});
			}
		}
	};
	
	/**
	 * Stops the refresh spinner on failure. The message is shown only for a user-started refresh
	 * and only when it is not empty.
	 */
	private ErrorCallback errorListener = new ErrorCallback() {
		@Override
		public void onFailure(int errorCode, int responseCode, final String msg) {
			if (rootView != null)
				rootView.post(new Runnable() {
					@Override
					public void run() {
						if (app.animated && !msg.isEmpty() && isVisible()) {
							Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
							app.animated = false;
						}
						AppUtils.stopRefreshing(refreshLayout);
						// With nothing loaded, the notice is added before headerView so the
						// failure text sits above the station header. Removing both first keeps
						// either from appearing twice.
						if (programs.size() == 0) {
							listView.setDividerHeight(0);
							listView.removeHeaderView(noticeView);
							listView.removeHeaderView(headerView);
							((TextView) noticeView.findViewById(R.id.load_text))
									.setText(app.getString(R.string.fail_notice));
							listView.addHeaderView(noticeView);
							listView.addHeaderView(headerView);
						}
					}
				});
		}
	};

	/**
	 * The flag is set before the fetch starts, so the callbacks it triggers know the user asked
	 * for this refresh.
	 */
	private void requestRefresh() {
		app.animated = true;
		app.dataManager.fetchWithOptions(R.string.DATA_RADIO, true, true);
	}

	class ProgramAdapter extends BaseAdapter {
		private ArrayList<RadioProgram> items;

		public ProgramAdapter(ArrayList<RadioProgram> items) {
			// ArrayList.clone is shallow, so the adapter shares the same RadioProgram objects but
			// holds its own list.
			this.items = (ArrayList<RadioProgram>) items.clone();
		}

		public void setPrograms(ArrayList<RadioProgram> items) {
			this.items = (ArrayList<RadioProgram>) items.clone();
			//刷新ListView
			notifyDataSetChanged();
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

		/**
		 * Rows are inflated and themed only when the ListView has no view to recycle. Recycled
		 * rows reuse the holder stored in their tag.
		 */
		@Override
		public View getView(final int position, View cover, ViewGroup group) {
			ViewHolder holder;
			final View rootView;
			if (cover == null) {
				holder = new ViewHolder();
				rootView = View.inflate(getContext(), R.layout.style_radio_list, null);
				ThemeApplier.apply(rootView, app.typeface);
				holder.titleView = (TextView) rootView.findViewById(R.id.radio_list_title);
				holder.authorView = (TextView) rootView.findViewById(R.id.radio_list_author);
				holder.downloadView = (TextView) rootView.findViewById(R.id.radio_list_download);
				holder.numView = (TextView) rootView.findViewById(R.id.radio_list_num);
				holder.logoView = (RoundedImageView) rootView.findViewById(R.id.radio_list_logo);
				holder.itemView = (LinearLayout) rootView.findViewById(R.id.radio_list_item);
				rootView.setTag(holder);
			} else {
				holder = (ViewHolder) cover.getTag();
				rootView = cover;
			}
			final RadioProgram program = items.get(position);

			holder.titleView.setText(program.title);
			holder.authorView.setText(program.author);
			holder.numView.setText(String.valueOf(program.totalPlay));

			Picasso.with(getContext()).load(program.thumbnail)
					.config(Bitmap.Config.RGB_565).fit().centerCrop()
					.into(holder.logoView);
			// Shows the download mark only for programs that RadioData reports as stored locally.
			holder.downloadView.setVisibility(RadioData.isRadioDownloaded(app, program.id, program.title)
					? View.VISIBLE : View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((Main) getActivity()).showPlayer();
					// The old index is saved before it is overwritten so the restart check below
					// can compare against it.
					int recordIndex = app.radioService.state.playingIndex;
					app.radioService.state.playingIndex = position;
					// The service receives the adapter's copy, so it keeps playing from the list
					// exactly as displayed.
					app.radioService.state.programs = items;
					//判断是否更换正在播放电台列表
					if (!radioId.equals(app.radioService.state.title) ||
							recordIndex != position) {
						// state.title holds the station id set here. Tapping the row that is
						// already playing on the same station opens the Play screen without
						// restarting playback.
						app.radioService.state.title = radioId;
						app.radioService.reloadAndPlay(true);
					}
					AppUtils.startActivity(getActivity(), Play.class);
				}
			});
			return rootView;
		}
	}

	class ViewHolder {
		public TextView titleView, authorView, numView, downloadView;
		public RoundedImageView logoView;
		public LinearLayout itemView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initViews must run before loadRadioData, because the parse posts work that uses the
		// views initViews finds.
		super.onActivityCreated(savedInstanceState);
		AppUtils.setStatusBarColor(getActivity(), "#000000");
		initViews();
		loadRadioData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (GongGong) getContext().getApplicationContext();
		rootView = inflater.inflate(R.layout.fragment_radio_list, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Removal is keyed by the hash code of the same handler instance that loadRadioData
		// registered.
		app.dataManager.removeCallback(R.string.DATA_RADIO, radioCallback.hashCode());
		listView.setAdapter(null);
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When shown again, the status bar is reapplied and the playing station is compared with
		// the one loaded. A different id clears the list and adapter and reparses on a worker
		// thread.
		if (!hidden) {
			AppUtils.setStatusBarColor(getActivity(), "#000000");
			adjustStatusBar();
			//调回来重新加载正在播放的电台
			JSONObject detail = app.radioService.state.detail;
			if (detail != null) {
				try {
					radioId = detail.getString("id");
					if (!radioId.equals(lastRadioId)) {
						listView.setAdapter(null);
						adapter = null;
						synchronized (programs) {
							programs.clear();
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								synchronized (programs) {
									showRadioInfo();
								}
							}
						}).start();
					}
				} catch (JSONException e) {
					// If the id cannot be read, the list is reparsed anyway. showRadioInfo then
					// shows whatever it can parse.
					e.printStackTrace();
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (programs) {
								showRadioInfo();
							}
						}
					}).start();
				}
			}
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// When hidden, the translucent flag is cleared so other screens get a normal status
			// bar.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onRefresh() {
		// Called by SwipeRefreshLayout when the user pulls down the list.
		requestRefresh();
	}
}
