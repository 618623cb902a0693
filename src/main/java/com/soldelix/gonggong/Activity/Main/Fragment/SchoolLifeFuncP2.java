/*
 * Builds the second page of the grid and opens a plain activity for each of its five tiles, using
 * the hosting activity as the context. None of these tiles has a login check or a request code, so
 * no result comes back to this fragment or its parent.
 */
package com.soldelix.gonggong.Activity.Main.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.gonggong.Activity.ElectiveGuide;
import com.soldelix.gonggong.Activity.MovieGuide;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;

/**
 * Second page of SchoolLife's function grid: the guides, documents and radio, which return
 * nothing SchoolLife redraws.
 */
public class SchoolLifeFuncP2 extends GongGongFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_schoollife_func_p2, container, false);
        rootView.findViewById(R.id.main_func_elective).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_movie).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_doc).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_guide).setOnClickListener(this);
        rootView.findViewById(R.id.main_func_radio).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // An id outside the five matches no case, and nothing is started.
        switch (v.getId()) {
            case R.id.main_func_elective:
                // getActivity() is an Activity, so AppUtils.startActivity adds no
                // FLAG_ACTIVITY_NEW_TASK and the screen opens in the current task.
                AppUtils.startActivity(getActivity(), ElectiveGuide.class);
                break;
            case R.id.main_func_movie:
                AppUtils.startActivity(getActivity(), MovieGuide.class);
                break;
            case R.id.main_func_doc:
                AppUtils.startActivity(getActivity(), com.soldelix.gonggong.Activity.Doc.Main.class);
                break;
            case R.id.main_func_guide:
                AppUtils.startActivity(getActivity(), com.soldelix.gonggong.Activity.Guide.Main.class);
                break;
            case R.id.main_func_radio:
                AppUtils.startActivity(getActivity(), com.soldelix.gonggong.Activity.Radio.Main.class);
                break;
        }
    }
}
