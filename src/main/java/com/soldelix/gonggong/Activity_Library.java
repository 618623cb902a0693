/*
 * Shows a swipeable library screen. initViews fills a fragment list according to login state and
 * backs the ViewPager with an adapter that reads positions and count from that list. It also links
 * the pager and the sliding page indicator both ways: tapping an indicator child jumps to its
 * page, and pager scroll callbacks move the indicator. The GongGong application object is fetched
 * in onCreate before initViews reads its storage. onResume records this activity's simple name in
 * app.currentActivity, and onDestroy drops the view references and clears the fragment list.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class Activity_Library extends BaseActivity2
{
    private GongGong app;
    private ImageView backButton;
    private int selectedPage=0;
    /**
     * Pages shown by the pager, in order; the adapter's position lookup and count both come
     * straight from this list.
     */
    private ArrayList<android.support.v4.b.m> fragments=new ArrayList<>();
    private ViewPager viewPager;
    private Widget_SlidingPageIndicator pageIndicator;

    private void initViews(){
        viewPager=(ViewPager) findViewById(R.id.library_viewpager);

        pageIndicator=(Widget_SlidingPageIndicator) findViewById(R.id.library_slidingPageIndicator);
        // Indicator child i maps to pager page i, so the children must be laid out in the same
        // order as the fragments added below.
        for(int i=0;i<pageIndicator.getChildCount();i++){
            View view=pageIndicator.getChildAt(i);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPage;
                    // Linear search for the tapped child's index; if v matches no child,
                    // currentPage ends at the child count.
                    for(currentPage=0;currentPage<pageIndicator.getChildCount()&& !v.equals(pageIndicator.getChildAt(currentPage));currentPage++){
                    }
                    viewPager.setCurrentItem(currentPage);
                }
            });
        }

        // Logged-in users get two pages (books, then periodicals); guests get only the periodical
        // page, and the indicator is hidden because there is nothing to switch between.
        if(app.storage.isLoggedIn()) {
            fragments.add(new LibraryBooksFragment());
            fragments.add(new LibraryPeriodicalFragment());
        }else{
            selectedPage=0;
            fragments.add(new LibraryPeriodicalFragment());
            pageIndicator.setVisibility(View.GONE);
        }

        android.support.v4.b.r manager=f();
        android.support.v4.b.v adapter = new android.support.v4.b.v(manager) {
            /**
             * Return the Fragment associated with a specified position.
             */
            @Override
            public android.support.v4.b.m a(int position) {
                return fragments.get(position);
            }

            @Override
            public void a(ViewGroup container, int position, Object object) {
                return;
            }

            /**
             * Return the number of views available.
             */
            @Override
            public int b() {
                return fragments.size();
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int i, float v, int i2) {
                // Passes the listener's first two arguments, the page index and the float offset,
                // to setIndicatorPosition.
                pageIndicator.setIndicatorPosition(i,v);
            }

            @Override
            public void a(int i) {

            }

            @Override
            public void b(int i) {

            }
        });
        // selectedPage is 0 on both branches, so the pager always opens on its first page.
        viewPager.setCurrentItem(selectedPage);

        backButton=(ImageView) findViewById(R.id.library_back);
        backButton.setOnTouchListener(TouchEffect.getListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Finishes directly; the back button above routes here as well.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app must be set before initViews, which reads app.storage.
        app=(GongGong) getApplication();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        initViews();
    }

    @Override
    protected void onDestroy() {
        backButton=null;
        viewPager=null;
        pageIndicator=null;

        fragments.clear();
        fragments=null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Activity_Load's finishLoading and banner callback compare app.currentActivity with their
        // own name, so setting it here makes them stand down once this screen is in front.
        app.currentActivity=getClass().getSimpleName();
        super.onResume();
    }
}
