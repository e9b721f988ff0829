package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the StartApp ad service, which is not rebuilt here: it has the calls that the
 * screens make and shows no ads.
 */
public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public static void showSlider(Activity activity) {
	}

	public void showAd() {
	}

	public void loadAd() {
	}

	public void onBackPressed() {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
