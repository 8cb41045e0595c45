/*
 * Robolectric shadow for WallpaperManager that records the bitmap passed to setBitmap, so tests
 * can read what the wallpaper became.
 */
package com.melrelia.wp_faces01;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's wallpaper service, part of the host here. Robolectric 4.18.1's own
 * WallpaperManager shadow names an API 36 class that its SDK 35 jar lacks, so WallpaperManager
 * cannot load with it; this one takes its place (robolectric.properties) and keeps the wallpaper set.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper {

	/** A copy of the last wallpaper set, or null. */
	static Bitmap wallpaper;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
		// Copied, so later changes to the caller's bitmap do not alter what was recorded.
		wallpaper=fullImage.copy(fullImage.getConfig(), false);
		return 1;
	}

	/**
	 * Robolectric calls this between tests, so a wallpaper set in one test is gone in the next.
	 */
	@Resetter
	public static void reset() {
		wallpaper=null;
	}
}
