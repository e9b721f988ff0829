/*
 * Each setter records its option in one Bundle, which build passes to the fragment as its
 * arguments; the dialog reads the options back only when the fragment creates its dialog, so unset
 * colours read as 0 and unset flags read as true.
 */
package com.rating.dialog.builder;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the rating dialog library, which no registry serves: builds a dialog that asks
 * the user to rate the app, in the colours set on the builder. Its rate button opens the app's
 * store page and closes the dialog; its other button just closes it.
 */
public class RatingDialogBuilder {
	private final Bundle settings = new Bundle();

	public RatingDialogBuilder(Context context) {
	}

	public RatingDialogBuilder setCancelable(boolean cancelable) {
		settings.putBoolean("cancelable", cancelable);
		return this;
	}

	public RatingDialogBuilder setShowTitle(boolean showTitle) {
		settings.putBoolean("showTitle", showTitle);
		return this;
	}

	public RatingDialogBuilder setBackgroundColor(int color) {
		settings.putInt("backgroundColor", color);
		return this;
	}

	public RatingDialogBuilder setHeaderColor(int color) {
		settings.putInt("headerColor", color);
		return this;
	}

	public RatingDialogBuilder setTextColor(int color) {
		settings.putInt("textColor", color);
		return this;
	}

	public RatingDialogBuilder setButtonTextColor(int color) {
		settings.putInt("buttonTextColor", color);
		return this;
	}

	public RatingDialogBuilder setButtonBackgroundColor(int color) {
		settings.putInt("buttonBackgroundColor", color);
		return this;
	}

	public DialogFragment build() {
		RatingDialog dialog = new RatingDialog();
		dialog.setArguments(settings);
		dialog.setCancelable(settings.getBoolean("cancelable", true));
		return dialog;
	}

	public static class RatingDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			Bundle settings = getArguments();
			int textColor = settings.getInt("textColor");
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(settings.getInt("backgroundColor"));
			if (settings.getBoolean("showTitle", true)) {
				TextView title = new TextView(activity);
				title.setText("Rate " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
				title.setTextColor(textColor);
				title.setBackgroundColor(settings.getInt("headerColor"));
				title.setPadding(24, 24, 24, 24);
				title.setId(android.R.id.title);
				layout.addView(title);
			}
			TextView message = new TextView(activity);
			message.setText("If you enjoy this app, please take a moment to rate it.");
			message.setTextColor(textColor);
			message.setPadding(24, 24, 24, 24);
			layout.addView(message);
			Button rate = addButton(layout, "Rate now", settings);
			rate.setId(android.R.id.button1);
			rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(Intent.ACTION_VIEW,
					                         Uri.parse("market://details?id=" + activity.getPackageName())));
					dismiss();
				}
			});
			Button later = addButton(layout, "Later", settings);
			later.setId(android.R.id.button2);
			later.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			return dialog;
		}

		private Button addButton(LinearLayout layout, String text, Bundle settings) {
			Button button = new Button(layout.getContext());
			button.setText(text);
			button.setTextColor(settings.getInt("buttonTextColor"));
			button.setBackgroundColor(settings.getInt("buttonBackgroundColor"));
			layout.addView(button);
			return button;
		}
	}
}
