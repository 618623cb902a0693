/*
 * Supplies the last intro page, whose entry button leaves the intro. It opens the app's Main
 * screen from the Activity.Main package, not the pager activity of the same name, and finishes the
 * host. The view is inflated in onCreateView, and the click listener is wired afterwards in
 * onActivityCreated.
 */
package com.soldelix.gonggong.Activity.Show.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.gonggong.Activity.Main.Main;
import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;

public class Show3 extends Fragment {
    private GongGong app;
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so rootView is already inflated and
        // show_entry can be looked up here.
        rootView.findViewById(R.id.show_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new screen is started first, then the host is finished so the intro cannot
                // be returned to with back.
                AppUtils.startActivity(getContext(), Main.class);
                // getActivity() returns null once the fragment is detached, so finish is only
                // called while a host still exists.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (GongGong) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.fragment_show_show3, container, false);
        return rootView;
    }
}
