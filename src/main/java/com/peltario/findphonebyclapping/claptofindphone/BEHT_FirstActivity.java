/*
 * Main screen that switches clap detection on and off and links to settings, store, sharing and
 * more apps. Each tap on the run button flips the shared "running" flag, then either starts the
 * clap service and sends the user to the home screen, or sends the service a stop action. The
 * button image is redrawn from that flag on each tap and on resume, so it tracks changes made
 * elsewhere. An interstitial ad loaded once in onCreate is shown after a toggle if it has loaded.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class BEHT_FirstActivity extends Activity {

	private ImageView settings, runApp, share, rateus, moreapps,back;
	private SharedPreferences prefs;
	InterstitialAd entryInterstitialAd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.beht_activity_first);

		// create interstitial.
		entryInterstitialAd = new InterstitialAd(BEHT_FirstActivity.this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));

		AdRequest adRequest = new AdRequest.Builder().build();

		entryInterstitialAd.loadAd(adRequest);

		AdView banAdView = findViewById(R.id.adView);

		AdRequest adRequest1 = new AdRequest.Builder().build();

		banAdView.loadAd(adRequest1);

		settings = findViewById(R.id.settings);
		// This file is named after the package, the same file the service and alarm screen read,
		// so all three share the "running" flag.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		runApp = findViewById(R.id.runApp);
		runApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the next read sees the new value; for example,
				// false becomes true and openService runs.
				prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
				if (prefs.getBoolean("running", false))
					openService();
				else {
					// Starting with the "stop" action lets onStartCommand end detection and stop
					// itself; stopService then ends the service if it is still alive.
					Intent kill = new Intent(getApplicationContext(), BEHT_Service_class.class);
					kill.putExtra("action", "stop");
					startService(kill);
					stopService(kill);
				}
				refreshInfoOnOff();

				// The ad is requested only once, so after it is shown later taps find it unloaded
				// and show nothing.
				if (entryInterstitialAd.isLoaded()) {
					entryInterstitialAd.show();
				}
			}
		});
		back = findViewById(R.id.back_color);

		rateus = findViewById(R.id.rateus);
		share = findViewById(R.id.share);
		moreapps = findViewById(R.id.moreapps);
		rateus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The market scheme needs a store app; without one, startActivity throws and the
				// web address is opened instead.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				}
			}
		});
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					Intent i = new Intent(
							android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"My application name");
					String sAux = "\nLet me recommend you this application\n\n";
					sAux = sAux + getString(R.string.share1) +getPackageName();
					i.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
					startActivity(Intent.createChooser(i, "choose one"));
				} catch (Exception e) {

				}

			}
		});
		moreapps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/developer?id=")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://developer?id=")));
				}
			}
		});
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent set_in = new Intent(BEHT_FirstActivity.this,BEHT_SettingsActivity.class);
				startActivity(set_in);
			}
		});
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				 finish();
			}
			
		});

	}

	/**
	 * startClapDetection tears down any earlier threads itself, so "start" also works if the
	 * service is already running.
	 */
	private void openService() {
		// start service
		Intent myService = new Intent(BEHT_FirstActivity.this, BEHT_Service_class.class);
		myService.putExtra("action", "start");
		// Stopping first means startService always reaches onStartCommand with "start" on a
		// freshly created service.
		stopService(myService);
		startService(myService);
		// close app
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		// Launching the home category puts the launcher in front, so detection keeps running with
		// this screen closed.
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
		Toast.makeText(getApplicationContext(), "CLAP HANDS TO TURN ON THE ALARM", Toast.LENGTH_LONG).show();
		finish();
	}

	private void refreshInfoOnOff() {
		// The image shows the action the next tap performs: turnoff while running, turnon
		// otherwise.
		if (prefs.getBoolean("running", false))
			runApp.setImageResource(R.drawable.turnoff);
		else
			runApp.setImageResource(R.drawable.turnon);
	}

	@Override
	protected void onResume() {
		try {
			// Refreshing here picks up the flag that the alarm screen clears when a clap fires.
			refreshInfoOnOff();
		} catch (Exception e) {
		}
		super.onResume();
	}
}
