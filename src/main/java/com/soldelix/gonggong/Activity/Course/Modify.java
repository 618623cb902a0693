/*
 * Shows a form for adding or editing one course in the user's weekly timetable and saves it by
 * sending the whole course map to the server. onCreate reads the "id" and "course_id" extras, and
 * initViews builds the section and weekday spinners and four rows of week toggles that all write
 * into selected_weeks. In modify mode (id above -2) the form is prefilled from merged course data;
 * otherwise a new id one above the highest stored id is chosen. saveCourse checks the inputs,
 * locks them, rebuilds the weekday-keyed JSON map and calls GongGongApi.setSubscribe. Its
 * callbacks run on the UI thread and either close the screen or unlock the form through
 * resetInputs.
 */
package com.soldelix.gonggong.Activity.Course;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.MergedCourses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modify extends GongGongActivity implements View.OnClickListener {
	/**
	 * One slot per teaching week 1..20, where slot index = week - 1 and a value above zero means
	 * the week is chosen; the toggle listeners, fillForm and saveCourse all read or write it.
	 */
	private int selected_weeks[] = new int[20];
	private GongGong app;
    /**
     * itemId is the schedule id written into the saved item and is replaced in add mode;
     * originalId keeps the extra as received, so later code can still tell add (-2 or below) from
     * modify after itemId changes.
     */
    private int itemId, originalId;
    /**
     * Key matched against CourseItem.key(), courseCode and AppUtils.courseKey to find the entry
     * being edited or replaced.
     */
    private String courseId;

	private EditText nameInput, teacherInput, locationInput;
	private Spinner sectionSpinnerFrom, sectionSpinnerTo, weeklySpinner;
	private LinearLayout weeksLayout1To5, weeksLayout6To10, weeksLayout11To15, weeksLayout16To20;
	private Button submitButton, backButton;

	@Override
	public void onBackPressed() {
		// Also reached from the back button and after a successful save, so each of these paths
		// just closes the screen.
		finish();
	}

	@Override
	public void onClick(View view) {
		// Only the submit and back buttons register this activity as their listener; week toggles
		// have their own listeners.
		switch (view.getId()) {
			case R.id.course_modify_button: {
				saveCourse();
				break;
			}
			case R.id.course_modify_back: {
				onBackPressed();
				break;
			}
			default: break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (GongGong) getApplication();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_modify);
        
		// Bundle.getInt returns 0 when "id" is absent, which counts as modify mode because 0 is
		// above -2.
		Bundle extras = this.getIntent().getExtras();
		itemId = extras.getInt("id");
        courseId = extras.getString("course_id");
        // Snapshot taken before initViews, which may overwrite itemId in add mode.
        originalId = itemId;

		initViews();

	}

    private void initViews() {
		nameInput = (EditText) findViewById(R.id.course_modify_course);
		teacherInput = (EditText) findViewById(R.id.course_modify_teacher);
		locationInput = (EditText) findViewById(R.id.course_modify_location);
		weeklySpinner = (Spinner) findViewById(R.id.course_modify_weekly);
		sectionSpinnerFrom = (Spinner) findViewById(R.id.course_modify_section_start);
		sectionSpinnerTo = (Spinner) findViewById(R.id.course_modify_section_end);
		// Eleven section labels; spinner position p stands for section p + 1, so position 2 reads
		// as section 3. Both section spinners share one adapter.
		String sections[] = new String[11];
		for (int i = 0; i < 11; ++ i) sections[i] = app.getString(R.string.course_no) + (i + 1) + app.getString(R.string.course_section);
		ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, R.layout.style_course_spinner, sections);
		sectionAdapter.setDropDownViewResource(R.layout.style_course_spinner_item);
		sectionSpinnerFrom.setAdapter(sectionAdapter);
		sectionSpinnerTo.setAdapter(sectionAdapter);

		String weekdays[] = new String[7];
		// Weekday labels for days 1..7; spinner position + 1 is the weekday key ("1".."7") used in
		// the JSON course map.
		for (int i = 0; i < 7; ++ i) weekdays[i] = app.getString(R.string.course_week) + AppUtils.weekdayName(i + 1);
		ArrayAdapter<String> weeklyAdapter = new ArrayAdapter<String>(this, R.layout.style_course_spinner, weekdays);
		weeklyAdapter.setDropDownViewResource(R.layout.style_course_spinner_item);
		weeklySpinner.setAdapter(weeklyAdapter);

		weeksLayout1To5 = (LinearLayout) findViewById(R.id.course_modify_week_1_5);
		// Each child toggles one week: the listener scans the row to find the clicked child's
		// index i and flips selected_weeks[i] (weeks 1-5). Turning a week off restores the primary
		// text colour and blank background; turning it on uses themed resources looked up by name.
		for (int i = 0; i < weeksLayout1To5.getChildCount(); ++ i) {
			weeksLayout1To5.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < weeksLayout1To5.getChildCount(); ++ i) {
						TextView child = (TextView) weeksLayout1To5.getChildAt(i);
						if (v.equals(child)) {
							if (selected_weeks[i] > 0) {
								selected_weeks[i] = 0;
								child.setTextColor(app.getResources().getColor(R.color.colorGongGongTextPrimary));
								child.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.bk_courseweek_blank));
							} else {
								selected_weeks[i] = 1;
								child.setTextColor(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongCourseWeekText")));
								child.setBackgroundDrawable(app.getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
							}
							break;
						}
					}
				}
			});
		}
		// Same toggle for weeks 6-10 with an offset of 5: the third child (i = 2) is week 8, slot
		// 7.
		weeksLayout6To10 = (LinearLayout) findViewById(R.id.course_modify_week_6_10);
		for (int i = 0; i < weeksLayout6To10.getChildCount(); ++ i) {
			weeksLayout6To10.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < weeksLayout6To10.getChildCount(); ++ i) {
						TextView child = (TextView) weeksLayout6To10.getChildAt(i);
						if (v.equals(child)) {
							if (selected_weeks[i + 5] > 0) {
								selected_weeks[i + 5] = 0;
								child.setTextColor(app.getResources().getColor(R.color.colorGongGongTextPrimary));
								child.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.bk_courseweek_blank));
							} else {
								selected_weeks[i + 5] = 1;
								child.setTextColor(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongCourseWeekText")));
								child.setBackgroundDrawable(app.getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
							}
							break;
						}
					}
				}
			});
		}
		// Same toggle for weeks 11-15 with an offset of 10.
		weeksLayout11To15 = (LinearLayout) findViewById(R.id.course_modify_week_11_15);
		for (int i = 0; i < weeksLayout11To15.getChildCount(); ++ i) {
			weeksLayout11To15.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < weeksLayout11To15.getChildCount(); ++ i) {
						TextView child = (TextView) weeksLayout11To15.getChildAt(i);
						if (v.equals(child)) {
							if (selected_weeks[i + 10] > 0) {
								selected_weeks[i + 10] = 0;
								child.setTextColor(app.getResources().getColor(R.color.colorGongGongTextPrimary));
								child.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.bk_courseweek_blank));
							} else {
								selected_weeks[i + 10] = 1;
								child.setTextColor(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongCourseWeekText")));
								child.setBackgroundDrawable(app.getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
							}
							break;
						}
					}
				}
			});
		}
		// Same toggle for weeks 16-20 with an offset of 15.
		weeksLayout16To20 = (LinearLayout) findViewById(R.id.course_modify_week_16_20);
		for (int i = 0; i < weeksLayout16To20.getChildCount(); ++ i) {
			weeksLayout16To20.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < weeksLayout16To20.getChildCount(); ++ i) {
						TextView child = (TextView) weeksLayout16To20.getChildAt(i);
						if (v.equals(child)) {
							if (selected_weeks[i + 15] > 0) {
								selected_weeks[i + 15] = 0;
								child.setTextColor(app.getResources().getColor(R.color.colorGongGongTextPrimary));
								child.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.bk_courseweek_blank));
							} else {
								selected_weeks[i + 15] = 1;
								child.setTextColor(app.getResources().getColor(AppUtils.getColorResId(app, "colorGongGongCourseWeekText")));
								child.setBackgroundDrawable(app.getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
							}
							break;
						}
					}
				}
			});
		}

		submitButton = (Button) findViewById(R.id.course_modify_button);
		submitButton.setOnClickListener(this);

		// Modify mode: the stored course table (DATA_COURSE "data") is merged with the user's own
		// course settings to prefill the form. An empty "course" string is treated as an empty
		// map.
		if (itemId > -2) {
			TextView title = (TextView) findViewById(R.id.course_modify_title);
			title.setText(app.getString(R.string.course_title_modify));
			submitButton.setText(app.getString(R.string.course_modify));
			try {
				String course = app.settings.getUserInfoPayload().getJSONObject("data").getString("course");
				course = course.equals("") ? "{}" : course;
				JSONObject setting = new JSONObject(course);
				fillForm(new JSONObject(app.settings.getSettingValue(R.string.DATA_COURSE)).getJSONObject("data"), setting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Add mode: 1 is the fallback id if the course data cannot be parsed.
			itemId = 1;
			try {
                // A locally stored user info copy takes precedence over the payload when present.
                JSONObject data = app.settings.hasStoredUserInfo() ? new JSONObject(app.settings.getSettingValue(R.string.DATA_USERINFO)) : app.settings.getUserInfoPayload();
				String course = data.getJSONObject("data").getString("course");
				course = course.equals("") ? "{}" : course;
				JSONObject courses = new JSONObject(course);

				// new id is one above the highest id in use
				int maxId = 0;
				// Keys "1" to "7" are weekdays, each holding an array of entries. For example, ids
				// 3 and 7 give itemId 8, and an empty map gives 1.
				for (int i = 1; i < 8; ++ i) {
					if (courses.has(String.valueOf(i))) {
						JSONArray cArr = courses.getJSONArray(String.valueOf(i));
						for (int j = 0; j < cArr.length(); ++ j) {
							JSONObject c = cArr.getJSONObject(j);
							int nId = c.getInt("id");
							if (nId > maxId) maxId = nId;
						}
					}
				}
				itemId = maxId + 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TextView title = (TextView) findViewById(R.id.course_modify_title);
			title.setText(app.getString(R.string.course_title_add));
			submitButton.setText(app.getString(R.string.course_add));
		}

		backButton = (Button) findViewById(R.id.course_modify_back);
		// Themed touch feedback on the back button; the click itself still goes through onClick.
		backButton.setOnTouchListener(ThemeTouch.getTouchListener());
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fills the form from the first merged course that matches: same schedule id when itemId is 0
	 * or more, same schedule id and key, course code equal to courseId, or key equal to courseId.
	 * Returns true when a match was found and false otherwise.
	 */
	private boolean fillForm(JSONObject courseTable, JSONObject setting) {
		ArrayList<CourseItem> arr = new MergedCourses(courseTable, setting).getCourses();
		for (int i = 0; i < arr.size(); ++ i) {
			CourseItem c = arr.get(i);
			if ((c.scheduleId == itemId && itemId > -1) || (c.scheduleId == itemId && c.key().equals(courseId)) || (c.courseCode != null && c.courseCode.equals(courseId)) || c.key().equals(courseId)) {
				nameInput.setText(c.courseName);
				teacherInput.setText(c.teacher);
				locationInput.setText(c.location);
				// Course values are 1-based and spinner positions 0-based, hence the - 1; weekday
				// 3 selects position 2.
				weeklySpinner.setSelection(c.termIndex - 1);
				sectionSpinnerFrom.setSelection(c.sectionStart - 1);
				sectionSpinnerTo.setSelection(c.sectionEnd - 1);
				// Weeks above 20 are skipped. Week 12 gives p = 11, which falls in the third row
				// at child 1.
				for (int j = 0; j < c.weeks.length; ++ j) {
					int p = c.weeks[j] - 1;
					if (p < 20) {
						selected_weeks[p] = 1;
						LinearLayout layout = null;
						int ps = 0;
						if (p < 5) {
							layout = weeksLayout1To5;
							ps = p;
						} else if (p < 10) {
							layout = weeksLayout6To10;
							ps = p - 5;
						} else if (p < 15) {
							layout = weeksLayout11To15;
							ps = p - 10;
						} else {
							layout = weeksLayout16To20;
							ps = p - 15;
						}
						((TextView) layout.getChildAt(ps)).setBackgroundDrawable(app.getResources().getDrawable(AppUtils.getDrawableId(app, "bk_courseweek")));
					}
				}
                return true;
			}
		}
        return false;
	}

	private void saveCourse() {
		// Checks run in order (name, teacher, location, section range); the first failure shows a
		// toast and returns before anything is locked or sent.
		if (nameInput.getText().toString().equals("")) {
			Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_name), Toast.LENGTH_SHORT).show();
			return;
		}
		if (teacherInput.getText().toString().equals("")) {
			Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_teacher), Toast.LENGTH_SHORT).show();
			return;
		}
		if (locationInput.getText().toString().equals("")) {
			Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_location), Toast.LENGTH_SHORT).show();
			return;
		}

		// A start section equal to the end is allowed, giving a one-section course.
		if (sectionSpinnerFrom.getSelectedItemPosition() > sectionSpinnerTo.getSelectedItemPosition()) {
			Toast.makeText(getBaseContext(), app.getString(R.string.course_alert_section), Toast.LENGTH_SHORT).show();
			return;
		}

		boolean weekchecked = false;
		for (int i = 0; i < selected_weeks.length; ++ i) {
			if (selected_weeks[i] > 0) {
				weekchecked = true;
				break;
			}
		}

		// Inputs stay locked while the request is pending; resetInputs reverses every step here.
		submitButton.setText(app.getString(R.string.course_submitting));
		nameInput.setEnabled(false);
		teacherInput.setEnabled(false);
		locationInput.setEnabled(false);
		weeklySpinner.setEnabled(false);
		sectionSpinnerFrom.setEnabled(false);
		sectionSpinnerTo.setEnabled(false);
		weeksLayout1To5.setEnabled(false);
		weeksLayout6To10.setEnabled(false);
		weeksLayout11To15.setEnabled(false);
		weeksLayout16To20.setEnabled(false);
		submitButton.setEnabled(false);

		GongGongApi api = new GongGongApi(this);
		try {
			// The user's own course map is read fresh and rebuilt, and the whole map is what gets
			// sent.
			String course = app.settings.getUserInfoPayload().getJSONObject("data").getString("course");
			course = course.equals("") ? "{}" : course;
			CourseItem item = new CourseItem();
			item.courseName = nameInput.getText().toString();
			JSONObject setting = new JSONObject(course);
			item.teacher = teacherInput.getText().toString();
			item.location = locationInput.getText().toString();
			ArrayList<Integer> weeks = new ArrayList<>();
			// Slots are turned back into ascending week numbers: slots 0 and 4 give weeks [1, 5].
			for (int i = 0; i < selected_weeks.length; ++ i) if (selected_weeks[i] > 0) weeks.add(i + 1);
			item.weeks = new int[weeks.size()];
			for (int i = 0; i < weeks.size(); ++ i) item.weeks[i] = weeks.get(i).intValue();
			item.scheduleId = itemId;
			// New courses carry an empty course code; modify mode overwrites it with courseId just
			// below.
			item.courseCode = "";
			item.sectionStart = sectionSpinnerFrom.getSelectedItemPosition() + 1;
			item.sectionEnd = sectionSpinnerTo.getSelectedItemPosition() + 1;
            // Modify: every weekday array is rebuilt without the old entry, then the new item is
            // added to the selected weekday only. Moving a course from Monday to Friday therefore
            // removes it from "1" and adds it to "5".
            if (originalId > -2) {
                item.courseCode = this.courseId;
                for (int i = 1; i < 8; ++ i) {
                    if (setting.has(String.valueOf(i))) {
                        JSONArray cs = setting.getJSONArray(String.valueOf(i));
                        JSONArray ncs = new JSONArray();
                        for (int j = 0; j < cs.length(); ++ j) {
                            JSONObject c = cs.getJSONObject(j);
                            // drop the entry that is being replaced
                            if ((c.has("id") && c.getInt("id") == itemId && itemId > -1) ||
                                    (c.has("id") && c.getInt("id") == itemId && AppUtils.courseKey(c, i).equals(courseId)) ||
                                    (c.has("course_id") && c.getString("course_id").equals(courseId)) ||
                                    AppUtils.courseKey(c, i).equals(courseId))
                                continue;
                            ncs.put(c);
                        }
                        if (i == weeklySpinner.getSelectedItemPosition() + 1) {
                            ncs.put(item.toJson());
                        }
                        setting.put(String.valueOf(i), ncs);
                    } else {
                        // A missing weekday key is created only for the selected day.
                        if (i == weeklySpinner.getSelectedItemPosition() + 1) {
                            JSONArray cs = new JSONArray();
                            cs.put(item.toJson());
                            setting.put(String.valueOf(i), cs);
                        }
                    }
                }
            } else {
                // Add: the item is appended to the selected weekday's array and every other day is
                // left as it is.
                for (int i = 1; i < 8; ++ i) {
                    if (setting.has(String.valueOf(i))) {
                        JSONArray cs = setting.getJSONArray(String.valueOf(i));
                        if (i == weeklySpinner.getSelectedItemPosition() + 1) {
                            cs.put(item.toJson());
                            setting.put(String.valueOf(i), cs);
                        }
                    } else {
                        if (i == weeklySpinner.getSelectedItemPosition() + 1) {
                            JSONArray cs = new JSONArray();
                            cs.put(item.toJson());
                            setting.put(String.valueOf(i), cs);
                        }
                    }
                }
            }
			final String settingStr = setting.toString();
			// Shared flag: the callback that runs first shows its toast and clears the flag, so
			// any later callback shows no toast.
			app.animated = true;
			api.setSubscribe(settingStr, new ResponseHandler() {
				@Override
				public void onFailure(int status, int statusCode, final String msg) {
					// The handler may be called off the main thread, and Android views may only be
					// touched on the UI thread.
					Modify.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (app.animated) Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
							app.animated = false;
							// On failure the server message is shown and the form is unlocked so
							// the user can retry.
							resetInputs();
						}
					});
				}

				@Override
				public void onSuccess(JSONObject response) {
					Modify.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The success text follows originalId, since itemId no longer shows
							// whether this was an add.
							if (app.animated) Toast.makeText(getBaseContext(), originalId > -2 ? app.getString(R.string.success_modify) : app.getString(R.string.success_add), Toast.LENGTH_SHORT).show();
							app.animated = false;
							onBackPressed();
						}
					});
				}
			}, 1);


		} catch (JSONException e) {
			// A JSON error while building the map sends nothing and unlocks the form.
			e.printStackTrace();
			resetInputs();
			return;
		}
	}

	private void resetInputs() {
		// The button label is restored by mode using originalId, matching the label set in
		// initViews.
		submitButton.setText(originalId > -2 ? app.getString(R.string.course_modify) : app.getString(R.string.course_add));
		nameInput.setEnabled(true);
		teacherInput.setEnabled(true);
		locationInput.setEnabled(true);
		weeklySpinner.setEnabled(true);
		sectionSpinnerFrom.setEnabled(true);
		sectionSpinnerTo.setEnabled(true);
		weeksLayout1To5.setEnabled(true);
		weeksLayout6To10.setEnabled(true);
		weeksLayout11To15.setEnabled(true);
		weeksLayout16To20.setEnabled(true);
		submitButton.setEnabled(true);
	}
}
