/*
 * Foreground service that answers a whistle with a sound while the screen is off. onCreate starts
 * a recorder thread and a detector thread that reads from it, then registers itself as the
 * detector's listener. A screen-off broadcast raises music volume to maximum, builds the answer
 * player from preferences and resumes listening. A screen-on broadcast stops both threads,
 * releases the player and restores the saved volume. The player field is shared: settingPlayer
 * fills it, onWhistleDetected plays it and stopListening drops it, so detections only sound
 * between a screen-off and the next screen-on.
 */
package com.telrolor.trianero;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;

public class Listening extends Service implements OnSignalsDetectedListener {
	
	private RecorderThread recorderThread;
	private DetectorThread detectorThread;
	
	/**
	 * Handed out by onBind so bound clients can reach this instance through MyBinder.getService.
	 */
	private IBinder binder = new MyBinder();
	private BroadcastReceiver mReceiver; 
	private MediaPlayer player;
	/**
	 * Static and public so other code can set it; while true, a screen-off leaves volume alone and
	 * does not start listening.
	 */
	public static boolean isCalling = false;
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Threads run from creation, but player stays null until the first screen-off, so earlier
		// detections play nothing.
		this.initThreads();
		
		//Filtering the SCREEN_ON and SCREEN_OFF events
		 IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		 filter.addAction(Intent.ACTION_SCREEN_OFF);
		 
