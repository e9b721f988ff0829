/*
 * Runs the photo editor screen, which shows a SampleView inside customViewParent and puts in a new
 * one whenever a picture arrives or undo is pressed. Gallery pictures (galleryRequestCode) are
 * decoded straight from their file path. Camera pictures (request code 100) are found through
 * MainActivity.getImagePath and loaded by BitmapLoadTask. Each path sets the static currentBitmap
 * and DisplayConfig fields before it adds the new view. Save and share copy customViewParent's
 * drawing cache into a numbered JPEG through saveBitmap, and a popup menu offers app sharing,
 * rating, feedback, about and exit.
 */
package com.telrolix.photowrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Toast;

import com.dramenia.FeedBackActivity;
import com.rating.dialog.builder.RatingDialogBuilder;
import com.startapp.android.publish.StartAppAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A single listener handles every button and every item of the "more" popup, and it picks the
 * action by view id or item id.
 */
public class BitmapMesh extends Activity implements OnClickListener, OnMenuItemClickListener {
	/**
	 * Static so that MainActivity can clear it before it opens this screen; here it is assigned
	 * just before each new SampleView is added.
	 */
	public static Bitmap currentBitmap;
	/**
	 * Request code for the gallery picker. The camera uses 100, and onActivityResult tells the two
	 * apart by these values.
	 */
	private static int galleryRequestCode = 1;
	private SampleView sampleView;
	private Button galleryButton, cameraButton, saveButton, shareButton, undoButton, moreButton;
	private ImageView homeButton, helpButton;
	/**
	 * cameraImageUri is the media-store row handed to the camera app. savedImageUri is the file of
	 * the last save, or null when that save did not happen.
	 */
	private Uri cameraImageUri, savedImageUri;
	private Context context;
	private LinearLayout customViewParent, settingLayout;
	/**
	 * The folder of the last save, shown in the toast after Save.
	 */
	private String savedPath;
	/* ads */
	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * onMenuItemClick returns this for ids it has no case for, so those items are also reported as
	 * handled.
	 */
	private Boolean defaultMenuResult = true;

