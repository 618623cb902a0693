/*
 * Shows the user's courses, built by merging the cached course data with the schedule JSON kept
 * under "data"."course" in the user-info payload, and lets the user add, modify, delete or recover
 * entries. On every resume it registers callbacks for the course and user-info datasets with the
 * app's data manager, builds the list from cache, and refetches both when the course data has
 * expired or the user swipes down. Once both fetches succeed, refreshRunnable rebuilds the list.
 * Delete and recover rewrite the schedule JSON day by day, ask for confirmation, upload it through
 * GongGongApi.setSubscribe and then rebuild. The shared app.animated flag marks a user-started
 * operation so that its outcome toasts once, and each result handler clears it.
 */
package com.soldelix.gonggong.Activity.Course;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeApplier;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.ErrorCallback;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.MergedCourses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends GongGongActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Application object holding dataManager, settings and the animated flag that every handler
     * here reads. It is set in onCreate before any other method uses it.
     */
    private GongGong app;
    private Button backButton;
    private Button addButton;
    private ListView courseListView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Course codes of timetable courses overridden by a user entry (isReplacement with scheduleId
     * -1). buildCourseList refills it, and showCoursePopup checks it to pick the recover menu.
     */
    private ArrayList<String> courseNames;
    private CourseAdapter adapter = null;
    /**
     * Rebuilt list of merged courses, reassigned on every build. The adapter keeps its own copy,
     * so changes here show only after refreshAdapter.
     */
    private ArrayList<CourseItem> courses = new ArrayList<CourseItem>();

    /**
     * Successful dataset callbacks since the last startRefresh. Only when it reaches requiredCount
     * (2), one for courses and one for user info, does refreshRunnable rebuild the list. Failures
     * never increment it.
     */
    private int loadedCount = 0;
    private int requiredCount = 2;
    /**
     * Only read in loadCourseData, where it enables the expiry-based refresh on resume.
     */
    private boolean autoRefresh = true;

    private void initViews() {
        courseListView = (ListView) findViewById(R.id.course_user_list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.course_user_swipe);
        swipeRefresh.setOnRefreshListener(this);
        // The refresh spinner colour is a theme colour looked up by name, so it follows the
        // applied theme.
        swipeRefresh.setColorSchemeResources(AppUtils.getColorResId(app, "colorGongGongPrimary"));


        backButton = (Button) findViewById(R.id.course_user_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);

        addButton = (Button) findViewById(R.id.course_user_add);
        addButton.setOnTouchListener(ThemeTouch.getTouchListener());
        addButton.setOnClickListener(this);

        // Inflated once and reused. buildCourseList adds it as a non-selectable header only when
        // the list is empty, and removes it first so it never appears twice.
        emptyView = View.inflate(getBaseContext(), R.layout.style_list_notice, null);
        TextView textView = (TextView) emptyView.findViewById(R.id.load_text);
        textView.setText(app.getString(R.string.nothing_course));
    }


    /**
     * id is the item's scheduleId. Any id above -1 marks a user-added entry and gets the
     * course_user menu. Otherwise, a courseId found in courseNames gets the recover menu and any
     * other gets the modify-only menu. For example, scheduleId -1 with a code in courseNames
     * offers recover. Delete passes an empty courseId because deleting matches segments by id
     * alone.
     */
    private void showCoursePopup(final int id, View v, final String courseId) {
        PopupMenu p = new PopupMenu(this, v);
        boolean isDeleted = false;

        for (int i = 0; i < courseNames.size(); i++) {
            if (courseId.equals(courseNames.get(i))) {
                isDeleted = true;
                break;
            }
        }

        if (id > -1) {
            p.getMenuInflater().inflate(R.menu.course_user, p.getMenu());
        } else if (isDeleted == false) {
            p.getMenuInflater().inflate(R.menu.course_user_onlymodify, p.getMenu());
        } else {
            p.getMenuInflater().inflate(R.menu.course_user_recover, p.getMenu());
        }
        p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_course_user_modify:
                        openModifyPage(id, courseId);
                        break;
                    case R.id.menu_course_user_delete:
                        deleteOrRecoverCourse(id, "");
                        break;
                    case R.id.menu_course_user_recover:
                        deleteOrRecoverCourse(id, courseId);
                        break;
                }
                return false;
            }
        });
        p.show();
    }

    /**
     * Hands the scheduleId and course code to Modify as extras. Negative ids there mean a
     * timetable course, not a user entry.
     */
    private void openModifyPage(int id, String courseId) {
        Intent i = new Intent(this, Modify.class);
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("course_id", courseId);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Each callback counts one success toward requiredCount, and both send failures to
     * errorHandler. After registering them, it draws the list from cached data at once and
     * refreshes only if the course data is stale.
     */
    private void loadCourseData() {
        app.dataManager.addCallback(R.string.DATA_COURSE, new ResponseHandler() {
            @Override
            public void onFailure(int reqId, int code, String msg) {
                errorHandler.onFailure(reqId, code, msg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                loadedCount++;
                if (loadedCount == requiredCount) refreshRunnable.run();
            }
        });
        app.dataManager.addCallback(R.string.DATA_USERINFO, new ResponseHandler() {
            @Override
            public void onFailure(int reqId, int code, String msg) {
                errorHandler.onFailure(reqId, code, msg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                loadedCount++;
                if (loadedCount == requiredCount) refreshRunnable.run();
            }
        });
        // No toast can fire until startRefresh or a confirmed delete or recover sets this again.
        app.animated = false;
        buildCourseList();
        // Expiry is judged from the stored DATA_COURSE data against the R.integer.expired_course
        // setting. The spinner is started by hand because no swipe triggered this refresh.
        if (autoRefresh && app.settings.isExpired(R.string.DATA_COURSE, app.getResources().getInteger(R.integer.expired_course))) {
            AppUtils.startRefreshing(swipeRefresh);
            startRefresh();
        }
    }


    /**
     * Builds the edited schedule JSON first, then asks for confirmation. Nothing is uploaded
     * unless the positive button is pressed; cancelling discards the edited copy.
     */
    private void deleteOrRecoverCourse(final int id, final String courseId) {
        final GongGongApi api = new GongGongApi(User.this);
        String courseName = "";
        try {
            // An empty stored schedule string becomes "{}", so a user with no entries still yields
            // a valid, empty object.
            String timer = app.settings.getUserInfoPayload().getJSONObject("data").getString("course");
            if (timer.equals("")) timer = "{}";
            final JSONObject timerJson = new JSONObject(timer);

            // Keys "1" to "7" are weekdays. Days absent from the JSON are skipped and stay absent.
            for (int day = 1; day < 8; day++) {
                if (timerJson.has(String.valueOf(day))) {
                    JSONArray daySeg = timerJson.getJSONArray(String.valueOf(day));
                    JSONArray daySegNew = new JSONArray();
                    for (int j = 0; j < daySeg.length(); j++) {
                        JSONObject segment = daySeg.getJSONObject(j);
                        // keep every segment that is neither the user course to delete nor the one to recover
                        if ((!segment.has("id") || segment.getInt("id") != id || id <= -1) &&
                                (!segment.has("id") || segment.getInt("id") != id || !AppUtils.courseKey(segment, day).equals(courseId) || id >= 0) &&
                                (!segment.has("course_id") || !segment.getString("course_id").equals(courseId) || id >= 0) &&
                                (!AppUtils.courseKey(segment, day).equals(courseId) || id >= 0)) {
                            // A segment is kept only if all four clauses hold. With id >= 0, only
                            // segments whose "id" equals id are dropped. With id < 0, segments
                            // whose "course_id" or AppUtils.courseKey(segment, day) equals
                            // courseId are dropped.
                            daySegNew.put(segment);
                        } else {
                            // Holds the "course" of the last dropped segment for the dialog text.
                            // If nothing matched, it stays empty and confirming uploads the
                            // schedule unchanged.
                            courseName = segment.getString("course");
                        }
                    }
                    timerJson.put(String.valueOf(day), daySegNew);
                }
            }

            // Every label depends on id the same way: above -1 means delete wording, otherwise
            // recover wording.
            AlertDialog b = new AlertDialog.Builder(this)
                    .setTitle(id > -1 ? app.getString(R.string.course_delete) : app.getString(R.string.course_recover))
                    .setMessage(id > -1 ? app.getString(R.string.course_delete_alert) + "：" + courseName : app.getString(R.string.course_recover_alert) + "：" + courseName)
                    .setPositiveButton(id > -1 ? app.getString(R.string.course_delete) : app.getString(R.string.course_recover), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String timerJsonStr = timerJson.toString();
                            // Setting animated lets the success toast here, or an error toast in
                            // errorHandler, appear once for this action.
                            app.animated = true;
                            api.setSubscribe(timerJsonStr, new ResponseHandler() {
                                @Override
                                public void onFailure(int reqId, int code, String msg) {
                                    errorHandler.onFailure(reqId, code, msg);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skipped if another handler has already cleared
                                            // animated. The list is rebuilt either way.
                                            if (app.animated) {
                                                Toast.makeText(getBaseContext(), (id > -1) ? app.getString(R.string.course_delete_ok) : app.getString(R.string.course_recover_ok), Toast.LENGTH_SHORT).show();
                                            }
                                            app.animated = false;
                                            buildCourseList();
                                        }
                                    });
                                }
                            }, 1);
                        }
                    }).setNegativeButton(app.getString(R.string.course_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            b.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cached course data and the user schedule, merges them with MergedCourses, and
     * labels each item. Any JSONException leaves the previous list and adapter untouched.
     */
    private void buildCourseList() {
        try {
            JSONObject coursePersonJsonObject = app.settings.getUserInfoPayload();
            JSONObject coursesJsonObject = new JSONObject(app.settings.getSettingValue(R.string.DATA_COURSE)).getJSONObject("data");
            String timer = coursePersonJsonObject.getJSONObject("data").getString("course");
            if (timer.equals("")) timer = "{}";
            JSONObject timerJson = new JSONObject(timer);
            // Clearing the old list does not disturb the screen, because the adapter shows its own
            // clone until refreshAdapter replaces it.
            courses.clear();
            courseNames = new ArrayList<>();
            ArrayList<CourseItem> mc = new MergedCourses(coursesJsonObject, timerJson).getCourses();
            for (int i = 0; i < mc.size(); i++) {
                CourseItem courseItem = mc.get(i);
                // For example, sectionStart 3 and sectionEnd 4 give the weekday name followed by "
                // 3-4", between the two strings.
                courseItem.tag = app.getString(R.string.course_week) + AppUtils.weekdayName(courseItem.termIndex) + " " + courseItem.sectionStart + "-" + courseItem.sectionEnd + app.getString(R.string.course_section);
                // Overridden timetable courses keep the courseCode that identifies their override,
                // for recover. All others get a key from key().
                if (courseItem.scheduleId == -1 && courseItem.isReplacement) {
                    courseNames.add(courseItem.courseCode);
                }
                else {
                    courseItem.courseCode = courseItem.key();
                }
                mc.set(i, courseItem);
            }
            courses = mc;

            // Also called from network callbacks, so the list view is touched only on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    courseListView.removeHeaderView(emptyView);
                    courseListView.setDividerHeight(1);
                    if (courses.isEmpty()) courseListView.addHeaderView(emptyView, null, false);
                    refreshAdapter();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the adapter and attaches it. Later calls swap in the new data without
     * resetting the list view's adapter.
     */
    private void refreshAdapter() {
        if (adapter != null) adapter.setCourses(courses);
        else {
            adapter = new CourseAdapter(courses);
            courseListView.setAdapter(adapter);
        }
    }

    /**
     * Shows a copy of the course list, one row per course, with name, place, teacher, time tag, a
     * 20-week grid and an origin label.
     */
    public class CourseAdapter extends BaseAdapter {
        private ArrayList<CourseItem> courses;

        public CourseAdapter(ArrayList<CourseItem> courses) {
            // A clone, so later clear() or reassignment of the activity's list cannot change rows
            // while they are being drawn.
            this.courses = (ArrayList<CourseItem>) courses.clone();
        }

        public void setCourses(ArrayList<CourseItem> courses) {
            this.courses = (ArrayList<CourseItem>) courses.clone();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.courses.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the recycled row and its ViewHolder when given one. Every field is set again,
         * because a recycled row still shows the previous course.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(getBaseContext(), R.layout.style_course_user_list, null);
                ThemeApplier.apply(view, app.typeface);
                holder.courseName = (TextView) view.findViewById(R.id.course_user_list_course);
                holder.location = (TextView) view.findViewById(R.id.course_user_list_location);
                holder.time = (TextView) view.findViewById(R.id.course_user_list_time);
                holder.teacher = (TextView) view.findViewById(R.id.course_user_list_teacher);
                holder.weekLayoutFirst = (LinearLayout) view.findViewById(R.id.course_user_list_week_1_10);
                holder.weekLayoutSecond = (LinearLayout) view.findViewById(R.id.course_user_list_week_11_20);
                holder.label = (TextView) view.findViewById(R.id.course_user_list_label);
                holder.itemView = view.findViewById(R.id.course_user_list_item);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final CourseItem item = this.courses.get(position);
            holder.courseName.setText(item.courseName);
            holder.location.setText(item.location);
            holder.teacher.setText(item.teacher);

            holder.time.setText(item.tag);

            // The grid has 20 cells: weeks 1-10 in the first row and 11-20 in the second. All
            // cells are reset to the dark style before this course's weeks are highlighted.
            int[] weeks = this.courses.get(position).weeks;
            TextView textView;
            for (int i = 0; i < 20; i++) {
                if (i < 20) {
                    if (i < 10) textView = (TextView) holder.weekLayoutFirst.getChildAt(i);
                    else textView = (TextView) holder.weekLayoutSecond.getChildAt(i - 10);
                    textView.setBackgroundColor(app.getResources().getColor(R.color.colorGongGongCourseDark));
                    textView.setTextColor(app.getResources().getColor(R.color.colorGongGongTextPrimary));
                }
            }
            // Week numbers are 1-based. Week 3 becomes index 2, the third cell of the first row;
            // week 12 becomes index 11, the second cell of the second row. Weeks above 20 are not
            // drawn.
            for (int i = 0; i < weeks.length; i++) {
                int week = weeks[i] - 1;
                if (week < 20) {
                    if (week < 10) textView = (TextView) holder.weekLayoutFirst.getChildAt(week);
                    else {
                        textView = (TextView) holder.weekLayoutSecond.getChildAt(week - 10);
                    }
                    textView.setBackgroundDrawable(app.getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
                    textView.setTextColor(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongCourseWeekText")));
                }
            }


            // An overridden timetable course shows the modified label, and a user entry
            // (scheduleId > -1) shows the user label. Otherwise the label is hidden, so a recycled
            // row does not keep an old label.
            if (item.isReplacement && item.scheduleId == -1) {
                holder.label.setText(app.getString(R.string.course_list_modified));
                holder.label.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.bk_course_modified));
                holder.label.setVisibility(View.VISIBLE);
            } else if (item.scheduleId > -1) {
                holder.label.setText(app.getString(R.string.course_list_user));
                holder.label.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.bk_course_user));
                holder.label.setVisibility(View.VISIBLE);
            } else {
                holder.label.setVisibility(View.GONE);
            }

            // The click passes the same scheduleId and courseCode that buildCourseList assigned,
            // which decides the popup menu.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCoursePopup(item.scheduleId, v, item.courseCode);

                }
            });
            return view;
        }

    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    public final class ViewHolder {
        public TextView courseName;
        public TextView location;
        public TextView teacher;
        public TextView time;
        public LinearLayout weekLayoutFirst;
        public LinearLayout weekLayoutSecond;
        public TextView label;
        public View itemView;
    }

    /**
     * Shared by both dataset callbacks and the delete/recover upload. Its messages show only while
     * animated is set, and the first one clears it.
     */
    private ErrorCallback errorHandler = new ErrorCallback() {
        @Override
        public void onFailure(int requestId, final int errorCode, final String errorStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // error code 5: open the check page and tell the user
                    if (errorCode == 5 && app.animated) {
                        AppUtils.openUrl(getBaseContext(), app.getString(R.string.grade_checkurl));
                        Toast.makeText(getBaseContext(), app.getString(R.string.fail_grade_nocheck), Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    } else if (app.animated && !errorStr.isEmpty()) {
                        Toast.makeText(getBaseContext(), errorStr, Toast.LENGTH_SHORT).show();
                        app.animated = false;
                    }
                    // Runs regardless of animated: the spinner stops and the list is redrawn from
                    // whatever data is cached.
                    AppUtils.stopRefreshing(swipeRefresh);
                    buildCourseList();
                }
            });
        }
    };


    /**
     * Run once both fetches have succeeded. It stops the spinner, toasts success only for a
     * user-visible refresh, and rebuilds the list.
     */
    private Runnable refreshRunnable = new Runnable() {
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
                    buildCourseList();
                }
            });

        }
    };

    /**
     * loadedCount is reset so that the callbacks from these two fetches count afresh toward
     * requiredCount. Both fetches are made with the flag true.
     */
    private void startRefresh() {
        app.animated = true;
        loadedCount = 0;
        app.dataManager.fetch(R.string.DATA_COURSE, true);
        app.dataManager.fetch(R.string.DATA_USERINFO, true);
    }

    /**
     * Opens Modify with id -2 and no course_id, unlike openModifyPage, which always sends both.
     */
    private void openAddCourse() {
        Intent i = new Intent(this, Modify.class);
        Bundle b = new Bundle();
        b.putInt("id", -2);
        i.putExtras(b);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.course_user_back:
                this.onBackPressed();
                break;
            case R.id.course_user_add:
                openAddCourse();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews reads app for colour and string lookups, so app must be assigned before it
        // runs.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_user);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes the two callbacks registered in loadCourseData, so the data manager no longer
        // calls into this finished activity.
        app.dataManager.popCallback(R.string.DATA_COURSE);
        app.dataManager.popCallback(R.string.DATA_USERINFO);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        startRefresh();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so changes made in Modify appear when the user returns here.
        loadCourseData();
        super.onResume();
    }
}
