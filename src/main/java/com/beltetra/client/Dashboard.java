/*
 * Home screen that opens PicIt, SayIt or CueIt and shows help. The first time each activity is
 * picked, it shows a welcome tip read from string resources by reflection and stores a
 * per-activity flag in shared preferences; later picks start the activity directly. Help joins all
 * the tips into one HTML message, adding a full-version note for the free version.
 */
package com.beltetra.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.lang.reflect.Field;

public class Dashboard extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this screen the hardware volume keys adjust the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.dashboard);
		
		// Hide the settings and word list entries
		this.findViewById(R.id.settings).setVisibility(View.GONE);this.findViewById(R.id.settings_seperator).setVisibility(View.GONE);
		this.findViewById(R.id.word_list).setVisibility(View.GONE);this.findViewById(R.id.word_list_seperator).setVisibility(View.GONE);

	}
	
	public void onPicItClick(View v) {
		showTipOrStartActivity(PicIt.class);
	}
	
	public void onSayItClick(View v) {
		showTipOrStartActivity(SayIt.class);
	}
	
	public void onCueItClick(View v) {
		showTipOrStartActivity(CueIt.class);
	}
	
	public void onHelpClick(View v) {
		Spanned message = createHelpText();
		
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setTitle("Help").setPositiveButton("Ok", null).create();
		dialog.show();
		// The message view exists only once the dialog is shown, so links are made clickable after
		// show(). If that fails, the help still appears, just without clickable links.
		TextView textView; 
		try { 
			textView = (TextView)dialog.findViewById(android.R.id.message); 
			textView.setMovementMethod(LinkMovementMethod.getInstance()); 	
		} catch(Exception e) { 
			e.printStackTrace(); 		
		}
	}

	private void showTipOrStartActivity(final Class classForTip) {
		final String className = classForTip.getSimpleName().toLowerCase();
		
		// One boolean per activity, keyed by its lowercase simple name, records that the tip was
		// shown.
		SharedPreferences tips = Dashboard.this.getSharedPreferences("tips", MODE_PRIVATE);
		boolean tipShown = tips.getBoolean(className, false);
		if(!tipShown) {
			// The flag is committed before the tip appears, so the tip shows only once even if the
			// dialog is dismissed without Ok. The next pick then starts the activity directly.
			SharedPreferences.Editor tipsEditor = tips.edit();
			tipsEditor.putBoolean(className, true);
			tipsEditor.commit(); 

			try {
				// Tip text is looked up as the string resource "<classname>_tips"
				// For example, CueIt reads R.string.cueit_tips. Each activity shown here needs a
				// matching "<name>_tips" string.
				Field field = R.string.class.getField(className + "_tips");
				// getInt(null) reads the static resource id. A missing field throws and is logged,
				// and then the activity is not started on this pick.
				Spanned tipsText = Html.fromHtml(getString(field.getInt(null)));
				
				new AlertDialog.Builder(this)
						.setTitle("Welcome to " + classForTip.getSimpleName() + "!")
						.setMessage(tipsText)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										// The activity starts only when Ok is pressed.
										startActivity(new Intent(Dashboard.this, classForTip));
									}
								}).show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		else
			startActivity(new Intent(Dashboard.this, classForTip));
	}
	
	/**
	 * Builds one HTML string: the header, an h3 section with each activity's tips, the
	 * full-version text and store link only for the free version, and then the additional text.
	 */
	private Spanned createHelpText() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.help_header));
		sb.append("<h3>PicIt</h3>" + getString(R.string.picit_tips));
		sb.append("<h3>SayIt</h3>" + getString(R.string.sayit_tips));
		sb.append("<h3>CueIt</h3>" + getString(R.string.cueit_tips));
		
		if (BelteTraActivityBase.isFreeVersion(this)) {
			sb.append(getString(R.string.help_fullversion));
			String marketLink = BelteTraActivityBase.getFullVersionMarketLink(this);
			sb.append("<br />" + marketLink);
		}
		sb.append(getString(R.string.help_additional));
		return Html.fromHtml(sb.toString());
	}

}