	/* the camera's row is kept when the activity is recreated while the camera app is open */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraImageUri", cameraImageUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the row created by launchCamera so the camera's photo can still be found
			// once the result arrives.
			cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
		}
		/* hide the title bar and the status bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Content is set after requestWindowFeature because Android requires feature requests to
		// come before setContentView.
		setContentView(R.layout.face_wrap);

		this.context = this;
		StartAppAd.showSlider(this);
		/* linking views */
		galleryButton = (Button) findViewById(R.id.gallery_iv);
		cameraButton = (Button) findViewById(R.id.camera_iv);
		saveButton = (Button) findViewById(R.id.save_iv);
		shareButton = (Button) findViewById(R.id.share_iv);
		undoButton = (Button) findViewById(R.id.undo_Iv);
		moreButton = (Button) findViewById(R.id.more_Iv);
		// Holds the layout's first editor view; later pictures go into fresh SampleView instances
		// added to customViewParent.
		sampleView = (SampleView) findViewById(R.id.view);
		homeButton = (ImageView) findViewById(R.id.imageView1);
		helpButton = (ImageView) findViewById(R.id.help_iv);
		customViewParent = (LinearLayout) findViewById(R.id.customview_parnet);
		settingLayout = (LinearLayout) findViewById(R.id.setting_ll);
		homeButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}

	/* ================================== */
	/* override methods */
	/* ================================== */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check for the request
		if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK && data != null) {
			// The picked URI is resolved to a file path through the DATA column of the first row,
			// and that file is decoded at full size.
			Uri selected = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selected,
			                filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			// cursor close
			cursor.close();
			// The old view is removed first so that customViewParent holds one SampleView. Gallery
			// pictures get rotateEnabled "no", and camera pictures get "yes" in BitmapLoadTask.
			customViewParent.removeAllViews();
			DisplayConfig.rotateEnabled = "no";
			currentBitmap = BitmapFactory.decodeFile(picturePath);
			customViewParent.addView(new SampleView(getBaseContext(), null));
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// getImagePath returns the MediaStore row id as a string and leaves the file path in
			// DisplayConfig.imagePath. The task loads by id, then decodes by that path.
			String imageId = MainActivity.getImagePath(cameraImageUri, this);
			new BitmapLoadTask().execute(imageId);
        }
	}

	@Override
	public void onClick(View hitView) {
		switch (hitView.getId()) {
		case R.id.imageView1:
			Intent mainActivity = new Intent(this, MainActivity.class);
			// NEW_TASK together with CLEAR_TASK discards this task, so the editor is destroyed and
			// MainActivity is left as the only screen.
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mainActivity);
			overridePendingTransition(R.anim.lefttoright, R.anim.stable);
			// ads
			startAppAd.onBackPressed();
			break;
		case R.id.help_iv:
			startActivity(new Intent(getBaseContext(), HelpActivity.class));
			overridePendingTransition(R.anim.righttoleft, R.anim.stable);
			break;
		case R.id.gallery_iv:
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,
			                                  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The picker's answer comes back to onActivityResult under galleryRequestCode.
			startActivityForResult(galleryIntent, galleryRequestCode);
			break;
		case R.id.camera_iv:
			launchCamera();
			break;
		case R.id.save_iv:
			// Save captures what customViewParent shows, not currentBitmap, so the JPEG is the
			// on-screen result at the view's size.
			Bitmap screenBitmap = captureLayoutBitmap();
			saveBitmap(screenBitmap);
			// savedImageUri is null after a skipped or failed save, and saveBitmap has then
			// already shown its own toast.
			if (savedImageUri != null)
				showToast("saved to:" + savedPath);
			break;
		case R.id.share_iv:
			shareImage();
			break;
		case R.id.undo_Iv:
			// Undo swaps in a fresh SampleView. currentBitmap and the DisplayConfig fields keep
			// their current values.
			customViewParent.removeAllViews();
			customViewParent.addView(new SampleView(getBaseContext(), null));
			break;
		case R.id.more_Iv:
			// The popup is anchored to moreButton and sends the chosen item to onMenuItemClick.
			PopupMenu popUp = new PopupMenu(this, moreButton);
			popUp.setOnMenuItemClickListener(this);
			popUp.inflate(R.menu.home_screen_menu);
			popUp.show();

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Starts as true so that every listed item counts as consumed; only unmatched ids take
		// defaultMenuResult.
		boolean isActionConsumed = true;
		switch (item.getItemId()) {

			case R.id.tell_friendshome:
				// Any exception while building or starting the chooser is ignored, so the menu is
				// still closed below.
				try {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_SUBJECT, "Photo Wrap : Android app");
					String shareText =
					    "\n\n Hi,\nCurrently I am using this very good app so I recommend you this application\n\n";
					shareText = shareText + "https://play.google.com/store/apps/details?id=com.telrolix.photowrap&hl=en\n\n";
					i.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(i, getResources().getString(R.string.share_via)));
				} catch (Exception e) {
				}

				closeOptionsMenu();
				break;
			case R.id.rateapp:
				showRateDialog();
				closeOptionsMenu();
				break;
			case R.id.feedBack:
				Intent feedBackActivity = new Intent(this, FeedBackActivity.class);
				feedBackActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(feedBackActivity);
				overridePendingTransition(R.anim.lefttoright, R.anim.stable);
				closeOptionsMenu();
				break;
			case R.id.about:
				Intent aboutUsActivity = new Intent(this, About_UsActivity.class);
				aboutUsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(aboutUsActivity);
				overridePendingTransition(R.anim.lefttoright, R.anim.stable);
				closeOptionsMenu();
				break;
			case R.id.exit:
				// The ad hook runs before the dialog, and the activity finishes only if the user
				// confirms.
				startAppAd.onBackPressed();
				showExitDialog();
				closeOptionsMenu();
				break;
			default:
				isActionConsumed = defaultMenuResult;
				break;
		}
		return isActionConsumed;
	}

	/**
	 * Writes a JPEG to "Photo Wrap" on external storage and returns savedImageUri. On missing
	 * storage or any exception it returns null.
	 */
	private Uri saveBitmap(Bitmap screenBitmap) {
		savedImageUri = null;
		try {
			Boolean isSDPresent = Environment.getExternalStorageState()
			                      .equals(Environment.MEDIA_MOUNTED);

			if (isSDPresent) {
				// Files go in a "Photo Wrap" folder at the storage root, and mkdir creates only
				// that one level.
				savedPath = Environment.getExternalStorageDirectory() + File.separator + "Photo Wrap";
				File folder = new File(savedPath);

				if (!folder.exists()) {
					folder.mkdir();
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The whole image is compressed in memory at quality 100, the highest JPEG
				// setting, before any file is opened.
				screenBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				SharedPreferences sharedPreferenceSave = PreferenceManager
				        .getDefaultSharedPreferences(this);
				// fno is a persistent counter. With 0 stored, the file is photowrap0.jpg and 1 is
				// committed, so the next save writes photowrap1.jpg. The number is committed
				// before the write, so it is used up even if the write throws.
				int fno = sharedPreferenceSave.getInt("fno", 0);
				String photoName = "photowrap" + fno + ".jpg";
				SharedPreferences.Editor edit = sharedPreferenceSave.edit();
				edit.putInt("fno", fno + 1);
				edit.commit();
				File f = new File(folder, photoName); // name of file
				// Assigned before the write; the catch below sets it back to null if writing
				// fails.
				savedImageUri = Uri.fromFile(f);
				FileOutputStream fo = new FileOutputStream(f);
				// The inner finally closes the stream even when write or flush throws, and the
				// exception then reaches the outer catch.
				try {
					fo.write(bytes.toByteArray());
					fo.flush();
				} finally {
					fo.close();
				}
				// Asks the media scanner to pick up the new file.
				MediaScannerConnection.scanFile(this, new String[] { f.getPath() }, null, null);

			} else {
				showToast("You don't have SD card!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			savedImageUri = null;
			showToast("Could not save the photo");
		}
		return savedImageUri;
	}

	void shareImage() {
		// Saving first gives savedImageUri the file of this capture, which the intent attaches as
		// its stream, so each share also adds a numbered file to the folder.
		Bitmap screenBitmap = captureLayoutBitmap();
		saveBitmap(screenBitmap);
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		String shareText = "Hey there i am using this beautiful andoroid app " + getString(R.string.app_name) + "\n";
		shareText += "Its really nice to have this app in my phone.\n\n";
		shareText += "You can also download it from here \n\n";
		shareText += "https://play.google.com/store/apps/developer?id=Acme+Mobile+Studio";
		// EXTRA_STREAM carries the saved file's URI, and the image/jpeg type matches what
		// saveBitmap writes.
		share.putExtra(Intent.EXTRA_STREAM, savedImageUri);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(share, "Choose any app for share"));
	}

	/**
	 * Loads the camera photo after capture. The progress dialog is not cancellable, so the user
	 * stays blocked until onPostExecute or onCancelled dismisses it.
	 */
	public class BitmapLoadTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set only when the stream decoded; showThumbnail treats null as nothing to show.
		 */
		Bitmap thumbnail;
		private ProgressDialog progressDialog;

		public BitmapLoadTask() {
			progressDialog = new ProgressDialog(BitmapMesh.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			return loadThumbnail(params);

		}

		@Override
		protected void onPostExecute(Void result) {
			showThumbnail(result);
		}

		protected Void loadThumbnail(String... params) {
			try {
				// params[0] is the row id from getImagePath appended to the external images URI.
				// For example, "42" addresses row 42 of that table.
				Uri bitmapUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				                                     params[0]);
				InputStream is = getContentResolver().openInputStream(bitmapUri);
				Bitmap unscaledBitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (unscaledBitmap != null) {
					// The 100x100 copy only proves that the image decoded, since showThumbnail
					// decodes the shown picture again. The full-size bitmap is recycled at once to
					// free its memory.
					Bitmap bitmap = Bitmap.createScaledBitmap(unscaledBitmap, 100, 100, true);
					unscaledBitmap.recycle();
					if (bitmap != null) {
						thumbnail = bitmap;
					}
				}
			} catch (IOException e) {
				// A cancelled AsyncTask skips onPostExecute, so showThumbnail does not run on this
				// path; onCancelled closes the dialog instead.
				cancel(true);
			}
			// The Void result is null; the output of this step is the thumbnail field.
			return null;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		/**
		 * The displayed image is decoded again from the path in DisplayConfig.imagePath and forced to
		 * 700x700, so a non-square photo is stretched.
		 */
		protected void showThumbnail(Void result) {
			this.progressDialog.dismiss();
			if (thumbnail != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(DisplayConfig.imagePath);
				// If the path no longer decodes, the current editor view is left as it is.
				if (bitmap == null) {
					return;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, 700, 700, true);
				// DisplayConfig.photo and currentBitmap both get this same 700x700 bitmap before
				// the new view is added.
				DisplayConfig.photo = bitmap;
				customViewParent.removeAllViews();
				DisplayConfig.rotateEnabled = "yes";
				currentBitmap = bitmap;
				customViewParent.addView(new SampleView(getBaseContext(), null));
			}
		}
	}

	void showToast(String toastString) {
		Toast toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG);
		toast.show();
	}

	/* ================================== */
	/* private methods */
	/* ================================== */
	private Bitmap captureLayoutBitmap() {
		// Looks up the same layout that customViewParent refers to.
		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.customview_parnet);
		// The drawing cache is on only while createBitmap takes a bitmap from it, and it is
		// switched off straight after.
		parentLayout.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(parentLayout.getDrawingCache());
		parentLayout.setDrawingCacheEnabled(false);
		return bitmap;

	}

	@Override
	public void onBackPressed() {
		// Back does not call super. The task clear below removes this activity, and rotateEnabled
		// is reset before the home screen opens.
		DisplayConfig.rotateEnabled = "no";
		Intent mainActivity = new Intent(this, MainActivity.class);
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainActivity);
		overridePendingTransition(R.anim.righttoleft, R.anim.stable);
		// ads
		startAppAd.onBackPressed();

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are passed to the ad object so it follows this activity's lifecycle.
		startAppAd.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	public void showExitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.exit_dialog));
		// Back and outside touches can't close this dialog. "Yes" finishes this activity only, and
		// "no" just closes the dialog.
		alertDialogBuilder
		.setMessage(getResources().getString(R.string.message_dialog))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes_dialog), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				BitmapMesh.this.finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.no_dialog), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * show needs the platform FragmentManager returned by getFragmentManager.
	 */
	private void showRateDialog() {
		// build the rating dialog and show it by FragmentManager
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
	 * Inserts an empty media-store row first and passes its URI as EXTRA_OUTPUT, so the camera
	 * writes the photo there. Request code 100 sends the result to the camera branch of
	 * onActivityResult.
	 */
	private void launchCamera() {
		// define the file-name to save photo taken by Camera activity
		String fileName = "Camera_Example.jpg";
		// create parameters for Intent with filename
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		// cameraImageUri is kept for later use in onActivityResult
		cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                 values);
		// create new Intent
		Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(photoIntent, 100);
	}
}
