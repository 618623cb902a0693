/*
 * Shows a full-screen, three-page swipe screen with a row of indicator views under it. Tapping an
 * indicator moves the pager to the page at the same position, and the pager's page callback
 * repaints the indicators so only the one at the new index uses the selected drawable. Pages are
 * held in one list that backs the adapter, and back presses are ignored. On resume the activity
 * records its simple class name in the shared application object.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class Activity_Show extends FragmentActivity {
    private GongGong app;

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private int currentPage=0;

    private ArrayList<Fragment> fragments=new ArrayList<Fragment>();

    /**
     * Indicators are matched to pages by child position; an index at or beyond the child count
     * leaves every indicator in the unselected drawable.
     */
    private void updateIndicator(int index){
        for(int i=0;i<indicatorLayout.getChildCount();i++){
            View tempView=indicatorLayout.getChildAt(i);
            if(i==index){
                tempView.setBackground(getResources().getDrawable(R.drawable.bk_slidingimageselected_show));
            }else{
                tempView.setBackground(getResources().getDrawable(R.drawable.bk_slidingimage));
            }
        }
    }
    private void initViews(){
        viewPager=(ViewPager)findViewById(R.id.show_viewpager);
        indicatorLayout=(LinearLayout)findViewById(R.id.show_indicator);
        // Only the children the layout already holds get click handlers, so the indicator count
        // comes from the layout, not from the fragment list.
        for(int i=0;i<indicatorLayout.getChildCount();i++){
            View tempView=indicatorLayout.getChildAt(i);
            tempView.setClickable(true);
            tempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jump to the page whose indicator was tapped
                    int i;
                    // Searches the children for the tapped view; if it is not among them, i ends
                    // equal to the child count.
                    for (i = 0; i < indicatorLayout.getChildCount(); i++) {
                        if (view.equals(indicatorLayout.getChildAt(i))) {
                            break;
                        }
                    }
                    viewPager.setCurrentItem(i);
                }
            });
        }
        currentPage=0;

        // List order sets page order: index 0 is the first page shown and also the index handed to
        // updateIndicator when it is selected.
        fragments.add(new ShowPageOne());
        fragments.add(new ShowPageTwo());
        fragments.add(new ShowPageThree());

        FragmentManager fm=getSupportFragmentManager();
        android.support.v4.b.v adapter=new android.support.v4.b.v(fm) {
            @Override
            public Fragment a(int i) {
                // Returns the fragment for the requested position straight from the shared list,
                // so the same instances are reused.
                return fragments.get(i);
            }

            @Override
            public int b() {
                return fragments.size();
            }

            // Pages are kept alive instead of being destroyed
            @Override
            public void a(ViewGroup container, int position, Object object) {
                return;
            }
        };

        viewPager.setAdapter(adapter);

        viewPager.a(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void a(int i) {
                // Repaints the indicators for the newly selected page index.
                updateIndicator(i);
            }

            @Override
            public void b(int i) {
            }
        });

        viewPager.setCurrentItem(currentPage);
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app=(GongGong)getApplication();
        // The full-screen flag is set before super.onCreate and setContentView, so the content is
        // laid out without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);

        initViews();
    }

    @Override
    protected void onDestroy(){
        // References are dropped here; the fragment list is emptied and then released with the
        // activity.
        viewPager=null;
        indicatorLayout=null;
        fragments.clear();


        fragments=null;

        super.onDestroy();

    }

    @Override
    protected void onResume(){
        // Publishes this screen's name; callbacks in other activities compare it with their own
        // name before touching their views.
        app.currentActivity=getClass().getSimpleName();
        super.onResume();

    }
}
