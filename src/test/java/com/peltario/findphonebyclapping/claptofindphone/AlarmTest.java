/*
 * Robolectric tests of the alarm screen BEHT_MainActivity, driven by the settings it reads from
 * the package-named SharedPreferences. setUp installs the three-ringtone provider from
 * RingtoneStoreStandIn, which adds every MediaPlayer the app creates to players. It also declares
 * a camera flash so the torch path runs. Each test opens the screen through open(), and tearDown
 * later pauses, stops and destroys that controller before joining the blink threads, so every test
 * must call open() at least once. Results are read from Robolectric shadows of the vibrator, the
 * players, the application and the activity's static cam field.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Filled for the whole test by the create listener, so a test that opens the screen twice must
	 * clear it or index past the first player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Holds only the latest open(), so a test that opens again must destroy the earlier screen
	 * itself.
	 */
	private ActivityController<BEHT_MainActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getPackageName(), 0);
		RingtoneStoreStandIn.install(players);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Throws if the test never called open(), because controller is still null.
		controller.pause().stop().destroy();
		// Waits for the blinking threads to see the pause, so none blinks on into the next test.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof BEHT_MainActivity.BlinkThread)
				thread.join();
	}

	private BEHT_MainActivity open() {
		controller = Robolectric.buildActivity(BEHT_MainActivity.class).setup();
		return controller.get();
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/**
	 * False for any background that is not a ColorDrawable, including no background at all.
	 */
	private static boolean hasColor(View view, int color) {
		return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == color;
	}

	/**
	 * cam is static, so it is read with a null target; the tests expect null when the flashlight
	 * is off or no flash exists.
	 */
	private static Camera torch() throws Exception {
		Field cam = BEHT_MainActivity.class.getDeclaredField("cam");
		cam.setAccessible(true);
		return (Camera) cam.get(null);
	}

	@Test
	public void opensRingingVibratingWithTorchAndBlinking() throws Exception {
		// running is set first so the end of the test can see the screen clear it; volume 5 should
		// reach STREAM_MUSIC.
		prefs.edit().putBoolean("running", true).putInt(BEHT_AllPrefs.VOLUME, 5).commit();
		BEHT_MainActivity activity = open();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertTrue(vibrator().isVibrating());
		// Pattern 0, 500, 500 with repeat index 0 means no delay, 500 ms on, 500 ms off, looping
		// from the start.
		assertArrayEquals(new long[] { 0, 500, 500 }, vibrator().getPattern());
		assertEquals(0, vibrator().getRepeat());

		assertEquals(1, players.size());
		// No RINGTONE is saved, so the expected source is index 2, the default ringtone that
		// install() writes to system settings.
		assertEquals(RingtoneStoreStandIn.source(2), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isLooping());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		assertTrue(shadowOf(torch()).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch().getParameters().getFlashMode());

		// The background blinks: it turns white, then black.
		View background = activity.findViewById(R.id.q);
		for (int color : new int[] { Color.WHITE, Color.BLACK }) {
			// Up to 100 rounds of 10 ms, about 1 s per colour; idling the main looper runs the
			// colour changes the blink thread posts.
			for (int i = 0; i < 100 && !hasColor(background, color); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(hasColor(background, color));
		}

		assertFalse(prefs.getBoolean("running", true));
		// Stopping shows up as a start command carrying action stop, followed by a stopService for
		// the same class.
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(BEHT_Service_class.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void eachSettingOffLeavesThatPartOut() throws Exception {
		String[] parts = { BEHT_AllPrefs.VIBRATE, BEHT_AllPrefs.SOUND, BEHT_AllPrefs.FLASHLIGHT };
		// Each round clears all prefs and turns off one key; that key is also the assert message,
		// and every other part must be present. For SOUND: vibrating is true, players.size() is 0
		// and torch is non-null.
		for (String off : parts) {
			prefs.edit().clear().putBoolean(off, false).commit();
			// Only players made by this round's screen are counted.
			players.clear();
			open();
			assertEquals(off, !off.equals(BEHT_AllPrefs.VIBRATE), vibrator().isVibrating());
			assertEquals(off, !off.equals(BEHT_AllPrefs.SOUND), players.size() == 1);
			assertEquals(off, !off.equals(BEHT_AllPrefs.FLASHLIGHT), torch() != null);
			// Destroyed here because the next open() replaces controller; the final open() below
			// is left for tearDown.
			controller.pause().stop().destroy();
		}
		// With no flash and all settings at their defaults, the camera must still stay unopened.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		prefs.edit().clear().commit();
		open();
		assertEquals("no flash, no torch", null, torch());
	}

	@Test
	public void chosenRingtonePlays() {
		// RINGTONE is an index into the provider's list, so 0 selects the first ringtone.
		prefs.edit().putInt(BEHT_AllPrefs.RINGTONE, 0).commit();
		open();
		assertEquals(RingtoneStoreStandIn.source(0), shadowOf(players.get(0)).getDataSource());
	}

	/**
	 * The camera is captured before the stop and passed in, so the release check is made on the
	 * instance the screen opened; END means the player was released.
	 */
	private void assertStopped(Camera camera) {
		assertFalse(vibrator().isVibrating());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void tapOrBackStopsAlarmAndReturnsToLauncher() throws Exception {
		BEHT_MainActivity activity = open();
		Camera camera = torch();
		// R.id.q is the same view that blinks.
		activity.findViewById(R.id.q).performClick();
		assertStopped(camera);
		Intent launcher = shadowOf(activity).getNextStartedActivity();
		assertEquals(BEHT_FirstActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		// Cleared so that players.get(0) in assertStopped is the second screen's player.
		players.clear();
		activity = open();
		camera = torch();
		activity.onBackPressed();
		assertStopped(camera);
		assertEquals(BEHT_FirstActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pausedFourSecondsStopsAlarmButResumingSooner() throws Exception {
		open();
		Camera camera = torch();
		// After 3 s paused, a resume and 2 s more, it still rings 5 s after the first pause, so
		// resuming within the delay keeps the alarm going. A pause left alone for 4 s stops
		// everything.
		controller.pause();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		controller.resume();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue("resumed before the check: still ringing", vibrator().isVibrating());

		controller.pause();
		ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
		assertStopped(camera);
	}
}
