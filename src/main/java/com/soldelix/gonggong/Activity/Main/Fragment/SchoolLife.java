/*
 * Drives the main campus-life tab. It draws today's courses, library due status, card, net and
 * library balances, countdown timers and new-item badges from JSON cached in app.settings, and
 * keeps that cache fresh through app.dataManager. onActivityCreated registers one success/failure
 * handler per data type, and onDestroy pops them again. A refresh starts in refreshData, which
 * fetches user info; that handler calls loadDataSequentially for the stale groups. Each success
 * redraws its part and bumps loadedTaskCount until it reaches dataTaskCount, when onLoadComplete
 * ends the round, and failures go through errorCallback. View changes are posted to rootView so
 * they run on the UI thread, and the card order is saved after every drag.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.ConsumeReport;
import com.soldelix.gonggong.Activity.Course.Main;
import com.soldelix.gonggong.Activity.DebugActivity;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Service.NoticeListener;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Widget.DraggableLayout;
import com.soldelix.gonggong.Widget.DraggableLayoutItem;
import com.soldelix.gonggong.Widget.FragmentPager;
import com.soldelix.gonggong.Widget.FunctionsPagerIndicator;
import com.soldelix.gonggong.Widget.ListViewAutoHeight;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.BookListParser;
import com.soldelix.gonggong.model.BorrowedBook;
import com.soldelix.gonggong.model.CardInfo;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.LibraryInfo;
import com.soldelix.gonggong.model.TimerItem;
import com.soldelix.gonggong.model.TimerListBuilder;
import com.soldelix.gonggong.model.Timetable;
import com.soldelix.gonggong.model.WeekInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable card, item, float view, header and notice close button registers this fragment
 * as its listener, so all taps are dispatched by view id in onClick.
 */
public class SchoolLife extends GongGongFragment implements View.OnClickListener {

    /**
     * Application object, taken in onCreateView; the other methods reach settings, the data
     * manager and the theme through it, so they rely on onCreateView having run first.
     */
    private GongGong app;
    /**
     * Inflated root. Each update method checks it for null before posting UI work to it.
     */
    private View rootView;

    @BindView(R.id.main_float_view)ImageView mainFloatView;
    @BindView(R.id.main_schoollife_header_pendant)ImageView mainSchoollifeHeaderPendant;

    @BindView(R.id.main_schoollife_header)RoundedImageView schoollife_header;

    private LinearLayout courseLayout;
    private TextView courseCounter;

    private TextView libraryTimerView;
    private TextView ecardBalanceView;

    private ScrollView scrollView;

    private SwipeRefreshLayout swipeRefresh;

    private FragmentPager funcsPager;
    private FunctionsPagerIndicator funcsIndicator;
    /**
     * Pages of the function pager. updatePopBadge searches each page's view for the badge id it is
     * given, so a badge may live on either page.
     */
    private ArrayList<GongGongFragment> funcFragments = new ArrayList<>();

    private DraggableLayout draggableLayout;
    private DraggableLayoutItem courseCard;
    private DraggableLayoutItem accountCard;
    private DraggableLayoutItem timerCard;

    private ListViewAutoHeight timerList;

    /**
     * Username seen at the last expiry check. onResume compares it with the current username to
     * choose between only redrawing and checking for stale data.
     */
    private String userKey = "";

    /**
     * Kept so that onDestroy can remove the same listener instance from app.serviceItems.
     */
    private NoticeListener noticeCallback;

    /**
     * checkExpiredData sets each flag to the negation of settings.isExpired. True means
     * loadDataSequentially skips that group and counts its slots as done at once; false means the
     * group is fetched. All flags start true, and a finished round sets them all false, so the
     * next pull-to-refresh fetches every group.
     */
    private boolean ecardExpired = true;
    private boolean courseExpired = true;
    private boolean gradeExpired = true;
    private boolean libraryExpired = true;
    private boolean netBalanceExpired = true;
    private boolean examTimerExpired = true;

    /**
     * -1 means no notice is showing. onNotice stores the shown id, and the close button resets it
     * to -1 after passing it to addWNotice.
     */
    private int noticeId = -1; //要提醒的

    /**
     * Sets badge number num on the view with the given id in whichever function page contains it.
     * Each page receives the work through runWhenViewReady instead of its view being touched
     * directly, and pages without that id are skipped by the null check. Example: num 3 shows "3";
     * num 0 or any negative number hides the badge.
     */
    private void updatePopBadge(final int id, final int num) {
        for (int i = 0; i < funcFragments.size(); i++) {
            final GongGongFragment fragment = funcFragments.get(i);
            fragment.runWhenViewReady(new Runnable() {
                @Override
                public void run() {
                    TextView tv = (TextView) fragment.getView().findViewById(id);
                    if (tv != null) {
                        int show = View.GONE;
                        if (num > 0) {
                            tv.setText(String.valueOf(num));
                            show = View.VISIBLE;
                        }
                        tv.setVisibility(show);
                    }
                }
            });
        }
    }

    /**
     * Position in the steps list of showSyncDialog. It is shared by the button handlers, so each
     * answer moves on to the next step.
     */
    private int dialogIndex = 0;

