/*
 * Builds the first page of the school-life function grid and turns each tile tap into an activity
 * started for a result through the parent fragment, so the result reaches that parent's
 * onActivityResult and not this one. onCreateView stores the application object that onClick later
 * reads for the login check. The library tile opens at once. The other four tiles show a toast and
 * start nothing when no user is logged in.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.soldelix.gonggong.Activity.ConsumeReport;
import com.soldelix.gonggong.Activity.GradeReport;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;

/**
 * First page of SchoolLife's function grid. Its screens are started through SchoolLife (the
 * parent fragment) with the request codes SchoolLife.onActivityResult redraws on; the badges
 * main_func_pop_* are set by SchoolLife's update*Badge methods.
 */
public class SchoolLifeFuncP1 extends GongGongFragment implements View.OnClickListener {
    private GongGong app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onClick reads app.settings. Clicks can only come from views
        // inflated below, so this assignment has run before any of them.
        app = (GongGong) getContext().getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_main_schoollife_func_p1, container, false);
        rootView.findViewById(R.id.main_func_course).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_grade).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_library).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_consume).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_timer).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each tile case sets target and requestCode together, and default returns, so both are
        // assigned whenever the code below reads them.
        Class target;
        int requestCode;
        switch (v.getId()) {
            // The library opens without a login check, as SchoolLife's library item does.
            case R.id.main_func_library:
                // Returns before the login check. Results go to the parent fragment, which
                // receives request code 23.
                AppUtils.startActivityForResult(getParentFragment(), com.soldelix.gonggong.Activity.Library.Main.class, 23);
                return;
            case R.id.main_func_course:
                target = com.soldelix.gonggong.Activity.Course.Main.class;
                requestCode = 9;
                break;
            case R.id.main_func_grade:
                target = GradeReport.class;
                requestCode = 21;
                break;
            case R.id.main_func_consume:
                target = ConsumeReport.class;
                requestCode = 13;
                break;
            case R.id.main_func_timer:
                target = com.soldelix.gonggong.Activity.Timer.Main.class;
                requestCode = 36;
                break;
            // An id not listed here returns without starting anything or showing the toast.
            default:
                return;
        }
        // The check sits after the switch, so one check covers the course, grade, consume and
        // timer tiles. Logged out, the user sees R.string.schoollife_afterlogin and no activity
        // starts.
        if (!app.settings.isLoggedIn()) {
            Toast.makeText(getContext(), app.getString(R.string.schoollife_afterlogin), Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.startActivityForResult(getParentFragment(), target, requestCode);
    }
}
