/*
 * Shows the three help images in a swipeable ViewPager through PagerAdapterView, with a
 * CirclePageIndicator tracking the current page; onClose ends the screen.
 */
package com.km.fattenface;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

public class Help extends Activity {
	private ViewPager viewPager;
	private PagerAdapterView adapter;
	private int[] mImagearray;
	private CirclePageIndicator mIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helppages);
		
		mImagearray = new int[] { R.drawable.help_fat1,
				R.drawable.help_fat2, R.drawable.help_fat3
		};

		viewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new PagerAdapterView(this, mImagearray);
		viewPager.setAdapter(adapter);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// setViewPager needs the pager to have its adapter already, so it comes after setAdapter.
		mIndicator.setViewPager(viewPager);
		viewPager.setCurrentItem(0);
	}
	
	public void onClose(View v) {
		finish();
	}
}
