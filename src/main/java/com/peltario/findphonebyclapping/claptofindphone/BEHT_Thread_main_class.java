/*
 * Runs clap detection on a worker thread. Each frame from the service's recorder goes to a ClapApi
 * configured from the recorder's audio format, and the result is pushed into a sliding window of
 * the last clapCheckLength frames. When the number of claps in that window reaches the pass score
 * given to the constructor, the window is reset and BEHT_Service_class.onClap() is called. start()
 * launches the loop, and stopDetection() ends it after the current frame.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.musicg.api.ClapApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

/**
 * Feeds recorder frames to ClapApi and calls BEHT_Service_class.onClap() when enough claps fall
 * within the last few frames.
 */
public class BEHT_Thread_main_class extends Thread{

	    private BEHT_Service_class.AudioRecorder recorder;
	    /**
	     * Volatile so that a call to stopDetection() from another thread is seen by the loop's
	     * check; run() keeps going only while this field still points at its own thread.
	     */
	    private volatile Thread workerThread;
	    private ClapApi clapApi;
	    private int clapCheckLength=3; // check for 3 audio snips
	    private int clapPassScore=1; // detections needed within the checked snips to trigger
	    private int numClaps;
	    private WaveHeader waveHeader;
	    private LinkedList<Boolean> clapResultList=new LinkedList<Boolean>();
	    
	    
	    /**
	     * The claps argument becomes the pass score; the window holds three frames, so only values
	     * from 1 to 3 can ever be reached.
	     */
	    public BEHT_Thread_main_class(BEHT_Service_class.AudioRecorder recorder,int claps){
	    
	        
	        clapPassScore=claps;
	        
	        
	        this.recorder=recorder;
	        
	        // configure the clap detection properly
	        
	        AudioRecord audioRecord=recorder.getAudioRecord();
	        // Formats other than 8-bit or 16-bit PCM leave bitsPerSample at 0, and any channel
	        // setting other than mono leaves channel at 0; ClapApi receives these values as they
	        // are.
	        int bitsPerSample = 0;
	        if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
	            bitsPerSample = 16;
	        } else if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
	            bitsPerSample = 8;
	        }

	        int channel = 0;
	        if (audioRecord.getChannelConfiguration() == AudioFormat.CHANNEL_IN_MONO) {
	            channel = 1;
	        }
	        
	        waveHeader=new WaveHeader();
	        waveHeader.setChannels(channel);
	        waveHeader.setBitsPerSample(bitsPerSample);	        
	        waveHeader.setSampleRate(audioRecord.getSampleRate());
	        clapApi=new ClapApi(waveHeader);
	        
	    }
	    /**
	     * Fills the window with false and sets the count to 0. numClaps must always equal the
	     * number of true entries.
	     */
	    private void initBuffer(){
	        numClaps=0;
	        clapResultList.clear();
	        for (int i=0;i<clapCheckLength;i++){
	            clapResultList.add(false);
	        }
	    }
	    /**
	     * Overrides Thread.start to run this object in a separate Thread instead; calling it again
	     * replaces workerThread, which makes the earlier loop exit.
	     */
	    public void start(){
	        workerThread=new Thread(this);
	        workerThread.start();
	    }
	    
	    public void stopDetection(){
	        workerThread=null;
	    }
	    public void run(){
	    
	    try{
	        
	        // Initialize the buffer circularly counting the last "clapCheckLength" no. of audios samples given 
	        initBuffer();
	        
	        Thread thisThread = Thread.currentThread();
	        
	        
	        byte[] buffer;
	        // Each frame shifts the window by one: the oldest result leaves, lowering numClaps if
	        // it was a clap, and the new result joins. With a pass score of 2, the frames clap,
	        // silence, clap give counts of 1, 1 and 2, so the third frame triggers.
	        while (workerThread==thisThread){
	            buffer = recorder.getFrameBytes();
	            if (buffer!=null){
	                // If isClap throws, the catch skips this frame before the window shifts, so
	                // the frame counts as nothing.
	                try{
	                // clap detection;
	                    
	                boolean isClap=clapApi.isClap(buffer);
	                if (clapResultList.getFirst()){
	                    numClaps--;
	                    
	                }
	                clapResultList.removeFirst();
	                clapResultList.add(isClap);

	                
	                
	                if (isClap){
	                    numClaps++;
	                    Log.v("A", "a "+numClaps+" : "+clapPassScore);
	                    
	                    if (numClaps>=clapPassScore) {
	                        // Resetting before the callback means the claps that caused this
	                        // trigger cannot count toward the next one.
	                        initBuffer();
	                        
	                        BEHT_Service_class.onClap();
	                        
	                    }
	                }

	                
	                }
	                catch (Exception ee){
	                }
	            } else {
	                // A null frame counts as no clap but still shifts the window, so older claps
	                // still age out.
	                if (clapResultList.getFirst()){
	                    numClaps--;
	                }
	                clapResultList.removeFirst();
	                clapResultList.add(false);
	                
	            }
	        }
	        }
	    catch (Exception e)
	    {
	    }
	    
	    
	
	    }
}
