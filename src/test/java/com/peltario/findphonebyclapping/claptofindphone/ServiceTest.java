/*
 * Robolectric tests of the clap-listening service BEHT_Service_class, fed by Microphone through
 * ShadowAudioRecord so each test controls every frame the service reads. clap(), tone() and
 * bytes() build 2048-byte frames of 1024 little-endian 16-bit samples. queue() hands frames over,
 * and alarmAfterFrames() waits until the service has read past them before collecting the single
 * alarm start it allows. start() sends the first command with start id 1 and command() sends later
 * ones with id 2. tearDown sends stop so no recording thread keeps reading into the next test.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/** Microphone: plays the queued 2048-byte frames, then silence, a frame every 2 ms. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Concurrent because the test adds frames while the service's recording thread polls them.
		 */
		final ConcurrentLinkedQueue<byte[]> frames = new ConcurrentLinkedQueue<byte[]>();
		/**
		 * Counts read calls, silent ones included; tests use it to tell whether listening is on.
		 */
		final AtomicInteger reads = new AtomicInteger();

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			reads.incrementAndGet();
			try {
				// Paces reads at about one frame per 2 ms; an interrupt just ends the wait early.
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
			byte[] frame = frames.poll();
			// Copies exactly size bytes, so a queued frame must hold at least size bytes; every
			// frame queued here has 2048.
			System.arraycopy(frame == null ? new byte[size] : frame, 0, data, offset, size);
			return size;
		}
	}

	/** 1024 16-bit samples of 44100 Hz noise from the 2 to 4 kHz band, RMS 5000: a clap to ClapApi. */
	static byte[] clap(long seed) {
		Random random = new Random(seed);
		double[] sum = new double[1024];
		// Sums 40 sines at random frequencies from 2000 to 4000 Hz with random phases and Gaussian
		// amplitudes; the fixed seed makes each clap repeatable.
		for (int k = 0; k < 40; k++) {
			double f = 2000 + 2000 * random.nextDouble(), phase = 2 * Math.PI * random.nextDouble(), a = random.nextGaussian();
			for (int i = 0; i < sum.length; i++)
				sum[i] += a * Math.sin(2 * Math.PI * f * i / 44100 + phase);
		}
		double rms = 0;
		// rms here is the mean square, so dividing by its root and scaling by 5000 sets the RMS to
		// 5000.
		for (double v : sum)
			rms += v * v / sum.length;
		short[] samples = new short[sum.length];
		for (int i = 0; i < sum.length; i++)
			samples[i] = (short) Math.round(sum[i] / Math.sqrt(rms) * 5000);
		return bytes(samples);
	}

	/** A steady 3 kHz whistle as loud as a clap: loud enough for the gate, but no clap. */
	static byte[] tone() {
		short[] samples = new short[1024];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) (7000 * Math.sin(2 * Math.PI * 3000 * i / 44100));
		return bytes(samples);
	}

	/**
	 * Little-endian, low byte first: 200 becomes bytes 200 and 0, and -1 becomes 0xFF, 0xFF.
	 */
	static byte[] bytes(short[] samples) {
		byte[] b = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++) {
			b[2 * i] = (byte) samples[i];
			b[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return b;
	}

	private final Microphone mic = new Microphone();
	private Application app;
	private ServiceController<BEHT_Service_class> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The source is static, so each test points it at its own fresh Microphone.
		ShadowAudioRecord.setSource(mic);
	}

	@After
	public void tearDown() {
		command("stop");
	}

	private BEHT_Service_class start(Intent intent) {
		controller = Robolectric.buildService(BEHT_Service_class.class, intent).create();
		controller.startCommand(0, 1);
		return controller.get();
	}

	private static Intent action(String action) {
		return new Intent(RuntimeEnvironment.getApplication(), BEHT_Service_class.class).putExtra("action", action);
	}

	private void command(String action) {
		// Does nothing when the test never started the service.
		if (controller != null)
			controller.withIntent(action(action)).startCommand(0, 2);
	}

	/** Waits until the detector has judged every queued frame, or has opened the alarm. */
	private Intent alarmAfterFrames() throws InterruptedException {
		ShadowApplication shadowApp = shadowOf(app);
		// judged stays -1 until the queue drains, then becomes the read count plus 2: one read to
		// finish the one that took the last frame and one more so that frame has been judged. The
		// loop gives up after 500 rounds of 10 ms, about 5 s, and ends early once an activity
		// start appears.
		int judged = -1;
		for (int i = 0; i < 500 && shadowApp.peekNextStartedActivity() == null; i++) {
			if (judged < 0 && mic.frames.isEmpty())
				judged = mic.reads.get() + 2;
			if (judged >= 0 && mic.reads.get() >= judged)
				break;
			Thread.sleep(10);
		}
		// Lets a late alarm start land before asserting that there is at most one.
		Thread.sleep(50);
		Intent alarm = shadowApp.getNextStartedActivity();
		assertNull("the alarm opens once", shadowApp.getNextStartedActivity());
		return alarm;
	}

	private void queue(byte[]... frames) {
		for (byte[] frame : frames)
			mic.frames.add(frame);
	}

	@Test
	public void clapOpensAlarmOnceAndStopsService() throws Exception {
		BEHT_Service_class service = start(action("start"));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Waiting for clap", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(BEHT_FirstActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		queue(clap(1), clap(2), clap(3));
		Intent alarm = alarmAfterFrames();
		assertNotNull(alarm);
		assertEquals(BEHT_MainActivity.class.getName(), alarm.getComponent().getClassName());
		// A service has no task of its own, so an activity it starts needs NEW_TASK.
		assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(BEHT_Service_class.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Detection stopped on the clap: the microphone is read no more.
		int reads = mic.reads.get();
		Thread.sleep(100);
		assertEquals(reads, mic.reads.get());
	}

	@Test
	public void quietFramesAndOtherSoundsOpenNothing() throws Exception {
		start(action("start"));
		queue(new byte[2048], tone(), tone(), tone(), new byte[2048]);
		assertNull(alarmAfterFrames());
	}

	@Test
	public void clapCountMustFallWithinThreeFrames() throws Exception {
		// claps set to 2 lowers the count needed; the second batch goes to the same service, which
		// is still listening because the first batch opened nothing.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("claps", 2).commit();
		start(action("start"));
		// Two claps with two frames between them: the first has left the window.
		queue(clap(1), new byte[2048], tone(), clap(2), new byte[2048], new byte[2048], new byte[2048]);
		assertNull(alarmAfterFrames());
		// Two claps with one frame between them fall within the window.
		queue(clap(3), tone(), clap(4));
		assertNotNull(alarmAfterFrames());
	}

	@Test
	public void stopActionEndsListening() throws Exception {
		BEHT_Service_class service = start(action("start"));
		// 50 ms, about 25 reads at this pace, is long enough for listening to have begun.
		Thread.sleep(50);
		assertTrue(mic.reads.get() > 0);
		command("stop");
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Waits out any read already in flight before taking the count that must then stay fixed.
		Thread.sleep(50);
		int reads = mic.reads.get();
		Thread.sleep(100);
		assertEquals(reads, mic.reads.get());
	}

	@Test
	public void restartWithNullIntentListensAndExtrasWithoutActionDoNot() throws Exception {
		// Extras without an action start nothing: no read happens in 100 ms.
		start(new Intent(app, BEHT_Service_class.class).putExtra("other", 1));
		Thread.sleep(100);
		assertEquals(0, mic.reads.get());
		// A null intent, as Android passes when it restarts a service, starts listening.
		controller.withIntent(null).startCommand(0, 2);
		queue(clap(1));
		assertNotNull(alarmAfterFrames());
	}

	@Test
	public void frameGateReadsLittleEndianSamples() {
		// Started with stop so the service reads nothing itself and both queued frames go to the
		// recorder built directly; each getFrameBytes call takes one frame.
		BEHT_Service_class service = start(action("stop"));
		BEHT_Service_class.AudioRecorder recorder = service.new AudioRecorder();
		recorder.startRecording();
		short[] samples = new short[1024];
		java.util.Arrays.fill(samples, (short) 200);
		queue(new byte[2048], bytes(samples));
		assertNull("silence is dropped", recorder.getFrameBytes());
		// Silence is dropped while a steady 200 passes, so the gate's threshold is above 0 and no
		// more than 200.
		assertNotNull("a steady level of 200 passes", recorder.getFrameBytes());
		recorder.stopRecording();
	}
}
