/*
 * Pauses the player service, looked up through the service locator, whenever a phone-state
 * broadcast reports ringing, idle or off-hook; any other state is ignored.
 */
package com.fentarel.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhonecallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Both branches act the same, so every handled state ends in a pause.
		if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			ServiceLocator serviceManager = ServiceLocator.getInstance();
			PlayerService playerService = serviceManager.getService(PlayerService.class);
			playerService.pause();
		}
		else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE) ||
				 intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			ServiceLocator serviceManager = ServiceLocator.getInstance();
			PlayerService playerService = serviceManager.getService(PlayerService.class);
			playerService.pause();
		}
	}
}
