/*
 * Runs the home screen, which starts the editor with a picture from the gallery (request code 1)
 * or the camera (request code 2). A gallery picture is decoded at full size from its file path. A
 * camera photo is found by getImagePath and checked by ThumbnailLoadTask, then decoded again and
 * scaled to 700x700. Both paths hand over the picture through DisplayConfig.photo and
 * rotateEnabled, and then openBitmapMesh starts the editor. On the first run a launcher-shortcut
 * broadcast is sent once, and back leaves through the app-list screen.
 */
package com.telrolix.photowrap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telrolix.applist.MoreappActivity;
import com.startapp.android.publish.StartAppAd;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity implements OnClickListener {

	private LinearLayout cameraLayout, galleryLayout;
	/* activity variables */
	private ImageView helpButton;
	/**
	 * The media-store row created for the camera. onSaveInstanceState keeps it across recreation,
	 * and it is read when request code 2 returns.
	 */
	Uri cameraImageUri = null;
	private StartAppAd startAppAd = new StartAppAd(this);

	/* the camera's row is kept when the activity is recreated while the camera app is open */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraImageUri", cameraImageUri);
	}

	/* (non-Javadoc) @see android.app.Activity#onCreate(android.os.Bundle)                      */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
		}
		/* hide the title bar and the status bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main_activity);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// FIRSTRUN defaults to true, so the shortcut broadcast happens on the first launch only;
		// the flag is committed as false straight after.
		boolean firstrun = preferences.getBoolean("FIRSTRUN", true);
		if (firstrun) {
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// "duplicate" set to false asks the launcher not to add a second copy. The shortcut's
			// intent is an ACTION_VIEW of a web link, not an intent for this app.
			shortcutIntent.putExtra("duplicate", false);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
			                        getString(R.string.shortcutlauncher));
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
			                        Intent.ShortcutIconResource.fromContext(getApplicationContext(),
			                                R.drawable.photo_frame));
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
			                        new Intent(Intent.ACTION_VIEW, Uri
			                                   .parse("https://play.google.com/store/apps/details?id=com.telrolix.photoframe")));
			sendBroadcast(shortcutIntent);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("FIRSTRUN", false);
			editor.commit();
		}
		StartAppAd.showSlider(this);
		/* link views */
		cameraLayout = (LinearLayout) findViewById(R.id.camera_ll);
		galleryLayout = (LinearLayout) findViewById(R.id.gallery_ll);
		helpButton = (ImageView) findViewById(R.id.help_iv);
		/* set listeners on views */
		cameraLayout.setOnClickListener(this);
		galleryLayout.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		/* store device brand */
		DisplayConfig.deviceBrand = Build.BRAND;
	}

	@Override
	public void onClick(View hitView) {
		switch (hitView.getId()) {
		case R.id.help_iv:
			startActivity(new Intent(getBaseContext(), HelpActivity.class));
			overridePendingTransition(R.anim.righttoleft, R.anim.stable);
			break;
		case R.id.camera_ll:
			launchCamera();
			break;
		case R.id.gallery_ll:
			// Any image type can be picked, and the result returns under request code 1.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, 1);
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc) @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1: // gallery
				handleGalleryResult(resultCode, data);
				break;
			case 2: // camera
				// getImagePath also fills DisplayConfig.imagePath, which showThumbnail later
				// decodes.
				String imageId = getImagePath(cameraImageUri, this);
				new ThumbnailLoadTask().execute(imageId);
				break;
			default:
				break;
			}
		}
	}

	private void handleGalleryResult(int resultCode, Intent data) {
		Uri selected = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(selected,
		                filePathColumn, null, null, null);
		// Only the first row is read. Its DATA path is decoded at full size, unlike the camera
		// path's 700x700.
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		// cursor close
		cursor.close();
		// selected bitmap
		Bitmap selectedImage = BitmapFactory.decodeFile(picturePath);
		// setting to fields
		DisplayConfig.photo = selectedImage;
		DisplayConfig.rotateEnabled = "no";
		openBitmapMesh();
	}

	private void openBitmapMesh() {
		// Clearing the editor's static bitmap means BitmapMesh does not start with a picture from
		// an earlier visit. The new picture travels in DisplayConfig.photo.
		BitmapMesh.currentBitmap = null;
		startActivity(new Intent(MainActivity.this, BitmapMesh.class));
	}

	/**
	 * Stores the path of the media-store row at uri in DisplayConfig.imagePath and returns the
	 * row id, or "0". Both the home screen and the editor look up the camera's photo through it.
	 */
	public static String getImagePath(Uri uri, Activity activity) {
		// If the query returns no rows, id stays 0 and DisplayConfig.imagePath keeps its previous
		// value.
		int id = 0;
		Cursor cursor = null;
		try {
			String[] projection =
			{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID,
			 MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION
			};
			cursor = activity.getContentResolver().query(uri, projection, null, null, null);
			// getColumnIndexOrThrow throws IllegalArgumentException for an absent column; the
			// finally block still closes the cursor.
			int column_index_id = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					id = cursor.getInt(column_index_id);
					DisplayConfig.imagePath = cursor.getString(column_index_data);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Concatenation turns the int into the id string, so 57 becomes "57".
		return "" + id;
	}

	/**
	 * Same row-then-capture steps as the editor's launchCamera, but with request code 2 to match
	 * this activity's switch.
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
		startActivityForResult(photoIntent, 2);
	}

	public class ThumbnailLoadTask extends AsyncTask<String, Void, Void> {
		/**
		 * Only checked for null; the 190x190 copy is never shown.
		 */
		Bitmap thumbnail;
		private ProgressDialog progressDialog;

		public ThumbnailLoadTask() {
			progressDialog = new ProgressDialog(MainActivity.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Please wait...");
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
				Uri bitmapUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				                                     params[0]);
				InputStream is = MainActivity.this.getContentResolver().openInputStream(bitmapUri);
				Bitmap unscaledBitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (unscaledBitmap != null) {
					Bitmap bitmap = Bitmap.createScaledBitmap(unscaledBitmap, 190, 190, true);
					unscaledBitmap.recycle();
					if (bitmap != null) {
						thumbnail = bitmap;
					}
				}
			} catch (IOException e) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, and
				// onCancelled closes the dialog.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		protected void showThumbnail(Void result) {
			this.progressDialog.dismiss();
			if (thumbnail != null) {
				// The picture is decoded again from the file path and forced to 700x700, so a
				// 3000x4000 photo is squeezed into a square.
				Bitmap bitmap = BitmapFactory.decodeFile(DisplayConfig.imagePath);
				if (bitmap == null) {
					return;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, 700, 700, true);
				DisplayConfig.photo = bitmap;
				// rotateEnabled "yes" marks a camera photo, while the gallery path sets "no".
				DisplayConfig.rotateEnabled = "yes";
				openBitmapMesh();
			}
		}
	}

	/* override onBackPressed() to open the app list and finish the current activity */
	@Override
	public void onBackPressed() {
		// Back resets the flag, starts MoreappActivity and finishes this activity.
		DisplayConfig.rotateEnabled = "no";
		startActivity(new Intent(getBaseContext(), MoreappActivity.class));
		overridePendingTransition(R.anim.righttoleft, R.anim.stable);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are passed to the ad object.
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
}
