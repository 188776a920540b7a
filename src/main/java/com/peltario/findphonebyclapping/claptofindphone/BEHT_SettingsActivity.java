/*
 * Settings screen for the clap alert. It loads an interstitial ad and a banner ad, then reads the
 * preference file named after the package into checkboxes, a volume seek bar and a ringtone label.
 * Each change is written straight back with commit(). The sound checkbox shows or hides every
 * sound-related row. The ringtone picker lists device ringtones from two parallel lists filled by
 * getRingtones() and plays a preview through the static MediaPlayer mp1, which the back arrow and
 * the back key both stop and release.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BEHT_SettingsActivity extends Activity {
	

	private static final int PERMISSION_REQUEST_CODE = 200;
	public static String passString;
	SharedPreferences prefs;
	
	ImageView back;
	CheckBox sound,vibration,flashlight;
	LinearLayout line1,line2,t1,t2;
	SeekBar volume;
	TextView ringtone;
	
	LinearLayout ring_lin,gseek;
	/**
	 * Index of the last chosen ringtone in the two lists; it is also saved under
	 * BEHT_AllPrefs.RINGTONE.
	 */
	int pos;
	static int CODE_WRITE_SETTINGS_PERMISSION = 100;
	/**
	 * Static, so the preview player is shared by all instances of this screen; each path that
	 * replaces it or leaves the screen stops and releases it and then sets it back to null.
	 */
	private static MediaPlayer mp1;
	String ring,rin;
	String str2;
	SeekBar claps;
	ImageView line_im1,line_im2;
	Ringtone ringtone_test;
	
	/**
	 * getRingtones() fills both lists in step, so ringtonesNames at index i is the title of the
	 * ringtone at ringtonesUri index i; the dialog's list position is used directly as an index
	 * into ringtonesUri.
	 */
	List <String> ringtonesNames=new ArrayList <String> ();
	List <Uri> ringtonesUri = new ArrayList <Uri> ();
	boolean flag=false;
	InterstitialAd entryInterstitialAd;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beht_activity_settings);
		entryInterstitialAd = new InterstitialAd(BEHT_SettingsActivity.this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);
		AdView banAdView = findViewById(R.id.adView);
		AdRequest adRequest1=new AdRequest.Builder().build();
		banAdView.loadAd(adRequest1);

		
		// Every setting on this screen is read from and written to this one private preference
		// file.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		back = findViewById(R.id.back_set);
		sound = findViewById(R.id.q);
		vibration = findViewById(R.id.f);
		flashlight = findViewById(R.id.radioButton3);
		line1 = findViewById(R.id.line_1);
		line2 = findViewById(R.id.line_2);
		line_im1 = findViewById(R.id.line_im);
		line_im2 = findViewById(R.id.line2_im);

		t1 = findViewById(R.id.w);
		t2 = findViewById(R.id.a);
		ring_lin = findViewById(R.id.ring_lin);
		ringtone = findViewById(R.id.z);
		volume = findViewById(R.id.g);
		gseek = findViewById(R.id.gseek);
		
		//set checkbox and views according to the saved sound preference
		updateSoundInfo();
		// The listener is attached after the checkbox state is restored, so restoring does not
		// write the value back; the next block sets the same state again, which fires no change
		// callback.
		sound.setOnCheckedChangeListener(new SoundListener());
		
		// check the sound req
		if (prefs.getBoolean(BEHT_AllPrefs.SOUND, BEHT_AllPrefs.SOUND_DEF)) {
			// Unlike updateSoundInfo, this branch also shows the divider rows, their images and
			// the ringtone and seek containers.
			sound.setChecked(true);
			t1.setVisibility(View.VISIBLE);
			t2.setVisibility(View.VISIBLE);
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
			ringtone.setVisibility(View.VISIBLE);
			volume.setVisibility(View.VISIBLE);
			ring_lin.setVisibility(View.VISIBLE);
			gseek.setVisibility(View.VISIBLE);
			line_im2.setVisibility(View.VISIBLE);
			line_im1.setVisibility(View.VISIBLE);
			
		} else {
			sound.setChecked(false);
			t1.setVisibility(View.GONE);
			t2.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			ringtone.setVisibility(View.GONE);
			volume.setVisibility(View.GONE);
			ring_lin.setVisibility(View.GONE);
			gseek.setVisibility(View.GONE);
			line_im2.setVisibility(View.GONE);
			line_im1.setVisibility(View.GONE);
			
		}

		// check the vibrate req
		if (prefs.getBoolean(BEHT_AllPrefs.VIBRATE, BEHT_AllPrefs.VIBRATE_DEF)) {
			vibration.setChecked(true);
		} else
			vibration.setChecked(false);
		vibration.setOnCheckedChangeListener(new VibrateListener());

		// check for flash availability
		PackageManager pm = getPackageManager();
		// On a device without a camera flash the checkbox is hidden and gets no listener, so the
		// FLASHLIGHT preference keeps whatever value it already had.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

			// check state in prefs
			if (prefs.getBoolean(BEHT_AllPrefs.FLASHLIGHT, BEHT_AllPrefs.FLASHLIGHT_DEF))
				flashlight.setChecked(true);
			else
				flashlight.setChecked(false);

			flashlight
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							prefs.edit()
									.putBoolean(BEHT_AllPrefs.FLASHLIGHT, isChecked)
									.commit();
						}
					});
		} else
			flashlight.setVisibility(View.GONE);
		
		

		AudioManager audMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The bar's range is the maximum index of the music stream, so the stored progress uses
		// the same units that setStreamVolume takes later; with a maximum of 15 the bar runs from
		// 0 to 15 and starts at 15 when nothing is saved.
		volume.setMax(audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volume.setProgress(prefs.getInt(BEHT_AllPrefs.VOLUME, volume.getMax()));

		// This listener is attached after setProgress above, so loading the saved value writes
		// nothing; every later change, by touch or by code, is committed at once.
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar arg0) {
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				prefs.edit().putInt(BEHT_AllPrefs.VOLUME, arg1).commit();
			}
		});

		getRingtones();
		// The label shows the last picked title, saved under the key "abc", or the fallback text
		// when nothing has been picked yet.
		rin = prefs.getString("abc", "Set Custom Ringtone");
		ringtone.setText(rin);
		
		if (ring != null) {
			prefs.edit().putInt(BEHT_AllPrefs.RINGTONE, pos).commit();
			
			
		}
		
		
		// Each tap builds a new dialog and adapter over ringtonesNames; picking an item saves it,
		// previews it and closes the dialog.
		ringtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(BEHT_SettingsActivity.this);
				LayoutInflater inflater = getLayoutInflater();
				View convertView = inflater.inflate(R.layout.beht_ringtonelist, null);
				alertDialog.setView(convertView);
				final AlertDialog dialog=alertDialog.create();
				final ListView listViewRingTone = convertView.findViewById(R.id.listViewRingTone);
			    ArrayAdapter<String> adapter=new ArrayAdapter<String>(BEHT_SettingsActivity.this, android.R.layout.simple_list_item_1,ringtonesNames);
			    listViewRingTone.setAdapter(adapter);
			    dialog.show();
			    
			    listViewRingTone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			        public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3)
			        {
			        	AudioManager audMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
						int ring_volume;
						// Before the preview plays, the music stream is set to the saved VOLUME,
						// which defaults to the stream maximum, so the preview sounds at the
						// chosen level; flag 0 means no system volume panel is shown.
						ring_volume = prefs.getInt(BEHT_AllPrefs.VOLUME,audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
						audMgr.setStreamVolume(AudioManager.STREAM_MUSIC,ring_volume, 0);
						// Both the index and the title are saved: the index under RINGTONE, and
						// the title under "abc" for the label on the next visit.
						pos = position;
						prefs.edit().putInt(BEHT_AllPrefs.RINGTONE, pos).commit();
						//this is the name of selected ringtone
			            ring = (String)parent.getItemAtPosition(position);
			           ringtone.setText(ring);
						prefs.edit().putString("abc",ring).commit();
			            
			            // Any earlier preview is stopped and released before a new one is made, so
			            // repeated picks do not leave players running.
			            if (mp1 != null) {
							mp1.stop();
							mp1.release();
			            
							mp1 = null;
						}
			            
			            if (mp1 == null) {
			            	// MediaPlayer.create prepares the player synchronously from the URI
			            	// that getRingtones() built for this position.
			            	mp1=MediaPlayer.create(getApplicationContext(), ringtonesUri.get(pos));
			            
			            	// create() returns null for a ringtone the player cannot prepare.
			            	if (mp1 != null) {
			            		mp1.setLooping(false);
			            		mp1.start();
			            	}
			            	
			            	
			            }
			            dialog.dismiss();
			            
					}
				});
				

			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {

			

			@Override
			public void onClick(View v) {
				// finish() only schedules the activity to close, so the release below still runs
				// during this call.
				finish();
				if (mp1 != null) {
					mp1.stop();
					mp1.release();
					mp1 = null;
					
				}
			}
		});
	}
	
	/**
	 * This sets only the checkbox, t1, t2, ringtone and volume. The other sound views are handled
	 * in onCreate and SoundListener.
	 */
	private void updateSoundInfo() {

		// updating the sound checkbox and views based on the sound prefs
		if (prefs.getBoolean(BEHT_AllPrefs.SOUND, BEHT_AllPrefs.SOUND_DEF)) {
			sound.setChecked(true);
			t1.setVisibility(View.VISIBLE);
			t2.setVisibility(View.VISIBLE);
			
			ringtone.setVisibility(View.VISIBLE);
			volume.setVisibility(View.VISIBLE);
		} else {
			sound.setChecked(false);
			t1.setVisibility(View.GONE);
			t2.setVisibility(View.GONE);
			
			ringtone.setVisibility(View.GONE);
			volume.setVisibility(View.GONE);
			
		}

	}
	
	
	/**
	 * Saves the new sound state, then shows or hides the same ten sound-related views that
	 * onCreate toggles, all together.
	 */
	class SoundListener implements CompoundButton.OnCheckedChangeListener {


		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
				prefs.edit().putBoolean(BEHT_AllPrefs.SOUND, isChecked).commit();
				if(isChecked){
  				t1.setVisibility(View.VISIBLE);
  				t2.setVisibility(View.VISIBLE);
  				line1.setVisibility(View.VISIBLE);
  				line2.setVisibility(View.VISIBLE);
  				ringtone.setVisibility(View.VISIBLE);
  				volume.setVisibility(View.VISIBLE);
  				ring_lin.setVisibility(View.VISIBLE);
  				gseek.setVisibility(View.VISIBLE);
  				line_im2.setVisibility(View.VISIBLE);
  				line_im1.setVisibility(View.VISIBLE);
  			}
  			else
  			{
  				t1.setVisibility(View.GONE);
  				t2.setVisibility(View.GONE);
  				line1.setVisibility(View.GONE);
  				line2.setVisibility(View.GONE);
  				ringtone.setVisibility(View.GONE);
  				volume.setVisibility(View.GONE);
  				ring_lin.setVisibility(View.GONE);
  				gseek.setVisibility(View.GONE);
  				line_im2.setVisibility(View.GONE);
  				line_im1.setVisibility(View.GONE);
  			}
			
		}
	}
	
	/**
	 * Queries the ringtone provider and appends each row's title and URI to the two lists in the
	 * same order. Each URI is the row's base URI column, then "/", then its ID column, which
	 * yields a per-ringtone content URI. The lists are only appended to, so each new activity
	 * instance starts from its own empty lists.
	 */
	public void getRingtones() {

		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_RINGTONE); 
		Cursor cursor = manager.getCursor();

		HashMap <String, Uri> hashmap=new HashMap <String,Uri> ();
		while (cursor.moveToNext()) {
			String ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			String ringtoneUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX)+"/"+cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
			ringtonesUri.add(Uri.parse(ringtoneUri));
			ringtonesNames.add(ringtoneTitle);
		}
	
		}
	
	
	/**
	 * Only saves the vibrate state; no view on this screen depends on it.
	 */
	class VibrateListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			prefs.edit().putBoolean(BEHT_AllPrefs.VIBRATE, isChecked).commit();

			
			
		}
		

	}
	
	@Override
	public void onBackPressed()
	{
		// The ad is shown only if it has finished loading; otherwise leaving goes ahead without
		// it.
		if (entryInterstitialAd.isLoaded()) {
			entryInterstitialAd.show();
		}
			
		if (mp1 != null) {
			mp1.stop();
			mp1.release();
			mp1 = null;
		}
		finish();
		
	}
}
