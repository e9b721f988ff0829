/*
 * Shows the help page full screen with StartAppAd ads. It hides the title bar and status bar, plus
 * the navigation bar from API 16, and then shows an ad and loads the next one. The close image and
 * the back key both pass the back press to the ad object and finish the activity.
 */
package com.telrolix.photowrap;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.startapp.android.publish.StartAppAd;

public class HelpActivity extends Activity {
	ImageView closeButton;
	private StartAppAd startAppAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= 16) // 16 -> 4.1
		{
			// Below API 16 these decor flags are skipped, so only the window-level fullscreen flag
			// applies.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
			        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}

		setContentView(R.layout.helpactivity);
		closeButton = (ImageView) findViewById(R.id.imageView1);
		startAppAd = new StartAppAd(this);
		StartAppAd.showSlider(this);
		startAppAd.showAd(); // show the ad
		startAppAd.loadAd(); // load the next ad

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Closing runs finish before the ad hook, while onBackPressed uses the reverse
				// order; both end the activity.
				HelpActivity.this.finish();
				startAppAd.onBackPressed();
			}
		});

	}

	@Override
	public void onBackPressed() {
		startAppAd.onBackPressed();
		finish();
	}
}
