/*
 * Shows a rating prompt built from the rating_view layout and acts on the user's choice. Setting
 * any rating or tapping the not-now row stores "locked" = true in the default shared preferences.
 * The maybe-later row stores nothing. A rating that rounds to four or more also opens the app's
 * store page. All three actions cancel the dialog and finish the host activity.
 */
package caldanor.storysaver.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.instastor.R;

public class RatingDialog {


	Activity activity;
	String rateButtonText;
	AlertDialog dialog;

	public RatingDialog(Activity activity) {
		this.activity = activity;
		rateButtonText = "Rate Now";
	}

	public Dialog showRatingDialog(int iconId) {

		final View ratingsDialog = View.inflate(activity, R.layout.rating_view,
				null);
		RatingBar ratingBar = (RatingBar) ratingsDialog
				.findViewById(R.id.ratingBar1);
		RelativeLayout notnow = (RelativeLayout) ratingsDialog
				.findViewById(R.id.notInlay);
		Typeface santoshRegular = Typeface.createFromAsset(
				activity.getAssets(), "Santosh.ttf");
		Typeface santoshLight = Typeface.createFromAsset(activity.getAssets(),
				"santoshlight.ttf");

		TextView txtNotNow = (TextView) ratingsDialog
				.findViewById(R.id.notInterested);
		TextView txtRemindMe = (TextView) ratingsDialog
				.findViewById(R.id.maybelater);


		TextView header = (TextView) ratingsDialog
				.findViewById(R.id.header);

		TextView message = (TextView) ratingsDialog
				.findViewById(R.id.message);

		header.setTypeface(santoshLight);
		message.setTypeface(santoshLight);
		txtNotNow.setTypeface(santoshLight);
		txtRemindMe.setTypeface(santoshLight);

		RelativeLayout remindme = (RelativeLayout) ratingsDialog
				.findViewById(R.id.maybelay);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(ratingsDialog);

		// Cancelable, so the back key closes the dialog without writing preferences or finishing
		// the activity.
		builder.setCancelable(true);

		// The listeners read the dialog field, which is assigned only after they are set. This
		// works because none of them can fire before the dialog is shown.
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

				// Math.round on a float rounds halves up. So 3.5 stars becomes 4 and opens the
				// store, while 3.4 becomes 3 and just closes.
				int stars = Math.round(rating);

				System.out.println("this is stars :" + stars);
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(activity);

				SharedPreferences.Editor editor = preferences.edit();
				// Written before the branch, so any rating, high or low, sets the flag. commit()
				// writes synchronously, so the value is stored before the activity finishes.
				editor.putBoolean("locked", true);
				editor.commit();

				if (stars >= 4) {
					dialog.cancel();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="
							+ activity.getPackageName()));
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app on the device opens the store link; the dialog just closes.
						e.printStackTrace();
					}
					activity.finish();

				} else {
					dialog.cancel();
					activity.finish();
				}

			}

		});

		/* Not Now Button Click Listener */
		notnow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = pref.edit();
				// Same flag as a rating, so choosing not now is recorded the same way as having
				// rated.
				editor.putBoolean("locked", true);
				editor.commit();
				dialog.cancel();
				activity.finish();
			}

		});

		remindme.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Unlike the other two actions, this leaves the "locked" preference as it was.
				dialog.cancel();
				activity.finish();
			}

		});

		dialog = builder.create();
		dialog.show();

		return dialog;
	}

}
