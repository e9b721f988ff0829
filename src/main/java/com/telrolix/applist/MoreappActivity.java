/*
 * Lists six apps in a My3DListView whose scrolling uses DampedDynamics; the rows are AppItems
 * built from the parallel appNames and appIcons arrays. Tapping a row opens that app's store page,
 * chosen by row position. Three buttons share onClick: one restarts MainActivity in a cleared
 * task, one ends the process and one opens a rating dialog. The back arrow finishes the screen,
 * while the system back key restarts MainActivity as the home button does. The ad object is loaded
 * in onCreate and follows resume, pause and back events.
 */
package com.telrolix.applist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.telrolix.photowrap.MainActivity;
import com.telrolix.photowrap.R;
import com.rating.dialog.builder.RatingDialogBuilder;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

public class MoreappActivity extends Activity implements OnClickListener{
	My3DListView appList = null;
	Context context = null;
	/**
	 * Parallel with appIcons and with the cases in onItemClick: index i gives the name, icon and
	 * store page of one row, so all three must change together.
	 */
	public static final String[] appNames={"Shree Krishna Wallpapers","Photo Frames","Dekh Bhai Creator","Astrology","Led Flash Light","Battery Saver"};
	public static final Integer[] appIcons = {R.drawable.krishana_j,R.drawable.photo_frame,R.drawable.dekh_bhai_j,R.drawable.ausrology_j,R.drawable.flashlight_j,R.drawable.battery_icon0012_01};
	Button exitButton,homeButton,rateButton;
	ImageView backButton;
	private	StartAppAd ad=new StartAppAd(this);
	AppAdapter adapter = null;
	    private final List<AppItem> items = new ArrayList<AppItem>();

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			        requestWindowFeature(Window.FEATURE_NO_TITLE);
			        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.more_apps);
	        appList= (My3DListView) findViewById(R.id.listview);
	        context = this;
	        exitButton = (Button)findViewById(R.id.yes); 
	        homeButton = (Button)findViewById(R.id.no);
	        rateButton = (Button)findViewById(R.id.rate);
	        exitButton.setOnClickListener(this);
	        homeButton.setOnClickListener(this);
	        rateButton.setOnClickListener(this);
	        backButton = (ImageView) findViewById(R.id.imageView1);
	        ad=new StartAppAd(this);
	        StartAppAd.showSlider(this);
	        ad.showAd();
			ad.loadAd();
			backButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					finish();
					ad.onBackPressed();
				}
				
			});
	        // appIcons is indexed up to appNames.length, so it must be at least as long; a seventh
	        // name with six icons throws ArrayIndexOutOfBoundsException.
	        for (int i = 0; i < appNames.length; i++){
	            AppItem item = new AppItem(appNames[i],appIcons[i]);
	            items.add(item);
	        }

	        adapter = new AppAdapter(context, items);
			appList.setAdapter(adapter);
			appList.setDynamics(new DampedDynamics(0.9f, 0.6f));
	        appList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Positions with no case, such as rows added to
					// appNames beyond 5, do nothing. So does a tap with no app store on the device.
					try {
					switch(position)
					{
					case 0:startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.lordkrishnawallpaper"))); 
					break;
					case 1:startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.photoframe"))); 
					break;
					case 2:startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.dekhbhai"))); 
					break;
					case 3:startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.horoscope"))); 
					break;
					case 4:startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.flashlight"))); 
					break;
					case 5:startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.batterydoctor"))); 
					}
					} catch (ActivityNotFoundException e) {
					}
					
					
				}
				
			});
	    }
	    public void rateApp() {
			showRatingDialog();
		}
		public void openMainActivity(){
			Intent intent=new Intent(getBaseContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); //Clears back stack
			startActivity(intent);
			// The transition override comes right after startActivity so that it applies to this
			// switch of screens.
			overridePendingTransition(R.anim.righttoleft, R.anim.stable);
			finish();
		}
		/**
		 * System.exit ends the process at once, so no further lifecycle callbacks of this activity
		 * run.
		 */
		public void exitApp(){
			System.exit(0);
			finish();

		}
		/**
		 * Moves position toward the limit like a spring, with velocity damped by factor damping
		 * each step.
		 */
		class DampedDynamics extends Dynamics {

	        private final float damping;
	        private final float stiffness;

	        public DampedDynamics(float damping, float stiffness) {
	            this.damping = damping;
	            this.stiffness = stiffness;
	        }

	        /**
	         * Each step adds the distance to the limit times stiffness to velocity, moves position
	         * by velocity scaled from dt in milliseconds to seconds, then damps velocity. For
	         * example, starting at rest 100 from the limit with stiffness 0.6, damping 0.9 and dt
	         * 16: velocity becomes 60, position moves 0.96, and velocity ends at 54.
	         */
	        @Override
	        protected void step(int dt) {
	            velocity += getDistanceToLimit() * stiffness;
	            position += velocity * dt / 1000f;
	            velocity *= damping;
	        }

	    }

		/**
		 * Views with any other id are ignored.
		 */
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			
				case R.id.no : 
					openMainActivity();
					break;
				case R.id.yes : 
					exitApp();
					break;
				case R.id.rate : 
					rateApp();
					break;
			}
		}
		@Override
	    public void onResume() {
	        super.onResume();
	        ad.onResume(); 
	    }
		   
		@Override
	    public void onPause() {
	        super.onPause();        
	        ad.onPause();
	    }
		/**
		 * Fixed colours and no title; the built dialog is shown through the framework
		 * FragmentManager under the tag "dialog".
		 */
		private void showRatingDialog() {
			new RatingDialogBuilder(this)
			.setCancelable(true)
			.setShowTitle(false)
			.setBackgroundColor(Color.BLACK)
			.setHeaderColor(getResources().getColor(R.color.headercolor))
			.setTextColor(Color.WHITE)
			.setButtonTextColor(Color.BLACK)
			.setButtonBackgroundColor(Color.DKGRAY)
			.build()
			.show(getFragmentManager(), "dialog");
			}
		/**
		 * super is not called, so back never reaches the screen below; like openMainActivity, it
		 * starts MainActivity in a cleared task with the same animation and then finishes.
		 */
		@Override
		public void onBackPressed() {
			ad.onBackPressed();
			Intent intent=new Intent(getBaseContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); //Clears back stack
			startActivity(intent);
			overridePendingTransition(R.anim.righttoleft, R.anim.stable);
			finish();
			
		}
	}
