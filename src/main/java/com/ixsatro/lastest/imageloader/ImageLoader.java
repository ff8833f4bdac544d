package com.ixsatro.lastest.imageloader;

import android.app.Activity;

/**
 * Hands out the image loaders of the screens.
 */
public class ImageLoader {

	/**
	 * A loader for the album thumbnails of the photos screen; the screen closes it in onDestroy.
	 */
	public static ImageResizer getAlbumThumbnailLoader(Activity activity) {
		// Every call builds a new loader with its own worker threads, so each one must be closed.
		return new ImageResizer(activity, PictureConstanct.MICRO_PIC);
	}
}
