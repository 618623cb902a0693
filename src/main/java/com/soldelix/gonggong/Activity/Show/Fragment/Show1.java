/*
 * Inflates the first intro page's layout and keeps a reference to the app's GongGong instance; it
 * has no behaviour of its own beyond supplying that view to the pager.
 */
package com.soldelix.gonggong.Activity.Show.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;

public class Show1 extends Fragment {
    private GongGong app;
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the hosting activity's Application is a GongGong; any other type throws
        // ClassCastException here.
        app = (GongGong) getActivity().getApplication();
        // attachToRoot is false because the pager adds the returned view to its container itself.
        rootView = inflater.inflate(R.layout.fragment_show_show1, container, false);
        return rootView;
    }
}
