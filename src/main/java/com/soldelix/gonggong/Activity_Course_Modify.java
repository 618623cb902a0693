/*
 * Shows a form for adding a course to the user's weekly timetable or editing an existing one, then
 * uploads the whole modified timetable. onCreate reads the entry id and course key from the
 * launching Intent, and initViews builds the spinners and week toggles and picks the mode: any id
 * above -2 means edit, anything else means add. In edit mode fillFromCourseJson pre-fills the form
 * from stored course JSON; in add mode a fresh id is derived from the highest id in use. On submit
 * the form is validated and locked, and saveCourse rewrites the day-keyed course map and sends it,
 * and restoreForm unlocks the form if that fails.
 */
package com.soldelix.gonggong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timetable entries live in a JSON object keyed "1" to "7", one key per weekday, each holding an
 * array of course entries.
 */
public class Activity_Course_Modify extends BaseActivity {
    private GongGong app;

    private EditText courseNameInput, teacherInput, locationInput;
    private Spinner weekSpinner, sectionStartSpinner, sectionEndSpinner;
    private LinearLayout weekLayout1To5, weekLayout6To10, weekLayout11To15, weekLayout16To20;
    private Button submitButton;
    private ImageView backButton;
    /**
     * One flag per teaching week: index w-1 holds 1 when week w is selected and 0 otherwise. Only
     * weeks 1 to 20 can be represented.
     */
    private int[] selectedWeeks = new int[20];

