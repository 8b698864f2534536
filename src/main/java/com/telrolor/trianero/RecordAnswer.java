/*
 * Runs a screen for recording a short spoken answer into a temporary file, playing it back, and
 * then either keeping it or throwing it away. Recording and playback run on worker threads, which
 * hand every view change to the main thread through the handler. Those threads share the recorder,
 * player, isStarted and statusProgress fields with the runnables they post. Accept renames the
 * take to the kept file and may switch the "ansOpt" preference, while Cancel deletes the take and
 * clears "record"; both then open Main and close this screen. When "appWorking" is set, the
 * listening service is stopped while the screen is open and started again in onDestroy.
 */
package com.telrolor.trianero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class RecordAnswer extends Activity implements View.OnClickListener {

	
	
	private static final String TAG = "Whistle";
	private Button accept;
	private Button cancel;
	private ImageButton play;
	private ImageButton record;
	private ProgressBar progressBar;
	private int statusProgress;
	private Handler handler;
	private TextView tvStatus;
	private SharedPreferences pref;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordanswer_layout);
		
		progressBar = findViewById(R.id.progressBar);
		// The maximum of 120 matches the recording loop, which adds 20 after each 500 ms sleep: 0,
		// 20, 40 and on to 120 takes six steps, so about three seconds.
		progressBar.setMax(120);
		statusProgress = 0;
		// The handler is created on the main thread in onCreate, so runnables posted to it from
		// worker threads run where views may be changed.
		handler = new Handler();
		
		
		play = findViewById(R.id.bPlay);
		record = findViewById(R.id.bRecord);
		accept = findViewById(R.id.bAccept);
		cancel = findViewById(R.id.bCancel);
		
		play.setOnClickListener(this);
		record.setOnClickListener(this);
		accept.setOnClickListener(this);
		cancel.setOnClickListener(this);
		tvStatus = findViewById(R.id.tvStatus);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Pause the listening service while recording
		if (pref.getBoolean("appWorking", false)){
			getBaseContext().stopService(new Intent("com.telrolor.trianero.LISTENING").setPackage(getPackageName()));
		}
	}

	public static File getOutPutFileTemp(Boolean temporary) {
		File outputDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"Whistle");

	    

		// When the folder is missing and cannot be created, the file is still returned; it does not
		// exist, so callers find no take and recording or playing it fails.
		if (! outputDir.exists() && ! outputDir.mkdirs() ){
	        Log.d(TAG, "failed to create directory");
	    }
		// temporary true gives the temporary take, customAnswerTemp.mp3; false gives the kept
		// answer, customAnswer.mp3, both in the Whistle folder on external storage.
		return new File(outputDir.getPath() + File.separator + (temporary?"customAnswerTemp.mp3":"customAnswer.mp3"));
	}	

	private MediaRecorder recorder;
	private MediaPlayer player;

	@Override
	public void onClick(View v) {
		// Both paths are built on every click, and each call also tries to create the Whistle
		// folder if it is missing.
		final File fileTemp =  getOutPutFileTemp(true);		 
		final File file= getOutPutFileTemp(false);
		switch (v.getId()) {
		
		case R.id.bPlay:
			// Playback runs on its own thread because the busy-wait below blocks until the clip
			// ends; on the main thread it would freeze the screen.
			Thread thread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							record.setEnabled(false);
							play.setEnabled(false);
							record.setClickable(false);
							play.setClickable(false);
						}
					});
					
						
						// Each play creates a new player in the shared field.
						player = new MediaPlayer();
						try {
							player.setDataSource(fileTemp.getAbsolutePath());
							player.prepare();
							player.start();
							// Wait until playback has finished
							while(player.isPlaying()){}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Also after a failed play, e.g. with no take yet, the player is freed
							// and the buttons come back.
							player.release();
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									record.setEnabled(true);
									play.setEnabled(true);

									record.setClickable(true);
									play.setClickable(true);
									
								}
							});
						}
						
					
							
				}
			});
			thread.start();
		break;
			case R.id.bRecord:		
			// Unless storage is mounted writable, the screen closes instead of recording.
			if(!checkingStorage()){
				finish();
				break;
			}
			Thread recordThread=new Thread(new Runnable() {	
				
				@Override
				public void run() {
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							record.setEnabled(false);
							play.setEnabled(false);
							tvStatus.setTextColor(Color.RED);
							tvStatus.setText(getResources().getString(R.string.no_record));
							
						}
					});
					
					// MediaRecorder requires this order: the source before the output format, and
					// the format before the encoder and output file. All of these must come before
					// prepare, and prepare before start.
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					recorder.setOutputFile(fileTemp.getAbsolutePath());
							try {								
								recorder.prepare();
								recorder.start();
								isStarted=true;
							} catch (IllegalStateException e1) { 
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						
						

					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressBar.setProgress(0);						
						}
								
					});
					// Record for a fixed time, advancing the progress bar
					statusProgress=0;
						while (statusProgress<120) {
							

							
						   try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						   statusProgress+=20;
							// The posted runnable reads the field when it runs, not when it is
							// posted, so the bar shows whatever value is current by then.
							handler.post(new Runnable() {
								public void run() {
								    progressBar.setProgress(statusProgress);
								}
							    });
						}
						
						// isStarted is set only after start() succeeds, so stop() is never called
						// on a recorder whose prepare or start threw, and success is shown only then.
						final boolean recorded = isStarted;
						if (isStarted){
							recorder.stop();
							isStarted=false;
						}
							// The recorder is released whether or not it ever started, freeing it
							// after a failed prepare too.
							recorder.release();
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (recorded) {
										tvStatus.setTextColor(Color.GREEN);
										tvStatus.setText(getResources().getString(R.string.answer_record));
									}
									record.setEnabled(true);
									play.setEnabled(true);									
								}
							});


							}
				});
				recordThread.start();				
				break;
			case R.id.bAccept:
				// With no temporary take, Accept does nothing and the screen stays open.
				if (fileTemp.exists()){
					fileTemp.renameTo(file);
					// A missing "ansOpt" counts as "Built". Only that value, matched without
					// regard to case, is switched to "Recorded" with a notice; any other choice is
					// left alone.
					if (pref.getString("ansOpt", "Built").equalsIgnoreCase("Built")){
						pref.edit().putString("ansOpt", "Recorded").commit();
						Toast.makeText(this, getResources().getString(R.string.set_to_Recorded), Toast.LENGTH_LONG).show();
						
					}
					callingAgain();
					finish();
				}
				break;
			case R.id.bCancel:
				if (fileTemp.exists()){
					fileTemp.delete();
				}
				// Cancel clears the "record" flag even when no take existed.
				SharedPreferences.Editor editPref = pref.edit();
				editPref.putBoolean("record", false);
				editPref.commit();
				callingAgain();
				finish();
			}
	}
	/**
	 * Opens Main; each caller then finishes this activity, so Main takes its place.
	 */
	private void callingAgain() {
		Intent mainIntent = new Intent(RecordAnswer.this,Main.class);
        startActivity(mainIntent);
	}

	private boolean isStarted=false;
	/**
	 * Returns true only for MEDIA_MOUNTED. Read-only media and every other state show a short
	 * notice and return false.
	 */
	public boolean checkingStorage() {
	    String state = Environment.getExternalStorageState();

	    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
	        return true;
	    }
	    else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
	    	Toast.makeText(getBaseContext(), "Media not writeable", Toast.LENGTH_LONG).show();
	        return false;
	    }
	    else {
	    	Toast.makeText(getBaseContext(), "Media Store not avalaible", Toast.LENGTH_LONG).show();
	        return false;
	    }
	}

	@Override
	protected void onDestroy() {

		// Restarts the service that onCreate stopped, judged by the current "appWorking" value at
		// this point.
		if (pref.getBoolean("appWorking", false)){
			getBaseContext().startService(new Intent("com.telrolor.trianero.LISTENING").setPackage(getPackageName()));
		}
		super.onDestroy();
	}
	
}
