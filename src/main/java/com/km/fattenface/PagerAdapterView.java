/*
 * Builds ViewPager pages from an array of drawable ids. instantiateItem makes an ImageView for the
 * page, adds it to the container and returns that same view as the page's key, so isViewFromObject
 * compares by identity and destroyItem removes that view.
 */
package com.km.fattenface;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page a drawable id: each page is an ImageView showing that drawable.
 */
public class PagerAdapterView extends PagerAdapter {
	private Context mContext;
	private int[] mImages;

	public PagerAdapterView(Context context, int[] images) {
		mContext = context;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(mContext);
		// The pager asks only for positions from 0 to getCount() - 1, so this index stays within
		// mImages.
		image.setImageResource(mImages[position]);
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
