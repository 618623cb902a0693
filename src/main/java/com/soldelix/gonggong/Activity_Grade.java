/*
 * Shows a grade report with one card per term plus overall GPA, average and rank figures, fed from
 * the app's dataCache and dataLoader under the DATA_GRADE key. On create, a callback is registered
 * with the loader, the cached JSON is drawn at once with toasts off, and a network load starts
 * only if the cache has expired. showReport reads data.report and data.rank, where rank entry 0
 * fills the fixed summary views and entries 1 and up each become a term card. It builds values on
 * the calling thread and posts view changes to the UI thread in order. Errors go to loadCallback,
 * successes go to refreshTask, and app.showToast keeps each request to one toast.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Grade extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private GongGong app;

	private LinearLayout cardContainer;
	private TextView gpaView;
	private TextView averageGradeView;
	private TextView classRankView;
	private TextView majorRankView;

	private ImageView backButton;
	
	private SwipeRefreshLayout swipeLayout;

	/**
	 * True only while loadCachedData is inside showReport, so a JSON error there leads to a
	 * network load while errors in network data do not.
	 */
	private boolean showingCache = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (GongGong)this.getApplication();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grade);

		initViews();		
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the callback set in loadData for this key.
		app.dataLoader.removeCallback(R.string.DATA_GRADE);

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
		cardContainer = (LinearLayout)findViewById(R.id.grade_card_container);
		gpaView = (TextView)findViewById(R.id.grade_gpa);
		averageGradeView = (TextView)findViewById(R.id.grade_average_grade);
		classRankView = (TextView)findViewById(R.id.grade_gpa_class_rank);
		majorRankView = (TextView)findViewById(R.id.grade_gpa_major_rank);
		
		swipeLayout= (SwipeRefreshLayout) findViewById(R.id.grade_swipe);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));
		
		backButton = (ImageView) findViewById(R.id.grade_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}
	
	private void loadData() {
		// On success the report is drawn and refreshTask runs straight away on the same thread,
		// including its one-second sleep.
		app.dataLoader.setCallback(R.string.DATA_GRADE, new ApiCallback() {
			@Override
			public void onError(final int code, int errorType, String message) {
				loadCallback.onError(code, errorType, message);
			}

			@Override
			public void onSuccess(JSONObject data) {
				showReport(data);			
				refreshTask.run();
			}
		});
		
		// Toasts stay off while cached data is drawn; requestRefresh turns them on only when a
		// network load begins.
		app.showToast = false;
		this.loadCachedData();
		
		// The expiry limit comes from the expired_grade integer resource, widened to long for the
		// cache check.
		if (app.dataCache.isExpired(R.string.DATA_GRADE, (long)getResources().getInteger(R.integer.expired_grade))) {
			AppUtils.startRefreshing(swipeLayout);
			requestRefresh();
		}
	}
	
	private void requestRefresh() {
		// Lets the result of this load, success or error, show one toast.
		app.showToast = true;
		app.dataLoader.load(R.string.DATA_GRADE, true);
	}
	
	private void loadCachedData() {
		try {
			JSONObject data = new JSONObject(app.dataCache.getData(R.string.DATA_GRADE));
			showingCache = true;
			try {
				showReport(data);
			} finally {
				showingCache = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showReport(JSONObject data) {
		try {
			final JSONArray reportArray = data.getJSONObject("data").getJSONArray("report");
			final JSONArray rankArray = data.getJSONObject("data").getJSONArray("rank");
				
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Removes every child except the first: with 5 children it removes 4 starting
					// at index 1. It is posted before the card runnables, so old cards go before
					// new ones arrive.
					cardContainer.removeViews(1, cardContainer.getChildCount() - 1);
				}
			});
			
			// One holder is shared by all cards; each posted runnable overwrites its fields before
			// using them, so it only holds the card being built.
			final GradeCardHolder holder = new GradeCardHolder();
			// one card per term; rank entry 0 holds the overall figures
			for (int i = rankArray.length() - 1 ; i > 0; i--) {
				final List<Map<String, Object>> items = new ArrayList<>();
				float curCredit = 0;
				// Every term scans the whole report: with 4 rank entries, cards are built for
				// terms 3, 2 and 1, in that order, each taking only rows whose trimmed term equals
				// it.
				for (int j = 0; j < reportArray.length() ; j++) {
					JSONObject grade = reportArray.getJSONObject(j);
					
					if (Integer.parseInt(grade.getString("term").trim()) == i) {
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("course", grade.getString("course"));
						// A missing or null credit shows blank and adds nothing, so credits "2"
						// and "3.5" plus one missing give 5.5.
						if (!grade.has("credit") || grade.isNull("credit")) {
							item.put("credit", "");
						} else {
							curCredit += Float.parseFloat(grade.getString("credit").trim());
							item.put("credit", grade.getString("credit"));
						}
						// Falls back to the plain grade field when no comp_grade is present.
						if (!grade.has("comp_grade") || grade.isNull("comp_grade")) {
							item.put("comp_grade", grade.getString("grade"));
						} else {
							item.put("comp_grade", grade.getString("comp_grade"));
						}
						
						items.add(item);
					}
				}
				
				final String title = AppUtils.getTermName(i);
				final String gpa = rankArray.getJSONObject(i).getString("gpa");
				final String avg  = rankArray.getJSONObject(i).getString("average_grade");
				final String classRank  = rankArray.getJSONObject(i).getString("gpa_class_rank");
				final String majorRank  = rankArray.getJSONObject(i).getString("gpa_major_rank");
				// String.valueOf on the float sum gives "5.5" for the example above and "0.0" for
				// a term with no credits.
				final String allCredit = String.valueOf(curCredit);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						View cardView = View.inflate(getBaseContext(), R.layout.style_grade_card, null);
						holder.titleView = (TextView)cardView.findViewById(R.id.grade_card_title);
						holder.gpaView = (TextView)cardView.findViewById(R.id.grade_card_gpa);
						holder.averageGradeView = (TextView)cardView.findViewById(R.id.grade_card_average_grade);
						holder.classRankView = (TextView)cardView.findViewById(R.id.grade_card_gpa_class_rank);
						holder.majorRankView = (TextView)cardView.findViewById(R.id.grade_card_gpa_major_rank);
						holder.creditView = (TextView)cardView.findViewById(R.id.grade_card_allcredit);
						holder.gradeList = (Widget_ListViewAutoHeight)cardView.findViewById(R.id.grade_card_grade_list);
						
						holder.titleView.setText(title);
						holder.gpaView.setText(gpa);
						holder.averageGradeView.setText(avg);
						holder.classRankView.setText(classRank);
						holder.majorRankView.setText(majorRank);
						holder.creditView.setText(allCredit);
						
						// Maps the keys course, credit and comp_grade to the three row text views,
						// in that order.
						SimpleAdapter adapter = new SimpleAdapter(
								getBaseContext(),
								items,
								R.layout.style_grade_card_list,
								new String[] {"course", "credit", "comp_grade"},
								new int[] {R.id.grade_card_list_course, R.id.grade_card_list_credit, R.id.grade_card_list_comp_grade}
						);
						
						holder.gradeList.setAdapter(adapter);
						
						// Cards are appended in loop order, so the highest term index appears
						// first below the kept first child.
						cardContainer.addView(cardView);
					}
				});
			}

			// Entry 0 holds the overall figures, which fill the fixed summary views rather than a
			// card.
			final String gpa = rankArray.getJSONObject(0).getString("gpa");
			final String avg  = rankArray.getJSONObject(0).getString("average_grade");
			final String classRank  = rankArray.getJSONObject(0).getString("gpa_class_rank");
			final String majorRank  = rankArray.getJSONObject(0).getString("gpa_major_rank");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gpaView.setText(gpa);
					averageGradeView.setText(avg);
					classRankView.setText(classRank);
					majorRankView.setText(majorRank);
				}
			});
			
			// Records the number of report rows under this key once parsing has finished.
			app.dataCache.setCount(R.string.DATA_GRADE, reportArray.length());
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			// Unreadable or incomplete cached data triggers a fresh network load, with toasts
			// enabled.
			if (showingCache) {
				requestRefresh();
			}
		}
	}
	
	/**
	 * Failure handler for network loads; it sleeps one second on the calling thread, then updates
	 * the UI only if this activity is still current.
	 */
	private ErrorCallback loadCallback = new ErrorCallback() {
		
		@Override
		public void onError(final int code, final int errorType, final String message) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (app.currentActivity.equals(Activity_Grade.this.getClass().getSimpleName())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// error type 5: open the grade check page
						if (errorType == 5 && app.showToast) {							
							AppUtils.openUrl(
									getBaseContext(),
									app.getString(R.string.grade_checkurl));
							Toast.makeText(
									getBaseContext(),
									app.getString(R.string.fail_grade_nocheck),
									Toast.LENGTH_SHORT)
									.show();
							app.showToast = false;
						} else if (app.showToast && !message.isEmpty()) {
							Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
							app.showToast = false;
						}
						// The spinner stops on every error, whichever branch ran.
						AppUtils.stopRefreshing(swipeLayout);
					}
				});
				
			}
		}
	};
	
	/**
	 * Success finisher: after a one-second sleep on the caller's thread, it stops the spinner and
	 * shows the success toast once if toasts are on.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.stopRefreshing(swipeLayout);
					if (app.showToast) {
						Toast.makeText(
								getBaseContext(), 
								getString(R.string.success_refresh), 
								Toast.LENGTH_SHORT ).show();
						app.showToast = false;
					}
				}
			});
		}
	};

	@Override
	public void onRefresh() {
		// A pull gesture starts a network load with toasts enabled.
		requestRefresh();
	}
	
	/**
	 * Scratch holder for the views of the card being filled.
	 */
	public final class GradeCardHolder{  
	    public TextView titleView;
	    public TextView gpaView;
	    public TextView averageGradeView;
	    public TextView classRankView;
	    public TextView majorRankView;
	    public TextView creditView;
	    public Widget_ListViewAutoHeight gradeList;
	}  
}
