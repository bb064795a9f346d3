/*
 * Robolectric tests that open BulgeActivity with a view intent for a generated 240x320 photo, with
 * ShadowFaceDetector set to report the faces each test needs. They then check the step files that
 * UtilBulge keeps, which views are visible, which step the main image shows, saving to Pictures
 * and the draggable thumbnail. The helper open and the other waits go through waitFor, which idles
 * the main looper, because faces are found and steps are written off the main thread. Step files
 * are compared only after open has seen all three previews and step 1 shown.
 */
package com.km.fattenface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BulgeActivityTest {
	// One face with its eye midpoint at (120, 120), eyes 60 apart: cheeks at (90, 180) and (150, 180).
	private static final int[][] CHEEKS = { { 90, 180 }, { 150, 180 } };

	@Test
	public void photoWithFaceBuildsThreeStepsAndShowsThem() throws Exception {
		// The photo is decoded before the screen opens, so each step can be compared against the
		// unchanged pixels.
		File file = writePhoto();
		Bitmap photo = BitmapFactory.decodeFile(file.getPath());
		ActivityController<BulgeActivity> controller = open(file);
		BulgeActivity activity = controller.get();

		// Index 0 and the three steps must all be on disk once open returns.
		for (int i = 0; i <= 3; i++)
			assertNotNull(UtilBulge.getSavedFatten(activity, i));
		for (int i = 1; i <= 3; i++) {
			Bitmap step = BitmapFactory.decodeFile(UtilBulge.getSavedFatten(activity, i));
			// The centre pixel maps to itself in computeBulgeImage (dx = dy = 0), so the test
			// samples 20 px right of and below each cheek, e.g. (110, 200), which every step must
			// have moved.
			for (int[] cheek : CHEEKS)
				assertNotEquals(photo.getPixel(cheek[0] + 20, cheek[1] + 20), step.getPixel(cheek[0] + 20, cheek[1] + 20));
		}
		for (int id : new int[] { R.id.imageview_prev1, R.id.imageview_prev2, R.id.imageview_prev3,
				R.id.layout_bottom, R.id.button_save_bulge_image })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		// The spinner is gone and the main image shows step 1 on the first showing.
		assertEquals(View.GONE, activity.findViewById(R.id.imageview_animation).getVisibility());
		assertTrue(shows(activity, R.id.imageview_fatten_face, 1));

		// After the whole lifecycle the index 0 temp file must be gone.
		controller.pause().resume().pause().stop().destroy();
		assertNull(UtilBulge.getSavedFatten(activity, 0));
	}

	/**
	 * Covers three ways to fail: a Uri that cannot be read, an intent with no data, and a readable
	 * photo with no face.
	 */
	@Test
	public void unusablePhotosFinishTheScreen() throws Exception {
		// Unreadable: finishes at once, without the toast.
		ActivityController<BulgeActivity> controller = Robolectric.buildActivity(BulgeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/no/such/photo.png")))).setup();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertNull(ShadowToast.getLatestToast());

		String tryOther = RuntimeEnvironment.getApplication().getString(R.string.pls_try_other_img);
		controller = Robolectric.buildActivity(BulgeActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertEquals(tryOther, ShadowToast.getTextOfLatestToast());

		// Without this reset the last check could pass on the toast left by the no-data case.
		ShadowToast.reset();
		// With no arguments the detector reports zero faces.
		ShadowFaceDetector.setFaces();
		controller = Robolectric.buildActivity(BulgeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(writePhoto()))).setup();
		BulgeActivity activity = controller.get();
		// Finishing follows face detection off the main thread, so the test waits instead of
		// asserting at once.
		waitFor(() -> activity.isFinishing());
		controller.destroy();
		assertEquals(tryOther, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickingAStepShowsItsImage() throws Exception {
		BulgeActivity activity = open(writePhoto()).get();
		activity.findViewById(R.id.imageview_prev3).performClick();
		waitFor(() -> shows(activity, R.id.imageview_fatten_face, 3));
		activity.findViewById(R.id.imageview_prev2).performClick();
		waitFor(() -> shows(activity, R.id.imageview_fatten_face, 2));

		// With the step 3 file removed, clicking its preview must leave the static step field at
		// 2.
		new File(UtilBulge.getSavedFatten(activity, 3)).delete();
		activity.findViewById(R.id.imageview_prev3).performClick();
		assertEquals(2, (int) ReflectionHelpers.getStaticField(BulgeActivity.class, "step"));
	}

	@Test
	public void saveAddsTheShownStepToPictures() throws Exception {
		// The first screen is left at step 3. The second open waits for step 1 to show, so the
		// chosen step does not carry over to a new photo.
		open(writePhoto()).get().findViewById(R.id.imageview_prev3).performClick();
		// A new photo shows step 1 again, whatever step the last one was left at.
		BulgeActivity activity = open(writePhoto()).get();
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				activity.getString(R.string.app_name));

		// One save must give one file with the pixels of step 1's temp file, a media-scanner
		// request for its path and the saved toast.
		activity.findViewById(R.id.button_save_bulge_image).performClick();
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(BitmapFactory.decodeFile(saved[0].getPath())
				.sameAs(BitmapFactory.decodeFile(UtilBulge.getSavedFatten(activity, 1))));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());

		// A second save adds a file rather than replacing the first, because createTempFile picks
		// a new name each time.
		activity.findViewById(R.id.button_save_bulge_image).performClick();
		assertEquals(2, folder.listFiles().length);
	}

	@Test
	public void originalThumbnailDragsInsideTheAreaAndCloses() throws Exception {
		BulgeActivity activity = open(writePhoto()).get();
		((ViewGroup) activity.findViewById(R.id.layout_bottom)).getChildAt(3).performClick();
		RelativeLayout frame = (RelativeLayout) activity.findViewById(R.id.layout_thumbnail);
		assertEquals(View.VISIBLE, frame.getVisibility());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageview_thumbnail))
				.getDrawable()).getBitmap();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// The frame is 2 px wider and taller than the thumbnail bitmap.
		assertEquals(thumbnail.getWidth() + 2, params.width);
		assertEquals(thumbnail.getHeight() + 2, params.height);

		// Pressing at (10, 10) and moving to (30, 25) shifts the margins by the pointer's travel
		// from zero: 30 - 10 = 20 and 25 - 10 = 15.
		drag(frame, 30, 25);
		assertEquals(20, params.leftMargin);
		assertEquals(15, params.topMargin);
		// A move to x = 1000 would carry the frame out of its area, so the left margin must stay
		// at 20.
		drag(frame, 1000, 10);
		assertEquals(20, params.leftMargin);
		assertEquals(15, params.topMargin);

		// The frame's second child is the control that hides it.
		frame.getChildAt(1).performClick();
		assertEquals(View.GONE, frame.getVisibility());
	}

	/** A 240x320 photo whose colour changes with x and y, so any moved pixel shows. */
	private static File writePhoto() throws Exception {
		// Red is x, green is y * 3 / 4 and blue is (x + y) % 256. For example, (110, 200) is
		// rgb(110, 150, 54), so a pixel copied from nearby almost always differs.
		Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 320; y++)
			for (int x = 0; x < 240; x++)
				photo.setPixel(x, y, Color.rgb(x, y * 3 / 4, (x + y) % 256));
		// The name is fixed, so each call overwrites the photo from the previous call.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Opens the photo as a gallery would and waits until step 1 is shown with all three previews. */
	private static ActivityController<BulgeActivity> open(File photo) throws Exception {
		// One face: eye midpoint (120, 120), eyes 60 apart.
		ShadowFaceDetector.setFaces(120, 120, 60);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/png");
		ActivityController<BulgeActivity> controller = Robolectric.buildActivity(BulgeActivity.class, view).setup();
		BulgeActivity activity = controller.get();
		// Steps are read only once the AsyncTask has written them all and hidden the spinner.
		waitFor(() -> activity.findViewById(R.id.imageview_animation).getVisibility() == View.GONE
				&& ((ImageView) activity.findViewById(R.id.imageview_prev3)).getDrawable() != null
				&& shows(activity, R.id.imageview_fatten_face, 1));
		return controller;
	}

	private static boolean shows(BulgeActivity activity, int id, int step) {
		Drawable shown = ((ImageView) activity.findViewById(id)).getDrawable();
		// This is false while the view holds no bitmap drawable; otherwise it compares pixels with
		// the decoded step file.
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap()
				.sameAs(BitmapFactory.decodeFile(UtilBulge.getSavedFatten(activity, step)));
	}

	/** Idles the main looper while the worker thread, the AsyncTask and the image loader run. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// It idles for up to 1000 rounds of 10 ms, about ten seconds, and then asserts, so a wait
		// that never ends fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Presses the frame at (10, 10) and moves to (x, y). */
	private static void drag(View frame, float x, float y) {
		long now = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// No ACTION_UP is sent, so each drag starts its own gesture with a fresh ACTION_DOWN.
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
	}
}
