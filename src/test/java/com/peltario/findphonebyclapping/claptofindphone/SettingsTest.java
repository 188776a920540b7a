/*
 * Robolectric tests of the settings screen BEHT_SettingsActivity, which reads and writes the same
 * package-named SharedPreferences the alarm screen uses. setUp installs the ringtone provider so
 * the ringtone dialog lists three titles and preview players land in players. open() builds a
 * fresh screen each time, so a second open() shows what the first saved or what the test wrote.
 * Check box q is sound, f is vibration and radioButton3 is the flashlight; bar g is the volume and
 * text z is the ringtone title kept under the key abc.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The rows shown only while sound is on; they must all be VISIBLE or all GONE together.
	 */
	private static final int[] SOUND_ROWS = { R.id.w, R.id.a, R.id.line_1, R.id.line_2, R.id.z, R.id.g, R.id.ring_lin,
			R.id.gseek, R.id.line_im, R.id.line2_im };

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Not cleared between screens, so a second preview player lands at index 1.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getPackageName(), 0);
		RingtoneStoreStandIn.install(players);
	}

	private BEHT_SettingsActivity open() {
		return Robolectric.buildActivity(BEHT_SettingsActivity.class).setup().get();
	}

	private static boolean checked(BEHT_SettingsActivity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	private static void assertSoundRows(BEHT_SettingsActivity activity, int visibility) {
		for (int id : SOUND_ROWS)
			assertEquals(visibility, activity.findViewById(id).getVisibility());
	}

	@Test
	public void opensShowingSavedSettings() {
		// Declares a flash so the flashlight box is shown; without one it is GONE.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		prefs.edit().putBoolean(BEHT_AllPrefs.SOUND, false).putBoolean(BEHT_AllPrefs.VIBRATE, false)
				.putInt(BEHT_AllPrefs.VOLUME, 3).putString("abc", "Beta").commit();
		BEHT_SettingsActivity activity = open();
		assertFalse(checked(activity, R.id.q));
		assertFalse(checked(activity, R.id.f));
		assertTrue(checked(activity, R.id.radioButton3));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.radioButton3).getVisibility());
		assertSoundRows(activity, View.GONE);
		assertEquals(3, ((SeekBar) activity.findViewById(R.id.g)).getProgress());
		assertEquals("Beta", ((TextView) activity.findViewById(R.id.z)).getText().toString());

		// Cleared prefs give the defaults: sound on and the prompt text in z.
		prefs.edit().clear().commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		activity = open();
		assertTrue(checked(activity, R.id.q));
		assertSoundRows(activity, View.VISIBLE);
		assertEquals("Set Custom Ringtone", ((TextView) activity.findViewById(R.id.z)).getText().toString());
		assertEquals("no flash, no box", View.GONE, activity.findViewById(R.id.radioButton3).getVisibility());
	}

	@Test
	public void soundBoxSavesAndTogglesRows() {
		BEHT_SettingsActivity activity = open();
		// Each click toggles the box and saves the new value at once.
		activity.findViewById(R.id.q).performClick();
		assertFalse(prefs.getBoolean(BEHT_AllPrefs.SOUND, true));
		assertSoundRows(activity, View.GONE);
		activity.findViewById(R.id.q).performClick();
		assertTrue(prefs.getBoolean(BEHT_AllPrefs.SOUND, false));
		assertSoundRows(activity, View.VISIBLE);
	}

	@Test
	public void vibrationAndFlashlightBoxesSave() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		BEHT_SettingsActivity activity = open();
		activity.findViewById(R.id.f).performClick();
		assertFalse(prefs.getBoolean(BEHT_AllPrefs.VIBRATE, true));
		activity.findViewById(R.id.radioButton3).performClick();
		assertFalse(prefs.getBoolean(BEHT_AllPrefs.FLASHLIGHT, true));
		activity.findViewById(R.id.f).performClick();
		assertTrue(prefs.getBoolean(BEHT_AllPrefs.VIBRATE, false));
	}

	@Test
	public void volumeBarSavesVolume() {
		SeekBar volume = open().findViewById(R.id.g);
		// The bar spans the full range of the music stream.
		int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(max, volume.getMax());
		// setProgress from code still saves, so the listener does not wait for a touch by the
		// user.
		volume.setProgress(2);
		assertEquals(2, prefs.getInt(BEHT_AllPrefs.VOLUME, -1));
	}

	private BEHT_SettingsActivity chooseSecondRingtone() {
		BEHT_SettingsActivity activity = open();
		// Tapping the title opens the dialog; index 1 is the second title, Beta, and choosing it
		// closes the dialog.
		activity.findViewById(R.id.z).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.listViewRingTone);
		assertEquals(RingtoneStoreStandIn.TITLES.length, list.getAdapter().getCount());
		assertEquals("Alpha", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(1);
		assertFalse(dialog.isShowing());
		return activity;
	}

	@Test
	public void choosingRingtoneSavesShowsAndPreviewsIt() {
		BEHT_SettingsActivity activity = chooseSecondRingtone();
		// The choice is saved twice: as index 1 under RINGTONE and as its title under abc.
		assertEquals(1, prefs.getInt(BEHT_AllPrefs.RINGTONE, -1));
		assertEquals("Beta", prefs.getString("abc", null));
		assertEquals("Beta", ((TextView) activity.findViewById(R.id.z)).getText().toString());
		assertEquals(RingtoneStoreStandIn.source(1), shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		// A ringtone the player cannot open is still saved and shown, without a preview.
		ShadowMediaPlayer.addException(RingtoneStoreStandIn.source(1), new IOException("unreadable"));
		prefs.edit().clear().commit();
		activity = chooseSecondRingtone();
		assertEquals("Beta", prefs.getString("abc", null));
		assertEquals("Beta", ((TextView) activity.findViewById(R.id.z)).getText().toString());
	}

	@Test
	public void backButtonOrKeyStopsPreviewAndCloses() {
		BEHT_SettingsActivity activity = chooseSecondRingtone();
		// back_set and the back key both release the preview player (END) and finish; the second
		// run checks players.get(1) because the first screen's player is still at index 0.
		activity.findViewById(R.id.back_set).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(activity.isFinishing());

		activity = chooseSecondRingtone();
		activity.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertTrue(activity.isFinishing());
	}
}
