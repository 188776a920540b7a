package com.peltario.findphonebyclapping.claptofindphone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.musicg.api.ClapApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

/**
 * Feeds recorder frames to ClapApi and calls BEHT_Service_class.onWhistle() when enough claps fall
 * within the last few frames.
 */
public class BEHT_Thread_main_class extends Thread{

	    private BEHT_Service_class.AudioRecorder recorder;
	    private volatile Thread workerThread;
	    private ClapApi clapApi;
	    private int whistleCheckLength=3; // check for 3 audio snips
	    private int whistlePassScore=1; // detections needed within the checked snips to trigger
	    private int numWhistles;
	    private WaveHeader waveHeader;
	    private LinkedList<Boolean> whistleResultList=new LinkedList<Boolean>();
	    
	    
	    public BEHT_Thread_main_class(BEHT_Service_class.AudioRecorder recorder,int iparamWhistleCheckLength){
	    
	        
	        // The argument sets the pass score; the window stays at 3 frames. A value above 3 can
	        // never be reached, since at most 3 entries are true.
	        whistlePassScore=iparamWhistleCheckLength;
	        
	        
	        this.recorder=recorder;
	        
	        // configure the whistle detection properly
	        
	        AudioRecord audioRecord=recorder.getAudioRecord();
	        // An encoding other than 8 or 16 bit leaves this at 0. Likewise, any non-mono channel
	        // config leaves channel at 0.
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
	     * Fills the window with false and sets the count to 0. numWhistles must always equal the
	     * number of true entries.
	     */
	    private void initBuffer(){
	        numWhistles=0;
	        whistleResultList.clear();
	        for (int i=0;i<whistleCheckLength;i++){
	            whistleResultList.add(false);
	        }
	    }
	    /**
	     * This object is never started itself. A new Thread runs run(), and the loop continues
	     * only while workerThread is that thread.
	     */
	    public void start(){
	        workerThread=new Thread(this);
	        workerThread.start();
	    }
	    
	    public void stopDetection(){
	        // The loop exits after the current frame. There is no join.
	        workerThread=null;
	    }
	    public void run(){
	    
	    try{
	        
	        // Initialize the buffer circularly counting the last "whistleCheckLength" no. of audios samples given 
	        initBuffer();
	        
	        Thread thisThread = Thread.currentThread();
	        
	        
	        byte[] buffer;
	        while (workerThread==thisThread){
	            buffer = recorder.getFrameBytes();
	            if (buffer!=null){
	                // An exception on one frame is ignored and the loop continues.
	                try{
	                // whistle detection;
	                    
	                boolean isWhistle=clapApi.isClap(buffer);
	                // Sliding window: drop the oldest entry, decrementing if it was a clap, then
	                // append the new result. For example, [T,F,T] with count 2, then a new F gives
	                // [F,T,F] with count 1.
	                if (whistleResultList.getFirst()){
	                    numWhistles--;
	                    
	                }
	                whistleResultList.removeFirst();
	                whistleResultList.add(isWhistle);

	                
	                
	                if (isWhistle){
	                    numWhistles++;
	                    Log.v("A", "a "+numWhistles+" : "+whistlePassScore);
	                    
	                    if (numWhistles>=whistlePassScore) {
	                        // The window is reset so the same claps do not trigger again on the
	                        // next frame.
	                        initBuffer();
	                        
	                        BEHT_Service_class.onWhistle();
	                        
	                    }
	                }

	                
	                }
	                catch (Exception ee){
	                }
	            } else {
	                // A null frame counts as no clap, so the window still ages.
	                if (whistleResultList.getFirst()){
	                    numWhistles--;
	                }
	                whistleResultList.removeFirst();
	                whistleResultList.add(false);
	                
	            }
	        }
	        }
	    catch (Exception e)
	    {
	    }
	    
	    
	
	    }
}
