/*
 * Restarts the listening service when a broadcast arrives, but only if the stored "appWorking"
 * flag is true. The flag defaults to false, so nothing starts before the user has switched it on.
 * The service is named by action and limited to this package, matching the intent Main uses.
 */
package com.telrolor.trianero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootIntentReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean running = pref.getBoolean("appWorking", false);	//Permit start service automaticly on reboot 
		Intent intentServ = new Intent("com.telrolor.trianero.LISTENING").setPackage(context.getPackageName());
		if(running == true)
			context.startService(intentServ);
		
	}

}