    /**
     * Runs only for a logged-in user on the first login. Steps are Runnables run one at a time:
     * each either shows a dialog whose buttons advance dialogIndex, or advances straight away.
     * Once the index passes the last step, the finish Runnable uploads the settings. The only step
     * asks to enable sync when it is off. The first-login flag is cleared right after the first
     * step starts, without waiting for an answer.
     */
    private void showSyncDialog() {
        if (app.settings.isLoggedIn() && app.settings.isFirstLogin()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final List<Runnable> steps = new ArrayList<>();

            // Final step: sends the current settings to the server. Both result callbacks are
            // empty, so the outcome is never shown.
            final Runnable finish = new Runnable() {
                @Override
                public void run() {
                    new GongGongApi(app).saveSetting(new ResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {

                        }

                        @Override
                        public void onFailure(int dataType, int error, String message) {

                        }
                    }, 0);
                }
            };

            steps.add(new Runnable() {
                @Override
                public void run() {
                    // With sync already on, the else branch advances at once. With one step,
                    // dialogIndex becomes 1, which equals steps.size(), so finish runs
                    // immediately.
                    if (!app.settings.isSyncEnabled()) {
                        builder.setTitle("同步设置");
                        builder.setMessage("拱拱将不会自动同步您的操作，是否修改？");
                        builder.setNegativeButton("保留设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogIndex ++;
                                if (dialogIndex < steps.size())
                                    steps.get(dialogIndex).run();
                                else
                                    finish.run();
                            }
                        });
                        builder.setPositiveButton("开启自动同步", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The setting is changed before moving on, so finish uploads
                                // settings that already have sync enabled.
                                app.settings.setSyncEnabled(true);
                                dialogIndex ++;
                                if (dialogIndex < steps.size())
                                    steps.get(dialogIndex).run();
                                else
                                    finish.run();
                            }
                        });
                        // show() returns at once; the next step runs only from one of the button
                        // handlers.
                        builder.create().show();
                    } else {
                        dialogIndex ++;
                        if (dialogIndex < steps.size())
                            steps.get(dialogIndex).run();
                        else
                            finish.run();
                    }
                }
            });
            // Reset because dialogIndex is a field and keeps its value from an earlier run.
            dialogIndex = 0;
            steps.get(dialogIndex).run();

            app.settings.setFirstLoginDone();
        }
    }

    @Override
    public void onDestroy() {
        // Drops the handlers last registered for these data types when the fragment is destroyed.
        app.dataManager.popCallback(R.string.DATA_USERINFO);
        app.dataManager.popCallback(R.string.DATA_COURSE);
        app.dataManager.popCallback(R.string.DATA_COURSE_FOLLOW);
        app.dataManager.popCallback(R.string.DATA_GRADE);
        app.dataManager.popCallback(R.string.DATA_LIBRARY);
        app.dataManager.popCallback(R.string.DATA_LIBRARY_SMS);
        app.dataManager.popCallback(R.string.DATA_ECARD_BILLING);
        app.dataManager.popCallback(R.string.DATA_ECARD_INFO);
        app.dataManager.popCallback(R.string.DATA_NET_BALANCE);
        app.dataManager.popCallback(R.string.DATA_OFFICALTIMER);
        app.dataManager.popCallback(R.string.DATA_EXAMTIMER);
        // Matches the add in registerCallbacks, so app.serviceItems no longer holds this
        // fragment's notice listener.
        app.serviceItems.remove(noticeCallback);
        System.out.println("destroy");
        super.onDestroy();
    }

    /**
     * The eight types in loadDataSequentially make up most of the total. User info, official
     * timers and net balance, all started by refreshData, make up the other three. The set of
     * fetched types and this total must change together.
     */
    private int dataTaskCount = 11; //异步操作数量，所有data数量
    private int loadedTaskCount = 0; //完成的数量

    /**
     * Looks up views, sets up pull-to-refresh, the two-page function pager and the card click
     * listeners, restores and lays out the draggable cards, and adds the birthday-theme float view
     * and the debug header tap. It reads fields bound by ButterKnife, so onCreateView binds first.
     */
    private void initViews() {
        timerList = (ListViewAutoHeight)rootView.findViewById(R.id.main_timer_list);
        courseLayout = (LinearLayout)rootView.findViewById(R.id.main_course);
        courseCounter = (TextView)rootView.findViewById(R.id.main_course_counter);
        libraryTimerView = (TextView)rootView.findViewById(R.id.main_library_timer);
        ecardBalanceView = (TextView)rootView.findViewById(R.id.main_ecard_balance);
        scrollView = (ScrollView)rootView.findViewById(R.id.main_scroll);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.main_schoollife_swipe);
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        funcsPager = (FragmentPager)rootView.findViewById(R.id.main_funcs_pager);
        funcsPager.setSwipe(swipeRefresh);
        funcsIndicator = (FunctionsPagerIndicator)rootView.findViewById(R.id.main_funcs_pager_indicator);
        // Cleared so that a recreated view does not append a second pair of pages to the list.
        funcFragments.clear();
        funcFragments.add(new SchoolLifeFuncP1());
        funcFragments.add(new SchoolLifeFuncP2());
        // The pager gets a new list typed as Fragment but holding the same fragment objects, so
        // updatePopBadge still reaches the pages through funcFragments.
        funcsPager.setupWithFragment(this, funcsIndicator, new ArrayList<Fragment>(funcFragments));

        funcsPager.setCurrentItem(0);

        //事件监听，卡片点击
        rootView.findViewById(R.id.main_schoollife_library_item).setOnClickListener(this);
        rootView.findViewById(R.id.main_schoollife_course_item).setOnClickListener(this);
        courseCard = (DraggableLayoutItem)rootView.findViewById(R.id.main_card_course);
        courseCard.setOnClickListener(this);
        rootView.findViewById(R.id.main_schoollife_consume_item).setOnClickListener(this);
        rootView.findViewById(R.id.main_notice_close).setOnClickListener(this);

        timerCard = (DraggableLayoutItem)rootView.findViewById(R.id.main_card_timer);
        timerCard.setOnClickListener(this);
        accountCard = (DraggableLayoutItem)rootView.findViewById(R.id.main_card_account);
        draggableLayout = (DraggableLayout)rootView.findViewById(R.id.main_schoollife_draggable_card);

        // After a drag, the three sortOrder values are written as JSON under the keys course,
        // account and timer, the format that restoreCards reads back.
        draggableLayout.setOnChanged(new Runnable() {
            @Override
            public void run() {
                JSONObject card = new JSONObject();
                try {
                    card.put("course", courseCard.sortOrder);
                    card.put("account", accountCard.sortOrder);
                    card.put("timer", timerCard.sortOrder);
                    // Comparing with the stored string means the order is saved and uploaded only
                    // when it changed, so dropping a card back in place causes no upload.
                    if (!app.settings.getSettingValue(R.string.CARD_SCHOOL).equals(card.toString())) {
                        app.settings.saveTimedValue(R.string.CARD_SCHOOL, card.toString());
                        new GongGongApi(app).saveSetting(new ResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {

                            }

                            @Override
                            public void onFailure(int dataType, int error, String message) {

                            }
                        }, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Must run before layoutItems, so the first layout uses the saved sortOrder values instead
        // of the defaults.
        restoreCards();

        draggableLayout.layoutItems(true);

        swipeRefresh.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));

        // Only the special_birthday theme shows the animated float view and the header pendant;
        // other themes leave them as the layout sets them.
        if (app.theme.equals("special_birthday")) {
            mainFloatView.setVisibility(View.VISIBLE);
            mainSchoollifeHeaderPendant.setVisibility(View.VISIBLE);
            // The listener casts the loaded drawable to GifDrawable, so this resource is expected
            // to decode as a GIF. The listener only sums the frame delays and logs the running
            // total.
            Glide.with(this).load(Integer.valueOf(R.drawable.gonggong)).listener(new RequestListener<Integer, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                    GifDrawable gif = (GifDrawable) resource;
                    GifDecoder decoder = gif.getDecoder();
                    long time = 0;
                    for (int i = 0; i < gif.getFrameCount(); i++) {
                        time += decoder.getDelay(i);
                        Log.e("morgan", "动画时长" + time);
                    }
                    Log.e("morgan", "动画时长" + time);
                    // Returning false lets Glide go on and set the drawable into mainFloatView
                    // itself.
                    return false;
                }
            }).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mainFloatView);
            mainFloatView.setOnClickListener(this);
            // Keeps the float view drawn above its siblings in the parent.
            mainFloatView.bringToFront();
        }
        // The header tap listener is registered only in debug mode, and onClick checks debugMode
        // again before opening the debug screen.
        if (app.debugMode) {
            Toast.makeText(getContext(), "Notice: This is Debug Modle!!!!", Toast.LENGTH_SHORT).show();
            schoollife_header.setOnClickListener(this);
        }
    }

    //将保存的卡片顺序还原
    private void restoreCards() {
        try {
            String cardOrderString = app.settings.getSettingValue(R.string.CARD_SCHOOL);
            // An empty value means no order was ever saved, so the cards keep the sortOrder they
            // were created with.
            if (cardOrderString.isEmpty()) { //未保存过，直接返回
                return;
            }
            // Keys are read in the order course, account, timer. If one is missing, getInt throws
            // and the values assigned before it stay; for example, course and account keep their
            // saved values when timer is absent.
            JSONObject order = new JSONObject(cardOrderString);
            courseCard.sortOrder = order.getInt("course");
            accountCard.sortOrder = order.getInt("account");
            timerCard.sortOrder = order.getInt("timer");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a refresh round. Logged in: the count starts at 0, user info and official timers are
     * fetched, and the user info handler later starts loadDataSequentially. Logged out: only
     * official timers can load, so the count is set one short of the total and that single success
     * completes the round. Example: 11 - 1 = 10, and the timer handler raises it to 11.
     */
    private void refreshData() {
        AppUtils.startRefreshing(swipeRefresh);
        // app.animated allows one toast per round; the first error toast or the success toast
        // clears it.
        app.animated = true;
        if (app.settings.isLoggedIn()) {
            loadedTaskCount = 0;
            app.dataManager.fetch(R.string.DATA_USERINFO, true);
            app.dataManager.fetch(R.string.DATA_OFFICALTIMER, true);
            // Net balance is fetched here, not in loadDataSequentially. DataManager registers no
            // loader for it, so no success handler counts it: it is counted here either way so
            // the total can reach 11.
            if (!netBalanceExpired) {
                app.dataManager.fetch(R.string.DATA_NET_BALANCE, true);
            }
            loadedTaskCount ++;
        } else {
            loadedTaskCount = dataTaskCount - 1;
            app.dataManager.fetchWithOptions(R.string.DATA_OFFICALTIMER, true, true);
        }
    }

    /**
     * Shared failure path for every data type. It sets the count back to 0, so results still in
     * flight count toward a fresh total instead of completing this round. On the UI thread it
     * shows at most one toast per round, prefixed with the type's display name when it has one,
     * and stops the spinner.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onFailure(final int dataType, final int error, final String message) {
            loadedTaskCount = 0;
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated && !message.isEmpty()) {
                            String msg = AppUtils.dataName(dataType);
                            // Example: a name "Grade" and a message "timeout" give
                            // "Grade:timeout"; an empty name leaves just "timeout".
                            if (!msg.isEmpty()) msg += ":"; //警告消息
                            msg += message;
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            app.animated = false;
                        }
                        AppUtils.stopRefreshing(swipeRefresh);
                        // When the course type fails with error code 5, the course card is
                        // replaced by the failure placeholder instead of keeping the old list.
                        if (dataType == R.string.DATA_COURSE && error == 5) {
                            showCourseFailure();
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs when loadedTaskCount reaches dataTaskCount.
     */
    private Runnable onLoadComplete = new Runnable() {
        @Override
        public void run() {
            //所有更新均已更新完毕
            if (ecardExpired || netBalanceExpired || gradeExpired || courseExpired || libraryExpired || examTimerExpired) {
                // After this block every flag is false whatever it held before, so the next round
                // fetches every group.
                ecardExpired = false;
                gradeExpired = false;
                courseExpired = false;
                libraryExpired = false;
                netBalanceExpired = false;
                examTimerExpired = false;
            }
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The success toast shows only while app.animated is still true; the first
                        // error toast of the round clears it.
                        if (app.animated) {
                            Toast.makeText(getContext(), app.getString(R.string.success_refresh), Toast.LENGTH_SHORT).show();
                        }
                        app.animated = false;
                        AppUtils.stopRefreshing(swipeRefresh);
                    }
                });
            }
        }
    };

    public SchoolLife() {
        super();
        System.out.println("init");
    }

    /**
     * Fetches the groups whose flags are false, in a fixed order, pausing one second before most
     * fetches; when every group is fetched the pauses add up to seven seconds on the calling
     * thread. A skipped group adds its slot count (2 for course, library and card, 1 for grade and
     * exam timers) and may itself complete the round. Example: if only grade is stale and
     * refreshData has counted 1, the skips add 7 to reach 8, and the grade, user info and official
     * timer successes bring it to 11.
     */
    private void loadDataSequentially() {
        //按顺序加载数据
        if (!courseExpired) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_COURSE, true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_COURSE_FOLLOW, true);
        } else {
            // Both course types share one flag, so both of their slots are counted here.
            loadedTaskCount += 2;
            if (loadedTaskCount == dataTaskCount) onLoadComplete.run();
        }

        if (!gradeExpired) {
            // Grade is the only fetch here with no pause in front of it.
            app.dataManager.fetch(R.string.DATA_GRADE, true);
        } else {
            loadedTaskCount ++;
            if (loadedTaskCount == dataTaskCount) onLoadComplete.run();
        }

        if (!libraryExpired) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_LIBRARY_SMS, true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_LIBRARY, true);
        } else {
            loadedTaskCount += 2;
            if (loadedTaskCount == dataTaskCount) onLoadComplete.run();
        }

        // Card info and billing share one flag. checkExpiredData sets it true only when neither is
        // stale, so both are fetched again if either one is.
        if (!ecardExpired) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_ECARD_INFO, true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_ECARD_BILLING, true);
        } else {
            loadedTaskCount += 2;
            if (loadedTaskCount == dataTaskCount) onLoadComplete.run();
        }

        if (!examTimerExpired) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            app.dataManager.fetch(R.string.DATA_EXAMTIMER, true);
        } else {
            loadedTaskCount ++;
            if (loadedTaskCount == dataTaskCount) onLoadComplete.run();
        }
    }

    //检查是否有数据过期
    private void checkExpiredData() {
        refreshAll(); //使用过期数据更新
        // Net balance is not part of this test, so a stale net balance alone does not start a
        // refresh; its flag is still computed below when another type is stale.
        if (app.settings.isLoggedIn() && (
                app.settings.isExpired(R.string.DATA_GRADE,
                        app.getResources().getInteger(R.integer.expired_grade)) ||
                        app.settings.isExpired(R.string.DATA_COURSE,
                                app.getResources().getInteger(R.integer.expired_course)) ||
                        app.settings.isExpired(R.string.DATA_ECARD_INFO,
                                app.getResources().getInteger(R.integer.expired_ecard)) ||
                        app.settings.isExpired(R.string.DATA_ECARD_BILLING,
                                app.getResources().getInteger(R.integer.expired_ecardbill)) ||
                        app.settings.isExpired(R.string.DATA_LIBRARY,
                                app.getResources().getInteger(R.integer.expired_library)) ||
                        app.settings.isExpired(R.string.DATA_EXAMTIMER,
                                app.getResources().getInteger(R.integer.expired_examtimer)))) {
            // Each flag gets the negation of isExpired for its type and its limit from the integer
            // resources, so true marks data that is still fresh and will be skipped.
            gradeExpired = !app.settings.isExpired(R.string.DATA_GRADE,
                    app.getResources().getInteger(R.integer.expired_grade));
            libraryExpired = !app.settings.isExpired(R.string.DATA_LIBRARY,
                    app.getResources().getInteger(R.integer.expired_library));
            courseExpired = !app.settings.isExpired(R.string.DATA_COURSE,
                    app.getResources().getInteger(R.integer.expired_course));
            netBalanceExpired = !app.settings.isExpired(R.string.DATA_NET_BALANCE,
                    app.getResources().getInteger(R.integer.expired_netinfo));
            ecardExpired = !app.settings.isExpired(R.string.DATA_ECARD_INFO,
                    app.getResources().getInteger(R.integer.expired_ecard)) &&
                    !app.settings.isExpired(R.string.DATA_ECARD_BILLING,
                            app.getResources().getInteger(R.integer.expired_ecardbill));
            examTimerExpired = !app.settings.isExpired(R.string.DATA_EXAMTIMER,
                    app.getResources().getInteger(R.integer.expired_examtimer));

            //有过期的，异步加载过期的
            refreshData();
        } else {
            // Nothing is stale, so every flag is set false; a later pull-to-refresh then fetches
            // all groups.
            ecardExpired = false;
            gradeExpired = false;
            courseExpired = false;
            libraryExpired = false;
            netBalanceExpired = false;
            examTimerExpired = false;
        }
        // Recorded last, after the refresh has been started, so the next onResume with the same
        // user only redraws.
        userKey = app.settings.getUsername();
    }

    /**
     * Registers the notice listener and one handler per data type. Each success handler redraws
     * its part from settings when that type has a view, adds one to loadedTaskCount, and runs
     * onLoadComplete when the count equals dataTaskCount. Each failure handler forwards to
     * errorCallback.
     */
    private void registerCallbacks() {
        noticeCallback = new NoticeListener() {
            @Override
            public void onNotice(final int id, int level, final String text, String data, final String url) {
                // The notice arrives through the service, so the view work is posted to the UI
                // thread.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Kept so that the close button knows which id to pass to addWNotice.
                        noticeId = id;
                        TextView tv = (TextView)rootView.findViewById(R.id.main_notice_text);
                        tv.setText(text);
                        // An empty url sets a null listener, which replaces any listener left by
                        // an earlier notice that had a link.
                        tv.setOnClickListener(url.isEmpty() ? null : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openUrl(getActivity(), url);
                            }
                        });
                        rootView.findViewById(R.id.main_notice).setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        app.serviceItems.add(noticeCallback);
        // Timers are started only when the service object already exists.
        if (app.noticeService != null)
            app.noticeService.startTimers();

        // A course success redraws the course card; the course follow handler below only counts
        // its slot.
        app.dataManager.addCallback(R.string.DATA_COURSE, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateCourses();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_COURSE_FOLLOW, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_GRADE, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateGradeBadge();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_USERINFO, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Sequential loading starts only while the round is unfinished and the spinner
                // is showing. Otherwise a user info result only redraws the header.
                if (loadedTaskCount < dataTaskCount && swipeRefresh.isRefreshing()) {
                    loadDataSequentially(); //用户信息加载完毕时，开始顺序异步加载数据
                }
                // The header is redrawn and the sync dialog offered on every user info success,
                // not only during a refresh round.
                updateUserInfo();
                // This increment comes after loadDataSequentially returns, so any skipped groups
                // have already been counted by then.
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_LIBRARY_SMS, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_LIBRARY, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateLibrary();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_ECARD_BILLING, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateConsumeBadge();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_ECARD_INFO, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateEcard();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_NET_BALANCE, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateNetBalance();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        // Official timers and exam timers both redraw the whole list, because updateTimers merges
        // every timer source each time it runs.
        app.dataManager.addCallback(R.string.DATA_OFFICALTIMER, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateTimers();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
        app.dataManager.addCallback(R.string.DATA_EXAMTIMER, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateTimers();
                loadedTaskCount ++;
                if (loadedTaskCount == dataTaskCount) {
                    onLoadComplete.run();
                }
            }

            @Override
            public void onFailure(int dataType, int error, String message) {
                errorCallback.onFailure(dataType, error, message);
            }
        });
    }

    /**
     * Handlers are registered after onCreateView and before super.onActivityCreated, so they can
     * use rootView and the views found in initViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        registerCallbacks();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows how many stored billing records exceed the counter kept for DATA_ECARD_BILLING.
     * Example: 15 records with a counter of 12 show a badge of 3; with 12 or fewer records the
     * badge is hidden. A missing or null data field counts as zero records.
     */
    public void updateConsumeBadge() {
        try {
            String jsonString = app.settings.getSettingValue(R.string.DATA_ECARD_BILLING);

            if (jsonString.isEmpty())
                return;

            JSONObject object = new JSONObject(jsonString);
            JSONArray data = object.has("data") && !object.isNull("data")
                    ? object.getJSONArray("data"): new JSONArray();

            if (rootView != null) {
                final JSONArray records = data;
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is read when the posted work runs, so it reflects changes
                        // made on the UI thread before then.
                        int remain = app.settings.getCounter(R.string.DATA_ECARD_BILLING);
                        if (remain < records.length()) {
                            updatePopBadge(R.id.main_func_pop_consume, records.length() - remain);
                        } else {
                            updatePopBadge(R.id.main_func_pop_consume, 0);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the billing badge, counting entries in data.report against the DATA_GRADE
     * counter. A missing data or report field throws, and the badge keeps its last state.
     */
    public void updateGradeBadge() {
        try {
            String jsonString = app.settings.getSettingValue(R.string.DATA_GRADE);

            if (jsonString.isEmpty())
                return;

            JSONObject object = new JSONObject(jsonString);
            final int num = object.getJSONObject("data").getJSONArray("report").length();

            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        int remain = app.settings.getCounter(R.string.DATA_GRADE);
                        if (remain < num) {
                            updatePopBadge(R.id.main_func_pop_grade, num - remain);
                        } else {
                            updatePopBadge(R.id.main_func_pop_grade, 0);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds today's course list from the stored courses, week info and user profile. All three
     * need code 0, and the courses need non-null data; otherwise nothing changes and the current
     * list stays. A missing courses or week value shows the failure placeholder instead.
     */
    public void updateCourses() {
        JSONObject profile = app.settings.getUserInfoPayload();

        try {
            String coursesString = app.settings.getSettingValue(R.string.DATA_COURSE);
            if (coursesString.isEmpty()) {
                showCourseFailure();
                return;
            }
            JSONObject coursesObject = new JSONObject(coursesString);
            String weeksString = app.settings.getSettingValue(R.string.DATA_WEEK);
            if (weeksString.isEmpty()) {
                showCourseFailure();
                return;
            }
            JSONObject weeksObject = new JSONObject(weeksString);

                if (coursesObject.has("code") && coursesObject.getInt("code") == 0
                        && weeksObject.has("code") && weeksObject.getInt("code") == 0
                        && profile.has("code") && profile.getInt("code") == 0
                        && ( coursesObject.has("data") && !coursesObject.isNull("data") ) ) {
                    //不为空且获取了个人信息
                    if (rootView != null) {
                        // Posted work runs in order, so this clear happens before the adds posted
                        // in the loop below.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                courseLayout.removeAllViews();
                            }
                        });
                    }
                    // The profile's course field is itself a JSON string; an empty one is replaced
                    // with "{}" so that the parse gives an empty object.
                    String courseS = profile.getJSONObject("data").getString("course");
                    if (courseS.equals("")) courseS = "{}";
                    JSONObject course = new JSONObject(courseS);
                    final WeekInfo info = new WeekInfo(weeksObject.getJSONObject("data"));
                    final JSONObject courses = coursesObject.getJSONObject("data");
                    final int day = AppUtils.getDayOfWeek();

                    // The timetable is built for the current week number and today's day of the
                    // week, and only that day's courses are kept.
                    final ArrayList<CourseItem> coursesPreBuild = (new Timetable(courses, course, info.weekNumber, day, false, false)).getDay(day).getCourses();
                    for (int i = 0; i < coursesPreBuild.size(); i++) {
                        CourseItem item = coursesPreBuild.get(i);
                        // Each row is inflated and filled here; only the addView is posted.
                        final View courseView = View.inflate(app, R.layout.style_main_course, null);
                        //字体渲染

                        ThemeApplier.apply(courseView, app.typeface);
                        TextView name = (TextView)courseView.findViewById(R.id.main_course_name),
                                location = (TextView)courseView.findViewById(R.id.main_course_location),
                                time = (TextView)courseView.findViewById(R.id.main_course_time),
                                teacher = (TextView)courseView.findViewById(R.id.main_course_teacher);
                        name.setText(item.courseName);
                        teacher.setText(item.teacher);
                        // Example: an item with sectionStart 3 and sectionEnd 4 reads "<start time
                        // of 3>~<end time of 4> / 3-4" followed by the section label.
                        time.setText(AppUtils.sectionStartTime(item.sectionStart) + "~" + AppUtils.sectionEndTime(item.sectionEnd, true)
                                + " / " + item.sectionStart + "-" + item.sectionEnd + app.getString(R.string.schoollife_section));
                        location.setText(item.location);

                        if (rootView != null) {
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    courseLayout.addView(courseView);
                                }
                            });
                        }
                    }

                    if (rootView != null) {
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty day gets one placeholder row, while the counter still
                                // shows the real number of courses, 0.
                                if (coursesPreBuild.size() == 0) {
                                    final View courseView = View.inflate(app, R.layout.style_main_course, null
                                    );
                                    ThemeApplier.apply(courseView, app.typeface);
                                    TextView name = (TextView)courseView.findViewById(R.id.main_course_name),
                                            location = (TextView)courseView.findViewById(R.id.main_course_location),
                                            time = (TextView)courseView.findViewById(R.id.main_course_time),
                                            teacher = (TextView)courseView.findViewById(R.id.main_course_teacher);
                                    name.setText(app.getString(R.string.nothing_schoollife_course_name));
                                    teacher.setText(app.getString(R.string.nothing_schoollife_course_teacher));
                                    time.setText(app.getString(R.string.nothing_schoollife_course_time));
                                    location.setText(app.getString(R.string.nothing_schoollife_course_location));
                                    courseLayout.addView(courseView);
                                }
                                courseCounter.setText(String.valueOf(coursesPreBuild.size()));
                            }
                        });
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the course list with a single failure row; courseCounter keeps its last value.
     */
    public void showCourseFailure() {
        if (rootView != null) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    courseLayout.removeAllViews();
                    final View courseView = View.inflate(app, R.layout.style_main_course, null);
                    ThemeApplier.apply(courseView, app.typeface);
                    TextView name = (TextView)courseView.findViewById(R.id.main_course_name),
                            location = (TextView)courseView.findViewById(R.id.main_course_location),
                            time = (TextView)courseView.findViewById(R.id.main_course_time),
                            teacher = (TextView)courseView.findViewById(R.id.main_course_teacher);
                    name.setText(app.getString(R.string.fail_course_notice));
                    teacher.setText(app.getString(R.string.fail_course_notice_teacher));
                    time.setText(app.getString(R.string.schoollife_course_time));
                    location.setText(app.getString(R.string.fail_course_notice_location));
                    courseLayout.addView(courseView);
                }
            });
        }
    }

    /**
     * Reads the stored card info and writes the balance twice: the bare number on the card tile,
     * and on the account card the balance with the unclaimed amount in brackets. The catch takes
     * any exception, so if a CardInfo cannot be built, both views stay as they were.
     */
    public void updateEcard() {
        try {
            String infoString = app.settings.getSettingValue(R.string.DATA_ECARD_INFO);

            if (infoString.isEmpty())
                return;

            JSONObject info = new JSONObject(infoString);
            final CardInfo cardInfo = new CardInfo(info);

            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        ecardBalanceView.setText(cardInfo.balance);
                        ((TextView)rootView.findViewById(R.id.main_account_ecard)).setText(
                                "￥" + cardInfo.balance + " ( " + app.getString(R.string.schoollife_ecard_) + ":￥" + cardInfo.unclaimed + " )");
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows data.balance from the stored net value, rounded to two decimals. Example: "12.3"
     * becomes "￥12.30".
     */
    public void updateNetBalance() {
        try {
            String jsonString = app.settings.getSettingValue(R.string.DATA_NET_BALANCE);

            if (jsonString.isEmpty())
                return;

            JSONObject object = new JSONObject(jsonString);
            final String balance = String.format("%.2f",
                    Float.parseFloat(object.getJSONObject("data").getString("balance")));

            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)rootView.findViewById(R.id.main_account_net)).setText("￥" + balance);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the countdown list and the timer badge. Logged in: TimerListBuilder merges the user
     * timers from the profile with the stored official and exam timers when those settings are on.
     * Logged out: only stored official timers are listed and no badge is set. An empty result gets
     * one placeholder row, with different texts for the two cases.
     */
    public void updateTimers() {
        try {
            JSONArray timer = new JSONArray();
            JSONArray officalTimer = new JSONArray();
            JSONArray examTimer = new JSONArray();

            // This local shadows the field of the same name, which is why the adapter is set
            // through SchoolLife.this.timerList.
            final ArrayList<Map<String, Object>> timerList;

            if (app.settings.isLoggedIn()) {
                String userTimer = app.settings.getUserInfoPayload().getJSONObject("data").getString("timer");
                // An empty timer string becomes "[]" so that the parse gives an empty array.
                if (userTimer.equals("")) userTimer = "[]";
                timer = new JSONArray(userTimer);
                // A disabled source stays an empty array and adds no items.
                if (app.settings.isOfficialTimerEnabled()) {
                    String jsonString = app.settings.getSettingValue(R.string.DATA_OFFICALTIMER);
                    if (!jsonString.isEmpty())
                        officalTimer = new JSONObject(jsonString).getJSONArray("data");

                }
                if (app.settings.isExamTimerEnabled()) {
                    String jsonString = app.settings.getSettingValue(R.string.DATA_EXAMTIMER);
                    if (!jsonString.isEmpty())
                        examTimer = new JSONObject(jsonString).getJSONArray("data");
                }
                TimerListBuilder listBuilder = new TimerListBuilder(timer, officalTimer, examTimer, true, true);
                final ArrayList<TimerItem> timers = listBuilder.getItems();

                int minute = app.settings.getToday();
                //计算小于现在时间的数量
                int done = 0;
                // Timers whose days left are at most today's value (as Timer.Main counts them when
                // it stores DATA_TIMER) are counted here and again in
                // timers.size(), so each one adds 2 to the badge sum. Example: 5 timers, 2 already
                // passed and a stored count of 6 gives 5 + 2 - 6 = 1.
                for (int i = 0; i < timers.size(); i++) if (timers.get(i).daysLeft <= minute) done++;
                int remain = app.settings.getCounter(R.string.DATA_TIMER);
                if (timers.size() + done > remain)
                    updatePopBadge(R.id.main_func_pop_timer, done + timers.size() - remain);
                else
                    updatePopBadge(R.id.main_func_pop_timer, 0);

                // toMaps gives the rows the adapter shows, so when it is empty the placeholder
                // added below is the only row.
                timerList = listBuilder.toMaps();
                if (timerList.size() == 0) {
                    Map<String, Object> timerOne = new HashMap<>();
                    timerOne.put("name", app.getString(R.string.nothing_schoollife_timer_name));
                    timerOne.put("intervalString", "-");
                    timerList.add(timerOne);
                }
            } else {
                String jsonString = app.settings.getSettingValue(R.string.DATA_OFFICALTIMER);
                officalTimer = new JSONObject(jsonString).getJSONArray("data");
                TimerListBuilder listBuilder = new TimerListBuilder(timer, officalTimer, examTimer, true, true);
                timerList = listBuilder.toMaps();
                if (timerList.size() == 0) {
                    Map<String, Object> timerOne = new HashMap<>();
                    timerOne.put("name", app.getString(R.string.schoollife_timer_name));
                    timerOne.put("intervalString", app.getString(R.string.schoollife_timer_day));
                    timerList.add(timerOne);
                }
            }

            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // SimpleAdapter copies the name and intervalString values of each map into
                        // the two text views of the row layout.
                        SimpleAdapter adapter = new SimpleAdapter(app, timerList, R.layout.style_main_timer,
                                new String[] {"name", "intervalString"}, new int[] { R.id.main_timer_list_name, R.id.main_timer_list_interval });
                        SchoolLife.this.timerList.setAdapter(adapter);
                    }
                });
            }

        } catch (Exception e) {
            // Any failure, such as a missing profile field, leaves the list as it was.
            e.printStackTrace();
        }
    }

    /**
     * Summarises borrowed books and the library account. It counts overdue books (days left below
     * 0), finds the fewest days left, and counts books due within the user's alert time. Example:
     * days left 5, -2 and 10 with an alert time of 3 give overdue 1, minLeft -2 and needToReturn
     * 1.
     */
    public void updateLibrary() {
        try {
            String jsonString = app.settings.getSettingValue(R.string.DATA_LIBRARY);

            if (jsonString.isEmpty())
                return;

            JSONObject array = new JSONObject(jsonString);
            JSONObject borrowed = array.getJSONObject("data");
            final int remind = app.settings.getLibraryAlertTime();

            ArrayList<BorrowedBook> books = new BookListParser(borrowed.getJSONArray("list")).getItems();
            final LibraryInfo libraryInfo = new LibraryInfo(borrowed.getJSONObject("info"));
            // 1000 stands for "no books": it stays 1000 only when the list is empty or every book
            // has at least 1000 days left.
            int minLeft = 1000; //天
            int overdue = 0, needToReturn = 0; //快要过期
            for (int i = 0; i < books.size(); i++) {
                BorrowedBook book = books.get(i);
                if (book.daysLeft < 0) overdue++;
                if (book.daysLeft < minLeft) minLeft = book.daysLeft;
                if (book.daysLeft <= remind) needToReturn++;
            }

            final int minLeftDup = minLeft;
            final int overdueDup = overdue;
            final int needToReturnDup = needToReturn;

            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        String suffix; //后缀
                        // Three displays: a negative minimum shows the overdue count with the
                        // timeout suffix; 1000 shows the "nothing" text with no suffix; anything
                        // else shows the fewest days left with the day suffix.
                        if (minLeftDup == 1000 || minLeftDup < 0) {
                            if (minLeftDup < 0) {
                                libraryTimerView.setText(String.valueOf(overdueDup));
                                suffix = app.getString(R.string.schoollife_library_timeout);
                            } else {
                                libraryTimerView.setText(app.getString(R.string.nothing_schoollife_library));
                                suffix = "";
                            }
                        } else {
                            libraryTimerView.setText(String.valueOf(minLeftDup)); //剩余时间
                            suffix = app.getString(R.string.schoollife_day);
                        }

                        ((TextView)rootView.findViewById(R.id.main_library_timer_)).setText(suffix);
                        ((TextView)rootView.findViewById(R.id.main_account_library)).setText(
                                Float.valueOf(libraryInfo.debt) > 0 ? "￥-" + libraryInfo.debt : "￥0.00");

                        // The badge comes from the DATA_LIBRARY counter, the book count and the
                        // due count. Example: a counter of 3 with 5 books shows 2; a counter of 3
                        // with 3 books and 1 due shows 1; a counter of 4 with 3 books and 2 due
                        // shows 3 - 4 + 2 = 1; a counter of 5 with 3 books and 2 due shows 0.
                        int remain = app.settings.getCounter(R.string.DATA_LIBRARY);
                        //图书数量
                        int count = books.size();
                        //提醒
                        if (remain < count + needToReturnDup) {
                            if (count == remain) {
                                updatePopBadge(R.id.main_func_pop_library, needToReturnDup);
                            } else if (count > remain) {
                                updatePopBadge(R.id.main_func_pop_library, count - remain);
                            } else {
                                //新的图书数量小于之前的，加上新书需要归还提醒
                                updatePopBadge(R.id.main_func_pop_library, count - remain + needToReturnDup);
                            }
                        } else {
                            updatePopBadge(R.id.main_func_pop_library, 0);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the avatar url and sex from the stored user info. Then, on the UI thread, it loads the
     * avatar into the header and calls showSyncDialog, which does nothing unless this is the first
     * login.
     */
    public void updateUserInfo() {
        try {
            String jsonString = app.settings.getSettingValue(R.string.DATA_USERINFO);

            if (jsonString.isEmpty())
                return;

            JSONObject object = new JSONObject(jsonString);
            final JSONObject data = object.getJSONObject("data");
            final String imgUrl = data.getString("img");
            final String sex = data.getString("sex");

            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadAvatar(imgUrl, sex, (ImageView) rootView.findViewById(R.id.main_schoollife_header));
                        showSyncDialog();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws every card from cached values without fetching; a logged-out user gets only the
     * timer list. It runs on resume and before an expiry check, and it stops the spinner
     * afterwards.
     */
    public void refreshAll() {
        if (app.settings.isLoggedIn()) {
            updateUserInfo();
            updateCourses();
            updateLibrary();
            updateEcard();
            updateConsumeBadge();
            updateNetBalance();
            updateGradeBadge();
        }
        updateTimers();
        AppUtils.stopRefreshing(swipeRefresh);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        // A matching username means the expiry check has already run for this user, so only a
        // redraw is needed.
        if (userKey.equals(app.settings.getUsername())) {
            refreshAll();
        } else {
            //需要检查是否有缓存数据过期
            checkExpiredData();
        }
        super.onResume();
    }

    /**
     * Request codes match those used in onClick: 9 for the course timetable, 13 for the
     * consumption report, 23 for the library and 36 for timers; 21 redraws the grade badge. The
     * result code is not checked, so the cards are redrawn however the screen was closed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 9:
                updateCourses();
                break;
            case 13:
                updateEcard();
                updateConsumeBadge();
                break;
            case 21:
                updateGradeBadge();
                break;
            case 23:
                updateLibrary();
                break;
            case 36:
                updateTimers();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Course, timer and consumption entries need a login and share the launch at the end, each
     * with its own request code. Library, float view, header and notice close handle themselves
     * and return early. The local named resultCode is passed as the request code.
     */
    @Override
    public void onClick(View v) {
        Class target;
        int resultCode;
        switch (v.getId()) {
            case R.id.main_schoollife_library_item:
                // The library badge is hidden at once; onActivityResult with 23 computes it again
                // when that screen closes.
                AppUtils.startActivityForResult(this, com.soldelix.gonggong.Activity.Library.Main.class, 23);
                ((TextView) rootView.findViewById(R.id.main_func_pop_library)).setVisibility(View.GONE);
                return;
            case R.id.main_card_course:
            case R.id.main_schoollife_course_item:
                if (!app.settings.isLoggedIn()) {
                    Toast.makeText(getContext(), app.getString(R.string.schoollife_afterlogin), Toast.LENGTH_SHORT).show();
                    return;
                }
                target = Main.class;
                resultCode = 9;
                break;
            case R.id.main_card_timer:
                if (!app.settings.isLoggedIn()) {
                    Toast.makeText(getContext(), app.getString(R.string.schoollife_afterlogin), Toast.LENGTH_SHORT).show();
                    return;
                }
                target = com.soldelix.gonggong.Activity.Timer.Main.class;
                resultCode = 36;
                break;
            case R.id.main_schoollife_consume_item:
                if (!app.settings.isLoggedIn()) {
                    Toast.makeText(getContext(), app.getString(R.string.schoollife_afterlogin), Toast.LENGTH_SHORT).show();
                    return;
                }
                target = ConsumeReport.class;
                resultCode = 13;
                break;
            case R.id.main_float_view:
                // Opens a fixed web page through AppUtils.openUrl and launches no screen.
                AppUtils.openUrl(getActivity(), "http://campus.example/survey/");
                return;
            case R.id.main_schoollife_header:
                if (app.debugMode) {
                    AppUtils.startActivity(getContext(), DebugActivity.class);
                }
                return;
            case R.id.main_notice_close:
                //将提醒消除
                if (noticeId < 0)
                    return;
                // Reached only while a notice is shown. Its id goes to addWNotice before the
                // banner is hidden and the id reset.
                app.settings.addWNotice(noticeId);
                noticeId = -1;
                rootView.findViewById(R.id.main_notice).setVisibility(View.GONE);
                return;
            default:
                return;
        }

        AppUtils.startActivityForResult(this, target, resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view. It takes the application object, inflates the layout, binds the ButterKnife
     * fields and only then runs initViews, which needs those bindings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong)getContext().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_main_schoollife, container, false);
        ButterKnife.bind(this, rootView);
        initViews();
        return rootView;
    }
}
