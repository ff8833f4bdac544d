package com.ixsatro.lastest.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Picture helpers: icon scaling, sampled decoding and EXIF rotation.
 */
public class PictureUtils {

	/**
	 * Draws the drawable into a size x size bitmap and returns it as a new drawable; the given
	 * drawable keeps its bounds.
	 */
	public static Drawable zoomDrawableBySize(Drawable drawable, float size) {
		// The size is rounded to whole pixels: 47.6 becomes 48. A size that rounds to 0 or less
		// makes createBitmap throw.
		int px = Math.round(size);
		Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// getBounds returns the drawable's own rect, so it is copied before setBounds changes it.
		Rect oldBounds = new Rect(drawable.getBounds());
		drawable.setBounds(0, 0, px, px);
		drawable.draw(canvas);
		drawable.setBounds(oldBounds);
		// No density scaling: the drawable's intrinsic size is the size asked for.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		return new BitmapDrawable(null, bitmap);
	}

	/**
	 * Decodes the file subsampled by a power of two so that it is still at least reqWidth x
	 * reqHeight; null when it can't be decoded.
	 */
	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only reads the size. For an unreadable file outWidth and outHeight stay
		// negative, inSampleSize stays 1 and the real decode returns null.
		BitmapFactory.decodeFile(filePath, options);

		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// A 4000x3000 file at 200x200 stops at 8, giving 500x375; 16 would give 250x187, below
			// the requested height.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * The rotation the EXIF orientation asks for, in degrees: 0, 90, 180 or 270.
	 */
	public static int readPictureAngle(String path) {
		int degree = 0;
		try {
			// An IOException, or a flip or transpose orientation, yields 0.
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * A copy of the bitmap turned clockwise by angle degrees.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// 90 and 270 degrees swap the width and height of the result. Filtering smooths the
		// rotated pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
