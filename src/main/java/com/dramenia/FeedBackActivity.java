/*
 * Shows a full-screen form whose send button checks, in order, that name, email and message are
 * filled and that the email matches a pattern, then starts a new SendFeedbackTask. The task shows
 * a progress dialog and, off the main thread, copies the fields into feedbackData. It then calls
 * sendFeedback, which posts them as a JSON body and returns the reply text, or an empty string on
 * any exception. Back on the main thread, showResult reads that text. The ad object is loaded in
 * onCreate and gets resume, pause and back events from the matching activity callbacks.
 */
package com.dramenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrolix.photowrap.R;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a name, email and message, posts them as JSON from a background task, shows the
 * server's "message" field as a toast and then closes. A send that fails keeps the screen open.
 */
public class FeedBackActivity extends Activity{
	EditText messageField,nameField,emailField;
	/**
	 * Rebuilt by every submit from the current field text; no other method in this class reads it.
	 */
	FeedbackData feedbackData;
	Button sendButton;
	ImageView backButton;
private	StartAppAd ad=new StartAppAd(this);
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			  requestWindowFeature(Window.FEATURE_NO_TITLE);
			    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    
			    		// The system UI flags are applied only from API 16 up; older devices keep
			    		// just the fullscreen window flag set above.
			    		if (Build.VERSION.SDK_INT >= 16) {
			    		    // Hide the nav bar and status bar
			    		    getWindow().getDecorView().setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			    		                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			    		                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			    		                // Set the content to appear under the system bars so that the
			    		                // content doesn't resize when the system bars hide and show.
			    		                | View.SYSTEM_UI_FLAG_FULLSCREEN

			    		                | View.SYSTEM_UI_FLAG_IMMERSIVE);
			    		}
			setContentView(R.layout.feedback);
			StartAppAd.showSlider(this);
			messageField = (EditText)findViewById(R.id.feedback);
			nameField = (EditText)findViewById(R.id.name);
			emailField = (EditText)findViewById(R.id.email);
			sendButton = (Button)findViewById(R.id.send);
			backButton = (ImageView) findViewById(R.id.imageView1);
			ad=new StartAppAd(this);
			StartAppAd.showSlider(this);
			ad.showAd();
			ad.loadAd();
			backButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					ad.onBackPressed();
					finish();
				}
				
			});
			sendButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
						// The checks stop at the first failure, so a tap marks at most one field:
						// an empty name plus a bad email marks only the name. Text made only of
						// spaces is not empty and passes.
						if (nameField.getText().toString().equals(""))
							nameField.setError("Mandatory field");
						else if (emailField.getText().toString().equals(""))
							emailField.setError("Mandatory field");
						else if (messageField.getText().toString().equals(""))
							messageField.setError("Mandatory field");
						else if (!isValidEmail(emailField.getText().toString()))
							emailField.setError("Enter valid Email");
						else {
							SendFeedbackTask feedbackTask=new SendFeedbackTask();
							feedbackTask.execute(new String[]{"http://feedback-server.example/android/feedback.php"});
						}
				}
			});
		}
		public boolean isValidEmail(String email) {
			String emailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			Pattern p = Pattern.compile(emailPattern);
			Matcher m = p.matcher(email);
			return m.matches();
		}
	    /**
	     * result starts as "", so any exception while building, sending or reading makes this
	     * return "", which showResult treats as a failed send. A response with no content stream
	     * returns "Did not work!" instead. It runs on the calling thread, which is the background
	     * thread when submit calls it.
	     */
	    public String sendFeedback(String urlStr, FeedbackData feedbackData) {
			String json = "";
			String result="";
			try{
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urlStr);

				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("name",feedbackData.getName() );
				jsonObject.accumulate("email", feedbackData.getEmail());
				jsonObject.accumulate("feedback", feedbackData.getFeedback());
				jsonObject.accumulate("application_name", getAppName(this));
				json = jsonObject.toString();


				Log.d("json", json);
				StringEntity entity = new StringEntity(json);
				post.setEntity(entity);
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				HttpResponse response = client.execute(post);
				InputStream inputStream = response.getEntity().getContent();
				if(inputStream !=null)
					result=readStream(inputStream);
				else
					result="Did not work!";

			}catch(Exception e){
				// getLocalizedMessage can return null, which Log.d rejects, so it is logged as text.
				Log.d("InputStream", "" + e.getLocalizedMessage());
			}
		Log.d("response", result);
			return result;
		}

	/**
	 * onPreExecute shows the dialog on the main thread, doInBackground runs submit off it, and
	 * onPostExecute passes the response to showResult on the main thread again.
	 */
	private class SendFeedbackTask extends AsyncTask<String, Void, String> {
		
		ProgressDialog progressDialog = null;
		String response = null;
		/**
		 * Stays "" unless the reply parses as a JSON object with a "message" key; it is written in
		 * the background and read by showResult after doInBackground returns.
		 */
		String message = "";
		@Override
		protected String doInBackground(String... feedbackUrls) {
			return submit(feedbackUrls);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FeedBackActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setMessage("Sending");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}

		/**
		 * The raw response is returned, not message, so that showResult can tell a failed send
		 * ("") from a reply that is not JSON.
		 */
		protected String submit(String... feedbackUrl){

			feedbackData = new FeedbackData();
		
				feedbackData.setName(nameField.getText().toString());
				feedbackData.setEmail(emailField.getText().toString());
				feedbackData.setFeedback(messageField.getText().toString());
				feedbackData.setAppName(getAppName(FeedBackActivity.this));

			response=sendFeedback(feedbackUrl[0],feedbackData);
			try {
				// An empty or non-JSON response lands in the catch, which leaves message empty. A
				// failed send (empty response) keeps the screen open; see showResult.
				JSONObject jsonObject = new JSONObject(response);
				message = jsonObject.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return response;
		}

		protected void showResult(String result) {
			super.onPostExecute(result);
			// The dialog created in onPreExecute is dismissed here, unless the activity is gone by
			// now and its window with it (isDestroyed exists from API 17).
			if (Build.VERSION.SDK_INT < 17 || !FeedBackActivity.this.isDestroyed())
				progressDialog.dismiss();
			if (result.equals("")) {
				// sendFeedback failed: the typed feedback stays for another try.
				Toast.makeText(FeedBackActivity.this.getBaseContext(), "Could not send feedback, please try again",
				               Toast.LENGTH_LONG).show();
				return;
			}
			// message is "" here when the reply was not JSON with a message key, so the toast is
			// blank and the screen still closes.
			Toast toast = Toast.makeText(FeedBackActivity.this.getBaseContext(), message, Toast.LENGTH_LONG);

			toast.show();
			FeedBackActivity.this.finish();
		}

		protected void updateProgress(Void... values) {
			super.onProgressUpdate(values);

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
	 * Joins lines with their line breaks dropped, so a body split over two lines as {"message":
	 * and "ok"} becomes {"message":"ok"}. The stream is closed in finally even when readLine
	 * throws; bytes are decoded with the platform default charset.
	 */
	private static String readStream(InputStream is) throws IOException
	{
		BufferedReader bf = new BufferedReader(new InputStreamReader(is));
		String line = "";
		String result = "";
		try {
			while ((line = bf.readLine()) != null) {
				result += line;
			}
		} finally {
			is.close();
		}
		return result;
	}

	/**
	 * labelRes is 0 when the manifest label is not a string resource, and getString then throws
	 * Resources.NotFoundException, so the label must be a resource.
	 */
	public static String getAppName(Context context){
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return context.getString(stringId);
	}
	/**
	 * super finishes the activity first, and then the ad gets the back event.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ad.onBackPressed();
	}

}
