/*
 * Takes a photo from the intent's data URI and shows it with the cheeks of the first detected face
 * pushed outward at three strengths. onCreate saves the photo as temp image 0 and starts a worker
 * thread that runs Android's FaceDetector in setFace. The eye points go to setDisplayPoints, which
 * launches ComputeBulgeAsync to render and save steps 1 to 3, posting each index to
 * handlerUpdatePrev so setVisiblePrev can reveal its preview. The step buttons swap the main view
 * between saved steps and record the shown one in step, which Save uses. A small thumbnail of the
 * original can be dragged within layoutDrag.
 */
package com.km.fattenface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BulgeActivity extends Activity implements View.OnTouchListener {
	private static String 					TAG = "KM";
	private static boolean 					DEBUG	= false;
	/**
	 * Message code sent to mHandler once face detection has finished on the worker thread.
	 */
	protected static final int 				GUIUPDATE_SETFACE = 999;
	/**
	 * Filled from the display metrics in onCreate; they are passed to every bitmap load from the
	 * URI, and a sixth of each sizes the thumbnail.
	 */
	public static int 						screenWidth = 200, screenHeight = 400;
	/**
	 * Divisor applied to the detector's midpoint and eye distance; at 1 the points stay in the
	 * detected bitmap's pixels.
	 */
	public static int 						scaleFactor = 1;
	private static final int 				MAX_FACES = 10;
	private int 							mFaceWidth = 200;
	private int 							mFaceHeight = 200;
	/**
	 * Eye x and y coordinates, two per face (left then right), filled by setDisplayPoints;
	 * createCheeksBulge reads only the first pair.
	 */
	private int[] 							mPX = null;
	private int[] 							mPY = null;
	/**
	 * Step (1 to 3) whose saved image is on screen; Save writes that step's file.
	 */
	private static int 						step = 1;
	private RelativeLayout 					layoutThumbnail;
	private RelativeLayout 					layoutDrag;
	private AnimationDrawable 				mAnimationDrawable;
	private Bitmap 							mFaceBitmap;
	private Uri 							uriImage;
	private ImageView 						mImageViewFattenFace;
	private ImageView 						mImageViewThumbnail;
	private ImageView 						mImageViewAnimation;
	/**
	 * Set on each failure path before finish(); onDestroy then shows the pls_try_other_img toast.
	 */
	private static boolean 					isProcessFail = false;
	private ImageLoader                     mImageLoader;
	
	/**
	 * Built on the UI thread with the activity, so the worker's GUIUPDATE_SETFACE message is
	 * handled there and only redraws the main image view.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mImageViewFattenFace.invalidate();
			super.handleMessage(msg);
		};
	};
	RelativeLayout.LayoutParams 			layoutParams;
	RelativeLayout.LayoutParams 			initParam;
	AdView adView 							= null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// These fields are static and outlive earlier instances, so they are reset for each new run:
		// a new photo shows step 1, and Save saves the shown step.
		isProcessFail = false;
		step = 1;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		uriImage = getIntent().getData();
		if (uriImage != null ) {
			// This decode feeds face detection; if it fails the activity closes without a message.
			Bitmap b = UtilBulge.getBitmapFromUriNoScale(this, uriImage, screenWidth, screenHeight);
	        if (b == null) {
	        	finish();
	        	return;
	        }
	        Log.v(TAG, "Bitmap Created W = " + b.getWidth() +  ", H = " + b.getHeight() +  " . Screen W = " + 
	        		screenWidth + ", H= " + screenHeight);
	        mImageLoader = ImageLoader.getInstance();
	        if (!mImageLoader.isInited())
	        	mImageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
			// Every step image is shown through this loader by file path, so its caches are
			// cleared and UtilBulge's folder destroyed before this run writes new files.
			mImageLoader.clearDiscCache();
			mImageLoader.clearMemoryCache();
			UtilBulge.destroyFolder(this);
	        mImageViewFattenFace = (ImageView) findViewById(R.id.imageview_fatten_face);
	        mImageViewThumbnail = (ImageView)this.findViewById(R.id.imageview_thumbnail);
	        mImageViewAnimation = (ImageView)findViewById(R.id.imageview_animation);
	        layoutThumbnail = (RelativeLayout)this.findViewById(R.id.layout_thumbnail);
	        layoutDrag = (RelativeLayout)this.findViewById(R.id.layout_drag);
	        ViewTreeObserver treeObserver = layoutDrag.getViewTreeObserver();
			// The drag area's size is known only after layout; the listener stores it once and
			// unregisters so later layouts do not repeat it. Until then dragWidth and dragHeight
			// are 0 and onTouch rejects every move.
			treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					layoutDrag.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					dragWidth= layoutDrag.getMeasuredWidth();
					dragHeight = layoutDrag.getMeasuredHeight();
				}
			});
	        layoutThumbnail.setOnTouchListener(this);
	        	
	        // wait for mImageViewAnimation to get layout info,otherwise,getDrawable()will return null
            mImageViewAnimation.post(new Runnable() {
                public void run() {
                        mAnimationDrawable = (AnimationDrawable) mImageViewAnimation.getDrawable();
                        mAnimationDrawable.start();                    
                }
            });
	        Bitmap bitmapThumbnail = UtilBulge.getBitmapFromUri(this, uriImage, 
		        screenWidth/6, screenHeight/6); 
	        mImageViewThumbnail.setImageBitmap(bitmapThumbnail);     
			// FaceDetector works on RGB_565 bitmaps, hence the converted copy; its width and
			// height also size the detector in setFace.
			mFaceBitmap = b.copy(Bitmap.Config.RGB_565, true);
			b.recycle();// recycle original bitmap because, we already have a copy of
						// it
			mFaceWidth = mFaceBitmap.getWidth();
			mFaceHeight = mFaceBitmap.getHeight();
			
			// Index 0 holds the unmodified photo, shown at once while detection runs.
			UtilBulge.saveTempBitmapToDisk(BulgeActivity.this, mFaceBitmap, 0);
			setVisiblePrev(0);
			doLengthyCalc();
		} else {
			isProcessFail = true;	
			finish();
		}	
	}
	
	public void onClickCloseThumbnail(View v) {
		layoutThumbnail.setVisibility(View.GONE);
	}
	
	/**
	 * Called when step 1 is ready: reveals Save and replaces the loading animation.
	 */
	private void setVisibleThumbnail() {
	    Button save = (Button)findViewById(R.id.button_save_bulge_image);
	    save.setVisibility(View.VISIBLE);		
		if(mAnimationDrawable != null){
			mAnimationDrawable.stop();
		}
		mImageViewAnimation.setVisibility(View.GONE);				
	}
	
	/**
	 * Nulling the drawable makes a second call a no-op; both onPostExecute and onDestroy call it.
	 */
	private void setStopAnimation() {
		if(mAnimationDrawable != null){
			mAnimationDrawable.stop();
			mAnimationDrawable = null;
		}
	}
	
	/**
	 * The loader takes a URI, so the plain path gets a file scheme prefix.
	 */
	public void setImageBitmap(String url) {
	
		if (url != null) {
			mImageLoader.displayImage("file:///" + url, mImageViewFattenFace);
		}
	}
	
	/**
	 * Runs on the worker thread. For each face the two eye points sit half the eye distance left
	 * and right of the detector's midpoint at the same height: midpoint (300, 400), distance 80
	 * and scaleFactor 1 give (260, 400) and (340, 400). No face, or a detector exception, marks
	 * failure and closes the activity.
	 */
	public void setFace() {
		
		int count = 0;
		FaceDetector.Face[] faces;
		PointF eyescenter = new PointF();

		faces = new FaceDetector.Face[MAX_FACES];
		Log.v(TAG, "scaleFactor =" + scaleFactor);
		try {
			FaceDetector fd = new FaceDetector(mFaceWidth, mFaceHeight, MAX_FACES);
			count = fd.findFaces(mFaceBitmap, faces);
		} catch (Exception e) {
			isProcessFail = true;
			finish();
			return;
		}		
		if (count > 0) {
			int[] fpx = new int[2 * count];
			int[] fpy = new int[2 * count];
			for (int i = 0; i < count; i++) {
				try {
					faces[i].getMidPoint(eyescenter);

					float eyesdist = faces[i].eyesDistance();

					eyescenter.x = eyescenter.x / scaleFactor;
					eyescenter.y = eyescenter.y / scaleFactor;
					eyesdist = eyesdist / scaleFactor;

					fpx[2 * i] = (int) (eyescenter.x - eyesdist / 2);
					fpy[2 * i] = (int) (eyescenter.y);
					fpx[2 * i + 1] = (int) (eyescenter.x + eyesdist / 2);
					fpy[2 * i + 1] = (int) (eyescenter.y);

					if (DEBUG)
						Log.e(TAG, "setFace(): face " + i + ": confidence = " + faces[i].confidence() + ", eyes distance = "
								+ faces[i].eyesDistance() + ", pose = (" + faces[i].pose(FaceDetector.Face.EULER_X) + ","
								+ faces[i].pose(FaceDetector.Face.EULER_Y) + "," + faces[i].pose(FaceDetector.Face.EULER_Z) + ")"
								+ ", eyes midpoint = (" + eyescenter.x + "," + eyescenter.y + ")");

				} catch (Exception e) {
					isProcessFail = true;
					finish();
				}
			}

			// Only here do the points go on to the bulge task.
			if (fpx != null && fpx.length >= 2)
				setDisplayPoints(fpx, fpy, count * 2, 0);

		} else {
			isProcessFail = true;
			finish();
		}
	}
	
	/**
	 * Keeps face detection off the UI thread; Looper.prepare gives this thread a looper, and
	 * setFace later starts the AsyncTask from it.
	 */
	private void doLengthyCalc() {
		Thread t = new Thread() {
			Message m = new Message();

			public void run() {
				try {
					Looper.prepare();					
					setFace();					
					m.what = GUIUPDATE_SETFACE;					
					mHandler.sendMessage(m);
				} catch (Exception e) {
					Log.e(TAG, "doLengthyCalc(): " + e.toString());
					isProcessFail = true;
					finish();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Saves whichever step is on screen, as recorded in step.
	 */
	public void onClickSaveBulge(View v) {
		Log.v(TAG,"Bitmap mImageViewFattenFace:" + mImageViewFattenFace + 
				"    , mFaceBitmap="+ mFaceBitmap);
		if(mImageViewFattenFace != null) {
			UtilBulge.saveCurrentImageToDisk(this,  UtilBulge.getSavedFatten
					(BulgeActivity.this, step));
		}
	}
	
	/**
	 * total counts points, two per face; the values are copied into fresh arrays. Null arrays or a
	 * total of 0 leave mPX and mPY null and start no task.
	 */
	public void setDisplayPoints(int[] xx, int[] yy, int total, int style) {
		mPX = null;
		mPY = null;
		if (xx!= null && yy != null && total > 0) {
			mPX = new int[total];
			mPY = new int[total];

			for (int i = 0; i < total; i++) {
				mPX[i] = xx[i];
				mPY[i] = yy[i];
			}
			new ComputeBulgeAsync().execute();
		}		
	}
	
	private class ComputeBulgeAsync extends AsyncTask<Integer, Integer, String> {

		protected void onPreExecute() {
			// Detection is finished by now, so the RGB_565 copy is freed; each step reloads the
			// photo from the URI instead.
			if (mFaceBitmap != null) {
				mFaceBitmap.recycle();
				mFaceBitmap = null;
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Integer... params) {			
			// Steps grow stronger with i. After each is saved its index is posted to
			// handlerUpdatePrev, so the UI thread shows that preview while the next renders. A
			// null uriImage, set by onDestroy, skips the remaining steps.
			for(int i = 1; i <= 3; i++) {				
				if (uriImage != null ) {					
					createCheeksBulge(i);
					handlerUpdatePrev.sendEmptyMessage(i);
				} 				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mImageViewAnimation.setVisibility(View.GONE);
			setStopAnimation();
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Only the first face's eyes are used. Each cheek centre lies below its eye by the eye
	 * spacing: eyes at (260, 400) and (340, 400) give cheeks (260, 480) and (340, 480). The second
	 * bulge works on the output of the first, and index times 300 passes 300, 600 or 900 for steps
	 * 1 to 3.
	 */
	private void createCheeksBulge(int index) {
		
		Bitmap b = UtilBulge.getBitmapFromUri(this, uriImage, 
							screenWidth, screenHeight); 
		if(b != null && mPX!= null && mPY != null
				&& mPX.length >= 2 && mPY.length >= 2) {
			int x1, y1;
			int eye1X = mPX[0];
			int eye2X = mPX[1];
			int eye1Y = mPY[0];
			int eye2Y = mPY[1];
			y1 = eye1Y + Math.abs(eye2X - eye1X);
			x1 = eye1X;
			b = UtilBulge.computeBulgeImage(b, x1, y1, index* 300,
				  0.2f);
			x1 = eye2X;
			y1 = eye2Y + Math.abs(eye2X - eye1X);
			b = UtilBulge.computeBulgeImage(b, x1, y1, index* 300,
					  0.2f);
			if (uriImage != null ) {
				UtilBulge.saveTempBitmapToDisk(this, b, index);
			}	
		}
	}
	
	@Override
	protected void onDestroy() {
		// Covers both a missing URI and failed detection, since each sets the flag before
		// finish().
		if (isProcessFail)
			Toast.makeText(this, getString(R.string.pls_try_other_img),
					Toast.LENGTH_SHORT).show();
		// Clearing the URI stops ComputeBulgeAsync from rendering or saving further steps after
		// the activity is gone; the temp images are deleted too.
		uriImage = null;
		UtilBulge.destroyFolder(this);
		setStopAnimation();
	    if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Drag state for the thumbnail: its margins and the raw touch position at ACTION_DOWN, the
	 * proposed margins, and the drag area's measured size.
	 */
	private 	int initialX;
    private 	int initialY;
    private 	float initialTouchX;
    private 	float initialTouchY;
    private 	int leftMargin;
    private 	int topMargin;
    private     int dragWidth;
    private     int dragHeight;
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
       
            	
    	// Dragging moves the thumbnail by changing its margins. A move applies only while the new
    	// margins stay from 0 up to below the drag area minus the thumbnail size; otherwise it is
    	// ignored, not clamped. Example: start margin 10, finger from raw x 100 to 150, gives
    	// leftMargin 60. Returning true keeps MOVE events coming after DOWN.
    	switch (event.getAction()) {    	
           case MotionEvent.ACTION_DOWN:
                layoutParams = (RelativeLayout.LayoutParams)
                        v.getLayoutParams();
                initParam = (RelativeLayout.LayoutParams)
                        v.getLayoutParams();
                initialX = layoutParams.leftMargin;
                initialY = layoutParams.topMargin;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
               leftMargin = initialX + (int) (event.getRawX() -
                        initialTouchX);
               topMargin = initialY + (int) (event.getRawY() -
                        initialTouchY);
  
                if (leftMargin < (dragWidth -layoutParams.width)
                        && topMargin < (dragHeight-layoutParams.height)
                        && leftMargin >= 0 && topMargin >= 0) {
                    layoutParams.leftMargin = leftMargin;
                    layoutParams.topMargin = topMargin;
                    v.setLayoutParams(layoutParams);
                    
                }
                break;                
        }
        return true;
    }
    
    /**
     * If this step's image is not saved yet, step reverts so Save still matches the image on
     * screen.
     */
    public void onClickFirstStep(View v) {
    	int tempIndex = step;
    	step = 1;	
		String url = UtilBulge.getSavedFatten(BulgeActivity.this, step);
		if (url != null) {
			setImageBitmap(url);			
		} else {
			step = tempIndex;
		}
	}

	/**
	 * Same as onClickFirstStep, for step 2.
	 */
	public void onClickSecondStep(View v) {
		int tempIndex = step;
		step = 2;	
		String url = UtilBulge.getSavedFatten(BulgeActivity.this, step);
		if (url != null) {
			setImageBitmap(url);			
		} else {
			step = tempIndex;
		}
	}
	
	/**
	 * Same as onClickFirstStep, for step 3.
	 */
	public void onClickThirdStep(View v) {
		int tempIndex = step;
		step = 3;	
		String url = UtilBulge.getSavedFatten(BulgeActivity.this, step);
		if (url != null) {
			setImageBitmap(url);			
		} else {
			step = tempIndex;
		}
	}
	
	/**
	 * Created on the UI thread, so the indices sent from doInBackground are handled here; msg.what
	 * is the step index.
	 */
	private Handler 						handlerUpdatePrev = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			setVisiblePrev(msg.what);
			return true;
		}
	});
	
	/**
	 * Index 0 only shows the original; 1 also reveals the step bar and Save, ends the animation
	 * and makes step 1 the main image; 2 and 3 only fill their previews.
	 */
	private void setVisiblePrev(int index) {
		
		ImageView image;
		String url;
		switch(index) {
			case 0:
				url = UtilBulge.getSavedFatten(BulgeActivity.this, index);				
				if (url != null) {
					setImageBitmap(url);
				}
				break;
			
			case 1:
				image = (ImageView)findViewById(R.id.imageview_prev1);
				image.setVisibility(View.VISIBLE);
				LinearLayout stepsLayout = (LinearLayout)findViewById(R.id.layout_bottom);
				stepsLayout.setVisibility(View.VISIBLE);
				url = UtilBulge.getSavedFatten(BulgeActivity.this, index);
				if (url != null) {
					mImageLoader.displayImage("file:///" + url, image);
					setVisibleThumbnail();
					setImageBitmap(url);	
				}
			break;
		
			case 2:
				image = (ImageView)findViewById(R.id.imageview_prev2);
				image.setVisibility(View.VISIBLE);
				url = UtilBulge.getSavedFatten(BulgeActivity.this, index);
				if (url != null) {
					mImageLoader.displayImage("file:///" + url, image);
				}
				break;
		
			case 3:
				image = (ImageView)findViewById(R.id.imageview_prev3);
				image.setVisibility(View.VISIBLE);
				url = UtilBulge.getSavedFatten(BulgeActivity.this, index);				
				if (url != null) {
					mImageLoader.displayImage("file:///" + url, image);
				}	
			break;			
		
		    default:
		    	break;	
		}
	}	
	
	/**
	 * Reloads a sixth-size copy of the original into mFaceBitmap and sizes the thumbnail panel 2
	 * px larger than the bitmap in each direction.
	 */
	public void onClickShowOriginal(View v) {
		Log.e("onclick", "show original");
		mFaceBitmap = UtilBulge.getBitmapFromUri(this, uriImage, 
				screenWidth/6, screenHeight/6); 
		if(mFaceBitmap!= null) {
			layoutThumbnail.setVisibility(View.VISIBLE);
			mImageViewThumbnail.setImageBitmap(mFaceBitmap);
			RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) layoutThumbnail.getLayoutParams();
			int width = mFaceBitmap.getWidth() + 2;
			 int height = mFaceBitmap.getHeight() + 2;
			layoutParam.width = width;
			 layoutParam.height= height;
		}
		
	}
	
	/**
	 * The ad view is paused and resumed with the activity and destroyed in onDestroy.
	 */
	@Override
	public void onPause() {
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
	}

	  /** Called when resuming the activity */
	  @Override
	  public void onResume() {
	    super.onResume();
	    if (adView != null) {
	      adView.resume();
	    }
	}

}
