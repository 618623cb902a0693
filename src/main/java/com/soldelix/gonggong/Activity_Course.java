/*
 * Shows a weekly timetable grid for the signed-in user or for one of up to three followed users,
 * and handles following, unfollowing and setting the share code. Data comes through
 * app.dataManager. registerCallbacks attaches one callback per data key, and each success raises
 * loadedCount. When the count reaches expectedLoadCount, refreshTask reruns renderTimetable and
 * renderFollowers. renderTimetable merges server courses with the user's manual courses for each
 * day, decides which course owns each of the 11 sections through an occupancy array, and posts
 * weighted LinearLayout rows to the UI thread; adjustAllCourseHeight then grows the grid so the
 * text fits. selectedWeek, currentWeek, selectedFollowIndex and followList are shared by the
 * spinner, the avatar clicks, the dialogs and both render methods, and follow or share edits write
 * back into app.dataStore before asking for a reload.
 */
package com.soldelix.gonggong;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.t;
import com.b.a.c_2;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that a pull gesture reaches onRefresh, which
 * forces a reload of the three data keys this screen depends on.
 */
public class Activity_Course extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Cast from getApplication at the start of onCreate. It holds the dataManager, the dataStore,
     * the userRefreshing flag and currentActivity, and this class reads and writes all of them.
     */
    private GongGong app;
    //颜色块
    private String[] colorBlocks;
    //返回按钮
    private ImageView backButton;
    //本周文本
    private TextView weekNowText;
    //整体课表
    private LinearLayout allCourseLayout;
    //日期刻度
    private LinearLayout dayLabelsLayout;
    //下拉刷新
    private SwipeRefreshLayout swipeRefresh;
    //周数选择器
    private Spinner weekSpinner;
    //周数选项
    private String[] weekItems;
    //整个课表可滚动容器
    private View allCourseScrollView;
    //整个课表可滚动
    private Widget_ScrollView allCourseScroll;
    //底部控件容器
    private LinearLayout bottomToolsLayout;
    //关注人头像容器
    private LinearLayout followLayout;
    //关注个人对话框
    private AlertDialog followDialog;
    //课表分享对话框
    private AlertDialog shareDialog;
    //最大关注人数
    final int maxFollowCount = 3;

    //是否待初始化
    private boolean pendingInit = false;
    /**
     * Forces a fresh fetch of the course, follow and user-info data. loadedCount goes back to 0 so
     * that the three success callbacks from registerCallbacks together reach expectedLoadCount (3)
     * and fire refreshTask once. If dataManager was null when registerCallbacks first ran,
     * pendingInit is set, and the callbacks are attached here before the requests so the results
     * have a listener. While dataManager is still null nothing is requested.
     */
    private void requestRefresh() {
        //用户主动刷新
        app.userRefreshing = true;
        loadedCount = 0;
        if (app.dataManager != null) {
            if (pendingInit) {
                registerCallbacks();
                pendingInit = false;
            }
            // Each key's result is counted by the callback registered for that key, so the order
            // in which the three requests finish does not matter to the counter.
            app.dataManager.request(R.string.DATA_COURSE, true);
            app.dataManager.request(R.string.DATA_COURSE_FOLLOW, true);
            app.dataManager.request(R.string.DATA_USERINFO, true);
        }
    }

    /**
     * Binds the views and wires every listener once, from onCreate. It must run before
     * refreshIfExpired, because renderTimetable and the callbacks read weekSpinner,
     * dayLabelsLayout, allCourseLayout, followLayout and swipeRefresh, which stay null until they
     * are bound here. The follow and share dialogs are built fresh on every click, so their views
     * and listeners are never reused.
     */
    private void initViews() {
        //获取颜色块数组
        colorBlocks = getResources().getStringArray(R.array.colorGongGongCourseBlock);
        //绑定本周文本
        weekNowText = (TextView) findViewById(R.id.course_weeknow);
        //绑定周数选择器
        weekSpinner = (Spinner) findViewById(R.id.course_week);
        //绑定周数选择器按钮
        RelativeLayout clickView = (RelativeLayout) findViewById(R.id.course_click_week);
        // The whole row forwards its click to the spinner, so tapping anywhere on the row opens
        // the drop-down just as tapping the spinner itself would.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weekSpinner.performClick();
            }
        });
        //创建周数选项
        weekItems = new String[20];
        // Twenty fixed entries. Position p maps to week p+1, so position 0 is week 1 and position
        // 19 is week 20. Each label is course_no, then the number, then course_week.
        for(int i = 0 ; i < 20 ; i++){
            weekItems[i] = app.getString(R.string.course_no)+(i+1)+app.getString(R.string.course_week);
        }
        //绑定适配器
        ArrayAdapter spinnerAdapter = new ArrayAdapter(Activity_Course.this, R.layout.style_course_spinner_week, weekItems);
        spinnerAdapter.setDropDownViewResource(R.layout.style_course_spinner_item);
        weekSpinner.setAdapter(spinnerAdapter);
        //绑定周数选择事件
        weekSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinner positions are 0-based and weeks are 1-based. A setSelection call made
                // inside renderTimetable also lands here and causes one more render.
                // renderTimetable only calls setSelection when the position differs, which keeps
                // this from looping.
                selectedWeek = position+1;
                renderTimetable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //绑定课表容器
        allCourseLayout = (LinearLayout) findViewById(R.id.course_allcourse);
        //绑定日期刻度
        dayLabelsLayout = (LinearLayout) findViewById(R.id.course_days);
        //绑定可滚动课表区域
        allCourseScrollView = findViewById(R.id.course_allcourse_scroll);
        //绑定关注用户容器
        followLayout = (LinearLayout) findViewById(R.id.course_follow_all);
        //下拉刷新绑定
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.couse_swipe);
        swipeRefresh.setOnRefreshListener(this);
        // The refresh colour is looked up by resource name through AppUtils, so it follows
        // whatever colorGongGongPrimary resolves to.
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResource(app, "colorGongGongPrimary"));
        //后退按钮绑定
        backButton = (ImageView) findViewById(R.id.course_back);
        //按钮点击事件
        backButton.setOnTouchListener(TouchFeedback.createListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //编辑按钮绑定
        findViewById(R.id.course_edit).setOnTouchListener(TouchFeedback.createListener());
        findViewById(R.id.course_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens Activity_Course_User. When this screen comes back, onResume redraws from
                // dataStore and so picks up anything stored in the meantime.
                AppUtils.openPage(Activity_Course.this, Activity_Course_User.class);
            }
        });
        //绑定底部控件容器
        bottomToolsLayout = (LinearLayout) findViewById(R.id.course_bottomtools);
        //绑定可滚动课表
        allCourseScroll = (Widget_ScrollView) findViewById(R.id.course_allcourse_scroll);
        //添加关注按钮初始化
        findViewById(R.id.course_follow_add).setOnTouchListener(TouchFeedback.createListener());
        // One button serves two modes, chosen by selectedFollowIndex. While the own timetable is
        // shown (index below 0) it adds a follow; otherwise it offers to remove the followed user
        // currently shown. renderFollowers turns the button by 45 degrees between these two modes.
        findViewById(R.id.course_follow_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder followDialogBuilder = new AlertDialog.Builder(Activity_Course.this);
                // apiClient is final so that the nested callbacks can reuse it for the second
                // request of the add flow.
                final ApiClient apiClient = new ApiClient(getBaseContext());
                //如果选中自己,显示添加
                if(selectedFollowIndex < 0){
                    // With three follows already listed, no dialog is created. The button is
                    // hidden and the click ends here, so followDialog keeps whatever it held
                    // before.
                    if(followList.size() >= maxFollowCount){
                        findViewById(R.id.course_follow_add).setVisibility(View.GONE);
                        return;
                    }
                    else{
                        final View dialogView = View.inflate(getBaseContext(), R.layout.dialog_course_follow, null);
                        c_2.a().a(dialogView);
                        //提交按钮
                        dialogView.findViewById(R.id.dialog_course_follow_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //学号
                                String formSID = ((EditText) dialogView.findViewById(R.id.dialog_course_follow_sid)).getText().toString();
                                //分享识别码
                                String formShareCode = ((EditText) dialogView.findViewById(R.id.dialog_course_follow_code)).getText().toString();
                                // Both fields must be non-empty. The first empty one gets its own
                                // toast, and nothing is disabled or sent.
                                if(formSID.isEmpty()){
                                    Toast.makeText(getBaseContext(), getString(R.string.course_follow_alert_sid), Toast.LENGTH_SHORT).show();
                                }
                                else if(formShareCode.isEmpty()){
                                    Toast.makeText(getBaseContext(), getString(R.string.course_follow_alert_code), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    //提交时置为不可编辑
                                    ((Button) dialogView.findViewById(R.id.dialog_course_follow_button)).setText(getString(R.string.course_follow_adding));
                                    // The inputs and the button stay disabled while requests are
                                    // in flight. Every failure path below re-enables all three and
                                    // restores the button text, so the user can retry without
                                    // reopening the dialog.
                                    dialogView.findViewById(R.id.dialog_course_follow_sid).setEnabled(false);
                                    dialogView.findViewById(R.id.dialog_course_follow_code).setEnabled(false);
                                    dialogView.findViewById(R.id.dialog_course_follow_button).setEnabled(false);
                                    //允许显示请求提示
                                    app.userRefreshing = true;
                                    //防止重复添加
                                    for(int i = 0 ; i <= followList.size() ; i++){
                                        if(formSID.equals(app.dataStore.getCurrentSid())){
                                            dialogView.findViewById(R.id.dialog_course_follow_sid).setEnabled(true);
                                            dialogView.findViewById(R.id.dialog_course_follow_code).setEnabled(true);
                                            dialogView.findViewById(R.id.dialog_course_follow_button).setEnabled(true);
                                            ((Button) dialogView.findViewById(R.id.dialog_course_follow_button)).setText(getString(R.string.course_follow_add));
                                            Toast.makeText(getBaseContext(), getString(R.string.course_follow_alert_myself), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        else if(i < followList.size() && followList.get(i).sid.equals(formSID)){
                                            dialogView.findViewById(R.id.dialog_course_follow_sid).setEnabled(true);
                                            dialogView.findViewById(R.id.dialog_course_follow_code).setEnabled(true);
                                            dialogView.findViewById(R.id.dialog_course_follow_button).setEnabled(true);
                                            ((Button) dialogView.findViewById(R.id.dialog_course_follow_button)).setText(getString(R.string.course_follow_add));
                                            Toast.makeText(getBaseContext(), getString(R.string.course_follow_alert_exsist), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                    // Read once, before the first request, so that the follow
                                    // array built on success extends the list as it was stored at
                                    // submit time.
                                    final String userInfoText = app.dataStore.getText(R.string.DATA_USERINFO);
                                    //添加关注
                                    apiClient.addFollow(formSID, formShareCode, new ApiCallback(){
                                        @Override
                                        public void onError(int type, final int code, final String message) {
                                            // The form is restored through runOnUiThread because
                                            // it changes views. The shared responseHandler then
                                            // reports the error.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogView.findViewById(R.id.dialog_course_follow_sid).setEnabled(true);
                                                    dialogView.findViewById(R.id.dialog_course_follow_code).setEnabled(true);
                                                    dialogView.findViewById(R.id.dialog_course_follow_button).setEnabled(true);
                                                    ((Button) dialogView.findViewById(R.id.dialog_course_follow_button)).setText(getString(R.string.course_follow_add));
                                                }
                                            });
                                            // responseHandler toasts only while userRefreshing is
                                            // true, which is why the flag was set on submit.
                                            responseHandler.onError(type, code, message);
                                        }

                                        @Override
                                        public void onSuccess(final JSONObject data) {
                                            try {
                                                if(data.has("data")){
                                                    if(data.getJSONObject("data").getInt("status") == 1){
                                                        //添加成功,构造follow字符串
                                                        String followRawString = new JSONObject(userInfoText).getJSONObject("data").getString("course_follow");
                                                        if(followRawString.isEmpty()) followRawString = "[]";
                                                        //获取当前关注列表
                                                        JSONObject formData = new JSONObject();
                                                        formData.put("sid", formSID);
                                                        formData.put("code", formShareCode);
                                                        JSONArray followArray = new JSONArray(followRawString);
                                                        // Appends instead of replacing, so existing follows
                                                        // are kept. Duplicates and the user's own SID were
                                                        // already rejected against followList before any
                                                        // request.
                                                        followArray.put(formData);
                                                        final String followArrayText = followArray.toString();
                                                        //发送请求
                                                        app.userRefreshing = true;
                                                        apiClient.setFollowList(followArrayText, new ApiCallback() {
                                                            @Override
                                                            public void onError(int type, final int code, final String message) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialogView.findViewById(R.id.dialog_course_follow_sid).setEnabled(true);
                                                                        dialogView.findViewById(R.id.dialog_course_follow_code).setEnabled(true);
                                                                        dialogView.findViewById(R.id.dialog_course_follow_button).setEnabled(true);
                                                                        ((Button) dialogView.findViewById(R.id.dialog_course_follow_button)).setText(getString(R.string.course_follow_add));
                                                                    }
                                                                });
                                                                responseHandler.onError(type, code, message);
                                                            }

                                                            @Override
                                                            public void onSuccess(JSONObject data) {
                                                                // The new list text is also put into dataStore under
                                                                // the literal key course_follow.
                                                                app.dataStore.put("course_follow", followArrayText);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(getBaseContext(), getString(R.string.course_follow_add_ok), Toast.LENGTH_SHORT).show();
                                                                        // Only DATA_COURSE_FOLLOW is requested again, so the
                                                                        // counter starts at 2. That one success brings it to
                                                                        // expectedLoadCount (3), which runs refreshTask and
                                                                        // redraws both the timetable and the avatars.
                                                                        loadedCount = 2;
                                                                        app.userRefreshing = true;
                                                                        AppUtils.startRefreshing(swipeRefresh);
                                                                        app.dataManager.request(R.string.DATA_COURSE_FOLLOW, true);
                                                                        // Closes the dialog created at the end of this click
                                                                        // handler, which was stored in followDialog.
                                                                        followDialog.cancel();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                    else{
                                                        //没有找到此人
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // A status other than 1 re-enables the form and
                                                                // shows the not-found text. A response without a
                                                                // data key changes nothing here.
                                                                dialogView.findViewById(R.id.dialog_course_follow_sid).setEnabled(true);
                                                                dialogView.findViewById(R.id.dialog_course_follow_code).setEnabled(true);
                                                                dialogView.findViewById(R.id.dialog_course_follow_button).setEnabled(true);
                                                                ((Button) dialogView.findViewById(R.id.dialog_course_follow_button)).setText(getString(R.string.course_follow_add));
                                                                Toast.makeText(getBaseContext(), getString(R.string.course_follow_add_none), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        followDialogBuilder.setView(dialogView);
                    }
                }
                else{
                    //显示删除弹窗
                    followDialogBuilder.setTitle(getString(R.string.course_follow_delete));
                    // The prompt is built around the nickname of the follow currently shown;
                    // selectedFollowIndex is used as a followList index here.
                    followDialogBuilder.setMessage(getString(R.string.course_follow_delete1)+" "+followList.get(selectedFollowIndex).nickname+" "+getString(R.string.course_follow_delete2));
                    followDialogBuilder.setPositiveButton(getString(R.string.course_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try
                            {
                                //获取当前关注字符串
                                String followRawString = new JSONObject(app.dataStore.getText(R.string.DATA_USERINFO)).getJSONObject("data").getString("course_follow");
                                if(followRawString.isEmpty()) followRawString = "[]";
                                //获取当前关注列表
                                JSONArray followArray = new JSONArray(followRawString);
                                //拷贝删除后的列表，准备提交
                                JSONArray followArrayRemove = new JSONArray();
                                // Every entry whose sid differs from the shown follow is kept. All
                                // entries with that sid are dropped, and if none match, the list
                                // is sent unchanged.
                                for(int j = 0 ; j < followArray.length() ; j++){
                                    JSONObject followObject = followArray.getJSONObject(j);
                                    if(!followObject.getString("sid").equals(followList.get(selectedFollowIndex).sid)){
                                        followArrayRemove.put(followObject);
                                    }
                                }
                                //删除后的关注列表
                                final String followArrayRemoveText = followArrayRemove.toString();
                                //发送请求
                                Toast.makeText(getBaseContext(), getString(R.string.course_follow_deleting), Toast.LENGTH_SHORT).show();
                                app.userRefreshing = true;
                                // On success the filtered text replaces course_follow in
                                // dataStore, and the same loadedCount = 2 reload used by the add
                                // path redraws the screen. Failures only go to responseHandler,
                                // because this dialog has no inputs to restore.
                                apiClient.setFollowList(followArrayRemoveText, new ApiCallback() {
                                    @Override
                                    public void onError(int type, int code, String message) {
                                        responseHandler.onError(type, code, message);
                                    }

                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        app.dataStore.put("course_follow", followArrayRemoveText);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getBaseContext(), getString(R.string.course_follow_deleting_ok), Toast.LENGTH_SHORT).show();
                                                loadedCount = 2;
                                                app.userRefreshing = true;
                                                AppUtils.startRefreshing(swipeRefresh);
                                                app.dataManager.request(R.string.DATA_COURSE_FOLLOW, true);
                                                followDialog.cancel();
                                            }
                                        });
                                    }
                                });
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // A null listener makes the cancel button just close the dialog.
                    followDialogBuilder.setNegativeButton(getString(R.string.course_cancel), null);
                }
                // followDialog is reassigned for every dialog shown, and the nested success
                // handlers cancel whichever dialog is current when they finish.
                followDialog = followDialogBuilder.create();
                followDialog.show();
            }
        });
        //课表分享按钮绑定
        findViewById(R.id.course_follow_share).setOnTouchListener(TouchFeedback.createListener());
        findViewById(R.id.course_follow_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the share dialog prefilled with the stored course_share_code. A JSON error
                // while reading it leaves the field as it was inflated.
                AlertDialog.Builder shareDialogBuilder = new AlertDialog.Builder(Activity_Course.this);
                //加载课表分享视图
                final View dialogView = View.inflate(getBaseContext(), R.layout.dialog_course_share, null);
                //读取用户信息中分享码并输出
                try {
                    JSONObject userInfo = new JSONObject(app.dataStore.getText(R.string.DATA_USERINFO)).getJSONObject("data");
                    ((EditText)dialogView.findViewById(R.id.dialog_course_share_code)).setText(userInfo.getString("course_share_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                c_2.a().a(dialogView);
                //绑定按钮
                dialogView.findViewById(R.id.dialog_course_share_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ApiClient apiClient = new ApiClient(getBaseContext());
                        //取得表单中的数据
                        final String shareCode = ((EditText)dialogView.findViewById(R.id.dialog_course_share_code)).getText().toString();
                        // An empty share code is refused with a toast before any state changes.
                        if(shareCode.isEmpty()){
                            Toast.makeText(getBaseContext(), getString(R.string.course_follow_set_alert_code), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The own DATA_COURSE data object is sent as text along with the code.
                        // Whichever timetable is on screen, sharing publishes the user's own
                        // courses, never a followed user's.
                        try {
                            //获取课表数据
                            JSONObject courseAPIResponse = new JSONObject(app.dataStore.getText(R.string.DATA_COURSE));
                            //发送请求
                            app.userRefreshing = true;
                            //按钮置为不可用
                            dialogView.findViewById(R.id.dialog_course_share_code).setEnabled(false);
                            dialogView.findViewById(R.id.dialog_course_share_button).setEnabled(false);
                            //修改按钮文本显示过程
                            ((Button)dialogView.findViewById(R.id.dialog_course_share_button)).setText(getString(R.string.course_follow_seting));
                            //发送请求
                            apiClient.setShareCode(shareCode, courseAPIResponse.getJSONObject("data").toString(), new ApiCallback() {
                                @Override
                                public void onError(int type, int code, String message) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the inputs are re-enabled on error; the dialog
                                            // stays open so the code can be edited and sent again.
                                            dialogView.findViewById(R.id.dialog_course_share_code).setEnabled(true);
                                            dialogView.findViewById(R.id.dialog_course_share_button).setEnabled(true);
                                            ((Button)dialogView.findViewById(R.id.dialog_course_share_button)).setText(getString(R.string.course_follow_set));
                                        }
                                    });
                                    responseHandler.onError(type, code, message);
                                }

                                @Override
                                public void onSuccess(JSONObject data) {
                                    //请求成功,更新DataStore
                                    String userInfoText = app.dataStore.getText(R.string.DATA_USERINFO);
                                    try {
                                        JSONObject userInfoJSON = new JSONObject(userInfoText).getJSONObject("data");
                                        userInfoJSON.put("course_share_code", shareCode);
                                        data.put("data", userInfoJSON);
                                        app.dataStore.put(R.string.DATA_USERINFO, data.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    //提示成功并关闭对话框
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getBaseContext(), getString(R.string.success_submit), Toast.LENGTH_SHORT).show();
                                            // The dialog closes only after success. On error it
                                            // stays open with its inputs re-enabled.
                                            shareDialog.cancel();
                                        }
                                    });
                                }
                            });
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                shareDialogBuilder.setView(dialogView);
                shareDialog = shareDialogBuilder.create();
                shareDialog.show();
            }
        });
    }

    /**
     * Called once, from onCreate. firstLoad makes the next successful render jump to the current
     * week. userRefreshing starts false, but requestRefresh sets it to true again if the data has
     * expired. Callbacks are registered first so that any request's results reach this screen. A
     * request is made only if dataManager existed (pendingInit false) and the stored course data
     * is older than the expired_course integer resource; otherwise the stored data is drawn by
     * onResume.
     */
    private void refreshIfExpired() {
        firstLoad = true;
        app.userRefreshing = false;
        registerCallbacks();
        if (!pendingInit && app.dataStore.isExpired(R.string.DATA_COURSE, (long) getResources().getInteger(R.integer.expired_course))) {
            AppUtils.startRefreshing(swipeRefresh);
            requestRefresh();
        }
    }

    /**
     * Attaches one loader callback per data key. A success only counts; when the third counted
     * success arrives, refreshTask.run is called directly, so its one-second sleep runs on
     * whatever thread delivers onSuccess. Errors go to responseHandler. Without a dataManager,
     * pendingInit hands registration over to requestRefresh. onDestroy unregisters the same three
     * keys.
     */
    private void registerCallbacks() {
        if (app.dataManager != null) {
            app.dataManager.load(R.string.DATA_COURSE, new ApiCallback() {
                @Override
                public void onError(int type, int code, String message) {
                    responseHandler.onError(type, code, message);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    loadedCount++;
                    // The test is equality, not >=. The redraw fires when the count reaches
                    // exactly 3, after requestRefresh set it to 0 or a follow change set it to 2.
                    if (loadedCount == expectedLoadCount) {
                        refreshTask.run();
                    }
                }
            });
            app.dataManager.load(R.string.DATA_USERINFO, new ApiCallback() {
                @Override
                public void onError(int type, int code, String message) {
                    responseHandler.onError(type, code, message);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    loadedCount++;
                    if (loadedCount == expectedLoadCount) {
                        refreshTask.run();
                    }
                }
            });
            app.dataManager.load(R.string.DATA_COURSE_FOLLOW, new ApiCallback() {
                @Override
                public void onError(int type, int code, String message) {
                    responseHandler.onError(type, code, message);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    loadedCount++;
                    if (loadedCount == expectedLoadCount) {
                        refreshTask.run();
                    }
                }
            });
        } else {
            pendingInit = true;
        }
    }

    /**
     * Rebuilds the seven day columns for selectedWeek from stored data and makes no requests. It
     * checks three stored responses, sets the current week and the date labels, merges server and
     * manual courses for each day, resolves overlapping sections and posts each built view to the
     * UI thread. It also stores the count of distinct placed course names under DATA_COURSE and
     * toasts the names of clashing courses. A JSONException stops the build wherever it occurs.
     */
    private void renderTimetable() {
        float density = getResources().getDisplayMetrics().density;
        //课表队列,用来生成颜色
        final ArrayList<String> courseList = new ArrayList<>();
        try {
            // Prepares the cache before getResponse reads it. Its data.course text holds the
            // manual courses, keyed by day number.
            AppUtils.initCourseCache(this);
            //获取课表数据
            final JSONObject cacheResponse = app.dataStore.getResponse();
            //越界时回到自己的课表
            if(followList == null || selectedFollowIndex >= followList.size()){
                selectedFollowIndex = -1;
            }
            //是否在查看关注人的课表
            final JSONObject courseAPIResponse;
            if(selectedFollowIndex > -1){
                // A followed user's course object is wrapped as {code: 0, data: ...} so that it
                // passes the same success check as the stored own response.
                courseAPIResponse = new JSONObject();
                courseAPIResponse.put("code", 0);
                courseAPIResponse.put("data", followList.get(selectedFollowIndex).data);
            }
            else{
                courseAPIResponse = new JSONObject(app.dataStore.getText(R.string.DATA_COURSE));
            }
            //获取周次数据
            JSONObject weekAPIJSON = new JSONObject(app.dataStore.getText(R.string.DATA_WEEK));
            //数据请求成功
            if (courseAPIResponse.has("code") && courseAPIResponse.getInt("code") == 0 &&
                    weekAPIJSON.has("code") && weekAPIJSON.getInt("code") == 0 &&
                    cacheResponse.has("code") && cacheResponse.getInt("code") == 0 &&
                    courseAPIResponse.has("data") && !courseAPIResponse.isNull("data")) {
                //获取自定义课程
                String rawJSONText = cacheResponse.getJSONObject("data").getString("course");
                // An empty stored manual-course text becomes an empty object. Manual courses
                // belong only to the own timetable, so a followed user's view gets an empty object
                // instead.
                if (rawJSONText.equals("")) rawJSONText = "{}";
                final JSONObject manualCourseJSON = selectedFollowIndex < 0 ? new JSONObject(rawJSONText) : new JSONObject();
                //获取首周
                String fsWeek = weekAPIJSON.getJSONObject("data").getString("first_week_monday");
                //计算当前周
                int currentWeekTemp = (int) Math.floor(AppUtils.daysSince(fsWeek) / 7);
                // Weeks count from 1. floor(days/7) gives 0 during the first seven days, so
                // non-negative values get +1. For example, 10 days after first_week_monday gives
                // floor(10/7) = 1 and then week 2, and day 0 gives week 1.
                if (currentWeekTemp >= 0) currentWeekTemp ++;
                // A negative value means the term has not started. currentWeek keeps the negative
                // number, so it never equals selectedWeek and the header shows the
                // course_week_diff text, while the view is forced to week 1.
                if (currentWeekTemp < 0) {
                    currentWeek = currentWeekTemp;
                    selectedWeek = 1;
                }
                else {
                    currentWeek = currentWeekTemp;
                    //首次加载
                    if (firstLoad) {
                        // Only the first successful render after refreshIfExpired jumps to the
                        // current week. Later renders keep the week the user picked.
                        selectedWeek = currentWeek;
                        firstLoad = false;
                    }
                }
                //设置周数
                if(selectedWeek != weekSpinner.getSelectedItemPosition()+1){
                    // setSelection fires onItemSelected, which renders again. The guard above
                    // skips the call when the spinner already shows selectedWeek, so the repeat
                    // render happens at most once.
                    weekSpinner.setSelection(selectedWeek-1);
                }
                //写入顶部文本
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(currentWeek != selectedWeek){
                            weekNowText.setText(app.getString(R.string.course_week_diff));
                        }
                        else{
                            weekNowText.setText(app.getString(R.string.course_week_current));
                        }
                        {
                            // dayLabelsLayout has eight children. Each uses ((selectedWeek-1)*7+i)
                            // days minus one millisecond after first_week_monday. For selectedWeek
                            // 2 and i = 3 that is 10 days less 1 ms. Child 0 formats the time as a
                            // month and the others as a two-digit day. The cast to long comes
                            // before the multiplication, so the millisecond product is computed in
                            // long.
                            for(int i = 0 ; i < 8 ; i ++){
                                final LinearLayout dayLabel = (LinearLayout) dayLabelsLayout.getChildAt(i);
                                TextView dayText = (TextView) dayLabel.getChildAt(0);
                                //当前显示周次数据
                                if(i==0){
                                    String monthText = new SimpleDateFormat("M").format(AppUtils.dateAfterMillis(fsWeek, (long)((selectedWeek-1)*7+i)*24*60*60*1000-1));
                                    dayText.setText(monthText);
                                }
                                else{
                                    String dateText = new SimpleDateFormat("dd").format(AppUtils.dateAfterMillis(fsWeek, (long)((selectedWeek-1)*7+i)*24*60*60*1000-1));
                                    dayText.setText(dateText);
                                }
                            }
                        }

                    }
                });
                // The server data is keyed "1" to "7" by day. Each day holds an array of hour
                // arrays, and each hour array holds course objects.
                JSONObject allCourseJSON = courseAPIResponse.getJSONObject("data");
                //合并相同课程的周数文本
                final ArrayList<CourseSlot> courseSlots = new ArrayList<>();
                //遍历课表
                for (int i = 1; i < 8; i++) {
                    if (allCourseJSON.has(String.valueOf(i))) {
                        JSONArray day = allCourseJSON.getJSONArray(String.valueOf(i));
                        for (int j = 0; j < day.length(); j++) {
                            JSONArray hour = day.getJSONArray(j);
                            for (int k = 0; k < hour.length(); k++) {
                                JSONObject currentCourse = hour.getJSONObject(k);
                                CourseSlot courseAlone = new CourseSlot();
                                courseAlone.slotKey = AppUtils.courseKey(currentCourse, i, false);
                                courseAlone.weekRange = currentCourse.getString("week_string");
                                boolean flag = false;
                                // A key is added only when no slot matches, so slot keys stay
                                // unique and at most one slot gets the text.
                                for (int m = 0; m < courseSlots.size(); m++) {
                                    if(courseSlots.get(m).slotKey.equals(courseAlone.slotKey)){
                                        courseSlots.get(m).weekRange =
                                                courseAlone.weekRange + ","
                                                + courseSlots.get(m).weekRange;
                                        flag = true;
                                    }
                                }
                                if(!flag){
                                    courseSlots.add(courseAlone);
                                }
                            }
                        }
                    }
                }
                //遍历每天的课程
                //定义有无冲突变量
                boolean confilctFlag = false;
                //定义冲突提示文本
                String conflictText = "";
                //自定义排序规则
                SectionComparator sectionSorting = new SectionComparator();
                //提取所有自定义课程ID
                final ArrayList<String> customCourseID = new ArrayList<>();
                // Manual entries with id -1 and a non-empty course_id name server courses to hide.
                // Their keys are collected once, across all days, before the per-day pass.
                for (int i = 1; i < 8; i++) {
                    if (manualCourseJSON.has(String.valueOf(i))) {
                        if (manualCourseJSON.has(String.valueOf(i))) {
                            JSONArray day = manualCourseJSON.getJSONArray(String.valueOf(i));
                            for(int j = 0 ; j < day.length() ; j++){
                                JSONObject manualJSONObject = day.getJSONObject(j);
                                if(manualJSONObject.getInt("id")==-1){
                                    if(manualJSONObject.has("course_id")){
                                        String course_id = manualJSONObject.getString("course_id");
                                        if(!course_id.isEmpty()){
                                            customCourseID.add(manualJSONObject.getString("course_id"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Column i of allCourseLayout is day i; child 0 is not touched here. Each column
                // is cleared through a runnable that is queued before the runnables adding its new
                // rows, so old rows never mix with new ones.
                for (int i = 1; i < 8; i++) {
                    final LinearLayout dayLayout = (LinearLayout) allCourseLayout.getChildAt(i);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dayLayout.removeAllViews();
                        }
                    });
                    // A day is built when either the server data or the manual data has it.
                    // Otherwise the column stays empty after the clear.
                    if (allCourseJSON.has(String.valueOf(i)) || manualCourseJSON.has(String.valueOf(i))) {
                        JSONArray day = allCourseJSON.has(String.valueOf(i)) ? allCourseJSON.getJSONArray(String.valueOf(i)) : new JSONArray();
                        ArrayList<JSONObject> sortedArray = new ArrayList<>();
                        //合并自定义课程
                        ArrayList<JSONObject> dayManualArray = new ArrayList<>();
                        if (manualCourseJSON.has(String.valueOf(i))) {
                            JSONArray dayManual = manualCourseJSON.getJSONArray(String.valueOf(i));
                            for(int j = 0 ; j < dayManual.length() ; j++){
                                dayManualArray.add(dayManual.getJSONObject(j));
                            }
                        }
                        //按开始节次排序
                        Collections.sort(dayManualArray, sectionSorting);
                        //标记当前的位置
                        int sectionMax = 0;
                        for (int j = 0; j < day.length(); j++) {
                            JSONArray hour = day.getJSONArray(j);
                            for (int k = 0; k < hour.length(); k++) {
                                // week is a comma-separated list of numbers. Entries that fail to
                                // parse are skipped when finding the first and last week, which
                                // start at 30 and at 0. For example, 3,4,5,9 gives min_week 3 and
                                // max_week 9.
                                String[] weeks = hour.getJSONObject(k).getString("week").split(",");
                                JSONObject currentCourse = null;
                                int lastWeek = 0;
                                int dayWeekFront = 30;
                                //求最后一周与第一周
                                for(int m = 0 ; m < weeks.length ; m ++){
                                    try{
                                        int week = Integer.parseInt(weeks[m]);
                                        if(week > lastWeek){
                                            lastWeek = week;
                                        }
                                        if(week < dayWeekFront){
                                            dayWeekFront = week;
                                        }
                                    }
                                    catch(Exception e){

                                    }
                                }
                                // Matches week numbers by their text against the decimal form of
                                // selectedWeek.
                                boolean inCurrentWeek = false;
                                for (int l = 0; l < weeks.length; l++) {
                                    if (weeks[l].equals(String.valueOf(selectedWeek))) {
                                        inCurrentWeek = true;
                                        break;
                                    }
                                }
                                //如果在当前周
                                if (inCurrentWeek) {
                                    //当前的课
                                    currentCourse = hour.getJSONObject(k);
                                    // in_week marks the state for the placement pass: absent means
                                    // the course runs in selectedWeek, false means it does not.
                                    // The key is removed so that a false value left by an earlier
                                    // render on a reused object, as with followList data, cannot
                                    // remain.
                                    currentCourse.put("max_week", lastWeek);
                                    currentCourse.put("min_week", dayWeekFront);
                                    currentCourse.remove("in_week");
                                } else {
                                    currentCourse = hour.getJSONObject(k);
                                    currentCourse.put("in_week", false);
                                    currentCourse.put("max_week", lastWeek);
                                    currentCourse.put("min_week", dayWeekFront);
                                }
                                //---------------verify the exsistance of custom course---------------
                                if (currentCourse != null) {
                                    // disabled hides this server course when a manual override
                                    // carries its key. Manual courses that come before it are
                                    // still inserted.
                                    String customID = AppUtils.courseKey(currentCourse, i);
                                    boolean disabled = false;
                                    for(int l = 0 ; l < customCourseID.size() ; l++){
                                        if(customID.equals(customCourseID.get(l))){
                                            disabled = true;
                                            break;
                                        }
                                    }
                                    int currentStart = Integer.parseInt(currentCourse.getString("section_start"));
                                    int currentEnd = Integer.parseInt(currentCourse.getString("section_end"));
                                    //inserting custom courses
                                    for (int l = 0; l < dayManualArray.size(); l++) {
                                        int otherCourseQualified = 0;
                                        //start the merging process
                                        int clashStart = Integer.parseInt(dayManualArray.get(l).getString("section_start"));
                                        int clashEnd = Integer.parseInt(dayManualArray.get(l).getString("section_end"));
                                        // A manual course is placed before this server course if
                                        // it ends before the server course starts and starts after
                                        // sectionMax. For example, with server course 5-6, manual
                                        // course 1-2 and sectionMax 0: 2 < 5 and 1 > 0, so it is
                                        // inserted, and if it runs this week sectionMax becomes 1.
                                        if(clashEnd < currentStart
                                                && clashStart> sectionMax){
                                            //get the maximum and minumum weeks
                                            int weekMaxManual = 0;
                                            int weekMinManual = 30;
                                            String[] manualWeeksArr = dayManualArray.get(l).getString("week").split(",");
                                            for(int m = 0 ; m < manualWeeksArr.length ; m++){
                                                try
                                                {
                                                    int week = Integer.parseInt(manualWeeksArr[m]);
                                                    if (week > weekMaxManual) {
                                                        weekMaxManual = week;
                                                    }
                                                    if (week < weekMinManual) {
                                                        weekMinManual = week;
                                                    }
                                                } catch (Exception e) {}
                                            }
                                            for (int o = 0; o < manualWeeksArr.length; o++) {
                                                if (manualWeeksArr[o].equals(String.valueOf(selectedWeek))) {
                                                    otherCourseQualified = 1;
                                                    break;
                                                }
                                            }
                                            JSONObject toInsert = dayManualArray.get(l);
                                            toInsert.put("max_week", weekMaxManual);
                                            toInsert.put("min_week", weekMinManual);
                                            // Only an in-week manual course moves sectionMax.
                                            // Off-week ones are still inserted, flagged with
                                            // in_week false, so that the placement pass can show
                                            // them greyed.
                                            if(otherCourseQualified == 1){
                                                toInsert.remove("in_week");
                                                sortedArray.add(toInsert);
                                                sectionMax = clashStart;
                                            }
                                            else{
                                                toInsert.put("in_week", false);
                                                sortedArray.add(toInsert);
                                            }
                                        }
                                    }
                                    if (!disabled) {
                                        sortedArray.add(currentCourse);
                                    }
                                }
                            }
                        }

                        // With no server courses, every manual course is inserted whether it runs
                        // this week or not, and sectionMax plays no part.
                        if(day.length() == 0){
                            for (int l = 0; l < dayManualArray.size(); l++) {
                                //get the maximum and minumum weeks
                                int otherCourseQualified = 0;
                                int weekMaxManual = 0;
                                int weekMinManual = 30;
                                String[] weeksArr = dayManualArray.get(l).getString("week").split(",");
                                for(int i1 = 0 ; i1 < weeksArr.length ; i1 ++){
                                    try
                                    {
                                        int week = Integer.parseInt(weeksArr[i1]);
                                        if (week > weekMaxManual) {
                                            weekMaxManual = week;
                                        }
                                        if (week < weekMinManual) {
                                            weekMinManual = week;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                for (int i1 = 0; i1 < weeksArr.length; i1++) {
                                    if (weeksArr[i1].equals(String.valueOf(selectedWeek))) {
                                        otherCourseQualified = 1;
                                        break;
                                    }
                                }
                                JSONObject toInsert = dayManualArray.get(l);
                                toInsert.put("max_week", weekMaxManual);
                                toInsert.put("min_week", weekMinManual);
                                if(otherCourseQualified == 1){
                                    toInsert.remove("in_week");
                                    sortedArray.add(toInsert);
                                }
                                else{
                                    toInsert.put("in_week", false);
                                    sortedArray.add(toInsert);
                                }
                            }
                        }
                        else {
                            // After the server courses, the remaining manual courses are added
                            // only if they end before section 12, start after sectionMax and run
                            // this week. Off-week ones are not added in this branch.
                            for(int l = 0 ; l < dayManualArray.size() ; l++){
                                int clashEnd = Integer.parseInt(dayManualArray.get(l).getString("section_end"));
                                int clashStart = Integer.parseInt(dayManualArray.get(l).getString("section_start"));
                                if (clashEnd < 12 && clashStart > sectionMax) {
                                    //get the maximum and minumum weeks
                                    int otherCourseQualified = 0;
                                    int weekMaxManual = 0;
                                    int weekMinManual = 30;
                                    String[] weeksArr = dayManualArray.get(l).getString("week").split(",");
                                    for(int j = 0 ; j < weeksArr.length ; j ++){
                                        try
                                        {
                                            int week = Integer.parseInt(weeksArr[j]);
                                            if (week > weekMaxManual) {
                                                weekMaxManual = week;
                                            }
                                            if (week < weekMinManual) {
                                                weekMinManual = week;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    for (int j = 0; j < weeksArr.length; j++) {
                                        if (weeksArr[j].equals(String.valueOf(selectedWeek))) {
                                            otherCourseQualified = 1;
                                            break;
                                        }
                                    }
                                    JSONObject toInsert = dayManualArray.get(l);
                                    toInsert.put("max_week", weekMaxManual);
                                    toInsert.put("min_week", weekMinManual);
                                    if(otherCourseQualified == 1){
                                        toInsert.remove("in_week");
                                        sortedArray.add(toInsert);
                                        sectionMax = clashStart;
                                    }
                                }
                            }
                        }
                        // The merged list is sorted by start section. The gap spacers and the
                        // look-ahead in the placement below rely on this order.
                        Collections.sort(sortedArray, sectionSorting);
                        //处理最下面空行
                        int currentSectionEnd = 1;
                        // A column has 11 section units. totalSectionHeight counts the units not
                        // yet used by placed rows or gap spacers, and currentSectionEnd is the
                        // first section after the last placed row.
                        int totalSectionHeight = 11;
                        //创建常驻数组，表示当前一格是被占了
                        int[] occupyArration = new int[11];
                        //依次放置课程
                        int k = 0;
                        // Cell l stands for section l+1. 0 is free, an in-week course writes 1,
                        // and an off-week placement writes its chosen week plus one. Each course
                        // is tried on a clone, and the clone becomes the new state only if no cell
                        // refuses the course, so a refused course leaves no partial marks.
                        while(k < sortedArray.size()) {
                            JSONObject currentCourse = sortedArray.get(k);
                            if (currentCourse != null) {
                                int currentStart = Integer.parseInt(currentCourse.getString("section_start"));
                                int currentEnd = Integer.parseInt(currentCourse.getString("section_end"));
                                int[] clmperationWhileInsert = occupyArration.clone();
                                boolean occupied = false;
                                for (int l = currentStart - 1; l < currentEnd; l++) {
                                    // A free cell met by an in-week course falls to the else
                                    // branch and is taken. Any other combination of cell value and
                                    // flag is settled by the branches below.
                                    if(clmperationWhileInsert[l] != 0 || currentCourse.has("in_week")){
                                        // An in-week course meeting a cell held by an in-week
                                        // course is a clash. Its name is appended to conflictText,
                                        // joined by the separator, and the course is not drawn.
                                        if(clmperationWhileInsert[l] == 1 && !currentCourse.has("in_week")){
                                            //本周课程占用了已放置的位置,记为冲突
                                            occupied = true;
                                            confilctFlag = true;
                                            if(!conflictText.equals("")){
                                                conflictText += "、";
                                            }
                                            conflictText += (currentCourse.getString("course"));
                                            break;
                                        }
                                        if(clmperationWhileInsert[l] == 1 && currentCourse.has("in_week") && !currentCourse.getBoolean("in_week")){
                                            //非本周课程不占用已有位置
                                            occupied = true;
                                            break;
                                        }
                                        // An ended off-week course (max_week <= selectedWeek) on a
                                        // free cell scans the later courses covering this cell.
                                        // The first in-week one found replaces it: k jumps to that
                                        // course, the cell is reset to 0, and the ++ below makes
                                        // it 1. Otherwise the ended course with the largest
                                        // max_week wins. For example, at selectedWeek 10,
                                        // candidates ending in weeks 6 and 8 leave the week-8
                                        // course, and the cell becomes 9. The remaining cells are
                                        // then checked against the chosen course's range.
                                        if(clmperationWhileInsert[l] == 0 && currentCourse.has("in_week") && !currentCourse.getBoolean("in_week")
                                                && currentCourse.getInt("max_week") <= selectedWeek){
                                            //已结束的课程:在后面同一节次的课程中取结课最晚的一门,遇到本周课程则让位
                                            clmperationWhileInsert[l] = currentCourse.getInt("max_week");
                                            for(int m = k + 1 ; m < sortedArray.size() ; m++){
                                                JSONObject allCourseAlone = sortedArray.get(m);
                                                int otherCourseStart = Integer.parseInt(allCourseAlone.getString("section_start"));
                                                int otherCourseEnd = Integer.parseInt(allCourseAlone.getString("section_end"));
                                                //同一节次有本周课程,让位
                                                if(l >= otherCourseStart - 1 && l < otherCourseEnd && !allCourseAlone.has("in_week")){
                                                    clmperationWhileInsert[l] = 0;
                                                    k = m;
                                                    currentStart = Integer.parseInt(allCourseAlone.getString("section_start"));
                                                    currentEnd = Integer.parseInt(allCourseAlone.getString("section_end"));
                                                    currentCourse = allCourseAlone;
                                                    break;
                                                }
                                                else if(allCourseAlone.getInt("max_week") <= selectedWeek){
                                                    if(allCourseAlone.getInt("max_week") > clmperationWhileInsert[l]){
                                                        if(l < otherCourseEnd && l >= otherCourseStart - 1){
                                                            if(allCourseAlone.has("in_week") && !allCourseAlone.getBoolean("in_week")){
                                                                clmperationWhileInsert[l] = allCourseAlone.getInt("max_week");
                                                                currentStart = Integer.parseInt(allCourseAlone.getString("section_start"));
                                                                currentEnd = Integer.parseInt(allCourseAlone.getString("section_end"));
                                                                currentCourse = allCourseAlone;
                                                                k = m;
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                            clmperationWhileInsert[l]++;
                                        }
                                        else if(clmperationWhileInsert[l] == 0 && currentCourse.has("in_week")
                                                && !currentCourse.getBoolean("in_week") && currentCourse.getInt("min_week") > selectedWeek){
                                            //未开始的课程:在后面同一节次的课程中取开课最早的一门,遇到本周课程则让位
                                            clmperationWhileInsert[l] = currentCourse.getInt("min_week");
                                            for(int m = k + 1 ; m < sortedArray.size() ; m++){
                                                JSONObject allCourseAlone = sortedArray.get(m);
                                                int otherCourseStart = Integer.parseInt(allCourseAlone.getString("section_start"));
                                                int otherCourseEnd = Integer.parseInt(allCourseAlone.getString("section_end"));
                                                //同一节次有本周课程,让位
                                                if(l >= otherCourseStart - 1 && l < otherCourseEnd && !allCourseAlone.has("in_week")){
                                                    clmperationWhileInsert[l] = 0;
                                                    k = m;
                                                    currentStart = Integer.parseInt(allCourseAlone.getString("section_start"));
                                                    currentEnd = Integer.parseInt(allCourseAlone.getString("section_end"));
                                                    currentCourse = allCourseAlone;
                                                    break;
                                                }
                                                else if(allCourseAlone.getInt("min_week") < clmperationWhileInsert[l]){
                                                    if(l < otherCourseEnd && l >= otherCourseStart - 1){
                                                        if(allCourseAlone.has("in_week") && !allCourseAlone.getBoolean("in_week")){
                                                            clmperationWhileInsert[l] = allCourseAlone.getInt("min_week");
                                                            currentStart = Integer.parseInt(allCourseAlone.getString("section_start"));
                                                            currentEnd = Integer.parseInt(allCourseAlone.getString("section_end"));
                                                            currentCourse = allCourseAlone;
                                                            k = m;
                                                        }
                                                    }
                                                }

                                            }
                                            clmperationWhileInsert[l]++;
                                        }
                                        else{
                                            // The remaining cases refuse the course. They include
                                            // an off-week course between its first and last week,
                                            // and any course meeting a cell that holds an off-week
                                            // value.
                                            occupied = true;
                                            break;
                                        }
                                    }
                                    else{
                                        //空位直接占用
                                        clmperationWhileInsert[l] = 1;
                                    }
                                }
                                if(!occupied){
                                    occupyArration = clmperationWhileInsert.clone();
                                } else {
                                    k++;
                                    continue;
                                }

                                // Units are spent only for an accepted course; refused ones were
                                // skipped by the continue above.
                                totalSectionHeight = totalSectionHeight - (currentEnd - currentStart + 1);
                                // A gap before this course gets an empty spacer weighted by the
                                // number of missing sections. For example, a first course at 3-4
                                // with currentSectionEnd 1 adds a spacer of weight 2 and then a
                                // row of weight 2, leaving 11-2-2 = 7 units.
                                if (currentSectionEnd < currentStart) {
                                    LinearLayout noCourseLayout = new LinearLayout(this);
                                    noCourseLayout.setPadding((int) (1 * density), (int) (1 * density), (int) (1 * density), (int) (1 * density));
                                    LinearLayout.LayoutParams noCourseParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 * (currentStart - currentSectionEnd));
                                    noCourseParams.gravity = Gravity.CENTER_HORIZONTAL;
                                    noCourseLayout.setLayoutParams(noCourseParams);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dayLayout.addView(noCourseLayout);
                                        }
                                    });
                                    totalSectionHeight = totalSectionHeight - (currentStart - currentSectionEnd);
                                }
                                //课程所在节次容器
                                LinearLayout sectionLayout = new LinearLayout(this);
                                sectionLayout.setPadding((int) (1 * density), (int) (1 * density), (int) (1 * density), (int) (1 * density));
                                // The row's weight equals the number of sections it covers. In the
                                // example above, with the trailing spacer of 7 the weights of the
                                // column add up to 11.
                                LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 * (currentEnd - currentStart + 1));
                                sectionParams.gravity = Gravity.CENTER_HORIZONTAL;
                                sectionLayout.setLayoutParams(sectionParams);
                                //执行插入,确定颜色
                                int colorCount;
                                boolean colorExist = false;
                                // A new name is appended and gets the next index; a name already
                                // seen reuses its index. For example, with A and B placed, a
                                // second A row gets index 0 and a new C gets index 2.
                                // colorBlocks[index % length] wraps around when there are more
                                // names than colours.
                                int exsistingColorCount = courseList.size();
                                for(int l = 0 ; l < courseList.size() ; l++){
                                    if(courseList.get(l).equals(currentCourse.getString("course"))){
                                        exsistingColorCount = l;
                                        colorExist = true;
                                        break;
                                    }
                                }
                                if(!colorExist){
                                    //使颜色数量增加
                                    courseList.add(currentCourse.getString("course"));
                                }
                                colorCount = exsistingColorCount;
                                //课程色块
                                final LinearLayout courseAloneLayout = new LinearLayout(this);
                                courseAloneLayout.setPadding((int) (2.0f * density), (int) (2.0f * density), (int) (2.0f * density), (int) (2.0f * density));
                                LinearLayout.LayoutParams courseColorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                courseColorParams.gravity = Gravity.CENTER_HORIZONTAL;
                                courseAloneLayout.setLayoutParams(courseColorParams);
                                courseAloneLayout.setClickable(true);
                                //周数字符串
                                String weekRangeTextTemp = "";
                                // Looks up the merged week texts collected earlier, using the same
                                // three-argument key. A course with no matching slot gets an empty
                                // week text.
                                String courseTag = AppUtils.courseKey(currentCourse, i, false);
                                for(int l = 0 ; l < courseSlots.size() ; l ++){
                                    if(courseSlots.get(l).slotKey.equals(courseTag)){
                                        weekRangeTextTemp = courseSlots.get(l).weekRange;
                                        break;
                                    }
                                }
                                final String weekRangeText = weekRangeTextTemp;
                                final String courseName = currentCourse.getString("course");
                                //按钮事件(课表)
                                final String courseDetail = app.getString(R.string.course_location)+"："+currentCourse.getString("location")+"\n"
                                        +app.getString(R.string.course_teacher)+"："+currentCourse.getString("teacher")+"\n"
                                        +app.getString(R.string.course_time)+"："+AppUtils.sectionStartTime(currentStart)+"~"+AppUtils.sectionEndTime(currentEnd,true)+" / "+String.valueOf(currentStart)+"-"+String.valueOf(currentEnd)+app.getString(R.string.course_section)+"\n\n"+weekRangeText;
                                // Each row's listener captures its own final copies of the name
                                // and detail text, so later loop iterations do not change what an
                                // earlier row shows. The detail lists location, teacher, the
                                // AppUtils start and end times, the section numbers and, after a
                                // blank line, the merged week texts.
                                courseAloneLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog courseDetailDialog = new AlertDialog.Builder(Activity_Course.this).setTitle(courseName).setMessage(courseDetail).create();
                                        courseDetailDialog.show();
                                    }
                                });
                                //设置颜色
                                if(currentCourse.has("in_week") && !currentCourse.getBoolean("in_week")){
                                    courseAloneLayout.setBackgroundColor(Color.parseColor("#FFDADADA"));
                                }
                                else{
                                    courseAloneLayout.setBackgroundColor(Color.parseColor(colorBlocks[colorCount % colorBlocks.length]));
                                }
                                //课程文本
                                TextView courseText = new TextView(this);
                                // The text is course@location. adjustAllCourseHeight later
                                // measures exactly this text to decide whether the grid must grow.
                                courseText.setText(currentCourse.getString("course")+"@"+currentCourse.getString("location"));
                                courseText.setTextColor(getResources().getColor(R.color.colorGongGongTextPrimary));
                                courseText.setTextSize(12);
                                LinearLayout.LayoutParams courseTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                courseText.setGravity(Gravity.CENTER_HORIZONTAL);
                                courseText.setLayoutParams(courseTextParams);
                                courseAloneLayout.addView(courseText);
                                sectionLayout.addView(courseAloneLayout);
                                //UI插入
                                final LinearLayout finalSectionLayout = sectionLayout;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dayLayout.addView(finalSectionLayout);
                                    }
                                });
                                currentSectionEnd = currentEnd + 1;
                            }
                            k++;
                        }
                        // The remaining units fill the bottom of the column with one spacer. A
                        // column with no accepted course keeps 11 units and gets no spacer.
                        if (totalSectionHeight < 11) {
                            LinearLayout noCourseLayout = new LinearLayout(this);
                            noCourseLayout.setPadding((int) (1 * density), (int) (1 * density), (int) (1 * density), (int) (1 * density));
                            LinearLayout.LayoutParams noCourseParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, totalSectionHeight);
                            noCourseParams.gravity = Gravity.CENTER_HORIZONTAL;
                            noCourseLayout.setLayoutParams(noCourseParams);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dayLayout.addView(noCourseLayout);
                                }
                            });
                        }
                    }
                }
                // Queued after the runnables that add rows, so the text views it reads are already
                // in the columns when it runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adjustAllCourseHeight();
                    }
                });
                //保存课程数量
                app.dataStore.put(R.string.DATA_COURSE, courseList.size());
                //是否有冲突
                if(confilctFlag){
                    // All clashing names are shown in one toast, followed by the course_conflict
                    // text.
                    final String conflictTextT = conflictText;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), conflictTextT + app.getString(R.string.course_conflict), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds followList from the stored follow data and updates the avatar row and the
     * add/remove button. followLayout child 0 is the own avatar, and children 1 to 3 belong to
     * follow slots 0 to 2. The selected avatar gets the primary-colour border and the rest get
     * white. It is called from refreshTask, from onResume and from the avatar clicks.
     */
    private void renderFollowers() {
        //添加共享课表
        String followRawString = app.dataStore.getText(R.string.DATA_COURSE_FOLLOW);
        // Empty stored text skips the follow part and leaves followList as it was. The own avatar
        // is still set up below.
        if(!followRawString.isEmpty()){
            try {
                JSONObject followJSON = new JSONObject(followRawString);
                if(followJSON.has("data") && !followJSON.isNull("data")){
                    JSONArray followArray = followJSON.getJSONArray("data");
                    // A fresh list is built each time. Entries are appended only for follows with
                    // non-empty course text.
                    followList = new ArrayList<>();
                    // If the stored list has shrunk below the selected index, the view falls back
                    // to the own timetable and is redrawn at once.
                    if(selectedFollowIndex >= followArray.length()){
                        selectedFollowIndex = -1;
                        renderTimetable();
                    }
                    // Only the first maxFollowCount (3) entries are shown, and slots without an
                    // entry are hidden. For example, with one stored follow, slot 0 is shown and
                    // slots 1 and 2 are set to GONE.
                    for(int i = 0 ; i < maxFollowCount ; i++){
                        if(i < followArray.length()){
                            JSONObject followUser = followArray.getJSONObject(i);
                            FollowedUser followedUser = new FollowedUser();
                            // An entry whose course text is empty is neither listed nor shown, and
                            // its slot's visibility is left as it was.
                            if(!followUser.getString("course").isEmpty()){
                                followedUser.data = new JSONObject(followUser.getString("course"));
                                followedUser.nickname = followUser.getString("nickname");
                                followedUser.avatarUrl = followUser.getString("img");
                                followedUser.sid = followUser.getString("sid");
                                followList.add(followedUser);
                                final String url = followedUser.avatarUrl;
                                // Final copies let the posted runnable and the click listener
                                // refer to this slot after the loop moves on.
                                final int index = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoundedImageView followImage =  (RoundedImageView) followLayout.getChildAt(index+1);
                                        if(selectedFollowIndex == index){
                                            followImage.setBorderColor(getResources().getColor(AppUtils.getColorResource(app, "colorGongGongPrimary")));
                                        }
                                        else{
                                            followImage.setBorderColor(Color.parseColor("#FFFFFF"));
                                        }
                                        if(url.isEmpty()){
                                            t.a(getBaseContext()).a(R.drawable.user_none).a().c().a(Bitmap.Config.RGB_565).a(followImage);
                                        }
                                        else{
                                            t.a(getBaseContext()).a(url).a().c().a(Bitmap.Config.RGB_565).a(followImage);
                                        }
                                        followImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Selecting a follow redraws the timetable from that
                                                // user's stored course data; no request is made.
                                                selectedFollowIndex = index;
                                                renderTimetable();
                                                renderFollowers();
                                            }
                                        });
                                        followLayout.getChildAt(index+1).setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        else{
                            final int index = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    followLayout.getChildAt(index+1).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try{
            // This runs even when the follow data was empty. A JSON error in the stored user info
            // skips both the own avatar and the button update.
            String userInfoJSONText = app.dataStore.getText(R.string.DATA_USERINFO);
            JSONObject userInfoJSON = new JSONObject(userInfoJSONText).getJSONObject("data");
            final String userImg = userInfoJSON.getString("img");
            final String sex = userInfoJSON.getString("sex");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //显示按钮信息
                    if(selectedFollowIndex > -1){
                        // While a follow is shown, the button is visible and turned to 45 degrees,
                        // matching the remove dialog in its click handler. With the own view and
                        // three follows it is hidden. Otherwise it is visible and turned back to
                        // 0.
                        findViewById(R.id.course_follow_add).setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(findViewById(R.id.course_follow_add), "rotation", 0F, 45F).setDuration(200).start();
                    }
                    else if(followList.size() >= maxFollowCount){
                        findViewById(R.id.course_follow_add).setVisibility(View.GONE);
                    }
                    else {
                        findViewById(R.id.course_follow_add).setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(findViewById(R.id.course_follow_add), "rotation", 45F, 0F).setDuration(200).start();
                    }
                    RoundedImageView followHeader = (RoundedImageView) followLayout.getChildAt(0);
                    if(selectedFollowIndex < 0){
                        followHeader.setBorderColor(getResources().getColor(AppUtils.getColorResource(app, "colorGongGongPrimary")));
                    }
                    else{
                        followHeader.setBorderColor(Color.parseColor("#FFFFFF"));
                    }
                    if(userImg.isEmpty()){
                        // With no stored image, the default drawable is chosen by comparing sex
                        // with one fixed value. Any other value, including an empty one, gets
                        // header2.
                        if (sex.equals("男")) {
                            t.a(getBaseContext()).a(R.drawable.header).a().c().a(Bitmap.Config.RGB_565).a(followHeader);
                        } else {
                            t.a(getBaseContext()).a(R.drawable.header2).a().c().a(Bitmap.Config.RGB_565).a(followHeader);
                        }
                    }
                    else{
                        t.a(getBaseContext()).a(userImg).a().c().a(Bitmap.Config.RGB_565).a(followHeader);
                    }
                    followHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the own avatar returns to the own timetable and moves the
                            // highlight back to child 0.
                            selectedFollowIndex = -1;
                            renderTimetable();
                            renderFollowers();
                        }
                    });

                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Records the selected index in effect when this pass finishes.
        previousFollowIndex = selectedFollowIndex;
    }

    //请求失败处理
    private ErrorCallback responseHandler = new ErrorCallback() {
        @Override
        public void onError(final int type, final int code, final String message) {
            // Shared by every request on this screen. It acts only while currentActivity names
            // this class, which onResume sets; otherwise the error is dropped. The one-second
            // sleep runs on the calling thread before anything is shown.
            if (app.currentActivity.equals(Activity_Course.this.getClass().getSimpleName())) {
              try {
                Thread.sleep(1000);
              } catch( java.lang.InterruptedException e ) {
                e.printStackTrace();
              }
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code 5 during a user-started refresh opens the grade_checkurl page and shows
                    // the fail_grade_nocheck toast. Other errors show the server message, but only
                    // during a user-started refresh and only if the message is non-empty.
                    // userRefreshing is cleared after a toast so that later errors in the same
                    // cycle stay silent. The spinner stops in every case.
                    if (code == 5 && app.userRefreshing) {
                        AppUtils.openUrl(getBaseContext(), app.getString(R.string.grade_checkurl));
                        Toast.makeText(getBaseContext(), app.getString(R.string.fail_grade_nocheck), Toast.LENGTH_SHORT).show();
                        app.userRefreshing = false;
                    } else if (app.userRefreshing && !message.isEmpty()){
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        app.userRefreshing = false;
                    }
                    AppUtils.stopRefreshing(swipeRefresh);
                }
              });
            }
        }
    };
    /**
     * -2 matches no real index (-1 is the own view, 0 to 2 are follows) until renderFollowers
     * first records one.
     */
    private int previousFollowIndex = -2;
    /**
     * Which timetable is shown: -1 for the own one, otherwise an index into followList.
     */
    private int selectedFollowIndex = 0;
    //关注列表
    private ArrayList<FollowedUser> followList = new ArrayList<>();
    //关注用户信息
    class FollowedUser {
        /**
         * Filled in renderFollowers from a stored follow entry's img, sid, nickname and course
         * keys. data holds the parsed course object, which renderTimetable wraps as a response.
         */
        String avatarUrl;
        String sid;
        String nickname;
        JSONObject data;
    }
    //本周
    private int currentWeek = 1;
    //选择周
    private int selectedWeek = 1;
    //课程标识与其周数文本
    class CourseSlot{
        /**
         * slotKey is the courseKey(course, day, false) value. weekRange is the comma-joined week
         * texts of all entries with that key.
         */
        public String slotKey;
        public String weekRange;
    }
    //下拉刷新回调
    @Override
    public void onRefresh() {
        requestRefresh();
    }
    //是否为首次加载
    private boolean firstLoad = true;
    /**
     * Reset to 0 by requestRefresh and set to 2 before a single follow reload. Each loader
     * callback compares it with expectedLoadCount.
     */
    private int loadedCount = 0;
    //等待所有通知
    private int expectedLoadCount = 3;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Called directly from a loader callback, so it sleeps for one second on that thread.
            // Then, on the UI thread, it stops the spinner, shows success_refresh only for a
            // user-started refresh and redraws the timetable and the avatars.
            try {
                Thread.sleep(1000);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.stopRefreshing(swipeRefresh);
                    if (app.userRefreshing) {
                        Toast.makeText(getBaseContext(), getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        app.userRefreshing = false;
                    }
                    renderTimetable();
                    renderFollowers();
                }
            });
        }
    };
    //调整课表高
    private void adjustAllCourseHeight(){
        // Grows the course grid when a course name does not fit its row. The available sizes are
        // estimated in dp: a section column is (width/density - 30)/7 - 6 wide and a section row
        // is (height/density - 40)/11 - 6 high. For example, at density 3 with a 1080x1800 px
        // area, a column is about 41.1 dp and a row about 44.9 dp.
        double density = getResources().getDisplayMetrics().density;
        double allCourseHeight = allCourseScrollView.getHeight();
        double allCourseWidth = allCourseScrollView.getWidth();
        double sectionWidth = (allCourseWidth/density-30)/7-6;
        double sectionHeight = (allCourseScrollView.getHeight()/density-40)/11-6;
        double maxLineHeight = 0;
        boolean flag = false;
        // Column 0 is skipped. Spacer rows have no children, so only course rows are measured.
        for(int i = 1 ; i < allCourseLayout.getChildCount() ; i++){
            LinearLayout dayLayout = (LinearLayout) allCourseLayout.getChildAt(i);
            for(int j = 0 ; j < dayLayout.getChildCount() ; j++){
                LinearLayout hourLayout = (LinearLayout) dayLayout.getChildAt(j);
                LinearLayout.LayoutParams hourParams = (LinearLayout.LayoutParams) hourLayout.getLayoutParams();
                if(hourLayout.getChildCount() > 0){
                    LinearLayout headerParent = (LinearLayout) hourLayout.getChildAt(0);
                    TextView courseNameText = (TextView) headerParent.getChildAt(0);
                    TextPaint textPaint = courseNameText.getPaint();
                    Rect bounds = new Rect();
                    // The line count is estimated as text width over column width plus one,
                    // without rounding. The needed height is the line count times (text height + 1
                    // dp), compared with the row's weight times the row height. For example, 90 dp
                    // of text 12 dp high in a 41.1 dp column gives about 3.19 lines and 41.5 dp
                    // needed; a one-section row of 44.9 dp gives -3.4, so there is no growth.
                    textPaint.getTextBounds((String) courseNameText.getText(), 0, courseNameText.getText().length(), bounds);
                    //获取文本行数
                    double sLineCount = (bounds.right-bounds.left)/density/sectionWidth+1;
                    //所需高度
                    double shouldSectionHeight = sLineCount*((bounds.bottom-bounds.top)/density+1);
                    //计算差值
                    double diffCount = (shouldSectionHeight-hourParams.weight*sectionHeight);
                    // maxLineHeight starts at 0, so only a positive shortfall can enlarge the
                    // grid.
                    if(maxLineHeight < diffCount){
                        maxLineHeight = diffCount;
                    }
                    flag = true;
                }
            }
        }
        //设置最小高
        if(flag){
            // The grid leaves weight mode and gets a fixed pixel height: the scroll area's height
            // plus the worst per-section shortfall, in px, times 11 sections. For example, a 5 dp
            // shortfall at density 3 adds 5*3*11 = 165 px. The base is the scroll view's height,
            // so repeated calls do not accumulate.
            LinearLayout.LayoutParams allCourseParams = (LinearLayout.LayoutParams) allCourseLayout.getLayoutParams();
            allCourseParams.weight = 0;
            double absoluteHeight = allCourseHeight+maxLineHeight*density*11;
            allCourseParams.height = (int) absoluteHeight;
            allCourseLayout.setLayoutParams(allCourseParams);
        }
        else{
            // With no course rows, the grid simply takes the scroll area's height.
            LinearLayout.LayoutParams allCourseParams = (LinearLayout.LayoutParams) allCourseLayout.getLayoutParams();
            allCourseParams.weight = 0;
            double absoluteHeight = allCourseHeight;
            allCourseParams.height = (int) absoluteHeight;
            allCourseLayout.setLayoutParams(allCourseParams);
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews and refreshIfExpired both read app, so it is assigned first. Views are bound
        // before the first data check so that the callbacks find them.
        app = (GongGong)getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        initViews();
        refreshIfExpired();
    }
    @Override
    protected void onDestroy() {
        // Releases the registrations that registerCallbacks made for these three keys.
        app.dataManager.unregister(R.string.DATA_COURSE);
        app.dataManager.unregister(R.string.DATA_USERINFO);
        app.dataManager.unregister(R.string.DATA_COURSE_FOLLOW);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        // Setting currentActivity here lets responseHandler show errors for this screen. The
        // redraw uses stored data, so anything written to dataStore while the screen was away is
        // picked up.
        app.currentActivity = this.getClass().getSimpleName();
        renderTimetable();
        renderFollowers();
        super.onResume();
    }
    //按开始节次升序
    class SectionComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            JSONObject course0 = (JSONObject) arg0;
            JSONObject course1 = (JSONObject) arg1;

            int flag = 0;
            try {
                // Orders courses by section_start, ascending. A missing or unreadable value makes
                // the pair compare as equal (0). Collections.sort is stable, so courses with equal
                // starts keep their insertion order.
                flag = course0.getInt("section_start") - course1.getInt("section_start");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return flag;
        }
    }
}
