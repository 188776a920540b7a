package com.peltario.findphonebyclapping.claptofindphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that behaves like a real alarm. 
 * Triggered by clap from service.
 *
 */
public class BEHT_MainActivity extends Activity {

	/** Used status as flag */
	private static boolean working = false;
	
	/** Vibration instance */
	private static Vibrator vib;
	
	/** Flashlight instance */
	private static Camera cam;

	/** Phone default sound instance */
	private static MediaPlayer mp;
	
	/** Preferences file */
	private static SharedPreferences prefs;
	
	/** Current window instance */
	private Window wind;
	
	/** Is normal or inverted color used */
	private static boolean backcolor = false;

	/** Background object */
	private static RelativeLayout background;
	
	/** Is activity still paused when the delayed check runs */
	private boolean stillPaused = false;
	
	/** Default ringtones names */
	private List<String> ringtonesNames = new ArrayList<String>();
	
	/** Default ringtones locations */
	private List<Uri> ringtonesUri = new ArrayList<Uri>();

	/** Ringtone selected */
	int ring;

	/** 
	 * Creates main view, shows it and sets on click listener.
	 *
	 * @param savedInstanceState Bundle with saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beht_activity_main);
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		background = findViewById(R.id.q);
		background.setOnClickListener(new StopAlarmListener());

	}

	/**
	 * Stops the alarm only if no onResume has cleared stillPaused since the pause that
	 * posted this check.
	 */
	class PauseTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (stillPaused)
                deactivateAlarm();
        }
    }

	/**
	 * Operations to be performed after resuming app.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// show over the lock screen and turn the screen on
		try {
			wind = this.getWindow();
			wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} catch (Exception e) {
		}
		
		// vibrate
		try {
			working = true;
			if (prefs.getBoolean(BEHT_AllPrefs.VIBRATE, BEHT_AllPrefs.VIBRATE_DEF)) {
				// vib is static and non-null while vibrating, so a repeated resume does not start
				// a second pattern. The pattern {0, 500, 500} starts at once, runs 500 ms on and
				// 500 ms off, and repeats from index 0.
				if (vib == null) {
					vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = { 0, 500, 500 };
					vib.vibrate(pattern, 0);
				}
			}
			// Must run before the sound block, which indexes ringtonesUri by the saved choice.
			// Each resume appends the list again, but the first entries keep their positions.
			getRingtones();
		} catch (Exception e) {
		}
		try {
			// keep repeating alarm sound
			if (prefs.getBoolean(BEHT_AllPrefs.SOUND, BEHT_AllPrefs.SOUND_DEF)) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// If no volume is saved, the music stream is set to its maximum.
				am.setStreamVolume(
						AudioManager.STREAM_MUSIC,
						prefs.getInt(BEHT_AllPrefs.VOLUME,
								am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
						0);
				// -1 means no saved choice and picks the system default ringtone. Any other value
				// indexes ringtonesUri. An out-of-range index throws, the catch below swallows it,
				// and no sound plays.
				ring = prefs.getInt(BEHT_AllPrefs.RINGTONE, -1);
				Uri notification;
				if (ring == -1)
					notification = RingtoneManager.getActualDefaultRingtoneUri(
							getApplicationContext(),
							RingtoneManager.TYPE_RINGTONE);
				else
					notification = ringtonesUri.get(ring);
				// mp is static, so a repeated resume does not start a second looping player.
				if (mp == null) {
					mp = MediaPlayer.create(getApplicationContext(),
							notification);
					mp.setLooping(true);
					mp.start();
				}
			}
		} catch (Exception e) {
		}
		try {
			// turn on flashlight
			if (prefs.getBoolean(BEHT_AllPrefs.FLASHLIGHT, BEHT_AllPrefs.FLASHLIGHT_DEF))
				turnOnFlashLight();
			// The blinking thread runs only while working is true; onPause clears it.
			new BlinkThread().start(); // for white/black background change
		} catch (Exception e) {
		}
		try {
			// disable service
			prefs.edit().putBoolean("running", false).commit();
			Intent kill = new Intent(getApplicationContext(),
					BEHT_Service_class.class);
			kill.putExtra("action", "stop");
			startService(kill);
			stopService(kill);
		} catch (Exception e) {
		}
		
		// hide notification
		try {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(5);
		} catch (Exception e) {
		}
		
		// Cancels any timeout posted by an earlier onPause, so that check no longer stops the
		// alarm.
		stillPaused = false;
	}

	/** Gets default ringtones */
	public void getRingtones() {
		// uri,name
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = manager.getCursor();

		while (cursor.moveToNext()) {
			String ringtoneTitle = cursor
					.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			// Each entry is built as the cursor's base URI + "/" + row id, giving one URI per
			// ringtone.
			ringtonesUri.add(Uri.parse(cursor
					.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
			ringtonesNames.add(ringtoneTitle);
		}

	}

	/** Checks if the device has a camera flash and turns on flashlight */
	private void turnOnFlashLight() {

		// cam == null keeps the torch from being opened a second time while it is already on.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)
				&& cam == null) {
			try {
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
					cam = Camera.open();
					Parameters p = cam.getParameters();
					p.setFlashMode(Parameters.FLASH_MODE_TORCH);
					cam.setParameters(p);
					cam.startPreview();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/** Stops vibration, default sound and flashlight */
	private void deactivateAlarm(){
		// Each part has its own try, so a null field (for example a feature turned off in
		// settings) does not skip the others.
		try {
			vib.cancel();
			vib = null;
		} catch (Exception e) {
		}
		try {
			mp.stop();
			mp.release();
			mp = null;
		} catch (Exception e) {
		}
		// turn off flashlight
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				cam.stopPreview();
				cam.release();
				// Nulled so the next turnOnFlashLight opens the camera again.
				cam = null;
			}
		} catch (Exception e) {
		}
	}

	/** Schedules a delayed check that stops the alarm if the activity is still paused */
	@Override
	protected void onPause() {
		// Clearing working ends the blinking loop. The alarm itself stops only if the activity is
		// still paused after 4000 ms.
		working = false;
		stillPaused = true;
        Handler pauseHandler = new Handler();
        pauseHandler.postDelayed(new PauseTimeoutRunnable(), 4000);
		super.onPause();
	}
	
	
	/** If back button is pressed than closes alarm and goes to main activity */
	@Override
	public void onBackPressed() {
		deactivateAlarm();
		Intent launcher = new Intent(getApplicationContext(), BEHT_FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launcher);
		super.onBackPressed();
	}

	/** Class that handles the thread for black/white background change */
	class BlinkThread extends Thread {
		public void run() {
			while (working) {
				try {
					// 100 ms per toggle, so one full black-to-white cycle takes 200 ms.
					Thread.sleep(100); // blinking speed
					// The color change is posted to the UI thread because views may only be
					// changed there.
					runOnUiThread(new BackgroundToggleRunnable());
				} catch (Exception e) {
					break;
				}
			}
		}

		/** Runnable for toggling background color */
		class BackgroundToggleRunnable implements Runnable {
	        @Override
	        public void run() {
				if (backcolor) {
					background.setBackgroundColor(Color.BLACK);
				} else {
					background.setBackgroundColor(Color.WHITE);
				}
			    backcolor = !backcolor;
	        }
		}
	}

	/**
	 * That is used to open main interface when alarm is in the foreground.  
	 *
	 */
	class StopAlarmListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			deactivateAlarm();
			Intent launcher = new Intent(getApplicationContext(), BEHT_FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launcher);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		deactivateAlarm();
		super.onDestroy();
	}

}
