/*
 * Robolectric tests of the launcher screen BEHT_FirstActivity, always built through launch(),
 * which first proves that the manifest's launch intent names that class. The screen shares the
 * running flag in the package-named SharedPreferences with the listening service and the alarm
 * screen. The run icon shows turnon while the flag is off and turnoff while it is on, and a run
 * click flips the flag and starts or stops the service. Outcomes are read from the shadows' queues
 * of started activities and services and from the latest toast.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getPackageName(), 0);
	}

	/** Starts the activity that the manifest names as launcher, as Android does. */
	private ActivityController<BEHT_FirstActivity> launch() {
		// getLaunchIntentForPackage gives null when no activity is declared as launcher, so the
		// next line then throws and the test fails.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BEHT_FirstActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(BEHT_FirstActivity.class, launch).setup();
	}

	/**
	 * Compares the resource id that the run icon's drawable was created from, so turnon and
	 * turnoff are told apart without comparing images.
	 */
	private static int icon(BEHT_FirstActivity activity) {
		ImageView run = activity.findViewById(R.id.runApp);
		return shadowOf(run.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensAsLauncherShowingRunState() {
		BEHT_FirstActivity activity = launch().get();
		for (int id : new int[] { R.id.settings, R.id.share, R.id.rateus, R.id.moreapps, R.id.back_color, R.id.adView })
			assertNotNull(activity.findViewById(id));
		assertEquals(R.drawable.turnon, icon(activity));

		// A new launch after the flag is set shows that the icon is read from prefs when the
		// screen starts.
		prefs.edit().putBoolean("running", true).commit();
		assertEquals(R.drawable.turnoff, icon(launch().get()));
	}

	@Test
	public void runButtonStartsListening() {
		BEHT_FirstActivity activity = launch().get();
		// With the flag off, a click sets it, starts the service with action start, sends the user
		// to the home screen, shows the hint toast and finishes.
		activity.findViewById(R.id.runApp).performClick();

		assertTrue(prefs.getBoolean("running", false));
		ShadowApplication shadowApp = shadowOf(app);
		Intent service = shadowApp.getNextStartedService();
		assertEquals(BEHT_Service_class.class.getName(), service.getComponent().getClassName());
		assertEquals("start", service.getStringExtra("action"));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals("CLAP HANDS TO TURN ON THE ALARM", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void runButtonStopsListeningAndIconFollows() {
		// Starting with the flag on makes the same click take the stop path: action stop, then
		// stopService, and the screen stays open.
		prefs.edit().putBoolean("running", true).commit();
		ActivityController<BEHT_FirstActivity> controller = launch();
		BEHT_FirstActivity activity = controller.get();
		activity.findViewById(R.id.runApp).performClick();

		assertFalse(prefs.getBoolean("running", true));
		ShadowApplication shadowApp = shadowOf(app);
		assertEquals("stop", shadowApp.getNextStartedService().getStringExtra("action"));
		assertEquals(BEHT_Service_class.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.turnon, icon(activity));
		assertFalse(activity.isFinishing());

		// The alarm screen clears the flag while the launcher is away; the icon follows on return.
		prefs.edit().putBoolean("running", true).commit();
		// Pause then resume is enough for the icon to follow the changed flag, so the icon is read
		// again on resume and not only at start.
		controller.pause().resume();
		assertEquals(R.drawable.turnoff, icon(activity));
	}

	@Test
	public void settingsButtonOpensSettings() {
		BEHT_FirstActivity activity = launch().get();
		activity.findViewById(R.id.settings).performClick();
		assertEquals(BEHT_SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareButtonOpensChooserWithShareText() {
		BEHT_FirstActivity activity = launch().get();
		activity.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its text ends with the
		// share1 string followed by the package name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith(activity.getString(R.string.share1) + app.getPackageName()));
	}

	@Test
	public void storeButtonsOpenStorePages() {
		BEHT_FirstActivity activity = launch().get();
		activity.findViewById(R.id.rateus).performClick();
		assertEquals("market://details?id=" + app.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.moreapps).performClick();
		// The developer page link ends with an empty id.
		assertEquals("https://play.google.com/store/apps/developer?id=",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Without a store app, rate-us opens the web page in the browser instead.
		shadowOf(app).checkActivities(true);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName browser = new ComponentName("browser", "Browser");
		packages.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// CATEGORY_DEFAULT is needed because implicit startActivity intents only match filters
		// that declare it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, filter);
		activity.findViewById(R.id.rateus).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backButtonClosesScreen() {
		BEHT_FirstActivity activity = launch().get();
		// back_color acts as a back button and finishes the screen.
		activity.findViewById(R.id.back_color).performClick();
		assertTrue(activity.isFinishing());
	}
}
