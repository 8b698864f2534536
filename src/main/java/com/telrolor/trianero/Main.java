/*
 * Settings screen with a banner ad beneath the preference list. Checking "record" closes this
 * screen and opens RecordAnswer. Unchecking it deletes the temporary recording and, if "Recorded"
 * was the answer type, resets it to "Built", warns with a toast and disables that option; onResume
 * enables it again once "record" is true. Toggling "appWorking" starts or stops the listening
 * service with the same package-limited action intent BootIntentReceiver uses. The ad view's
 * resume, pause and destroy follow the activity lifecycle.
 */
package com.telrolor.trianero;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class Main extends PreferenceActivity{
	Preference prefAnsOpt, prefRecord, prefRunning;
	SharedPreferences pref;
	Service listening;
	AdView adView;
	public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        setContentView(R.layout.layout_ads);

        this.adView = new AdView(this);
		this.adView.setAdSize(AdSize.BANNER);
		this.adView.setAdUnitId(Main.AD_UNIT_ID);
        
        // The banner is added to the linearmain container of layout_ads, below the preferences
        // loaded just before.
        LinearLayout mainLayout = this.findViewById(R.id.linearmain);
        
        mainLayout.addView(this.adView);
        
        //----------------------INTEGRANDO LOS ANUNCIOS DE GOOGLE----------------------
        
        AdRequest request = new AdRequest.Builder().build();
        this.adView.loadAd(request);
        
        prefAnsOpt = findPreference("ansOpt");
        pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefRecord = findPreference("record");
        prefRecord.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Reads the stored flag to choose the branch rather than the preference object's
				// state.
				boolean record = Main.this.pref.getBoolean("record", false);
				if(record){
					// The screen is finished before RecordAnswer opens, so a later return builds a
					// fresh Main whose onResume sees the new flag.
					Main.this.finish();
					Intent recordIntent = new Intent(Main.this.getBaseContext(), RecordAnswer.class);	
					Main.this.startActivity(recordIntent);
				}
				else{
					// Removes the recording so a "Recorded" answer cannot pick up a stale file.
					File temp = RecordAnswer.getOutPutFileTemp(false);
					if (temp != null)
						temp.delete(); //delete audio
					// Without a recording, "Recorded" cannot be played, so the type falls back to
					// the built-in sounds and the option is locked until recording is enabled
					// again.
					if (Main.this.pref.getString("ansOpt", "Built").equalsIgnoreCase("Recorded")){
						Main.this.pref.edit().putString("ansOpt", "Built").commit();
						Toast.makeText(Main.this, Main.this.getResources().getString(R.string.set_to_Predefined), Toast.LENGTH_LONG).show();
						Main.this.prefAnsOpt.setEnabled(false);
					}
				}
				return true;
			}
        });
        prefRunning = findPreference("appWorking");
        prefRunning.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean isWorking = Main.this.pref.getBoolean("appWorking", false);
				// setPackage keeps the action intent from resolving to a service in any other app.
				Intent intentServ = new Intent("com.telrolor.trianero.LISTENING").setPackage(getPackageName());
				if(isWorking == true){
					Main.this.getBaseContext().startService(intentServ);
					Toast.makeText(Main.this, Main.this.getResources().getString(R.string.notification), Toast.LENGTH_LONG).show();
				}
				else if(isWorking == false)
					Main.this.getBaseContext().stopService(intentServ);	
				return true;
			}
        	
        });

	}
	
	@Override
	// Forzosamente solo puede ir un método onResume.
	protected void onResume(){
		// Only enables here; the record click listener is what disables the option.
		boolean record = this.pref.getBoolean("record", false);
		if(record){
			this.prefAnsOpt.setEnabled(true);
		}
		//--------------------------------------
		// Call the 'resume' callback on the AdView to 
	    // re-enable ad refresh.
	    if (this.adView != null) {
	        this.adView.resume();
	    }
		//--------------------------------------
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.lay_menu, menu);//agregar mi menú
		return super.onCreateOptionsMenu(menu);
	
	}//end onCreateOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle action bar item clicks here.
		switch (item.getItemId()) {
		case R.id.about:
			// Started by action string, so the activity must be registered for it to resolve.
			Intent aboutIntent = new Intent("com.telrolor.trianero.ABOUT");
			this.startActivity(aboutIntent);//Have to start, not call...
			break;		
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		//--------------------------------------
		// Call the 'pause' callback on the AdView to 
	    // prevent ad refresh.
	    if (this.adView != null) {
	        this.adView.pause();
	    }
		//--------------------------------------
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    // Destroy the AdView.
	    if (this.adView != null) {
	        this.adView.destroy();
	    }
	    super.onDestroy();
	}

}
