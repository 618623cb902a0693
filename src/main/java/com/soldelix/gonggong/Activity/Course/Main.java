/*
 * Shows a week-by-week course timetable for the signed-in student or for one of up to three
 * followed students. It also lets the user add or remove follows, share their own timetable under
 * a code, and save a timetable image. Three data keys are fetched through app.dataManager; each
 * successful handler increments loadedCount, and when it reaches totalLoads the screen runs
 * renderCourses and then renderFollows from the JSON stored in app.settings. renderCourses builds
 * the seven day columns from a week-filtered Timetable and posts every view change through
 * runOnUiThread, because it is also started from worker threads. selectedFollow (-1 for self,
 * otherwise an index into followList) and displayedWeek are the shared state every render reads;
 * clicks on avatars or week numbers change them and render again.
 */
package com.soldelix.gonggong.Activity.Course;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ChangeSkin.SkinManager;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.Student;
import com.soldelix.gonggong.model.StudentList;
import com.soldelix.gonggong.model.Timetable;
import com.soldelix.gonggong.model.WeekInfo;
import com.soldelix.gonggong.share.CourseShot;
import com.soldelix.gonggong.share.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own swipe-refresh listener, with onRefresh leading to refreshData. It is
 * also the click listener for the toolbar buttons, the week label and the course grid, all routed
 * through onClick.
 */
