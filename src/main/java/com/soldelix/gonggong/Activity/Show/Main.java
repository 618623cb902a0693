/*
 * Shows a full-screen intro of three swipeable pages with a row of indicator dots. The indicator
 * children in show_indicator map by position to the pager pages: tapping a dot jumps to its page,
 * and each page change repaints the dots. The back key is swallowed, so the entry button on the
 * last page is the way out. onCreate sets the window flags, inflates the layout, then builds the
 * pager in initViews.
 */
package com.soldelix.gonggong.Activity.Show;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.soldelix.gonggong.Activity.Show.Fragment.Show1;
import com.soldelix.gonggong.Activity.Show.Fragment.Show2;
import com.soldelix.gonggong.Activity.Show.Fragment.Show3;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;

import java.util.ArrayList;

public class Main extends FragmentActivity {
    private GongGong app;

    private LinearLayout indicatorLayout;

    /**
     * Paints the child at index with the selected drawable and every other child with the banner
     * drawable; an index outside the child range leaves all dots unselected.
     */
    private void selectIndicator(int index) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            View view = indicatorLayout.getChildAt(i);
            view.setBackground(i == index ? app.getResources().getDrawable(R.drawable.bk_show_pop_selected) : app.getResources().getDrawable(R.drawable.bk_banner_pop));
        }
    }

    private ViewPager viewPager = null;
    private int currentIndex = 0;

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.show_viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.show_indicator);
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            View view = indicatorLayout.getChildAt(i);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int which;
                    // Linear search for the tapped dot's position among the indicator children;
                    // the loop body is empty and the index itself is the result, e.g. tapping the
                    // third child yields which = 2 and page 2.
                    for (which = 0; which < indicatorLayout.getChildCount() && !view.equals(indicatorLayout.getChildAt(which)); which++) {
                    }
                    viewPager.setCurrentItem(which);
                }
            });
        }
        currentIndex = 0;
        // The fragments list is created at its declaration, so it is non-null here; the order of
        // these adds is the page order the dots map onto.
        fragments.add(new Show1());
        fragments.add(new Show2());
        fragments.add(new Show3());
        FragmentManager manager = getSupportFragmentManager();
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(manager) {
            @Override
            public int getCount() {
                return fragments.size();
            }
            // Left empty so pages scrolled out of the pager's range are not removed, and each
            // fragment keeps its view.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
            @Override
            public Fragment getItem(int position) {
                // Returns the pre-built instances, so each page is always the same fragment
                // object.
                return fragments.get(position);
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with both swipes and dot taps, since both change the
                // selected page.
                selectIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(currentIndex);
    }

    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (GongGong) getApplication();
        // The full-screen flag is set before setContentView so the window is laid out without the
        // status bar from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
