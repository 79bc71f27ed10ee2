/*
 * Turns call-state changes into the service's shared suspended flag: true while the phone rings or
 * is off hook, and false again only in the idle state.
 */
package info.selmevia.android.notifymanager;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class SignalStrengthListener extends PhoneStateListener{
	final TrafficMonitorService service;
	
	SignalStrengthListener(TrafficMonitorService service){
		this.service = service;
	}
	
	// no tilting while a call rings or is active
	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		TrafficMonitorService.suspended = state != TelephonyManager.CALL_STATE_IDLE;
	}
}
