package com.peltario.findphonebyclapping.claptofindphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Service that continuously checks for claps from the microphone.
 * Clap detection happens there.
 *
 */
public class BEHT_Service_class extends Service {

	/** Service state*/
	private static boolean runnedAlarm = false;
	
	/** Preferences file */
	SharedPreferences prefs;
	
	/** Records from microphone */
	private static AudioRecorder audioRecorder;
	
	/** Processing clap */
	private static BEHT_Thread_main_class detectorThread;
	
	/** Application context */
	static Context ctx;

	/** Called on created. Creates notification */
	@Override
	public void onCreate() {
		super.onCreate();
		prefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
		ctx = this.getApplicationContext();
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Waiting for clap")
				.setContentText("Click here to stop")
				.setContentIntent(
						PendingIntent.getActivity(this, 0, new Intent(this,
								BEHT_FirstActivity.class), 0)).build();

		// Foreground status with notification 1337 keeps the service alive while it listens on the
		// microphone.
		startForeground(1337, notification);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Method for realize starting service by calling startService by an Activity
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		prefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// A null intent also starts detection. Extras without an "action" key do nothing.
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("action")) {
				if (intent.getStringExtra("action").equals("start")) {
					startClapDetection();
				}
				if (intent.getStringExtra("action").equals("stop")) {

					stopClapDetection();
					this.stopSelf();

				}
			}
		} else
			startClapDetection();

		// The default result asks the system to restart a killed service with a null intent. The
		// else branch above treats that as "start".
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Turns clap detector when service is started.
	 *
	 **/
	private void startClapDetection() {
		// Re-armed here so each new listening session can open the alarm once.
		runnedAlarm = false;
		// stop previous threads
		try {
			stopClapDetection();
		} catch (Exception e) {
		}
		try {
			// start new threads
			audioRecorder = new AudioRecorder();
			audioRecorder.startRecording();
			// The count comes from the "claps" preference and defaults to 1.
			detectorThread = new BEHT_Thread_main_class(audioRecorder, prefs.getInt("claps", 1));
			detectorThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * Ends clap detection.
	 *
	 **/
	private static void stopClapDetection() {
		if (detectorThread != null) {
			detectorThread.stopDetection();
			detectorThread = null;
		}
		if (audioRecorder != null) {
			audioRecorder.stopRecording();
			audioRecorder = null;
		}

	}

	/**
	 * On clap detected it opens the alarm interface
	 * and stop service.
	 *
	 **/
	public static void onClap() {
		// The detector may report again before it is stopped; only the first report opens the
		// alarm.
		if (!runnedAlarm) { // prevent to run it again if already ran
			stopClapDetection();
			runnedAlarm = true;
			runAlarm();
		}
	}

	/** New Intent is created to open alarm interface*/
	private static void runAlarm() {
		// NEW_TASK is required because ctx is the application context, not an activity.
		Intent i = new Intent(ctx, BEHT_MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
		// ctx is the application context, so stop the service through it
		ctx.stopService(new Intent(ctx, BEHT_Service_class.class)); // end this service
	}

	/** 
	 * Creates audio listening object and handles it.
	 *
	 */
	class AudioRecorder{
		/** Audio record instance */
		private AudioRecord audioRecord;
		
		/** Buffer size */
		private int frameByteSize = 2048;
		
		/** Buffer of fixed size */
		private byte[] buffer;
		
		/** Audio recording encoding type */
		private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		
		/** Audio recording channel configuration (mono or stereo) */
		private int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	
		/** Sample rates to try */
		private int [] mSampleRates = new int[] {8000, 11025, 22050, 44100};
		
		/** Current sample rate */
		private int sampleRate = 44100;
	    
		/**
		 * Default constructor that creates the AudioRecord instance
		 * and falls back to other configurations if that fails.
		 *
		 **/
		public AudioRecorder() {

			try { 
				
				// First attempt: 44100 Hz, mono, 16-bit, with the minimum buffer. If the
				// constructor throws, the search below runs instead.
				audioRecord = new AudioRecord (MediaRecorder.AudioSource.MIC, sampleRate,
						channelConfiguration, audioEncoding,
						AudioRecord.getMinBufferSize(sampleRate,
								channelConfiguration, audioEncoding));
			}
			catch(Exception e){
				audioRecord = findAudioRecord();
			}
			
			buffer = new byte[frameByteSize];
		}
		
		/**
		 * Tries different AudioRecord configurations.
		 *
		 */
		public AudioRecord findAudioRecord() {
		    // Order: lowest rate first, 8-bit before 16-bit, mono before stereo. The first
		    // recorder that initializes is returned; if none does, the result is null.
		    for (int rate : mSampleRates) {
		        for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
		            for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
		                try {
		                    int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

		                    // ERROR_BAD_VALUE means the device rejects this rate, format and
		                    // channel combination.
		                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
		                        // check if we can instantiate and have a success
		                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

		                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
		                            return recorder;
		                        }
		                    }
		                } catch (Exception e) {
		                    continue;
		                }
		            }
		        }
		    }

		    return null;
		}

		/**
		 * Returns AudioRecord instance.
		 * Tries to find different AudioRecord settings.
		 * If it did not found any, returns null.
		 *
		 * @return AudioRecord instance or null
		 */
		public AudioRecord getAudioRecord(){
			// Repeats the search whenever no recorder is held yet.
			if(audioRecord == null)
				audioRecord = findAudioRecord();
			return audioRecord;
		}
		
		/**
		 * Returns audio recording state.
		 *
		 * @return True if recording
		 */
		public boolean isRecording(){
			return (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
		}
		
		/**
		 * Starts audio recording.
		 *
		 **/
		public void startRecording(){
			try{
				audioRecord.startRecording();
			}
			catch(Exception e){}
		}
		
		/**
		 * Stops audio recording and release AudioRecord object.
		 *
		 **/
		public void stopRecording(){
			try{
				audioRecord.stop();
				audioRecord.release();
			}
			catch(Exception e){
			}
		}
		
		/**
		 * Reads a frame and checks if its average amplitude reaches the threshold.
		 *
		 * @return Byte audio frame or null
		 */
		public byte[] getFrameBytes(){
			// 2048 bytes hold 1024 16-bit samples.
			audioRecord.read(buffer, 0, frameByteSize);
			
			int totalAbsValue=0;
			for(int i=0; i<frameByteSize; i+=2){
				// Joins each little-endian byte pair into one signed sample; the low byte is unsigned.
				totalAbsValue += Math.abs(((short)((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
			}
			// The sum is divided by 4096, so a frame is dropped when the sum is below 122880. That
			// is a mean absolute sample under 120 across the 1024 samples.
			if((totalAbsValue/frameByteSize/2) < 30)
				return null;
			
			return buffer;
		}
	}
	
}
