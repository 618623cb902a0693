/*
 * Hosts the radio home screen: a pager of Season, List, Author and, for logged-in users, Likes
 * tabs, under a header with back, download, settings and search actions. onCreateView inflates the
 * layout, and onActivityCreated sets the status bar color and builds the tabs and header actions.
 * From KitKat on, the status bar is made translucent and the header is pushed down by its height;
 * onHiddenChanged restores or clears that state as the fragment is shown or hidden.
 */
package com.soldelix.gonggong.Activity.Radio.Fragment.Main;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.Activity.Radio.Download;
import com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.Author;
import com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.Likes;
import com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.List;
import com.soldelix.gonggong.Activity.Radio.Fragment.Main.Fragment.Season;
import com.soldelix.gonggong.Activity.Radio.Search;
import com.soldelix.gonggong.Activity.Radio.Setting;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragment;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.FragmentPager;
import com.soldelix.gonggong.Widget.FragmentPagerIndicator;

import java.util.ArrayList;

public class Main extends GongGongFragment {

    private GongGong application;

    private View rootView;

    private View backView;

    /**
     * Filled in initViews after a clear, so a second run does not keep old tabs; set to null in
     * onDestroy.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    private FragmentPager pager;
    private FragmentPagerIndicator indicator;


    private void initViews() {
        fragments.clear();

        pager = (FragmentPager) rootView.findViewById(R.id.radio_viewpager);
        indicator = (FragmentPagerIndicator) rootView.findViewById(R.id.radio_slidingPageIndicator);

        // 放几个Fragment分别对应不同分类
        fragments.add(new Season());
        fragments.add(new List());
        fragments.add(new Author());
        // The indicator needs a child at index 3 for the likes tab. When logged out, no Likes
        // fragment is made and that child is removed, so tabs and indicator entries stay paired:
        // four of each when logged in, three when logged out.
        if (application.settings.isLoggedIn()) {
            fragments.add(new Likes());
        }else{
            indicator.removeViewAt(3);
        }

        // Runs only after the fragment list is final, so the pager and indicator see the right tab
        // count.
        pager.setupWithFragment(this, indicator, fragments);


        // 顶部操作
        backView = rootView.findViewById(R.id.radio_back);
        backView.setOnTouchListener(ThemeTouch.getTouchListener());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Each header button gets the shared touch feedback listener along with its click handler.
        rootView.findViewById(R.id.radio_download).setOnTouchListener(ThemeTouch.getTouchListener());
        rootView.findViewById(R.id.radio_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(),Download.class);
            }
        });
        rootView.findViewById(R.id.radio_setting).setOnTouchListener(ThemeTouch.getTouchListener());
        rootView.findViewById(R.id.radio_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(),Setting.class);
            }
        });
        rootView.findViewById(R.id.radio_search).setOnTouchListener(ThemeTouch.getTouchListener());
        rootView.findViewById(R.id.radio_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(getActivity(),Search.class);
            }
        });
        adjustHeaderMargin();
    }

    /**
     * FLAG_TRANSLUCENT_STATUS lets content draw under the status bar, so the header's top margin
     * is set to the status bar height to keep it below. The margin is set, not added, so calls
     * from onHiddenChanged do not push the header further down; before KitKat nothing changes.
     */
    private void adjustHeaderMargin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout header = (LinearLayout)rootView.findViewById(R.id.activity_header);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) header.getLayoutParams();
            p.setMargins(p.leftMargin, AppUtils.getStatusBarHeight(getContext()), p.rightMargin, p.bottomMargin);
            header.setLayoutParams(p);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.setStatusBarColor(getActivity(),R.color.colorGongGongRadioDark);
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        application = (GongGong)getActivity().getApplication();
        rootView = inflater.inflate(R.layout.fragment_radio, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        fragments.clear();
        fragments = null;

        super.onDestroy();
    }

    /**
     * The window flag and status bar color belong to the activity, so they are applied again when
     * this fragment is shown, and the flag is cleared when it is hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            AppUtils.setStatusBarColor(getActivity(),R.color.colorGongGongRadioDark);
            adjustHeaderMargin();
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