public class Main extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Application object cast once in onCreate; it carries the settings store, the data manager
     * and the animated flag that decides whether results and errors are announced.
     */
    private GongGong app;
    /**
     * Unfiltered Timetable of all weeks for the person shown, rebuilt by each successful
     * renderCourses and handed to CourseShot; it stays null until the first render gets past
     * validation.
     */
    private Timetable schedule;
    /**
     * Number of follow avatar slots. followLayout holds the own avatar at child 0 and the follows
     * at children 1 to maxFollow, and followList is filled up to this size.
     */
    final int maxFollow = 3;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Tapping this view slides the bottom tools panel in.
     */
    private View pulldownView;
    private Button backButton;
    private Button editButton;
    private Button addFollowButton;
    private Button shareButton;
    private Button shotButton;
    /**
     * The panel is moved only through translationY, by showBottomTools and hideBottomTools.
     */
    private RelativeLayout bottomTools;
    /**
     * Color strings read once from resources and parsed with Color.parseColor; a course's color
     * index wraps modulo the array length.
     */
    private String[] blockColors;

    private TextView weekNowText;
    private LinearLayout allCourseLayout;
    private View allCourseScroll;
    private LinearLayout daysLayout;
    private LinearLayout followLayout;
    private LinearLayout weekScrollLayout;
    /**
     * Whether the bottom tools panel is shown; onClick and onBackPressed close it first when this
     * is true.
     */
    private boolean panelOpen=false;

    /**
     * Kept so the asynchronous success handlers in showFollowDialog can cancel the dialog after
     * the server call returns.
     */
    private AlertDialog followDialog;
    private AlertDialog shareDialog;

    // 真实的第几周
    private int realWeek=0;
    /**
     * Set when requestCourseData finds no data manager; refreshData then registers the handlers
     * before fetching, and initData skips its expiry refresh.
     */
    private boolean pendingLoad=false;
    // 当前显示的第几周
    private int displayedWeek=1;

    /**
     * Followed students that have course data, in server order and at most maxFollow long. An
     * index into it is the value of selectedFollow and is one less than the avatar's child index
     * in followLayout.
     */
    private ArrayList<Student> followList=new ArrayList<>();

    //是否是第一次加载 用于区别周次同步
    private boolean firstLoad=true;

    //选中的特别关注序列
    private int selectedFollow=0;
    // -1为自己 -2什么也没选择 默认为-2
    private int lastSelectedFollow=-2;

    //已加载的DATASET数量
    private int loadedCount=0;
    /**
     * Successful callbacks needed before onDataLoaded fires, one per fetched key; the follow
     * dialogs preset loadedCount to 2 so that a single follow fetch completes the count.
     */
    private int totalLoads =3;

    /**
     * app must be assigned before initViews, which reads resources through it, and initViews must
     * run before initData, which may start the refresh spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (GongGong) getApplication();
        setContentView(R.layout.activity_course);

        initViews();
        initData();
    }

    /**
     * Looks up the views, wires click and theme touch listeners and builds the first week list; no
     * data is read here.
     */
    private void initViews() {
        //课程块颜色数组
        blockColors=app.getResources().getStringArray(R.array.colorGongGongCourseBlock);

        weekNowText=(TextView) findViewById(R.id.course_weeknow);

        allCourseLayout=(LinearLayout)findViewById(R.id.course_allcourse);
        allCourseLayout.setOnClickListener(this);
        daysLayout= (LinearLayout) findViewById(R.id.course_days);
        allCourseScroll=findViewById(R.id.course_allcourse_scroll);

        followLayout=(LinearLayout)findViewById(R.id.course_follow_all);

        weekScrollLayout=(LinearLayout)findViewById(R.id.course_week_scroll);
        // Starts with 20 week entries; renderCourses rebuilds the list when the current week
        // number is larger.
        addWeekNumbers(20);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.couse_swipe);
        refreshLayout.setOnRefreshListener(this);
        // The spinner color is resolved from its theme color name through AppUtils.
        refreshLayout.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        backButton=(Button)findViewById(R.id.course_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
        editButton=(Button)findViewById(R.id.course_edit);
        editButton.setOnTouchListener(ThemeTouch.getTouchListener());
        editButton.setOnClickListener(this);
        addFollowButton=(Button)findViewById(R.id.course_follow_add);
        addFollowButton.setOnTouchListener(ThemeTouch.getTouchListener());
        addFollowButton.setOnClickListener(this);
        shareButton=(Button)findViewById(R.id.course_follow_share);
        shareButton.setOnTouchListener(ThemeTouch.getTouchListener());
        shareButton.setOnClickListener(this);
        shotButton=(Button)findViewById(R.id.course_shot);
        shotButton.setOnTouchListener(ThemeTouch.getTouchListener());
        shotButton.setOnClickListener(this);

        bottomTools=(RelativeLayout)findViewById(R.id.course_bottomtools);
        pulldownView = findViewById(R.id.course_pulldown);
        pulldownView.setOnClickListener(this);
        // The label that says whether the current week is shown doubles as a button that jumps
        // back to the real current week.
        findViewById(R.id.course_weekcurrent).setOnClickListener(this);
    }

    /**
     * Shared failure path for the data manager handlers and every direct API call. It may be
     * called off the UI thread, so all work is posted, and the refresh spinner is stopped even
     * when no toast is shown.
     */
    private ErrorCallback errorHandler=new ErrorCallback() {
        @Override
        public void onFailure(int r, final int errorCode, final String errorMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // app.animated marks an action the user started. Only then is an error shown,
                    // and clearing it keeps the feedback to the first failure of the batch. Error
                    // code 5 opens the grade_checkurl page with its own toast instead of the
                    // server message.
                    if (errorCode == 5 && app.animated) {
                        AppUtils.openUrl(getBaseContext(),app.getString(R.string.grade_checkurl));
                        Toast.makeText(getBaseContext(), app.getString(R.string.fail_grade_nocheck), Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    } else if (app.animated && !errorMsg.isEmpty()) {
                        Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    AppUtils.stopRefreshing(refreshLayout);
                }
            });
        }
    };

    /**
     * Run by whichever success handler brings loadedCount to totalLoads. Courses are rendered
     * before follows, and renderFollows may render courses again if the selected follow index no
     * longer exists.
     */
    private Runnable onDataLoaded = new Runnable() {
        @Override
        public void run() {
            //全部数据加载完成
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(refreshLayout);
                    // The success toast appears only for refreshes that set app.animated; clearing
                    // the flag keeps a later automatic render quiet.
                    if(app.animated) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        app.animated=false;
                    }
                    renderCourses();
                    renderFollows();
                }
            });
        }
    };

    private void initData(){
        // firstLoad makes the next successful renderCourses jump displayedWeek to the current
        // week; later renders keep the week the user picked.
        firstLoad = true;
        // animated is cleared so nothing is announced for the initial render; refreshData sets it
        // again if the expiry check below starts a refresh.
        app.animated=false;
        AppUtils.setupWindow(this);
        // Handlers are registered before any fetch so that the refresh below reports back to this
        // screen.
        requestCourseData();
        //过期自动刷新
        if (!pendingLoad && app.settings.isExpired(R.string.DATA_COURSE, app.getResources().getInteger(R.integer.expired_course))== true) {
            // The stored course data is older than the expired_course resource allows, so the
            // spinner is shown and all three keys are fetched again. With pendingLoad set there is
            // no data manager, and this branch is skipped.
            AppUtils.startRefreshing(refreshLayout);
            refreshData();
        }
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Marks this as a user-visible refresh so the result or the first error is toasted. It
        // also resets the counter, so three fresh successes are needed before rendering.
        app.animated=true;
        loadedCount = 0;
        if(app.dataManager != null) {
            // Handlers that could not be registered at start-up are added now, before the fetches,
            // so their results are counted.
            if(pendingLoad){
                requestCourseData();
                pendingLoad = false;
            }
            // All three keys are fetched with true as the second argument; results arrive through
            // the handlers added in requestCourseData.
            app.dataManager.fetch(R.string.DATA_COURSE, true);
            app.dataManager.fetch(R.string.DATA_COURSE_FOLLOW, true);
            app.dataManager.fetch(R.string.DATA_USERINFO, true);
        }
    }

    /**
     * Registers one handler per key on the data manager; onDestroy pops the same three keys. Only
     * successes count, so one failing key keeps loadedCount below totalLoads and that batch
     * renders nothing. For example, course and user info succeed (count 2) and follows fail:
     * errorHandler stops the spinner and the previous render stays as it was.
     */
    private void requestCourseData(){
        if(app.dataManager != null) {
            app.dataManager.addCallback(R.string.DATA_COURSE, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A success of any key counts once; the order in which the three keys answer
                    // does not matter.
                    loadedCount++;
                    if (loadedCount == totalLoads) {
                        onDataLoaded.run();
                    }
                }
                @Override
                public void onFailure(int r, int errorCode, String errorMsg) {
                    errorHandler.onFailure(r, errorCode, errorMsg);
                }
            });
            app.dataManager.addCallback(R.string.DATA_USERINFO, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadedCount++;
                    if (loadedCount == totalLoads) {
                        onDataLoaded.run();
                    }
                }
                @Override
                public void onFailure(int r, int errorCode, String errorMsg) {
                    errorHandler.onFailure(r, errorCode, errorMsg);
                }
            });
            app.dataManager.addCallback(R.string.DATA_COURSE_FOLLOW, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadedCount++;
                    if (loadedCount == totalLoads) {
                        onDataLoaded.run();
                    }
                }
                @Override
                public void onFailure(int r, int errorCode, String errorMsg) {
                    errorHandler.onFailure(r, errorCode, errorMsg);
                }
            });
        } else {
            // No data manager yet; the flag lets refreshData and initData know the handlers are
            // missing.
            pendingLoad = true;
        }
    }

    //刷新课程和周次等等
    private void renderCourses(){
        // Reads the stored JSON for courses, weeks and user info and redraws the week header and
        // the seven day columns for displayedWeek. It is called on the UI thread and also from
        // worker threads started by avatar clicks. Views are created on the calling thread, but
        // every change to the visible hierarchy goes through runOnUiThread, whose posted tasks
        // keep their order.
        AppUtils.setupWindow(this);
        final ArrayList<String> tokenColors=new ArrayList<>();
        try {
            // User info payload; its data.course string holds the course modifications applied to
            // the own timetable.
            JSONObject weeks=app.settings.getUserInfoPayload();
            //课程数据
            JSONObject coursesOriginal;
            //处理越界
            if(followList==null || selectedFollow >= followList.size()) {
                // A follow index past the end of the list, or a missing list, falls back to the
                // own timetable (-1).
                selectedFollow = -1;
            }
            //特别关注
            if(selectedFollow>-1){
                // A follow's course data is wrapped in the same code/data shape as the stored
                // response, so both go through one validation.
                coursesOriginal=new JSONObject();
                coursesOriginal.put("code",0);
                coursesOriginal.put("data",followList.get(selectedFollow).courseData);
            }
            //本人
            else{
                String courseDataStr= app.settings.getSettingValue(R.string.DATA_COURSE);
                // Without stored own course data the method returns before drawing anything, and
                // the height adjustment posted at the end is skipped as well.
                if(courseDataStr.isEmpty())return;//错误处理
                coursesOriginal=new JSONObject(courseDataStr);
            }
            // The week settings supply the term's first Monday and the current week number through
            // WeekInfo.
            String weekDataStr=app.settings.getSettingValue(R.string.DATA_WEEK);
            if(weekDataStr.isEmpty())return;//错误处理
            JSONObject timeSettings=new JSONObject(weekDataStr);
            //校验
            if(coursesOriginal.has("code") && coursesOriginal.getInt("code") ==0
                    && timeSettings.has("code") && timeSettings.getInt("code") ==0
                    && weeks.has("code") && weeks.getInt("code") ==0
                    && coursesOriginal.has("data") && !coursesOriginal.isNull("data")) {
                //课程
                String modifyData=weeks.getJSONObject("data").getString("course");
                // An empty modification string becomes an empty object, so parsing it for the own
                // timetable succeeds.
                if(modifyData.equals(""))modifyData="{}";
                final JSONObject modifyCourses;
                //特别关注
                if(selectedFollow<0) modifyCourses= new JSONObject(modifyData);
                else modifyCourses=followList.get(selectedFollow).modifyData;
                //本周是第几周
                final WeekInfo weekInfo=new WeekInfo(timeSettings.getJSONObject("data"));
                //第一次加载使用本周，再次不影响
                if(firstLoad){
                    // Before the term starts the week number can be below 1, and the display then
                    // starts at week 1; realWeek below still takes the raw number.
                    if(weekInfo.weekNumber <1)displayedWeek=1;
                    else displayedWeek =weekInfo.weekNumber;
                    firstLoad=false;
                }
                // 记录当前的周次数据
                realWeek = weekInfo.weekNumber;
                //显示weeks
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the current week is beyond the list, for example week 23 with 20
                        // entries, the whole list is rebuilt with 23 entries; addWeekNumbers never
                        // makes fewer than 20.
                        if(weekInfo.weekNumber > weekScrollLayout.getChildCount()) {
                            addWeekNumbers(weekInfo.weekNumber);
                        }
                        for(int i=0;i<weekScrollLayout.getChildCount();i++){
                            View weekc=weekScrollLayout.getChildAt(i);
                            TextView presubText=(TextView) weekc.findViewById(R.id.course_week_num_pre);
                            TextView subText=(TextView) weekc.findViewById(R.id.course_week_num);
                            TextView subText2=(TextView) weekc.findViewById(R.id.course_week_num_ext);
                            //当前周
                            int textColor=getResources().getColor(R.color.colorGongGongCardItemTextPrimary);
                            // Only the real current week is highlighted in the primary color; the
                            // displayed week is not marked in this list.
                            if(weekInfo.weekNumber ==i+1) textColor=getResources().getColor(AppUtils.getColorResId(app,"colorGongGongPrimary"));
                            presubText.setTextColor(textColor);
                            subText.setTextColor(textColor);
                            subText2.setTextColor(textColor);
                        }
                        weekNowText.setText(getResources().getString(R.string.course_no)+displayedWeek +getResources().getString(R.string.course_week));
                        // This local view is the course_weekcurrent label, not the field of the
                        // same name; it says whether the displayed week is the current one.
                        TextView weekNowText=((TextView)findViewById(R.id.course_weekcurrent));
                        int weekNowResourcesIdd=R.string.course_week_diff;
                        if(weekInfo.weekNumber == displayedWeek) weekNowResourcesIdd=R.string.course_week_current;
                        weekNowText.setText(getResources().getString(weekNowResourcesIdd));
                        // daysLayout has eight columns: the month in column 0, then the day of the
                        // month for Monday to Sunday of the displayed week.
                        for(int i=0; i<8; i++){
                            LinearLayout temp= (LinearLayout) daysLayout.getChildAt(i);
                            TextView dayText=(TextView) temp.getChildAt(0);
                            SimpleDateFormat ss;
                            Date d;
                            if(i==0) {
                                ss=new SimpleDateFormat("M");
                                // Column 0 shows the month of the displayed week's first day. The
                                // offset is (i + (displayedWeek - 1) * 7) days after firstWeekMonday.
                                d= AppUtils.offsetDate(weekInfo.firstWeekMonday, 24l*60l*60l*1000l*(i+(displayedWeek -1)*7));
                            }
                            else {
                                ss=new SimpleDateFormat("dd");
                                // Day columns 1 to 7 use the same day offset minus 1 ms. For
                                // displayedWeek 3 and i 1: 86,400,000 × 15 − 1 = 1,295,999,999 ms
                                // after firstWeekMonday. If that is at midnight, this is the last
                                // millisecond of the day before.
                                d=AppUtils.offsetDate(weekInfo.firstWeekMonday, 24l*60l*60l*1000l*(i+(displayedWeek -1)*7)-1);
                            }
                            dayText.setText(ss.format(d));
                        }
                        // The grid stays hidden while its columns are rebuilt and is shown again
                        // only after adjustCourseHeight.
                        allCourseLayout.setVisibility(View.INVISIBLE);
                    }
                });
                JSONObject courseData = coursesOriginal.getJSONObject("data");
                // The week-filtered timetable drives the grid, while schedule keeps all weeks for
                // the screenshot.
                final Timetable timetable = new Timetable(courseData, modifyCourses, displayedWeek);
                schedule = new Timetable(courseData, modifyCourses);
                // Columns 1 to 7 of allCourseLayout are cleared, and column 0 is left as it is.
                // The clears are posted before any additions, so the old blocks are gone before
                // new ones arrive.
                for(int i=1; i<8; i++){
                    final LinearLayout ot=(LinearLayout)allCourseLayout.getChildAt(i);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ot.removeAllViews();
                        }
                    });
                }
                String conflicts="";
                for(int i=1; i<8; i++){
                    ArrayList<CourseItem> courses =timetable.getDay(i).getCourses();
                    final LinearLayout ot=(LinearLayout)allCourseLayout.getChildAt(i);
                    // lastHeight is the first free section of the day, counting from 1, and allYes
                    // starts at 11 sections. Each block and each gap before it is subtracted, and
                    // what remains becomes a trailing spacer. For courses in sections 3-4 and 7-8
                    // the column gets a gap of weight 2, a block (lastHeight 5), another gap of 2
                    // and a block (lastHeight 9). That leaves allYes at 11 - 2 - 2 - 2 - 2 = 3 for
                    // the tail.
                    int lastHeight=1;
                    int allYes=11;
                    for(int j=0; j<courses.size(); j++){
                        CourseItem itemTmp=courses.get(j);
                        allYes-=itemTmp.sectionEnd-itemTmp.sectionStart+1;
                        //课前的空白
                        if(lastHeight<itemTmp.sectionStart){
                            final LinearLayout splt=new LinearLayout(this);
                            // Empty spacer whose weight equals the number of skipped sections;
                            // spacers have no children, which is how adjustCourseHeight tells them
                            // apart from blocks.
                            splt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, itemTmp.sectionStart -lastHeight));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ot.addView(splt);
                                }
                            });
                            allYes-=itemTmp.sectionStart-lastHeight;
                        }
                        //每节课的块
                        LinearLayout vTmp = (LinearLayout) View.inflate(this, R.layout.style_course_block, null);
                        // The block's height weight comes from sectionCount.
                        vTmp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, itemTmp.sectionCount));
                        //添加到颜色列表
                        int thisColor=tokenColors.size();
                        // fallback becomes true when this course name and teacher pair already has
                        // a color in this render. Blocks of the same pair share an index across
                        // all days, and a new pair takes the next index. The fourth distinct pair
                        // therefore gets index 3 and blockColors[3 % length].
                        boolean fallback=false;
                        for(int w=0;w<tokenColors.size();w++) {
                            if(tokenColors.get(w).equals(itemTmp.courseName+"|"+itemTmp.teacher)) {
                                thisColor=w;
                                fallback=true;
                                break;
                            }
                        }
                        // tokenColors keeps first-seen order, so the colors depend on the order in
                        // which days and courses are walked.
                        if(!fallback) tokenColors.add(itemTmp.courseName+"|"+itemTmp.teacher);
                        final String ccTmp=itemTmp.courseName;
                        // Dialog text for the block: location, teacher, clock range from AppUtils,
                        // section range and the course's week description.
                        final String cbCon=app.getString(R.string.course_location)+"："+itemTmp.location+"\n"+app.getString(R.string.course_teacher)+"："+itemTmp.teacher+"\n"
                                +app.getString(R.string.course_time)+"："+ AppUtils.sectionStartTime(itemTmp.sectionStart)+"~"+ AppUtils.sectionEndTime(itemTmp.sectionEnd,true)+" / "+String.valueOf(itemTmp.sectionStart)+"-"+String.valueOf(itemTmp.sectionEnd)+app.getString(R.string.course_section)+"\n\n"+itemTmp.weekString;
                        //课程事件
                        vTmp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder b=new AlertDialog.Builder(Main.this);
                                b.setTitle(ccTmp);
                                b.setMessage(cbCon);
                                b.create().show();
                            }
                        });
                        //绘制
                        TextView vtt=(TextView)vTmp.findViewById(R.id.course_block_text);
                        // Courses whose visible flag is false are drawn in the disabled color
                        // instead of their palette color.
                        vtt.setBackgroundColor(!itemTmp.visible?app.getResources().getColor(R.color.colorGongGongCourseDisable):Color.parseColor(blockColors[thisColor%blockColors.length]));
                        vtt.setText(itemTmp.courseName+"@"+itemTmp.location);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The inflated block is attached to its column only on the UI
                                // thread.
                                ot.addView(vTmp);
                            }
                        });
                        // The next block's gap is measured from the section after this one ends.
                        lastHeight=itemTmp.sectionEnd+1;
                    }
                    // allYes below 11 means at least one block or gap was placed. A day with no
                    // courses gets no views at all, and a day filled to section 11 gets a spacer
                    // of weight 0.
                    if(allYes<11){
                        final LinearLayout splt=new LinearLayout(this);
                        splt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, allYes));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ot.addView(splt);
                            }
                        });
                    }
                    //冲突课程
                    ArrayList<CourseItem> ccTmp=timetable.getDay(i).getConflicts();
                    // Conflicting courses from every day are joined into one message, each
                    // followed by the 、 separator.
                    for (int tc=0;tc<ccTmp.size();tc++) {
                        conflicts+=ccTmp.get(tc).courseName+"、";
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted after all additions, so the measurement sees the new blocks; the
                        // grid becomes visible only afterwards.
                        adjustCourseHeight();
                        allCourseLayout.setVisibility(View.VISIBLE);
                    }
                });
                // The counter records how many distinct course and teacher pairs were drawn.
                app.settings.setCounter(R.string.DATA_COURSE,tokenColors.size());//有几种课就有几种颜色
                //显示冲突课程
                if(!conflicts.isEmpty() && (selectedFollow <0)) {
                    // Drops the trailing separator; the toast is shown only for the own timetable.
                    final String finalConflicts=conflicts.substring(0, conflicts.length()-1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), finalConflicts+ app.getString(R.string.course_conflict),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the next layout pass, so the scroll view has a measured size. It is posted
        // also when the JSON parsing or the validation failed.
        allCourseLayout.post(new Runnable() {
            @Override
            public void run() {
                adjustCourseHeight();
            }
        });
    }

    /**
     * Rebuilds followList and the avatar row from the stored follow data, then sets the own avatar
     * and the add button from user info. Like renderCourses it posts each view change, and its
     * avatar click handlers call it again together with renderCourses.
     */
    private void renderFollows(){
        String followDataS=app.settings.getSettingValue(R.string.DATA_COURSE_FOLLOW);
        for(int i=0;i<maxFollow;i++) {
            final int iTmp=i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // All follow slots are hidden first; only students that have course data are
                    // shown again below.
                    followLayout.getChildAt(iTmp + 1).setVisibility(View.GONE);
                }
            });
        }
        // With no stored follow data, followList keeps its previous entries while the slots stay
        // hidden.
        if(!followDataS.isEmpty()) {
            try {
                //特别关注
                JSONObject follows = new JSONObject(followDataS);
                if (follows.has("data") && !follows.isNull("data")) {
                    // The list is emptied only once the stored data has a data array, so it is
                    // always rebuilt fully from that array.
                    followList.clear();
                    StudentList fs = new StudentList(follows.getJSONArray("data"));
                    ArrayList<Student> flist = fs.getStudents();
                    //越界处理
                    if (selectedFollow >= flist.size()){
                        // The selected index is checked against the full server list; when it is
                        // past the end, the own timetable is selected and drawn again.
                        selectedFollow = -1;
                        renderCourses();
                    }
                    for (int i = 0; i < maxFollow; i++) {
                        // Students beyond maxFollow or without courseData are skipped, and iTmp is
                        // the position in followList, so the shown avatars stay packed. If the
                        // first student has no course data, the second one fills slot 1.
                        if (i < flist.size()&&flist.get(i).courseData!=null) {
                            final Student tmpS = flist.get(i);
                            final int iTmp=followList.size();
                            followList.add(tmpS);
                            final String sAvadar=flist.get(i).avatar;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoundedImageView sTmp=((RoundedImageView)followLayout.getChildAt(iTmp+1));
                                    // The selected follow gets a primary-color border and all
                                    // others get white.
                                    sTmp.setBorderColor(selectedFollow == iTmp ? app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongPrimary")) : Color.parseColor("#FFFFFF"));
                                    // An empty avatar URL loads the placeholder directly, and a
                                    // URL that fails to load also falls back to it.
                                    if (sAvadar.isEmpty()) Picasso.with(getBaseContext()).load(R.drawable.user_none).fit().centerCrop().config(Bitmap.Config.RGB_565).into(sTmp);
                                    else Picasso.with(getBaseContext()).load(sAvadar).error(R.drawable.user_none).fit().centerCrop().config(Bitmap.Config.RGB_565).into(sTmp);
                                    sTmp.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A tap on the already selected avatar does nothing.
                                            // Otherwise the avatar row is redrawn at once for the
                                            // borders, and renderCourses runs on a new thread,
                                            // where it parses JSON and builds views.
                                            if (selectedFollow != iTmp) {
                                                selectedFollow = iTmp;
                                                renderFollows();
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        renderCourses();
                                                    }
                                                }).start();
                                            }
                                        }
                                    });
                                    followLayout.getChildAt(iTmp + 1).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A JSONException from missing user info is caught, which leaves the own avatar and the
        // add button as they were.
        try {
            String userStr=app.settings.getSettingValue(R.string.DATA_USERINFO);
            JSONObject user=new JSONObject(userStr).getJSONObject("data");
            final String img=user.getString("img");
            final String sex=user.getString("sex");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With a follow selected the add button is turned 45 degrees; showFollowDialog
                    // then offers removal instead of adding, since it branches on the same
                    // selectedFollow.
                    if(selectedFollow >-1) {
                        addFollowButton.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(addFollowButton, "rotation", new float[]{0, 45}).setDuration(200).start();
                    }
                    else {
                        // For the own timetable the button is hidden once maxFollow follows exist;
                        // otherwise it is turned back to 0 degrees.
                        if (followList.size()>=maxFollow) addFollowButton.setVisibility(View.GONE);
                        else {
                            addFollowButton.setVisibility(View.VISIBLE);
                            ObjectAnimator.ofFloat(addFollowButton, "rotation", new float[]{45, 0}).setDuration(200).start();
                        }
                    }
                    RoundedImageView sTmp=((RoundedImageView)followLayout.getChildAt(0));
                    // The own avatar carries the highlight border when no follow is selected.
                    if(selectedFollow <0)sTmp.setBorderColor(app.getResources().getColor(AppUtils.getColorResId(app,"colorGongGongPrimary")));
                    else sTmp.setBorderColor(Color.WHITE);
                    AppUtils.loadAvatar(img,sex,sTmp);
                    sTmp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedFollow != -1) {
                                selectedFollow = -1;
                                renderFollows();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderCourses();
                                    }
                                }).start();
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lastSelectedFollow= selectedFollow;
    }

    /**
     * Rebuilds the week list with count entries, at least 20; each entry shows its position plus
     * one.
     */
    private void addWeekNumbers(int count){
        weekScrollLayout.removeAllViews();
        if(count<20)count=20;
        for(int i=0;i<count;i++) {
            View week=View.inflate(this, R.layout.style_course_week, null);
            week.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, so it stays right after a rebuild.
                    // A tap on another week sets displayedWeek and redraws on the UI thread.
                    int childIndexd=weekScrollLayout.indexOfChild(v);
                    if(childIndexd >-1){
                        childIndexd++;
                        if(displayedWeek != childIndexd){
                            displayedWeek =childIndexd;
                            renderCourses();
                        }
                    }
                }
            });
            ((TextView) week.findViewById(R.id.course_week_num)).setText(String.valueOf(i+1));
            weekScrollLayout.addView(week);
        }
    }

    private void showBottomTools() {
        if(bottomTools!=null) {
            // translationY 0 brings the panel back to its laid-out position over 400 ms.
            ObjectAnimator.ofFloat(bottomTools, "translationY", new float[]{0}).setDuration(400).start();
        }
        panelOpen=true;
    }

    private void hideBottomTools() {
        // Hiding moves the panel down by 50 dp; with density 3 that is 150 px.
        if(bottomTools!=null) ObjectAnimator.ofFloat(bottomTools, "translationY", new float[]{50 * getResources().getDisplayMetrics().density}).setDuration(400).start();
        panelOpen=false;
    }

    /**
     * With the own timetable shown, opens a form to follow another student; with a follow
     * selected, asks to remove that follow. Both paths send the whole new follow list to the
     * server and, on success, store it locally and fetch the follow data again.
     */
    private void showFollowDialog() {
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        final GongGongApi gongGongApi=new GongGongApi(getBaseContext());
        //添加
        if(selectedFollow <0) {
            // Same limit as maxFollow: the dialog is not shown and the add button is hidden.
            if(followList.size()>=3) {
                addFollowButton.setVisibility(View.GONE);
                return;
            }
            View dialogView;
            dialogView=View.inflate(getBaseContext(), R.layout.dialog_course_follow, null);
            final EditText sidText=(EditText) dialogView.findViewById(R.id.dialog_course_follow_sid);
            final EditText codeText=(EditText)dialogView.findViewById(R.id.dialog_course_follow_code);
            final Button submitSubmit=(Button)dialogView.findViewById(R.id.dialog_course_follow_button);
            SkinManager.getInstance().apply(dialogView);
            submitSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: non-empty ID, non-empty code, not the user's own
                    // username, not already followed. The form is disabled before the last two
                    // checks and re-enabled by each rejection and each failure.
                    final String sidStr=sidText.getText().toString();
                    if(sidStr.isEmpty()) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_alert_sid),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final String codeStr=codeText.getText().toString();
                    if(codeStr.isEmpty()) {
                        Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_alert_code),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //开始获取
                    submitSubmit.setText(app.getString(R.string.course_follow_adding));
                    sidText.setEnabled(false);
                    codeText.setEnabled(false);
                    submitSubmit.setEnabled(false);
                    // Lets errorHandler toast a failure of the requests below.
                    app.animated = true;
                    //检测是否已存在列表中
                    if(sidStr.equals(app.settings.getUsername())){
                        sidText.setEnabled(true);
                        codeText.setEnabled(true);
                        submitSubmit.setEnabled(true);
                        submitSubmit.setText(app.getString(R.string.course_follow_add));
                        Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_alert_myself),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    for(int i=0;i<followList.size();i++){
                        String existId=followList.get(i).studentId;
                        if(existId.equals(sidStr)){
                            sidText.setEnabled(true);
                            codeText.setEnabled(true);
                            submitSubmit.setEnabled(true);
                            submitSubmit.setText(app.getString(R.string.course_follow_add));
                            Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_alert_exsist),Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The follow list is taken from user info as it is stored when the button is
                    // pressed, and the new entry is appended to that snapshot.
                    final String userStr=app.settings.getSettingValue(R.string.DATA_USERINFO);
                    // The ID and code are first checked with the server; only status 1 leads to
                    // the second request, which saves the extended list.
                    gongGongApi.checkCourseFollow(sidStr, codeStr, new ResponseHandler() {
                        @Override
                        public void onFailure(int s, int errorCode, String errorMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sidText.setEnabled(true);
                                    codeText.setEnabled(true);
                                    submitSubmit.setEnabled(true);
                                    submitSubmit.setText(app.getString(R.string.course_follow_add));
                                }
                            });
                            errorHandler.onFailure(s, errorCode, errorMsg);
                        }
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // A response without data returns quietly, and the form stays
                                // disabled.
                                if (!response.has("data")) return;
                                if (response.getJSONObject("data").getInt("status") == 1) {
                                    // course_follow is a JSON array string of sid/code objects; an
                                    // empty string stands for no follows.
                                    String followString = new JSONObject(userStr).getJSONObject("data").getString("course_follow");
                                    //校验
                                    if (followString.isEmpty()) followString = "[]";
                                    //追加至末尾
                                    JSONObject add = new JSONObject();
                                    add.put("sid", sidStr);
                                    add.put("code", codeStr);
                                    JSONArray fArray = new JSONArray(followString);
                                    fArray.put(add);
                                    final String newFollow = fArray.toString();
                                    //发送服务器
                                    app.animated = true;
                                    // The complete array is sent with setCourseFollow, not just
                                    // the new entry.
                                    gongGongApi.setCourseFollow(newFollow, new ResponseHandler() {
                                        @Override
                                        public void onFailure(int s, int errorCode, String errorMsg) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sidText.setEnabled(true);
                                                    codeText.setEnabled(true);
                                                    submitSubmit.setEnabled(true);
                                                    submitSubmit.setText(app.getString(R.string.course_follow_add));
                                                }
                                            });
                                            errorHandler.onFailure(s, errorCode, errorMsg);
                                        }
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            //成功
                                            app.settings.putUserInfo("course_follow", newFollow);
                                            // Local user info has already been updated at this
                                            // point, so the next add or delete builds on the new
                                            // list.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_add_ok), Toast.LENGTH_SHORT).show();
                                                    // With the counter at 2, the single follow fetch
                                                    // below reaches totalLoads and triggers
                                                    // onDataLoaded; courses and user info are not
                                                    // fetched again.
                                                    loadedCount = 2;
                                                    app.animated = true;
                                                    AppUtils.startRefreshing(refreshLayout);
                                                    app.dataManager.fetch(R.string.DATA_COURSE_FOLLOW, true);
                                                    followDialog.cancel();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Any status other than 1 re-enables the form and reports that
                                    // no match was found.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sidText.setEnabled(true);
                                            codeText.setEnabled(true);
                                            submitSubmit.setEnabled(true);
                                            submitSubmit.setText(app.getString(R.string.course_follow_add));
                                            Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_add_none), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            b.setView(dialogView);
        }
        // 删除特别关注
        else {
            // 标题
            b.setTitle(app.getString(R.string.course_follow_delete));
            // The message names the selected follow's nickname.
            b.setMessage(app.getString(R.string.course_follow_delete1)+" "+followList.get(selectedFollow).nickname+" "+app.getString(R.string.course_follow_delete2));
            b.setPositiveButton(app.getString(R.string.course_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        //先获得原来的关注
                        String followString = new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data").getString("course_follow");
                        // Missing follows are read as an empty array, and the loop below then
                        // sends an empty list.
                        if (followString.isEmpty()) followString = "[]";
                        // 删除关注
                        JSONArray fArray = new JSONArray(followString);
                        final JSONArray newArray = new JSONArray();
                        for (int i = 0; i < fArray.length(); i++) {
                            JSONObject temp=fArray.getJSONObject(i);
                            // Every entry with the selected student's ID is left out, so
                            // duplicates of that ID all disappear.
                            if(!temp.getString("sid").equals(followList.get(selectedFollow).studentId)) {
                                newArray.put(temp);
                            }
                        }
                        final String newFollow=newArray.toString();
                        //发送服务器
                        Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_deleting), Toast.LENGTH_SHORT).show();
                        // The dialog's positive button has already closed the dialog, so a failure
                        // is reported only through errorHandler's toast.
                        app.animated = true;
                        gongGongApi.setCourseFollow(newFollow, new ResponseHandler() {
                            @Override
                            public void onFailure(int s, int errorCode, String errorMsg) {
                                errorHandler.onFailure(s, errorCode, errorMsg);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                //成功
                                app.settings.putUserInfo("course_follow", newFollow);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_deleting_ok), Toast.LENGTH_SHORT).show();
                                        // The selection goes back to the own timetable before the
                                        // follows are fetched again and redrawn, as after following
                                        // (loadedCount 2: one success fires onDataLoaded). The old
                                        // index is kept so the entry can be removed meanwhile, and
                                        // the range check keeps the removal inside followList.
                                        int removedIndex = selectedFollow;
                                        selectedFollow = -1;
                                        loadedCount = 2;
                                        app.dataManager.fetch(R.string.DATA_COURSE_FOLLOW, true);
                                        followDialog.cancel();
                                        if (removedIndex >= 0 && removedIndex < followList.size()) followList.remove(removedIndex);
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            b.setNegativeButton(app.getString(R.string.course_cancel), null);
        }
        followDialog = b.create();
        followDialog.show();
    }

    /**
     * Shows the own share code, prefilled from user info, and on submit uploads the own course
     * data under the entered code. On success the stored user info gets the new code, so the next
     * dialog shows it.
     */
    private void showShareDialog(){
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        View dialogView;
        dialogView=View.inflate(getBaseContext(), R.layout.dialog_course_share, null);
        try {
            // If user info cannot be parsed, the field is left empty and the dialog still opens.
            JSONObject userData=new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)).getJSONObject("data");
            final EditText codeSet=(EditText)dialogView.findViewById(R.id.dialog_course_share_code);
            codeSet.setText(userData.getString("course_share_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SkinManager.getInstance().apply(dialogView);
        dialogView.findViewById(R.id.dialog_course_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GongGongApi gongGongApi=new GongGongApi(getBaseContext());
                //校验关注码
                final String codeStr=((EditText)dialogView.findViewById(R.id.dialog_course_share_code)).getText().toString();
                // An empty code is refused before any data is read or sent.
                if(codeStr.isEmpty()) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.course_follow_set_alert_code),Toast.LENGTH_SHORT).show();
                    return;
                }
                //获取课程数据
                try {
                    // The own stored course response is parsed first; if that fails, nothing is
                    // disabled and nothing is sent.
                    final JSONObject courseData=new JSONObject(app.settings.getSettingValue(R.string.DATA_COURSE));
                    app.animated = true;
                    (dialogView.findViewById(R.id.dialog_course_share_code)).setEnabled(false);
                    (dialogView.findViewById(R.id.dialog_course_share_button)).setEnabled(false);
                    ((Button)dialogView.findViewById(R.id.dialog_course_share_button)).setText(app.getString(R.string.course_follow_seting));
                    //发送 - 分享课程
                    gongGongApi.shareCourse(codeStr, courseData.getJSONObject("data").toString(), new ResponseHandler() {
                        // On failure the field and the button are re-enabled, and errorHandler
                        // reports the error.
                        @Override
                        public void onFailure(int s, int errorCode, String errorMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    (dialogView.findViewById(R.id.dialog_course_share_code)).setEnabled(true);
                                    (dialogView.findViewById(R.id.dialog_course_share_button)).setEnabled(true);
                                    ((Button)dialogView.findViewById(R.id.dialog_course_share_button)).setText(app.getString(R.string.course_follow_set));
                                }
                            });
                            errorHandler.onFailure(s, errorCode, errorMsg);
                        }
                        @Override
                        public void onSuccess(JSONObject response) {
                            //保存相应数据
                            String UserDataS=app.settings.getSettingValue(R.string.DATA_USERINFO);
                            try {
                                JSONObject UserData = new JSONObject(UserDataS).getJSONObject("data");
                                UserData.put("course_share_code", codeStr);
                                // The stored user info becomes the share response with its data
                                // replaced by the previous user data plus the new code, so any
                                // other top-level fields come from the share response.
                                response.put("data",UserData);
                                app.settings.saveTimedValue(R.string.DATA_USERINFO, response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //提示成功
                                    Toast.makeText(getBaseContext(), app.getString(R.string.success_submit),Toast.LENGTH_SHORT).show();
                                    shareDialog.cancel();
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        b.setView(dialogView);
        shareDialog = b.create();
        shareDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //一个失败即拒绝
        int count = 0;
        // Any denied permission gives the no-permission toast; the image is taken only when every
        // result is granted. The request code is not checked, and an empty result array counts as
        // all granted.
        for (int i = 0; i < grantResults.length; i++) if (grantResults[i] == PackageManager.PERMISSION_GRANTED)count++;
        if (count != grantResults.length) Toast.makeText(app, app.getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
        else takeScreenshot();
    }

    /**
     * Builds the image from schedule, which must have been set by a successful renderCourses, and
     * reports the saved file's path.
     */
    private void takeScreenshot() {
        Toast.makeText(getBaseContext(), app.getString(R.string.course_shot_ing),Toast.LENGTH_LONG).show();
        CourseShot cc = new CourseShot(this, schedule);
        // saveImage gets true as its first argument; the completion toast is posted with
        // runOnUiThread, so the callback may come from any thread.
        cc.saveImage(true, new SaveCallback() {
            @Override
            public void onSaved(final File f) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), app.getString(R.string.course_shot_complete)+f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Grows the grid's height so that each block's text fits, based on the scroll view's measured
     * size. A column is (width - 30 dp) / 7 wide, the text gets that width minus 4 dp per line,
     * and one section is (height - 40 dp) / 11 tall. Each block's line count times the font line
     * height is compared with its share of the height. The largest overflow per section, times 11,
     * is then added to the grid's height.
     */
    private void adjustCourseHeight() {
        double scList=this.app.getResources().getDisplayMetrics().density;
        double containerHeight = allCourseScroll.getHeight();
        double cardWidth = (allCourseScroll.getWidth()-scList*30)/7;
        double cardPadding = 4 * scList;
        double textHeightAll = cardWidth - cardPadding;
        double setCardHeight = (allCourseScroll.getHeight()-scList*40)/11;
        // Before the scroll view is measured its width is 0, so the text width comes out negative
        // and a call made at that point ends here; the call posted from renderCourses runs after
        // layout.
        if(textHeightAll<0)return;
        boolean isMax=false;
        double maxx=0;
        for(int i=1;i<allCourseLayout.getChildCount();i++) {
            LinearLayout cCard = (LinearLayout) allCourseLayout.getChildAt(i);
            for(int w=0;w<cCard.getChildCount();w++) {
                LinearLayout cCardItem = (LinearLayout) cCard.getChildAt(w);
                LinearLayout.LayoutParams layoutParamsTmp = (LinearLayout.LayoutParams) cCardItem.getLayoutParams();
                // Blocks have a text child; spacers have none and are skipped.
                if(cCardItem.getChildCount()>0) {
                    isMax=true;
                    TextView textViewTmp = (TextView) cCardItem.getChildAt(0);
                    TextPaint tp = textViewTmp.getPaint();
                    Paint.FontMetricsInt fm = tp.getFontMetricsInt();//用于计算文字所占高度
                    int sourceTextLength = ((String)textViewTmp.getText()).length() - 1;
                    int currentTextBegin = 0;
                    Rect bounds = new Rect();
                    int hasBreadTextHeightTimes = 0;
                    // Counts lines by letting breakText take as many characters as fit in
                    // textHeightAll, used here as a width, until the end index is reached.
                    while (sourceTextLength > currentTextBegin) {
                        int skipChars = tp.breakText(textViewTmp.getText(), currentTextBegin, sourceTextLength, true, (float) textHeightAll, null);
                        currentTextBegin += skipChars;
                        ++hasBreadTextHeightTimes;
                    }
                    tp.getTextBounds((String) textViewTmp.getText(), 0, textViewTmp.getText().length(), bounds);
                    // The text height is the number of lines times the distance from the font's
                    // top to its bottom.
                    double totalTextViewHeight = hasBreadTextHeightTimes * (fm.bottom - fm.top);
                    double maxHeightSpace = layoutParamsTmp.weight * setCardHeight;
                    // Overflow per section beyond the block's share, minus the padding. With
                    // density 2 and a 1000 x 1200 px scroll view, columns are 134.3 px, the text
                    // width is 126.3 px and sections are 101.8 px. A weight-2 block of 8 lines at
                    // 40 px needs 320 px against 203.6 px, giving (320 - 203.6) / 2 - 8 = 50.2 px
                    // per section.
                    double maxHeightSpacePerCountTmp= (totalTextViewHeight-maxHeightSpace)/layoutParamsTmp.weight -cardPadding;
                    if (maxx < maxHeightSpacePerCountTmp)maxx=maxHeightSpacePerCountTmp;
                }
            }
        }
        final LinearLayout.LayoutParams lp;
        if(isMax){
            lp = (LinearLayout.LayoutParams) allCourseLayout.getLayoutParams();
            lp.weight=0f;
            // With the example overflow of 50.2 px the grid grows by 552.2 px. maxx starts at 0,
            // so blocks that fit never shrink the grid below the scroll view's height.
            containerHeight+=maxx*11;
        }
        else {
            lp = (LinearLayout.LayoutParams) allCourseLayout.getLayoutParams();
            lp.weight=0f;
        }

        // Both branches drop the weight and set a fixed pixel height, truncated to int; with no
        // blocks it equals the scroll view's height.
        lp.height=(int)containerHeight;
        allCourseLayout.setLayoutParams(lp);
    }

    /**
     * The timetable and the avatars are redrawn from stored settings on each resume, including
     * right after onCreate, so whatever is stored at that moment is shown without a fetch.
     */
    @Override
    protected void onResume(){
        super.onResume();
        // 重新显示课程表
        renderCourses();
        renderFollows();
        adjustCourseHeight();
    }

    @Override
    public void onClick(View view) {
        // Cases that return leave the panel alone. The pulldown opens the panel, or, when it is
        // already open, falls through to hideBottomTools. A tap on the course grid closes an open
        // panel and is ignored otherwise.
        switch (view.getId()) {
            case R.id.course_edit: AppUtils.startActivity(this, User.class);return;
            case R.id.course_pulldown: if(panelOpen)break; showBottomTools(); return;
            case R.id.course_allcourse: if(!panelOpen)return; break;
            case R.id.course_follow_add:
                showFollowDialog();
                return;
            case R.id.course_follow_share: showShareDialog();return;
            case R.id.course_shot:
                // The image needs both storage permissions; if either one is missing, both are
                // requested.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) takeScreenshot();
                else {
                    String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    int count = 0;
                    // When a permission needs a rationale, as one denied before does, a toast is
                    // shown first; the permissions are requested either way.
                    for (int i = 0; i < PERMISSIONS.length; i++) if (!ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[i]))count++;
                    // count holds the permissions that need no rationale, so fewer than two means
                    // at least one does.
                    if (count != PERMISSIONS.length)Toast.makeText(app, app.getString(R.string.course_shot_nopermission), Toast.LENGTH_SHORT).show();
                    // Request code 0; the answer arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                }
                return;
            case R.id.course_back: finish();return;
            // realWeek holds the raw week number from the last successful render and is not
            // clamped to 1 the way displayedWeek is on first load.
            case R.id.course_weekcurrent: if(realWeek !=displayedWeek){displayedWeek =realWeek;renderCourses();}return;
            default:
                return;
        }
        hideBottomTools();
    }

    /**
     * The swipe gesture runs the same refresh as the expiry check, and its results are toasted.
     */
    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the tools panel.
        if(panelOpen){
            hideBottomTools();
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the handlers for the three keys registered in requestCourseData; without a data
        // manager none were registered.
        if(app.dataManager != null) {
            app.dataManager.popCallback(R.string.DATA_COURSE);
            app.dataManager.popCallback(R.string.DATA_USERINFO);
            app.dataManager.popCallback(R.string.DATA_COURSE_FOLLOW);
        }
        super.onDestroy();
    }
    
}
