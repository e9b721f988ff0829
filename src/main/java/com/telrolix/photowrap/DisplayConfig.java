package com.telrolix.photowrap;

import android.graphics.Bitmap;

/**
 * Values handed from one screen to the next: the photo to warp, its file path and whether it is
 * shown turned (camera photos).
 */
public class DisplayConfig {
	/**
	 * Static fields are shared by every screen of the process and last only as long as it does.
	 */
	public static String deviceBrand;
	/* path of the last camera photo */
	public static String imagePath;
	/**
	 * Read by SampleView when it is built, unless BitmapMesh.currentBitmap is set.
	 */
	public static Bitmap photo;
	/* "yes" draws the photo turned 90 degrees, "no" draws it as it is */
	public static String rotateEnabled = "no";
}
