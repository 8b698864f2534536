/*
 * Turns phone-state broadcasts into the shared static flag Listening.isCalling, where both ringing
 * and off-hook count as a call.
 */
package com.telrolor.trianero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Keeps Listening.isCalling set while a call rings or is off the hook, and clears it when the
 * phone is idle again.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// A broadcast lacking the state extra leaves the flag unchanged.
		if (state != null)
			Listening.isCalling = !state.equals(TelephonyManager.EXTRA_STATE_IDLE);
	}

}
