/*
 * Form for adding or editing one user timer, opened by the timer list with an id extra in which -1
 * means add. initViews reads the stored user timer list and either fills the fields (edit) or
 * picks the next free id (add). submit checks the input, rebuilds the full list with the change
 * and sends it through setSubscribe, then closes on success. Tapping the date or time field opens
 * a picker prefilled from the current text, and onDateSet and onTimeSet write the chosen values
 * back in padded form.
 */
package com.soldelix.gonggong.Activity.Timer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.api.GongGongApi;
import com.soldelix.gonggong.api.ResponseHandler;
import com.soldelix.gonggong.model.TimerItem;
import com.soldelix.gonggong.model.TimerListBuilder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modify extends GongGongActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private GongGong app;
    /**
     * Id of the timer being edited; in add mode initViews replaces it with the new id.
     */
    private int timerId;
    /**
     * The id from the intent, kept unchanged so submit and restoreSubmitState can tell add (-1)
     * from edit.
     */
    private int originalId;

    private EditText nameInput;
    private EditText timeInput;
    private EditText timeDetailInput;
    private EditText locationInput;
    private EditText otherInput;

    private View backButton;
    private Button submitButton;

    /**
     * User timers only, loaded in initViews and reused by submit to rebuild the whole list.
     */
    private ArrayList<TimerItem> timers = new ArrayList<TimerItem>();

    /**
     * Must run after onCreate reads timerId, because it chooses edit or add mode from that value.
     */
    private void initViews(){
        nameInput = (EditText)findViewById(R.id.timer_modify_name);
        timeInput = (EditText)findViewById(R.id.timer_modify_time);
        otherInput = (EditText)findViewById(R.id.timer_modify_other);
        locationInput = (EditText)findViewById(R.id.timer_modify_location);

        timeInput.setOnClickListener(this);

        timeDetailInput = (EditText)findViewById(R.id.timer_modify_time_detail);
        timeDetailInput.setOnClickListener(this);


        submitButton = (Button)findViewById(R.id.timer_modify_button);
        submitButton.setOnClickListener(this);


        JSONObject userinfo = app.settings.getUserInfoPayload();
        JSONArray items = new JSONArray();
        // On a JSON error, items stays empty, so edit mode finds no match and add mode starts at
        // id 1.
        try {
            String timerInfo = userinfo.getJSONObject("data").getString("timer");
            timerInfo = timerInfo.isEmpty()?"[]":timerInfo;
            items = new JSONArray(timerInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passes no official or exam arrays, so only the user's own timers are edited and sent
        // back.
        timers = new TimerListBuilder(items,null,null).getItems();

        if(timerId > -1){
            ((TextView)findViewById(R.id.timer_modify_title)).setText(app.getString(R.string.timer_title_modify));
            submitButton.setText(app.getString(R.string.timer_modify));
            // Fills the form from the first entry with the matching id; if there is no match, the
            // fields stay empty.
            for(int i=0;i<timers.size();i++) {
                TimerItem item = timers.get(i);
                if(item.id != timerId){
                    continue;
                }
                else {
                    nameInput.setText(item.name);
                    timeInput.setText(item.startDate);
                    timeDetailInput.setText(item.startTime);
                    locationInput.setText(item.location);
                    otherInput.setText(item.other);
                    break;
                }
            }
        }
        else {
            timerId = 1;
            // New timers take the next id after the largest existing one
            int maxId = 0;
            // Existing ids 1, 4 and 2 give maxId 4 and a new id of 5; an empty list gives 1.
            for(int i=0;i<timers.size();i++) {
                TimerItem item = timers.get(i);
                if(item.id > maxId)
                    maxId = item.id;
            }
            timerId = maxId + 1;
            ((TextView)findViewById(R.id.timer_modify_title)).setText(app.getString(R.string.timer_title_add));
            submitButton.setText(app.getString(R.string.timer_add));
        }

        backButton = findViewById(R.id.timer_modify_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);


    }

    /**
     * Requires a name and a date; the time, location and other fields may be blank. The inputs and
     * the button are disabled while the request runs, so a second tap cannot send twice, and a
     * failure enables them again.
     */
    private void submit(){
        if(nameInput.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), app.getString(R.string.timer_alert_name), Toast.LENGTH_SHORT).show();
            return;
        }
        else if(timeInput.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(), app.getString(R.string.timer_alert_time), Toast.LENGTH_SHORT).show();
            return;
        }

        submitButton.setText(app.getString(R.string.timer_submitting));
        nameInput.setEnabled(false);
        timeInput.setEnabled(false);
        timeDetailInput.setEnabled(false);
        locationInput.setEnabled(false);
        submitButton.setEnabled(false);

        GongGongApi api = new GongGongApi(this);

        JSONArray data = new JSONArray();

        // Edit mode rewrites the matching entry in place and serializes every entry in its
        // original order; add mode serializes the existing entries and appends the new timer last.
        // In both cases the full list is sent, not just the change.
        if(originalId > -1) {
            for(int i=0;i<timers.size();i++) {
                TimerItem item = timers.get(i);
                if(item.id == timerId) {
                    item.name = nameInput.getText().toString();
                    item.startDate = timeInput.getText().toString();
                    item.startTime = timeDetailInput.getText().toString();
                    item.location = locationInput.getText().toString();
                    item.other = otherInput.getText().toString();
                }
                data.put(item.toJson());
            }
        }
        else {
            for(int i=0;i<timers.size();i++) {
                data.put(timers.get(i).toJson());
            }
            TimerItem item = new TimerItem();
            item.id = timerId;
            item.name = nameInput.getText().toString();
            item.startDate = timeInput.getText().toString();
            item.startTime = timeDetailInput.getText().toString();
            item.location = locationInput.getText().toString();
            item.other = otherInput.getText().toString();
            data.put(item.toJson());
        }

        app.animated = true;
        // Both callbacks switch to the UI thread before touching views; on success a toast shows
        // only while app.animated is set, and then the form closes.
        api.setSubscribe(data.toString(), new ResponseHandler() {
            @Override
            public void onFailure(int unique, int key, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restoreSubmitState();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (app.animated) {
                            Toast.makeText(getBaseContext(), app.getString(R.string.success_submit), Toast.LENGTH_SHORT).show();
                        }
                        onBackPressed();
                    }
                });
            }
        },2);
    }

    /**
     * Undoes the submitting state and restores the button label that matches add or edit mode.
     */
    private void restoreSubmitState(){
        submitButton.setText(originalId > -1 ? app.getString(R.string.timer_modify) : app.getString(R.string.timer_add));
        nameInput.setEnabled(true);
        timeInput.setEnabled(true);
        timeDetailInput.setEnabled(true);
        locationInput.setEnabled(true);
        submitButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.timer_modify_back:
                onBackPressed();
                break;
            case R.id.timer_modify_button:
                submit();
                break;
            // Prefills the picker from the field's yyyy-MM-dd text; an empty or unparsable value
            // falls back to today.
            case R.id.timer_modify_time:
            {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(df.parse(timeInput.getText().toString()));
                    DatePickerDialog date = DatePickerDialog.newInstance(this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    date.show(getFragmentManager(),"选择日期");
                } catch (ParseException e) {
                    e.printStackTrace();
                    calendar = Calendar.getInstance();
                    DatePickerDialog date = DatePickerDialog.newInstance(this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    date.show(getFragmentManager(),"选择日期");
                }

            }
            break;
            // Parses the date and time together, so a blank or unparsable date or time makes the
            // picker start at the current hour and minute.
            case R.id.timer_modify_time_detail:
            {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(df.parse(timeInput.getText().toString() + " " + timeDetailInput.getText().toString()));
                    TimePickerDialog time = TimePickerDialog.newInstance(this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), true);
                    time.show(getFragmentManager(),"选择时间");
                } catch (ParseException e) {
                    e.printStackTrace();
                    calendar = Calendar.getInstance();
                    TimePickerDialog time = TimePickerDialog.newInstance(this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), true);
                    time.show(getFragmentManager(),"选择时间");
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_modify);

        Bundle bundle = getIntent().getExtras();
        // Both ids start equal here; only timerId can change later, in add mode.
        timerId = bundle.getInt("id");
        originalId = timerId;

        initViews();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        String m = String.valueOf(month + 1);
        m = (m.length() < 2) ? "0"+m : m;
        String d = String.valueOf(day);
        d = (d.length() < 2) ? "0"+d : d;
        timeInput.setText(String.valueOf(year)
                + "-" + m
                + "-" + d
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute,int second) {
        String h = String.valueOf(hour);
        String m = String.valueOf(minute);
        m = (m.length() < 2) ? "0"+m : m;
        String s = String.valueOf(second);
        s = (s.length() < 2) ? "0"+s : s;
        timeDetailInput.setText( h
                + ":" + m
                + ":" + s
        );
    }
}
