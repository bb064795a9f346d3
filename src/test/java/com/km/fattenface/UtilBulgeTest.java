/*
 * Bulges a 100x80 gradient at (40, 30) with radius 25 and strength 0.2. It checks that the size is
 * kept, that each changed pixel lies strictly inside the circle and that more than 100 change. It
 * also checks that strength 0 returns an identical image and how a centre outside the image
 * behaves.
 */
package com.km.fattenface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilBulgeTest {
	@Test
	public void bulgeMovesOnlyPixelsInsideTheRadius() {
		Bitmap src = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 100; x++)
				src.setPixel(x, y, Color.rgb(x * 2, y * 3, 0));

		Bitmap bulged = UtilBulge.computeBulgeImage(src, 40, 30, 25, 0.2f);
		assertEquals(100, bulged.getWidth());
		assertEquals(80, bulged.getHeight());
		int changed = 0;
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 100; x++) {
				// The strict < matches d < radius in computeBulgeImage, so a pixel exactly on the
				// radius must keep its colour.
				boolean inside = (x - 40) * (x - 40) + (y - 30) * (y - 30) < 25 * 25;
				if (bulged.getPixel(x, y) != src.getPixel(x, y)) {
					assertTrue(x + "," + y + " is at or beyond the radius", inside);
					changed++;
				}
			}
		}
		assertTrue(changed > 100);

		// With strength 0, pull is 1, so sx = x + dx = px and every pixel copies itself.
		assertTrue(UtilBulge.computeBulgeImage(src, 40, 30, 25, 0f).sameAs(src));
		// A centre past the edge pulls only from points that lie in the image.
		Bitmap edge = UtilBulge.computeBulgeImage(src, -10, 90, 60, 0.2f);
		// (99, 0) is about 141 px from (-10, 90), beyond the radius of 60, so it is unchanged.
		assertEquals(src.getPixel(99, 0), edge.getPixel(99, 0));
		// For (5, 75): d ≈ 21.2, fade ≈ 0.646 and pull ≈ 0.917, giving source (3, 77). That point
		// is inside the image and has a different colour.
		assertTrue(edge.getPixel(5, 75) != src.getPixel(5, 75));
	}
}
