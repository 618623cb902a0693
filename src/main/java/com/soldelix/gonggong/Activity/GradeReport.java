/*
 * Shows a grade report as an overall summary plus one card per term, filled from the DATA_GRADE
 * entry held by app.dataManager and app.settings. On start the cached JSON is rendered at once. A
 * fetch starts when the entry is expired, when renderReport cannot parse the cache, or on a swipe,
 * and its result arrives through a callback registered with the data manager and popped in
 * onDestroy. renderReport posts every view change through runOnUiThread, and the shared
 * app.animated flag limits each visible request to one toast.
 */
package com.soldelix.gonggong.Activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.CourseGrade;
import com.soldelix.gonggong.model.GpaSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeReport extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
    private SwipeRefreshLayout swipeRefresh;
    private Button backButton;
    private LinearLayout cardContainer;
    private TextView gpaView;
    private TextView classRankView;
    private TextView majorRankView;
    private TextView averageView;
    private GongGong app;

    /**
     * Failure handler for the data manager callback. The responseCode 5 branch opens
     * grade_checkurl in a browser and shows its own toast instead of the message. Either toast
     * fires only while app.animated is set and then clears it, and the spinner always stops.
     */
    private ErrorCallback requestCallback = new ErrorCallback() {
        @Override
        public void onFailure(int statusCode, final int responseCode,final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseCode==5 && app.animated)
                    {
                        AppUtils.openBrowser(getBaseContext(), app.getString(R.string.grade_checkurl));
                        Toast.makeText(getBaseContext(), app.getString(R.string.fail_grade_nocheck), Toast.LENGTH_SHORT).show();
                        app.animated=false;
                    }
                    else if (app.animated && !message.isEmpty())
                    {
                        Toast.makeText(getBaseContext(),message, Toast.LENGTH_SHORT).show();
                        app.animated=false;
                    }
                    AppUtils.stopRefreshing(swipeRefresh);
                }
            });
        }
    };

    /**
     * Runs after a fetched report is rendered: it stops the spinner and shows the success toast
     * once per request. If renderReport's catch has already cleared app.animated, no toast is
     * shown.
     */
    private Runnable refreshCallback = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(swipeRefresh);
                    if (app.animated) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                }
            });
        }
    };

    /**
     * Binds only the fixed summary views and the swipe and back controls; term cards are built
     * later by renderReport.
     */
    private void initViews(){
        cardContainer = (LinearLayout) findViewById(R.id.grade_card_container);
        gpaView = (TextView) findViewById(R.id.grade_gpa);
        averageView = (TextView) findViewById(R.id.grade_average_grade);
        classRankView = (TextView) findViewById(R.id.grade_gpa_class_rank);
        majorRankView = (TextView) findViewById(R.id.grade_gpa_major_rank);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.grade_swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));
        backButton=(Button)findViewById(R.id.grade_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);

    }

    /**
     * Expects data.report, with one course grade per element, and data.rank, where index 0 holds
     * the overall summary and each index i above 0 the summary for term i. Parsing runs on the
     * calling thread, and the view changes posted from one call run in order.
     */
    private void renderReport(JSONObject result){
        try {
            final JSONArray report = result.getJSONObject("data").getJSONArray("report");
            final JSONArray rank = result.getJSONObject("data").getJSONArray("rank");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Keeps the container's first child and drops every card from an earlier
                    // render, so a re-render after a fetch replaces cards instead of stacking
                    // them.
                    cardContainer.removeViews(1, cardContainer.getChildCount() - 1);
                }
            });

            // All card runnables reuse one holder. Each runnable reassigns every field before
            // reading it, so running them one after another on the UI thread keeps cards apart.
            final GradeCardHolder holder=new GradeCardHolder();

            // Walks terms from the highest index down to 1, appending cards in that order; rank[0]
            // never becomes a card. A rank array of length 3 gives cards for term 2, then term 1,
            // with the summary taken from rank[0].
            for (int i=rank.length()-1;i>0;i--) {
                final List<Map<String, Object>> items = new ArrayList<>();
                double allCredit=0,allMustCredit=0;
                // Every course is re-parsed for each term, and only courses whose term equals i
                // count toward this card.
                for (int j=0;j<report.length();j++){
                    CourseGrade courseGrade = new CourseGrade(report.getJSONObject(j));
                    if (courseGrade.term==i)
                    {
                        // Courses whose type equals this literal also add to the second total,
                        // while every matching course adds to allCredit. Totals are doubles, so 12
                        // credits shows as 12.0.
                        if (courseGrade.type.equals("必修"))
                            allMustCredit+=courseGrade.creditValue;
                        allCredit+=courseGrade.creditValue;
                        items.add(courseGrade.toMap());
                    }
                }
                final GpaSummary gpaSummaryReport=new GpaSummary(rank.getJSONObject(i));
                final String termString = AppUtils.getTermName(i);
                // Copied into final locals so the posted runnable captures this term's values.
                final String finalAllCredit=String.valueOf(allCredit);
                final String finalAllMustCredit=String.valueOf(allMustCredit);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View convertView = View.inflate(getBaseContext(), R.layout.style_grade_card, null);
                        holder.titleView = (TextView) convertView.findViewById(R.id.grade_card_title);
                        holder.gpaView = (TextView) convertView.findViewById(R.id.grade_card_gpa);
                        holder.averageView = (TextView) convertView.findViewById(R.id.grade_card_average_grade);
                        holder.classRankView = (TextView) convertView.findViewById(R.id.grade_card_gpa_class_rank);
                        holder.majorRankView = (TextView) convertView.findViewById(R.id.grade_card_gpa_major_rank);
                        holder.allCreditView = (TextView) convertView.findViewById(R.id.grade_card_allcredit);
                        holder.allMustCreditView = (TextView) convertView.findViewById(R.id.grade_card_all_must_credit);
                        holder.gradeList=(ListViewAutoHeight)convertView.findViewById(R.id.grade_card_grade_list);

                        holder.titleView.setText(termString);
                        holder.gpaView.setText(gpaSummaryReport.gpa);
                        holder.averageView.setText(gpaSummaryReport.averageGrade);
                        holder.classRankView.setText(gpaSummaryReport.classRank);
                        holder.majorRankView.setText(gpaSummaryReport.majorRank);
                        holder.allCreditView.setText(finalAllCredit);
                        holder.allMustCreditView.setText(finalAllMustCredit);
                        // Maps each course map's course, credit and completeGrade keys onto the
                        // three row views.
                        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(),items, R.layout.style_grade_card_list,
                                new String[]{"course", "credit","completeGrade"},
                                new int[]{R.id.grade_card_list_course, R.id.grade_card_list_credit,R.id.grade_card_list_comp_grade});
                        holder.gradeList.setAdapter(simpleAdapter);
                        cardContainer.addView(convertView);
                    }
                });
            }

            // With an empty rank array this read throws JSONException and lands in the catch
            // below, leaving the summary views unchanged.
            final GpaSummary allGpaSummaryReport=new GpaSummary(rank.getJSONObject(0));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gpaView.setText(allGpaSummaryReport.gpa);
                    averageView.setText(allGpaSummaryReport.averageGrade);
                    classRankView.setText(allGpaSummaryReport.classRank);
                    majorRankView.setText(allGpaSummaryReport.majorRank);
                }
            });
            // Reached only after a full render: stores the number of course entries under the
            // DATA_GRADE counter.
            app.settings.setCounter(R.string.DATA_GRADE,report.length());
        } catch (JSONException e) {
            e.printStackTrace();
            // If cached data cannot be parsed, a fresh network request is made. Received data
            // that cannot be parsed is not requested again and shows no success toast.
            if (!app.animated)
                requestRefresh();
            else
                app.animated = false;
        }
        }

    /**
     * Registers the callback first so a fetch started below already has a receiver. app.animated
     * is cleared before the cache render so that a parse failure of cached data calls
     * requestRefresh from renderReport's catch.
     */
    private void loadGrades() {
        app.dataManager.addCallback(R.string.DATA_GRADE,new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, int responseCode,String message) {
                requestCallback.onFailure(statusCode, responseCode, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                renderReport(response);
                refreshCallback.run();
            }
        });
        app.animated=false;
        loadCache();
        // The expiry window comes from the expired_grade integer resource. Only once it has passed
        // does the spinner start and a fetch go out.
        if (app.settings.isExpired(R.string.DATA_GRADE,app.getResources().getInteger(R.integer.expired_grade))) {
            AppUtils.startRefreshing(swipeRefresh);
            requestRefresh();
        }
    }

    /**
     * Sets app.animated before fetching so the result, success or failure, shows one toast.
     */
    private void requestRefresh(){
        app.animated=true;
        app.dataManager.fetch(R.string.DATA_GRADE,true);
    }

    private void loadCache(){
        JSONObject result = null;
        try {
            // A stored value that is not valid JSON is only logged; no fetch follows unless the
            // entry is also expired.
            result = new JSONObject(app.settings.getSettingValue(R.string.DATA_GRADE));
            renderReport(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }//按返回

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.grade_back:onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is read before super.onCreate and initViews, which uses it for the spinner colour.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grade);
        initViews();
        loadGrades();
    }

    @Override
    protected void onDestroy() {
        // Pops the DATA_GRADE callback registered in loadGrades, pairing each onCreate with one
        // removal.
        app.dataManager.popCallback(R.string.DATA_GRADE);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // Swipe gesture path; the result comes back through the callback registered in loadGrades.
        requestRefresh();
    }

    /**
     * Holds one card's views only while renderReport fills it; it is never stored as a view tag.
     */
    public final class GradeCardHolder{
        public TextView titleView;
        public TextView gpaView,averageView;
        public TextView classRankView,majorRankView;
        public TextView allCreditView,allMustCreditView;
        public ListViewAutoHeight gradeList;
    }
}