    /**
     * entryId may be replaced in add mode by a newly computed id, so originalId keeps the value
     * from the Intent and is what later decides between edit and add wording and logic.
     */
    private int entryId, originalId;
    /**
     * Key used alongside entryId to find the entry being edited; it is written back into the saved
     * entry as "course_id".
     */
    private String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_modify);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // Both extras are read without defaults, so a launching Intent is expected to carry "id"
        // and "course_id".
        entryId = extras.getInt("id");
        courseId = extras.getString("course_id");
        System.out.println(entryId + "==>" + courseId);

        originalId = entryId;

        initViews();
    }

    // Fills the form from the first course entry matching entryId / courseId; returns whether one was found.
    private boolean fillFromCourseJson(JSONObject dataObj) {
        // Walks weekdays 1 to 7 and stops at the first matching entry, so if several entries match
        // only the earliest day and position fills the form.
        for (int i = 1; i < 8; i++) {
            try {
                if (dataObj.has(String.valueOf(i))) {
                    JSONArray day = dataObj.getJSONArray(String.valueOf(i));
                    for (int j = 0; j < day.length(); j++) {
                        JSONArray sections = new JSONArray();
                        // A day's elements may be nested arrays of entries or plain entry objects;
                        // when getJSONArray fails, the single object is wrapped into a one-element
                        // array so both shapes go through the same inner loop.
                        try {
                            sections = day.getJSONArray(j);
                        } catch (Exception e) {
                            sections.put(day.getJSONObject(j));
                        }
                        for (int k = 0; k < sections.length(); k++) {
                            JSONObject entity = sections.getJSONObject(k);
                            // An entry matches when its id equals entryId and entryId is
                            // non-negative, when its "course_id" equals courseId, or when
                            // Utils.getCourseKey for this day equals courseId.
                            if ((entity.has("id") && entity.getInt("id") == entryId && entryId > -1) ||
                                    (entity.has("id") && entity.getInt("id") == entryId && Utils.getCourseKey(entity, i).equals(courseId)) ||
                                    (entity.has("course_id") && entity.getString("course_id").equals(courseId)) ||
                                    Utils.getCourseKey(entity, i).equals(courseId)) {
                                courseNameInput.setText(entity.getString("course"));
                                teacherInput.setText(entity.getString("teacher"));
                                locationInput.setText(entity.getString("location"));
                                // Weekday i maps to spinner position i-1, matching the seven-item
                                // weekday adapter built in initViews.
                                weekSpinner.setSelection(i - 1);
                                // Sections are stored as one-based strings; "3" selects spinner
                                // position 2. A value that is not numeric throws
                                // NumberFormatException, which the JSONException handler does not
                                // catch.
                                sectionStartSpinner.setSelection(Integer.parseInt(entity.getString("section_start")) - 1);
                                sectionEndSpinner.setSelection(Integer.parseInt(entity.getString("section_end")) - 1);

                                // Weeks are a comma list such as "1,3,10", which sets flags 0, 2
                                // and 9; empty pieces from stray commas are skipped.
                                String[] weeks = entity.getString("week").split(",");
                                for (int m = 0; m < weeks.length; m++) {
                                    if (!weeks[m].isEmpty()) {
                                        int n = Integer.parseInt(weeks[m]) - 1;
                                        // Weeks above 20 (index 20 and up) are ignored, since
                                        // there is no flag or toggle for them.
                                        if (n < 20) {
                                            selectedWeeks[n] = 1;
                                            (n < 5 ? (TextView) weekLayout1To5.getChildAt(n) : n < 10 ? (TextView) weekLayout6To10.getChildAt(n - 5) : n < 15 ? (TextView) weekLayout11To15.getChildAt(n - 10) : (TextView) weekLayout16To20.getChildAt(n - 15)).setBackgroundColor(getResources().getColor(R.color.colorGongGongCourseWeek));
                                        }
                                    }
                                }
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON error ends the search for all remaining days, and the method reports no
                // match.
                break;
            }
        }
        return false;
    }

    private void initViews() {
        courseNameInput = (EditText) findViewById(R.id.course_modify_course);
        teacherInput = (EditText) findViewById(R.id.course_modify_teacher);
        locationInput = (EditText) findViewById(R.id.course_modify_location);
        weekSpinner = (Spinner) findViewById(R.id.course_modify_weekly);
        sectionStartSpinner = (Spinner) findViewById(R.id.course_modify_section_start);
        sectionEndSpinner = (Spinner) findViewById(R.id.course_modify_section_end);

        // Eleven section labels, so section positions 0 to 10 stand for sections 1 to 11.
        String[] section = new String[11];
        for (int i = 0; i < 11; i++) {
            section[i] = app.getString(R.string.course_no) + (i + 1) + app.getString(R.string.course_section);
        }
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(this, R.layout.style_course_spinner, section);
        sectionAdapter.setDropDownViewResource(R.layout.style_course_spinner_item);
        sectionStartSpinner.setAdapter(sectionAdapter);
        sectionEndSpinner.setAdapter(sectionAdapter);

        String[] weeks = new String[7];
        for (int i = 0; i < 7; i++) {
            // Spinner position p stands for weekday key p+1 in the course JSON; saveCourse depends
            // on this mapping.
            weeks[i] = app.getString(R.string.course_week) + Utils.getWeekdayName(i+1);
        }
        ArrayAdapter<String> weekAdapter = new ArrayAdapter<>(this, R.layout.style_course_spinner, weeks);
        weekAdapter.setDropDownViewResource(R.layout.style_course_spinner_item);
        weekSpinner.setAdapter(weekAdapter);

        weekLayout1To5 = (LinearLayout) findViewById(R.id.course_modify_week_1_5);
        // Every row of five week toggles gets the same handler pattern; child i of a row maps to
        // selectedWeeks[i + offset], with offsets 0, 5, 10 and 15 for the four rows.
        for (int i = 0; i < weekLayout1To5.getChildCount(); i++) {
            weekLayout1To5.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click handler does not capture the outer loop index, so it recovers the
                    // clicked toggle's position by comparing the clicked view with each child.
                    for (int i = 0; i < weekLayout1To5.getChildCount(); i++) {
                        TextView textView = (TextView) weekLayout1To5.getChildAt(i);
                        if (view.equals(textView)) {
                            // Clicking toggles the flag and swaps between the plain text color and
                            // drawable and the selected-week ones.
                            if (selectedWeeks[i] > 0) {
                                selectedWeeks[i] = 0;
                                textView.setTextColor(getResources().getColor(R.color.colorGongGongTextPrimary));
                                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_courseweek));
                            } else {
                                selectedWeeks[i] = 1;
                                textView.setTextColor(getResources().getColor(Utils.getColorId(app, "colorGongGongCourseWeekText")));
                                textView.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawableId(app, "bk_courseweek")));
                            }
                            break;
                        }
                    }
                }
            });
        }

        weekLayout6To10 = (LinearLayout) findViewById(R.id.course_modify_week_6_10);
        for (int i = 0; i < weekLayout6To10.getChildCount(); i++) {
            weekLayout6To10.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < weekLayout6To10.getChildCount(); i++) {
                        TextView textView = (TextView) weekLayout6To10.getChildAt(i);
                        if (view.equals(textView)) {
                            // Row offset 5: child 0 of this row is week 6.
                            if (selectedWeeks[i+5] > 0) {
                                selectedWeeks[i+5] = 0;
                                textView.setTextColor(getResources().getColor(R.color.colorGongGongTextPrimary));
                                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_courseweek));
                            } else {
                                selectedWeeks[i+5] = 1;
                                textView.setTextColor(getResources().getColor(Utils.getColorId(app, "colorGongGongCourseWeekText")));
                                textView.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawableId(app, "bk_courseweek")));
                            }
                            break;
                        }
                    }
                }
            });
        }

        weekLayout11To15 = (LinearLayout) findViewById(R.id.course_modify_week_11_15);
        for (int i = 0; i < weekLayout11To15.getChildCount(); i++) {
            weekLayout11To15.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < weekLayout11To15.getChildCount(); i++) {
                        TextView textView = (TextView) weekLayout11To15.getChildAt(i);
                        if (view.equals(textView)) {
                            // Row offset 10: child 0 of this row is week 11.
                            if (selectedWeeks[i+10] > 0) {
                                selectedWeeks[i+10] = 0;
                                textView.setTextColor(getResources().getColor(R.color.colorGongGongTextPrimary));
                                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_courseweek));
                            } else {
                                selectedWeeks[i+10] = 1;
                                textView.setTextColor(getResources().getColor(Utils.getColorId(app, "colorGongGongCourseWeekText")));
                                textView.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawableId(app, "bk_courseweek")));
                            }
                            break;
                        }
                    }
                }
            });
        }

        weekLayout16To20 = (LinearLayout) findViewById(R.id.course_modify_week_16_20);
        for (int i = 0; i < weekLayout16To20.getChildCount(); i++) {
            weekLayout16To20.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < weekLayout16To20.getChildCount(); i++) {
                        TextView textView = (TextView) weekLayout16To20.getChildAt(i);

                        if (view.equals(textView)) {
                            // Row offset 15: child 0 of this row is week 16, the last row.
                            if (selectedWeeks[i+15] > 0) {
                                selectedWeeks[i+15] = 0;
                                textView.setTextColor(getResources().getColor(R.color.colorGongGongTextPrimary));
                                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bk_courseweek));
                            } else {
                                selectedWeeks[i+15] = 1;
                                textView.setTextColor(getResources().getColor(Utils.getColorId(app, "colorGongGongCourseWeekText")));
                                textView.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawableId(app, "bk_courseweek")));
                            }
                            break;
                        }
                    }
                }
            });
        }

        submitButton = (Button) findViewById(R.id.course_modify_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure, so only one alert is shown
                // per tap. Name, teacher and location must be non-empty, and the start section may
                // not be after the end section.
                if (courseNameInput.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_name), Toast.LENGTH_SHORT).show();
                } else if (teacherInput.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_teacher), Toast.LENGTH_SHORT).show();
                } else if (locationInput.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_location), Toast.LENGTH_SHORT).show();
                } else if (sectionStartSpinner.getSelectedItemPosition() > sectionEndSpinner.getSelectedItemPosition()) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_section), Toast.LENGTH_SHORT).show();
                } else {
                    int count = 0;
                    for (int i = 0; i < selectedWeeks.length ; i++) {
                        int current = selectedWeeks[i];

                        count += current;
                    }

                    // The form is locked before the request so its values cannot change while
                    // saveCourse reads them; restoreForm reverses every one of these calls.
                    submitButton.setText(app.getString(R.string.course_submitting));
                    courseNameInput.setEnabled(false);
                    teacherInput.setEnabled(false);
                    locationInput.setEnabled(false);
                    weekSpinner.setEnabled(false);
                    sectionStartSpinner.setEnabled(false);
                    sectionEndSpinner.setEnabled(false);
                    weekLayout1To5.setEnabled(false);
                    weekLayout6To10.setEnabled(false);
                    weekLayout11To15.setEnabled(false);
                    weekLayout16To20.setEnabled(false);
                    submitButton.setEnabled(false);

                    saveCourse();
                }
            }
        });

        // The Intent id selects the mode: -1 or higher edits an existing entry, -2 or lower adds a
        // new one.
        if (entryId > -2) {
            TextView title = (TextView) findViewById(R.id.course_modify_title);
            title.setText(app.getString(R.string.course_title_modify));
            submitButton.setText(app.getString(R.string.course_modify));
            try {
                JSONObject jsonData = app.storage.getUserInfo();
                String src = jsonData.getJSONObject("data").getString("course");
                // An empty stored course string is treated as an empty timetable so that JSON
                // parsing succeeds.
                if (src.equals("")) {
                    src = "{}";
                }
                JSONObject dataObj = new JSONObject(src);
                // If the user info copy has no matching entry, the search is repeated on the
                // "data" object of the cached course data.
                if (!fillFromCourseJson(dataObj)) fillFromCourseJson((new JSONObject(app.storage.getCached(R.string.DATA_COURSE))).getJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Fallback id for a new entry; it stays 1 if reading the stored timetable throws,
            // because entryId is only replaced after the scan finishes.
            entryId = 1;
            try {
                // Reads user info from the cache when the storage says to use cached data,
                // otherwise from getUserInfo.
                JSONObject jData = app.storage.useCachedData() ? new JSONObject(app.storage.getCached(R.string.DATA_USERINFO)) : app.storage.getUserInfo();
                String courseJson = jData.getJSONObject("data").getString("course");
                if (courseJson.equals("")) {
                    courseJson = "{}";
                }
                JSONObject dataObj = new JSONObject(courseJson);

                // A new entry gets the id after the highest one in use
                int maxId = 0;
                // Every entry in days 1 to 7 is read as a flat object with an "id". Ids 3 and 7
                // give maxId 7, so the new entry gets 8; an empty timetable gives 1.
                for (int i = 1; i < 8; i++) {
                    if (dataObj.has(String.valueOf(i))) {
                        JSONArray array = dataObj.getJSONArray(String.valueOf(i));
                        for (int k = 0; k < array.length(); k++) {
                            JSONObject course = array.getJSONObject(k);

                            if (course.getInt("id") > maxId) {
                                maxId = course.getInt("id");
                            }
                        }
                    }
                }
                maxId++;
                entryId = maxId;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView title = (TextView) findViewById(R.id.course_modify_title);
            title.setText(app.getString(R.string.course_title_add));
            submitButton.setText(app.getString(R.string.course_add));
        }

        backButton = (ImageView) findViewById(R.id.course_modify_back);
        backButton.setOnTouchListener(TouchFeedback.getListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds the saved entry from the form, merges it into the user info course map and sends the
     * entire map, not just the one entry.
     */
    private void saveCourse() {
        ApiClient session = new ApiClient(Activity_Course_Modify.this);
        try {
            // Starts from getUserInfo even in add mode, where the id scan may have read the cached
            // copy instead.
            JSONObject jsonData = app.storage.getUserInfo();
            String src = jsonData.getJSONObject("data").getString("course");
            if (src.equals("")) {
                src = "{}";
            }
            JSONObject dataObj = new JSONObject(src);
            JSONObject entity = new JSONObject();
            entity.put("course", courseNameInput.getText().toString());
            entity.put("teacher", teacherInput.getText().toString());
            entity.put("location", locationInput.getText().toString());
            {
                int count = 0;
                String weekString = "";
                // Turns the flags into the one-based comma list that fillFromCourseJson reads
                // back: flags at indices 0, 2 and 9 give "1,3,10", and no selected weeks gives "".
                for (int i = 0; i < selectedWeeks.length; i++) {
                    int current = selectedWeeks[i];

                    if (current > 0) {
                        if (count > 0) weekString += ",";
                        weekString += String.valueOf(i+1);
                        count++;
                    }
                }
                entity.put("week", weekString);
            }
            entity.put("id", entryId);
            entity.put("course_id", courseId);
            // Spinner positions are stored as one-based strings, so position 0 is saved as "1".
            entity.put("section_start", String.valueOf(sectionStartSpinner.getSelectedItemPosition() + 1));
            entity.put("section_end", String.valueOf(sectionEndSpinner.getSelectedItemPosition() + 1));

            // Uses originalId because entryId no longer holds the Intent value in add mode.
            if (originalId > -2) {
                // Editing: drop the old entry from every day, then add the new one to the selected day
                for (int i = 1; i < 8; i++) {
                    // Each existing day is rebuilt without the entries that match the same test as
                    // fillFromCourseJson, so a changed weekday moves the entry instead of copying
                    // it. Elements are read as objects here, so a nested array element raises
                    // JSONException and ends in the catch below.
                    if (dataObj.has(String.valueOf(i))) {
                        JSONArray day = dataObj.getJSONArray(String.valueOf(i));
                        JSONArray newDay = new JSONArray();
                        for (int k = 0; k < day.length(); k++) {
                            JSONObject course = day.getJSONObject(k);

                            if (course.has("id") && course.getInt("id") == entryId && entryId > -1 ||
                                    course.has("id") && course.getInt("id") == entryId && Utils.getCourseKey(course, i).equals(courseId) ||
                                    course.has("course_id") && course.getString("course_id").equals(courseId) ||
                                    Utils.getCourseKey(course, i).equals(courseId)) {}
                            else {
                                newDay.put(course);
                            }
                        }

                        // The new entry goes at the end of the weekday chosen in the spinner, and
                        // that day's array is created when the key is missing.
                        if (i == weekSpinner.getSelectedItemPosition() + 1) {
                            newDay.put(entity);
                        }
                        dataObj.put(String.valueOf(i), newDay);
                    } else {
                        if (i == weekSpinner.getSelectedItemPosition() + 1) {
                            JSONArray day = new JSONArray();
                            day.put(entity);
                            dataObj.put(String.valueOf(i), day);
                        }
                    }
                }
            } else {
                // Adding leaves every existing entry in place and appends the entity only to the
                // chosen weekday's array, creating the array when needed.
                for (int i = 1; i < 8; i++) {
                    if (dataObj.has(String.valueOf(i))) {
                        JSONArray array = dataObj.getJSONArray(String.valueOf(i));
                        if (i == weekSpinner.getSelectedItemPosition() + 1) {
                            array.put(entity);
                            dataObj.put(String.valueOf(i), array);
                        }
                    } else {
                        if (i == weekSpinner.getSelectedItemPosition() + 1) {
                            JSONArray day = new JSONArray();
                            day.put(entity);
                            dataObj.put(String.valueOf(i), day);
                        }
                    }
                }
            }

            String data = dataObj.toString();

            {
                // The shared flag marks the request as outstanding; each callback shows its toast
                // only while the flag is still set, then clears it.
                app.requestPending = true;
                session.updateCourse(data, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // Callbacks are posted to the UI thread because they show toasts and
                        // change views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (app.requestPending) {
                                    Toast.makeText(getBaseContext(), originalId > -2 ? app.getString(R.string.success_modify) : app.getString(R.string.success_add), Toast.LENGTH_SHORT).show();
                                }
                                app.requestPending = false;
                                // After a successful save the screen closes.
                                onBackPressed();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errno, int httpCode, final String errinfo) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (app.requestPending) {
                                    Toast.makeText(getBaseContext(), errinfo, Toast.LENGTH_SHORT).show();
                                }
                                app.requestPending = false;
                                // On failure the form is unlocked and keeps its values so the user
                                // can try again.
                                restoreForm();
                            }
                        });
                    }
                }, 1);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A JSON error while building the data also unlocks the form, and no request is sent.
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            restoreForm();
        }
    }

    /**
     * Undoes the locking done on submit and resets the button text to the add or modify label
     * chosen by originalId.
     */
    private void restoreForm() {
        if (originalId > -2) {
            submitButton.setText(app.getString(R.string.course_modify));
        } else {
            submitButton.setText(app.getString(R.string.course_add));
        }
        courseNameInput.setEnabled(true);
        teacherInput.setEnabled(true);
        locationInput.setEnabled(true);
        weekSpinner.setEnabled(true);
        sectionStartSpinner.setEnabled(true);
        sectionEndSpinner.setEnabled(true);
        weekLayout1To5.setEnabled(true);
        weekLayout6To10.setEnabled(true);
        weekLayout11To15.setEnabled(true);
        weekLayout16To20.setEnabled(true);
        submitButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the superclass, so the back button and the success
        // path both just close this screen.
        finish();
    }

    @Override
    protected void onResume() {
        // Records this screen's simple class name on the application object before the superclass
        // resume runs.
        app.currentActivity = getClass().getSimpleName();
        super.onResume();
    }
}
