/*
 * Hosts the library screens in a pager. A signed-in user gets two pages, Me and then Lookup, with
 * the page indicator shown; otherwise only Lookup is added and the indicator is hidden. Both the
 * on-screen back button and system back finish the activity.
 */
package com.soldelix.gonggong.Activity.Library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.soldelix.gonggong.Activity.Library.Fragment.Lookup;
import com.soldelix.gonggong.Activity.Library.Fragment.Me;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.GongGongFragmentActivity;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.Theme.ThemeTouch;
import com.soldelix.gonggong.Widget.FragmentPager;
import com.soldelix.gonggong.Widget.FragmentPagerIndicator;

import java.util.ArrayList;

public class Main extends GongGongFragmentActivity implements View.OnClickListener{
    private GongGong app;
    private FragmentPager viewPager;
    private FragmentPagerIndicator pagerIndicator;
    private int currentItem = 0;
    private ArrayList<Fragment> fragments=new ArrayList<Fragment>();

    private Button backButton;

    private void initViews() {
        viewPager = (FragmentPager) findViewById(R.id.library_viewpager);
        pagerIndicator = (FragmentPagerIndicator) findViewById(R.id.library_slidingPageIndicator);

        // Login is checked only once, at creation, so signing in or out while the activity is open
        // does not change the pages.
        if (app.settings.isLoggedIn()) {
            fragments.add(new Me());
            fragments.add(new Lookup());
        } else {
            currentItem = 0;
            fragments.add(new Lookup());
            pagerIndicator.setVisibility(View.GONE);
        }
        viewPager.setupWithActivity(this, pagerIndicator, fragments);
        viewPager.setCurrentItem(currentItem);

        backButton = (Button) findViewById(R.id.library_back);
        backButton.setOnTouchListener(ThemeTouch.getTouchListener());
        backButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back always closes the whole activity instead of stepping between pages.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.library_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app must be set before initViews, which reads app.settings.
        app = (GongGong) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        initViews();
   }


    @Override
    protected void onDestroy() {
        // The pager, indicator and fragment list are dropped on destroy, so the activity keeps no
        // references to them.
        viewPager = null;
        pagerIndicator = null;
        fragments.clear();
        fragments = null;
        super.onDestroy();
    }

}
