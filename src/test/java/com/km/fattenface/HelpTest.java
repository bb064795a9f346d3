/*
 * Opens the app's launcher intent, which must name Help. It checks that the pager has three pages
 * and that jumping to the last page moves the indicator's mCurrentPage to 2. It also checks that a
 * page shows the third picture and that the third child of the pager's parent finishes the screen.
 */
package com.km.fattenface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void launcherShowsThreePagesWithIndicatorAndCloseFinishes() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Help.class.getName(), launch.getComponent().getClassName());
		Help help = Robolectric.buildActivity(Help.class, launch).setup().get();

		ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The jump is not animated; idling the main looper lets the page change reach the
		// indicator before its field is read.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, (int) ReflectionHelpers.getField(help.findViewById(R.id.indicator), "mCurrentPage"));
		// The third page shows the third picture, a blue disc.
		boolean third = false;
		// The pager's children are not indexed by page number, so each child is checked and any
		// match counts.
		for (int i = 0; i < pager.getChildCount(); i++) {
			BitmapDrawable page = (BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable();
			// The sampled pixel must equal this exact opaque ARGB value, not just a close shade of
			// it.
			third |= page.getBitmap().getPixel(48, 48) == 0xFF1E88E5;
		}
		assertTrue(third);

		((ViewGroup) pager.getParent()).getChildAt(2).performClick();
		assertTrue(help.isFinishing());
	}
}