		 //Intitalize the ScreenReceiver object
		 mReceiver = new ScreenReceiver();
		 // Screen on/off broadcasts reach only receivers registered at runtime, so this
		 // registration must be undone in onDestroy.
		 this.registerReceiver(mReceiver, filter);
		
	}
	
	private void initThreads(){
		this.recorderThread = new RecorderThread();
		this.recorderThread.start();
		// The detector is given the recorder it reads from, and the listener is set before start
		// so no detection is missed.
		this.detectorThread = new DetectorThread(recorderThread);
		this.detectorThread.setOnSignalsDetectedListener(this);
		this.detectorThread.start();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Notification notif = new Notification(R.drawable.ic_launcher, "UWIA: Service initiated!", System.currentTimeMillis());
		notif.vibrate = new long[]{100L, 250L, 100L, 500L}; //wait 100ms vibrate 250ms wait 100ms and vibrate 500ms
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		String message = getResources().getString(R.string.notification);
		notif.setLatestEventInfo(this, "UWIA",message, pending);
		// Runs the service in the foreground under notification id 20; START_STICKY asks the
		// system to recreate the service after it is killed.
		startForeground(20, notif);
		return START_STICKY;
	}
	
	/**
	 * Picks the answer sound from "ansOpt" and "builtSound". With neither stored, the defaults
	 * "Built" and "canyougetit" give R.raw.canyougetit. An unknown sound key or any other type
	 * leaves player unchanged, which is null after stopListening.
	 */
	private void settingPlayer(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String type = pref.getString("ansOpt", "Built");
		String sound = pref.getString("builtSound", "canyougetit");
		if (type.equals("Built")){
			if(sound.equals("canyougetit"))
				this.player = MediaPlayer.create(this, R.raw.canyougetit);
			else if(sound.equals("littlecat"))
				this.player = MediaPlayer.create(this, R.raw.kitty);
			else if(sound.equals("andale"))
				this.player = MediaPlayer.create(this, R.raw.andale);
			else if(sound.equals("creepysong"))
				this.player = MediaPlayer.create(this, R.raw.creepy_song);
			else if(sound.equals("sonar"))
				this.player = MediaPlayer.create(this, R.raw.sonar);
			else if(sound.equals("yupi"))
				this.player = MediaPlayer.create(this, R.raw.yupi);
			else if(sound.equals("witch"))
				this.player = MediaPlayer.create(this, R.raw.laught_witch);
			else if(sound.equals("littlelaught"))
				this.player = MediaPlayer.create(this, R.raw.littlelaught);
			else if(sound.equals("cartoonsong"))
				this.player = MediaPlayer.create(this, R.raw.cartoonsong);
			else if(sound.equals("electronicfun"))
				this.player = MediaPlayer.create(this, R.raw.electronicfun);
			else if(sound.equals("funnymelody"))
				this.player = MediaPlayer.create(this, R.raw.funnymelody);
			else if(sound.equals("digitalmelody"))
				this.player = MediaPlayer.create(this, R.raw.digitalmelody);
			else if(sound.equals("djMad"))
				this.player = MediaPlayer.create(this, R.raw.djmad);
			else if(sound.equals("boggiedrum"))
				this.player = MediaPlayer.create(this, R.raw.boogiedrum);
			else if(sound.equals("circusfreak"))
				this.player = MediaPlayer.create(this, R.raw.circusfreak);
			else if(sound.equals("xylophonemelody"))
				this.player = MediaPlayer.create(this, R.raw.xylophonemelody);
			else if(sound.equals("dalimelody"))
				this.player = MediaPlayer.create(this, R.raw.dalimelody);
			else if(sound.equals("imcool"))
				this.player = MediaPlayer.create(this, R.raw.imcool);
			else if(sound.equals("bewarethedog"))
				this.player = MediaPlayer.create(this, R.raw.bewarethedog);
			else if(sound.equals("funnychristmas"))
				this.player = MediaPlayer.create(this, R.raw.funnychristmas);
			else if(sound.equals("tonguetwister"))
				this.player = MediaPlayer.create(this, R.raw.tonguetwister);
			else if(sound.equals("relaxingcup"))
				this.player = MediaPlayer.create(this, R.raw.relaxingcup);
		}
		else if (type.equals("Recorded")){
			// "Recorded" plays the file RecordAnswer.getOutPutFileTemp returns; MediaPlayer.create
			// returns null if it cannot be prepared, and onWhistleDetected then does nothing.
			File f = RecordAnswer.getOutPutFileTemp(false);
			this.player = MediaPlayer.create(this, Uri.fromFile(f));
		}
	}
	/**
	 * Rebuilds the player first so a changed preference applies from this screen-off on, then
	 * reuses the existing thread objects when they are present.
	 */
	private void startListening(){
        this.settingPlayer();
        if(this.recorderThread == null){
            this.initThreads();
        }
        else {
            this.recorderThread.startRecording();
            this.detectorThread.start();
        }
    }
	
	private void stopListening(){
        if (this.recorderThread != null){
            this.recorderThread.stopRecording();
        }

        if (this.detectorThread != null){
            this.detectorThread.stopDetection();
        }
        
        // The player is released and dropped on every screen-on. startListening creates a new one
        // on the next screen-off.
        if(this.player != null){
        	this.player.release();
        	this.player = null;
        }

    }

	@Override
	public void onWhistleDetected() {
		// Skips when no player exists or it is still playing, so repeated whistles do not restart
		// the sound.
		if(this.player != null && !this.player.isPlaying()){
			this.player.start();
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	public class MyBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can fetch the service from the binder.
		 */
		Listening getService() { 
            return Listening.this;
        }
	}
	
	/**
	 * Inner class so it can call the service's startListening and stopListening directly.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		 // Volume in use before it was raised on SCREEN_OFF, -1 when none is saved
		 private int savedVolume = -1;
	     
	     @Override
	  public void onReceive(Context context, Intent intent) {
		 
		  AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		  int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	      // Example: music volume 5 of max 15 is saved as 5 and raised to 15; on screen-on it goes
	      // back to 5 and savedVolume returns to -1.
	      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	    	  if(!isCalling){
	    		  savedVolume = currentVolume;
	    		  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	    		  startListening();
	    	  }
	      } 
	      else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	    	  // Runs on every screen-on, even after a screen-off skipped during a call.
	    	  stopListening();
	    	  // Only restores when a screen-off saved a volume, so a call-time screen-off never
	    	  // causes a reset.
	    	  if(savedVolume >= 0){
	    		  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
	    		  savedVolume = -1;
	    	  }
	      }
	  }
	     
	 }
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops recording and detection before join, since join blocks until each thread's run
		// returns; an interrupt is printed and the reference cleared anyway.
		this.stopListening(); 
		//Stop our detection threads
        if (this.detectorThread != null){
            try {
                this.detectorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.detectorThread = null;
        }

        if (this.recorderThread != null){
            try {
                this.recorderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.recorderThread = null;
        }
        
		this.unregisterReceiver(mReceiver);
	}

}
