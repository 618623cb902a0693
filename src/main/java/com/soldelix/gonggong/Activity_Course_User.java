/*
 * Shows a pull-to-refresh list that merges the user's own courses, stored as JSON in the cached
 * user info, with timetable courses that have no imported copy yet, and lets the user modify,
 * delete or recover entries. onResume registers data-manager listeners for the course and
 * user-info data and rebuilds the list from cache, starting a refresh when the course cache has
 * expired. Each successful load bumps loadedCount, and once both sources have arrived
 * refreshDoneTask stops the spinner and rebuilds the list. Failures go through errorListener. The
 * app-wide showNotice flag lets each user-triggered action raise at most one toast.
 */
package com.soldelix.gonggong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Course_User extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
	private GongGong app;

	private ImageView backButton;				//后退按钮
	private ImageView addButton;				//添加按钮
	private ListView courseList;				//课程列表
	private SwipeRefreshLayout refreshLayout;	//刷新控件
	private View noticeView;					//提示视图
	/**
	 * Created on the first updateAdapter call and reused afterwards, so the ListView keeps one
	 * adapter and only its data is swapped.
	 */
	private CourseAdapter adapter = null;		//课程适配器
	/**
	 * Rebuilt in place by refreshCourseList. Custom entries come first, then timetable entries not
	 * yet imported, which carry id -1.
	 */
	private ArrayList<Map<String, Object>> courseItems = new ArrayList<>();	//课程数据
	/**
	 * course_id values of custom entries with id -1, meaning timetable courses already imported.
	 * Rebuilt on every list refresh and read by the popup and the timetable filter.
	 */
	private ArrayList<String> courseIds;
	/**
	 * Counts successful loads since the last requestRefresh. When it reaches requiredCount (one
	 * course load plus one user-info load), refreshDoneTask runs, e.g. 0→1→2.
	 */
	private int loadedCount = 0;	//已载入的数量
	private int requiredCount = 2;	//要求载入的数量
	private boolean needsLoad = true;


	/* 错误回调监听器 */
	private ErrorCallback errorListener = new ErrorCallback() {
		// Shared by both data listeners and the upload callback. It waits a second on the caller's
		// thread, then drops the result if another activity has become current.
		@Override
		public void onError(final int requestcode, final int error, final String userinfo) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// currentActivity is set in onResume, so errors that arrive after the user has left
			// this screen do nothing.
			if (!app.currentActivity.equals(Activity_Course_User.this.getClass().getSimpleName()))
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Error code 5 opens the grade check page instead of showing a message. Other
					// errors show the message only if it is non-empty. Either way showNotice is
					// cleared, so later errors in the same refresh stay silent.
					if (error == 5 && app.showNotice) {
						AppUtils.openUrl(getBaseContext(), app.getString(R.string.grade_checkurl));
						Toast.makeText(getBaseContext(), app.getString(R.string.fail_grade_nocheck), Toast.LENGTH_SHORT).show();
						app.showNotice = false;
					} else {
						if (app.showNotice && !userinfo.isEmpty()) {
							Toast.makeText(getBaseContext(), userinfo, Toast.LENGTH_SHORT).show();
							app.showNotice = false;
						}
					}
					// Even on failure the spinner stops and the list is redrawn from whatever the
					// cache holds.
					AppUtils.stopRefreshing(refreshLayout);
					refreshCourseList();
				}
			});
		}
	};

	/* 刷新完成任务 */
	private Runnable refreshDoneTask = new Runnable() {
		// Called directly from the data listener's callback thread. The one-second sleep therefore
		// happens there, and only the UI work is posted to the main thread.
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.stopRefreshing(refreshLayout);
					if (app.showNotice) {
						Toast.makeText(getBaseContext(), getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
						app.showNotice = false;
					}
					refreshCourseList();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before initViews and onResume, which read app for colours, strings and the
		// data manager.
		app = (GongGong)getApplication();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_user);

		initViews();
	}

	@Override
	protected void onDestroy() {
		// Drops the two listeners that loadData registers on every resume.
		app.dataManager.removeListener(R.string.DATA_COURSE);
		app.dataManager.removeListener(R.string.DATA_USERINFO);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Marks this screen as current before loading, so callbacks triggered by the load pass the
		// check in errorListener.
		app.currentActivity = getClass().getSimpleName();
		loadData();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onRefresh() {
		requestRefresh();
	}

	//自定义适配器
	public class CourseAdapter extends BaseAdapter {
		private ArrayList<Map<String, Object>> items;		//内容项目


		//自定义适配器的构造方法
		public CourseAdapter(ArrayList<Map<String, Object>> items) {
			// ArrayList.clone is a shallow copy, so courseItems.clear() in refreshCourseList does
			// not empty the adapter's list until setData hands over a new copy.
			this.items = (ArrayList<Map<String, Object>>) items.clone();
		}

		public void setData(ArrayList<Map<String, Object>> items) {
			this.items = (ArrayList<Map<String, Object>>) items.clone();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int item) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewgroup) {
			CourseViewHolder holder;
			if (view == null) {
				// 获得ViewHolder对象
				holder = new CourseViewHolder();
				//导入布局并赋值给convertview
				view = View.inflate(getBaseContext(),R.layout.style_course_user_list, null);
				holder.courseView = (TextView) view.findViewById(R.id.course_user_list_course);
				holder.locationView = (TextView) view.findViewById(R.id.course_user_list_location);
				holder.timeView = (TextView) view.findViewById(R.id.course_user_list_time);
				holder.teacherView = (TextView) view.findViewById(R.id.course_user_list_teacher);
				holder.weeksFirstRow = (LinearLayout) view.findViewById(R.id.course_user_list_week_1_10);
				holder.weeksSecondRow = (LinearLayout) view.findViewById(R.id.course_user_list_week_11_20);
				holder.itemLayout = (LinearLayout) view.findViewById(R.id.course_user_list_item);
				view.setTag(holder);
			} else {
				holder = (CourseViewHolder) view.getTag();
			}

			holder.courseView.setText((String)items.get(position).get("course"));
			holder.locationView.setText((String)items.get(position).get("location"));
			holder.teacherView.setText((String)items.get(position).get("teacher"));
			holder.timeView.setText((String)items.get(position).get("time"));

			//生成周次
			String[] weeks = ((String)items.get(position).get("week")).split(",");

			// Recycled rows keep old highlights, so all 20 cells are first reset to the plain
			// colours before this item's weeks are painted.
			for (int i = 0; i < 20; i++) {
				if (i >= 20)
					break;
				TextView textView;
				if (i < 10)
					textView = (TextView)holder.weeksFirstRow.getChildAt(i);
				else
					textView = (TextView)holder.weeksSecondRow.getChildAt(i - 10);
				textView.setBackgroundColor(getResources().getColor(R.color.colorGongGongCourseDark));
				textView.setTextColor(getResources().getColor(R.color.colorGongGongTextPrimary));
			}

			for (int i = 0; i < weeks.length; i++) {
				// Empty pieces, for example from an empty week string or a trailing comma, are
				// skipped rather than parsed.
				if (weeks[i].isEmpty())
					continue;
				int week = Integer.parseInt(weeks[i]) - 1;
				// Weeks past 20 have no cell and are ignored.
				if (week >= 20)
					continue;
				TextView textView;
				if (week < 10)
					textView = (TextView)holder.weeksFirstRow.getChildAt(week);
				else
					textView = (TextView)holder.weeksSecondRow.getChildAt(week - 10);
				textView.setBackgroundDrawable(getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
				textView.setTextColor(getResources().getColor(AppUtils.getColorId(app, "colorGongGongCourseWeekText")));
			}

			// 监听点击事件
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showCoursePopup((int)items.get(position).get("id"), v, (String)items.get(position).get("course_id"));
				}
			});
			return view;
		}


	}

	//自定义ViewHolder
	public final class CourseViewHolder {
		public TextView courseView;
		public TextView locationView;
		public TextView teacherView;
		public TextView timeView;
		public LinearLayout weeksFirstRow;
		public LinearLayout weeksSecondRow;
		public LinearLayout itemLayout;
	}

	/* 课程点击菜单 */
	private void showCoursePopup(final int id, View v, final String courseId) {
		// The menu depends on the entry. A custom course with id > -1 gets the full menu. An id of
		// -1 whose course_id is in courseIds (an imported copy) gets the recover menu. A timetable
		// course with no imported copy gets the modify-only menu.
		PopupMenu popup = new PopupMenu(this, v);
		boolean imported = false;
		for (int i = 0; i < courseIds.size(); i++) {
			if (courseId.equals(courseIds.get(i))) {
				imported = true; 
				break;
			}
		}
		//加载menu布局
		if (id > -1) {
			popup.getMenuInflater().inflate(R.menu.course_user, popup.getMenu());
		} else {
			if (imported == false) {
				popup.getMenuInflater().inflate(R.menu.course_user_onlymodify, popup.getMenu());
			} else {
				popup.getMenuInflater().inflate(R.menu.course_user_recover, popup.getMenu());
			}
		}

		//设置监听器
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_course_user_modify:
						openModifyPage(id, courseId);
						break;
					case R.id.menu_course_user_delete:
						// Deleting passes an empty courseId, so only the id test in
						// deleteOrRecoverCourse can match.
						deleteOrRecoverCourse(id, "");
						break;
					case R.id.menu_course_user_recover:
						deleteOrRecoverCourse(id, courseId);
						break;
					default:
						break;
				}
				// Returning false reports the click as not consumed. The chosen action has already
				// been started above.
				return false;
			}
		});
		popup.show();
	}

	private void openModifyPage(int id, String courseId) {
		Intent intent = new Intent(this, Activity_Course_Modify.class);
		Bundle bundle = new Bundle();
		// Passes the entry's id and course_id. Timetable items arrive with id -1 and their
		// generated course_id, custom courses with their own id and an empty course_id.
		bundle.putInt("id", id);
		bundle.putString("course_id", courseId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/* 删除/恢复课程 */
	private void deleteOrRecoverCourse(final int id, final String deletecourseId) {
		final ApiClient client = new ApiClient(this);
		try {
			// An empty course field is treated as "{}", so a user with no custom courses gets an
			// empty object rather than a parse error.
			String coursestring = app.dataCache.getUserInfo().getJSONObject("data").getString("course");
			if (coursestring.equals(""))
				coursestring = "{}";

			//解析自定义课程数据
			final JSONObject courses = new JSONObject(coursestring);
			String name = "";
			// Days are keyed "1" to "7". Each day's array is rebuilt without the matching entries,
			// and the filtered copy replaces it in courses.
			for (int i = 1; i < 8; i++) {
				if (!courses.has(String.valueOf(i)))
					continue;
				JSONArray arrays = courses.getJSONArray(String.valueOf(i));
				JSONArray array = new JSONArray();

				for (int j = 0; j < arrays.length(); j++) {
					JSONObject course = arrays.getJSONObject(j);

					// Delete matches on a real id (> -1). Recover matches id -1 plus the generated
					// course id, or any entry whose stored or generated course id equals
					// deletecourseId. Removing the imported copy lets the timetable version show
					// again on the next refresh.
					if ((course.has("id") && course.getInt("id") == id && id > -1) ||	//如果是删除原有课程
							(course.has("id") && course.getInt("id") == id && AppUtils.getCourseId(course, i).equals(deletecourseId)) ||	//如果是恢复原有课程
							(!deletecourseId.isEmpty() && course.has("course_id") && course.getString("course_id").equals(deletecourseId)) || 	//辅助检测
							(!deletecourseId.isEmpty() && AppUtils.getCourseId(course, i).equals(deletecourseId))) {
						// If several entries match, the dialog names the last one removed.
						name = course.getString("course");	//课程名
					} else {
						array.put(course);
					}
				}
				courses.put(String.valueOf(i), array);
			}

			//确认删除或恢复
			new AlertDialog.Builder(this)
					.setTitle(id > -1 ? app.getString(R.string.course_delete) : app.getString(R.string.course_recover))
					.setMessage((id > -1 ? app.getString(R.string.course_delete_alert) : app.getString(R.string.course_recover_alert)) + "：" + name)
					.setPositiveButton(id > -1 ? app.getString(R.string.course_delete) : app.getString(R.string.course_recover),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Nothing is uploaded unless the user confirms. The filtered
									// JSON then replaces the whole custom course set on the
									// server.
									String newdata = courses.toString();
									app.showNotice = true;
									client.uploadCourse(newdata, new ApiCallback() {	//上传自定义课程数据
										@Override
										public void onError(int requestcode, int error, String userinfo) {
											errorListener.onError(requestcode, error, userinfo);
										}

										@Override
										public void onSuccess(final JSONObject out) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// The success toast is shown only if no other
													// outcome has already cleared showNotice since it
													// was set just before the upload.
													if (app.showNotice) {
														Toast.makeText(getBaseContext(),
																id > -1 ? app.getString(R.string.course_delete_ok) : app.getString(R.string.course_recover_ok),
																Toast.LENGTH_SHORT).show();
													}
													app.showNotice = false;
													// Redraws from the cache. The server-side change
													// shows only once the cached user info reflects it.
													refreshCourseList();
												}
											});
										}
									}, 1);
								}
							})
					.setNegativeButton(app.getString(R.string.course_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					})
					.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* 初始化视图 */
	private void initViews() {
		courseList = (ListView) findViewById(R.id.course_user_list);
		//设置下拉菜单
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.course_user_swipe);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(AppUtils.getColorId(app, "colorGongGongPrimary"));
		//设置后退
		backButton = (ImageView) findViewById(R.id.course_user_back);
		backButton.setOnTouchListener(TouchFeedback.getTouchListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		//设置添加
		addButton = (ImageView) findViewById(R.id.course_user_add);
		addButton.setOnTouchListener(TouchFeedback.getTouchListener());
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openAddPage();
			}
		});

		//设置列表空视图
		noticeView = View.inflate(getBaseContext(),R.layout.style_list_notice, null);
		//标题
		TextView titleView = (TextView) noticeView.findViewById(R.id.load_text);
		titleView.setText(app.getString(R.string.nothing_course));
	}

	/* 加载数据 */
	private void loadData() {
		/* 注册数据回调监听器 */
		app.dataManager.addListener(R.string.DATA_COURSE, new ApiCallback() {
			@Override
			public void onError(int requestcode, int error, String userinfo) {
				errorListener.onError(requestcode, error, userinfo);
			}

			@Override
			public void onSuccess(final JSONObject out) {
				loadedCount++;
				if (loadedCount == requiredCount)
					refreshDoneTask.run();
			}
		});
		app.dataManager.addListener(R.string.DATA_USERINFO, new ApiCallback() {
			@Override
			public void onError(int requestcode, int error, String userinfo) {
				errorListener.onError(requestcode, error, userinfo);
			}

			@Override
			public void onSuccess(final JSONObject out) {
				loadedCount++;
				if (loadedCount == requiredCount)
					refreshDoneTask.run();
			}
		});
		// The first render from cache shows no toast.
		app.showNotice = false;
		refreshCourseList();
		//自动刷新课程表数据
		if (needsLoad && app.dataCache.isExpired(R.string.DATA_COURSE, getResources().getInteger(R.integer.expired_course))) {
			AppUtils.startRefreshing(refreshLayout);
			requestRefresh();
		}
	}

	/* 刷新课程列表 */
	private void refreshCourseList() {
		try {
			//自定义课程
			JSONObject allCourses = app.dataCache.getUserInfo();
			//课程表
			JSONObject lastCourses = new JSONObject(app.dataCache.getData(R.string.DATA_COURSE)).getJSONObject("data");

			String coursestring = allCourses.getJSONObject("data").getString("course");


			if (coursestring.equals(""))
				coursestring = "{}";

			JSONObject courses = new JSONObject(coursestring);
			courseItems.clear();
			// Replaced, not cleared, so the popup check and the timetable filter below see only
			// the ids from this pass.
			courseIds = new ArrayList<String>();
			int size = 0;

			for (int i = 1; i < 8; i++) {
				if (!courses.has(String.valueOf(i)))
					continue;
				JSONArray arrays = courses.getJSONArray(String.valueOf(i));
				for (int j = 0; j < arrays.length(); j++) {
					JSONObject course = arrays.getJSONObject(j);
					Map<String, Object> item = new HashMap<>();
					item.put("course", course.getString("course"));
					item.put("location", course.getString("location"));
					item.put("teacher", course.getString("teacher"));
					item.put("week", course.getString("week"));
					// For example, day 3 with sections 1 to 2 becomes the week label, then
					// AppUtils.getWeekdayName(3), then " 1-2" and the section suffix.
					item.put("time", app.getString(R.string.course_week) + AppUtils.getWeekdayName(i) + " " +
									course.getString("section_start") + "-" +
									course.getString("section_end") + app.getString(R.string.course_section));
					item.put("id", course.getInt("id"));
					item.put("course_id", "");
					// Only custom entries with id -1 and a non-empty course_id are imported
					// timetable copies. Their ids hide the matching timetable course below.
					if (course.has("course_id") && course.getInt("id") == -1 && !course.getString("course_id").isEmpty()) {
						courseIds.add(course.getString("course_id"));
						item.put("course_id", course.getString("course_id"));
					}
					courseItems.add(item);
					size++;
				}
			}

			//检查课程表中的课程是否尚未导入
			ArrayList<JSONObject> coursesLibrary = new ArrayList<JSONObject>();	//预备载入的课程库
			for (int i = 1; i < 8; i++) {
				if (!lastCourses.has(String.valueOf(i)))
					continue;
				JSONArray daycourses = lastCourses.getJSONArray(String.valueOf(i));
				for (int j = 0; j < daycourses.length(); j++) {
					JSONArray hourcourses = daycourses.getJSONArray(j);
					for (int k = 0; k < hourcourses.length(); k++) {
						JSONObject course = hourcourses.getJSONObject(k);
						//检查是否重复课程
						boolean exist = false;
						// Timetable courses have no stored id, so AppUtils.getCourseId derives one
						// from the course and its weekday. The same function produces the ids that
						// courseIds is compared against.
						String new_id = AppUtils.getCourseId(course, i);
						for (int l = 0; l < coursesLibrary.size(); l++) {
							JSONObject libCourse = coursesLibrary.get(l);
							if (AppUtils.getCourseId(libCourse, i).equals(new_id)) {
								exist = true;
								break;
							}
						}
						//检查是否已导入
						for (int l = 0; l < courseIds.size(); l++) {
							if (new_id.equals(courseIds.get(l))) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							//添加新课程数据项
							Map<String, Object> item = new HashMap<>();
							item.put("course", course.getString("course"));
							item.put("location", course.getString("location"));
							item.put("teacher", course.getString("teacher"));
							item.put("week", course.getString("week"));
							item.put("time", app.getString(R.string.course_week) + AppUtils.getWeekdayName(i) + " " +
											course.getString("section_start") + "-" +
											course.getString("section_end") + app.getString(R.string.course_section));
							item.put("course_id", AppUtils.getCourseId(course, i));
							// The id -1 marks the entry as an unimported timetable course for
							// showCoursePopup and openModifyPage.
							item.put("id", -1);
							courseItems.add(item);
							size++;
						}
					}
				}
			}

			final int total = size;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The header is removed first so that repeated refreshes never add it twice.
					courseList.removeHeaderView(noticeView);
					if (total == 0) {
						TextView titleView = (TextView) noticeView.findViewById(R.id.load_text);
						titleView.setText(app.getString(R.string.nothing_course));
						courseList.addHeaderView(noticeView);
						// With no rows, dividers are hidden so that only the notice shows.
						courseList.setDividerHeight(0);
					} else {
						courseList.setDividerHeight(1);
					}
					updateAdapter();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* 更新适配器数据 */
	private void updateAdapter() {
		// Reuses the existing adapter so the ListView is not reset on every refresh.
		if (adapter != null) {
			adapter.setData(courseItems);
		} else {
			adapter = new CourseAdapter(courseItems);
			courseList.setAdapter(adapter);
		}
	}

	/* 申请刷新数据 */
	private void requestRefresh() {
		// Makes the first outcome of this refresh show a toast. It also resets the counter so that
		// both loads must complete again.
		app.showNotice = true;
		loadedCount = 0;
		app.dataManager.refresh(R.string.DATA_COURSE, true);
		app.dataManager.refresh(R.string.DATA_USERINFO, true);
	}

	/* 打开添加页面 */
	private void openAddPage() {
		Intent intent = new Intent(this, Activity_Course_Modify.class);
		Bundle bundle = new Bundle();
		// Passes -2 with no course_id. In this class -1 marks timetable entries and real custom
		// courses use their own ids, so -2 is neither.
		bundle.putInt("id", -2);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
