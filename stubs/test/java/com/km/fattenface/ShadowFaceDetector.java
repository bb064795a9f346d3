// Stand-in for the platform's face detector, whose native library Robolectric does not have. It
// does not detect: findFaces reports the faces that the test set with setFaces, none by default.
package com.km.fattenface;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	private static float[] sFaces = new float[0];
	@RealObject
	private FaceDetector mRealDetector;

	/** Eye midpoint x, y and eye distance of each face, in turn. */
	public static void setFaces(float... faces) {
		sFaces = faces;
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		int count = Math.min(sFaces.length / 3, faces.length);
		for (int i = 0; i < count; i++) {
			faces[i] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
					ClassParameter.from(FaceDetector.class, mRealDetector));
			ReflectionHelpers.setField(faces[i], "mMidPointX", sFaces[3 * i]);
			ReflectionHelpers.setField(faces[i], "mMidPointY", sFaces[3 * i + 1]);
			ReflectionHelpers.setField(faces[i], "mEyesDist", sFaces[3 * i + 2]);
		}
		return count;
	}
}
