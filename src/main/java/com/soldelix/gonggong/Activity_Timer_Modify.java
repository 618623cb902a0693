/*
 * Adds a new timer or edits an existing one, with the mode chosen by the "id" extra. A value above
 * -1 loads that timer's fields from the user info held by app.dataStore; any other value picks the
 * next free id. The date and time fields open picker dialogs, and their callbacks write formatted
 * text back into the fields. Submitting checks the name and date, locks the form, rebuilds the
 * whole timer JSON array with the new or changed entry and uploads it through ApiClient; success
 * closes the screen and failure calls restoreSubmitState to unlock it. originalTimerId keeps the
 * incoming id because initViews overwrites timerId in add mode.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Timer_Modify extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private GongGong app;
    /**
     * Id of the timer being edited; in add mode initViews replaces it with one more than the
     * highest stored id, and submitTimer writes it into the new entry.
     */
    private int timerId;
    /**
     * Id as passed in the intent and not changed after onCreate; submitTimer and
     * restoreSubmitState test it to tell edit mode (above -1) from add mode.
     */
    private int originalTimerId;
    private EditText nameInput;
    private EditText timeInput;
    private EditText timeDetailInput;
    private EditText locationInput;
    private EditText otherInput;

    private ImageView backButton;
    private Button submitButton;

    /**
     * Looks up the form views, wires their click handlers and fills the form, so it must run after
     * setContentView and after timerId has been read.
     */
    private void initViews() {
        nameInput = (EditText) findViewById(R.id.timer_modify_name);

        timeInput = (EditText) findViewById(R.id.timer_modify_time);
        otherInput = (EditText) findViewById(R.id.timer_modify_other);
        locationInput = (EditText) findViewById(R.id.timer_modify_location);
        timeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored date text is parsed as yyyy-MM-dd so the picker opens on that day; an
                // empty or malformed field throws ParseException and the catch opens it on today
                // instead.
                SimpleDateFormat yy_mm_dd = new SimpleDateFormat("yyyy-MM-dd");
                Calendar thisTime = Calendar.getInstance();

                try {
                    thisTime.setTime(yy_mm_dd.parse(timeInput.getText().toString()));
                    // Calendar months are zero-based and the picker takes them that way; onDateSet
                    // adds one back when formatting.
                    DatePickerDialog dialog = DatePickerDialog.newInstance(Activity_Timer_Modify.this,thisTime.get(Calendar.YEAR),thisTime.get(Calendar.MONTH),thisTime.get(Calendar.DAY_OF_MONTH));
                    dialog.show(getFragmentManager(),"选择日期");

                } catch (ParseException e) {
                    e.printStackTrace();
                    Calendar thisTime2 = Calendar.getInstance();
                    DatePickerDialog dialog2 = DatePickerDialog.newInstance(Activity_Timer_Modify.this,thisTime2.get(Calendar.YEAR),thisTime2.get(Calendar.MONTH),thisTime2.get(Calendar.DAY_OF_MONTH));
                    dialog2.show(getFragmentManager(),"选择日期");
                }
            }
        });

        timeDetailInput = (EditText) findViewById(R.id.timer_modify_time_detail);
        timeDetailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDateFormat yy_mm_dd = new SimpleDateFormat("HH:mm:ss");
                Calendar thisTime = Calendar.getInstance();
                try {
                    // The time field is parsed with a time pattern. When parsing fails, the
                    // catch opens the picker on the current hour and minute.
                    thisTime.setTime(yy_mm_dd.parse(timeDetailInput.getText().toString()));
                    TimePickerDialog.newInstance(Activity_Timer_Modify.this, thisTime.get(Calendar.HOUR_OF_DAY), thisTime.get(Calendar.MINUTE),true)
                            .show(getFragmentManager(),"选择时间");

                }catch(ParseException e){
                    e.printStackTrace();
                    Calendar thisTime2 = Calendar.getInstance();
                    TimePickerDialog.newInstance(Activity_Timer_Modify.this, thisTime2.get(Calendar.HOUR_OF_DAY), thisTime2.get(Calendar.MINUTE),true)
                            .show(getFragmentManager(),"选择时间");
                }
            }
        });

        submitButton = (Button) findViewById(R.id.timer_modify_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the name and date are required; the time, location and other fields may be
                // left empty and are sent as empty strings.
                if (nameInput.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.timer_alert_name), Toast.LENGTH_SHORT).show();
                } else if (timeInput.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), app.getString(R.string.timer_alert_time), Toast.LENGTH_SHORT).show();
                } else {
                    // Locks the name and date fields and the button while the upload runs so it
                    // cannot be pressed again; restoreSubmitState undoes exactly these three
                    // changes on failure.
                    submitButton.setText(app.getString(R.string.timer_submitting));
                    nameInput.setEnabled(false);
                    timeInput.setEnabled(false);
                    submitButton.setEnabled(false);
                    submitTimer();
                }
            }
        });

        // Edit mode finds the entry whose id equals timerId and copies its fields into the form;
        // start_time, location and other are optional keys and are set only when present.
        if (timerId > -1) {
            ((TextView) findViewById(R.id.timer_modify_title)).setText(app.getString(R.string.timer_title_modify));
            submitButton.setText(app.getString(R.string.timer_modify));

            try {
                JSONObject userInfo;
                userInfo = app.dataStore.getUserInfo().getJSONObject("data");

                // The timer list is stored as a JSON array encoded inside a string field, so it is
                // parsed a second time here.
                JSONArray timers = new JSONArray(userInfo.getString("timer"));
                for (int index = 0; index < timers.length(); index++) {
                    if (timers.getJSONObject(index).getInt("id") == timerId) {
                        nameInput.setText(timers.getJSONObject(index).getString("name"));
                        timeInput.setText(timers.getJSONObject(index).getString("start_date"));
                        if (timers.getJSONObject(index).has("start_time"))
                            timeDetailInput.setText(timers.getJSONObject(index).getString("start_time"));
                        if (timers.getJSONObject(index).has("location"))
                            locationInput.setText(timers.getJSONObject(index).getString("location"));
                        if (timers.getJSONObject(index).has("other"))
                            otherInput.setText(timers.getJSONObject(index).getString("other"));
                        break;
                    }
                }

            } catch (JSONException e) {
                // On a JSON error the stack trace is printed and the form stays blank.
                e.printStackTrace();
            }
        } else {
            // In add mode, 1 is the id used if the lookup below throws before timerId is
            // reassigned.
            timerId = 1;
            try {
                JSONObject userInfo;
                // Uses the cached copy of the user info when dataStore reports one, otherwise
                // getUserInfo.
                if (app.dataStore.isCached()) {
                    userInfo = new JSONObject(app.dataStore.readData(R.string.DATA_USERINFO));
                } else {
                    userInfo = app.dataStore.getUserInfo();
                }
                userInfo = userInfo.getJSONObject("data");
                String timerStr = userInfo.getString("timer");
                // An empty timer field means no timers yet, so it is treated as an empty array.
                if (timerStr.equals(""))
                    timerStr = "[]";
                JSONArray timers = new JSONArray(timerStr);
                int MaxId = 0;
                for (int index = 0; index < timers.length(); index++) {
                    if (timers.getJSONObject(index).getInt("id") > MaxId)
                        MaxId = timers.getJSONObject(index).getInt("id");
                }
                // The new id is one above the largest existing id, so stored ids 3 and 7 give 8
                // and no timers gives 1; ids need not be contiguous.
                timerId = MaxId + 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TextView) findViewById(R.id.timer_modify_title)).setText(app.getString(R.string.timer_title_add));
            submitButton.setText(app.getString(R.string.timer_add));
        }

        backButton = (ImageView) findViewById(R.id.timer_modify_back);
        backButton.setOnTouchListener(TouchFeedback.getTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds the complete updated timer list and uploads it as one JSON string, so the upload
     * carries the whole array and not just the changed entry.
     */
    private void submitTimer() {
        ApiClient apiClient = new ApiClient(this);
        try {
            JSONObject userInfo;
            userInfo = app.dataStore.getUserInfo().getJSONObject("data");
            String timerStr = userInfo.getString("timer");
            if (timerStr.equals(""))
                timerStr = "[]";
            JSONArray timers = new JSONArray(timerStr);

            JSONArray newTimers;
            // Edit mode copies every entry in order and replaces the one whose id equals timerId
            // with a fresh object built from the form; if no id matches, the list is uploaded
            // unchanged.
            if (originalTimerId > -1) {
                newTimers = new JSONArray();
                for (int index = 0; index < timers.length(); index++) {
                    JSONObject timerSingle = timers.getJSONObject(index);
                    if (timerSingle.getInt("id") == timerId) {
                        JSONObject timer = new JSONObject();
                        timer.put("name", nameInput.getText().toString());
                        timer.put("id", timerId);
                        timer.put("start_date", timeInput.getText().toString());
                        timer.put("start_time", timeDetailInput.getText().toString());
                        timer.put("location", locationInput.getText().toString());
                        timer.put("other", otherInput.getText().toString());
                        newTimers.put(timer);
                    } else {
                        newTimers.put(timerSingle);
                    }
                }
            } else {
                // Add mode appends the new entry to the parsed array itself, after the existing
                // entries.
                newTimers = timers;
                JSONObject timer = new JSONObject();
                timer.put("name", nameInput.getText().toString());
                timer.put("id", timerId);
                timer.put("start_date", timeInput.getText().toString());
                timer.put("start_time", timeDetailInput.getText().toString());
                timer.put("location", locationInput.getText().toString());
                timer.put("other", otherInput.getText().toString());
                newTimers.put(timer);
            }

            // Both callbacks go through runOnUiThread because they change views, which may only be
            // changed on the main thread.
            apiClient.uploadData(newTimers.toString(), new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The success toast depends on app.toastEnabled, but the screen closes
                            // either way.
                            if (app.toastEnabled)
                                Toast.makeText(getBaseContext(), app.getString(R.string.success_submit), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    });
                }

                @Override
                public void onError(int code, int error, String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No message is shown on error; the form is only unlocked so the user
                            // can retry.
                            restoreSubmitState();
                        }
                    });

                }
            }, 2);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error while building the list never reaches the upload, so the form is
            // unlocked at once.
            restoreSubmitState();

        }


    }

    /**
     * Resets the button label to the add or modify text according to originalTimerId and
     * re-enables the three views locked on submit.
     */
    private void restoreSubmitState() {
        if (originalTimerId > -1)
            submitButton.setText(app.getString(R.string.timer_modify));
        else
            submitButton.setText(app.getString(R.string.timer_add));
        nameInput.setEnabled(true);
        timeInput.setEnabled(true);
        submitButton.setEnabled(true);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        String yearStr = String.valueOf(year);
        String monthStr = String.valueOf(month+1); // 月份从0开始
        // Month and day are zero-padded to two digits so the text matches the yyyy-MM-dd pattern
        // the date field parses; for example, month index 2 and day 5 become 03 and 05.
        if(monthStr.length()<2){
            monthStr = "0"+monthStr;
        }
        String dayStr = String.valueOf(day);
        if(dayStr.length()<2){
            dayStr = "0"+dayStr;
        }
        timeInput.setText(yearStr+"-"+monthStr+"-"+dayStr);
    }


    /**
     * Writes the picked time as hour:minute:second, with minute and second zero-padded and the
     * hour as given, so hour 9, minute 5, second 0 gives 9:05:00.
     */
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute, int second) {
        String hourStr = String.valueOf(hour);
        String minuteStr = String.valueOf(minute);
        if(minuteStr.length()<2){
            minuteStr = "0"+minuteStr;
        }
        String secondStr = String.valueOf(second);
        if(secondStr.length()<2){
            secondStr = "0"+secondStr;
        }
        timeDetailInput.setText(hourStr+":"+minuteStr+":"+secondStr);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_modify);
        // The id extra picks the mode: a value above -1 edits that timer and any other value adds
        // a new one; it is copied into originalTimerId before initViews can overwrite timerId.
        timerId = getIntent().getExtras().getInt("id");
        originalTimerId = timerId;
        initViews();
    }

    @Override
    protected void onResume() {
        // Records this screen's simple class name in app.currentActivity each time it comes to the
        // foreground.
        app.currentActivity = getClass().getSimpleName();
        super.onResume();
    }
}
