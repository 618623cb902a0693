/*
 * Shows a three-page guide in a ViewPager with a sliding indicator that follows scrolling and
 * jumps to a page when one of its children is tapped. The pages list fixes page order, and the
 * adapter reads pages from it by position and reports its size as the count. Scroll position and
 * offset are passed to the indicator on each scroll callback.
 */
package com.soldelix.gonggong;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class Activity_Guide extends BaseActivity2 {
	private GongGong app;
	
	private int currentPage = 0;
	/**
	 * Order here gives each page its index, which the indicator taps map to by child position.
	 */
	private ArrayList<android.support.v4.b.m> pages = new ArrayList<android.support.v4.b.m>();
	
	private ViewPager viewPager;
	private Widget_SlidingPageIndicator indicator;

	private ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (GongGong)this.getApplication();
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_guide);

		initViews();
	}

	@Override
	protected void onResume() {
		app.currentActivity = this.getClass().getSimpleName();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	private void initViews() {
		viewPager = (ViewPager)findViewById(R.id.guide_viewpager);
		indicator = (Widget_SlidingPageIndicator)findViewById(R.id.guide_slidingPageIndicator);

		for (int i = 0; i < indicator.getChildCount(); i++) {
			View child = indicator.getChildAt(i);
			child.setClickable(true);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// find the index of the tapped indicator child
					int index = 0;
					
					// Linear search for the tapped child: tapping the third child stops at index 2
					// and shows the third page.
					while (index < indicator.getChildCount()) {
						if (view.equals(indicator.getChildAt(index))) {
							break;
						}
						index++;
					}
					viewPager.setCurrentItem(index);
				}
			});
		}
		
		pages.add(new GuideStepOne());
		pages.add(new GuideStepTwo());
		pages.add(new GuideStepThree());
		
		android.support.v4.b.r fragmentManager = f();
		
		// a(int) returns the page at that index and b() returns the list size, 3 here.
		android.support.v4.b.v adapter = new android.support.v4.b.v(fragmentManager) { 
			@Override
			public void a(ViewGroup container, int position, Object object) {
				
			}

			@Override
			public android.support.v4.b.m a(int position) {
				return pages.get(position);
			}

			@Override
			public int b() {
				return pages.size();
			}
		};
		
		viewPager.setAdapter(adapter);
		viewPager.a(new ViewPager.f() {
			@Override
			public void a(int position) {
			}
			@Override
			public void a(int position, float positionOffset,
					int positionOffsetPixels) {
				// Passes the page index and fractional offset so the indicator can track movement
				// between pages.
				indicator.onPageScrolled(position, positionOffset);
			}
			@Override
			public void b(int state) {
			}
		});
		
		backButton = (ImageView) findViewById(R.id.guide_back);
		backButton.setOnTouchListener(TouchFeedback.getTouchListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// currentPage is never changed from 0, so the guide opens on its first page.
		viewPager.setCurrentItem(currentPage);
	}
}
