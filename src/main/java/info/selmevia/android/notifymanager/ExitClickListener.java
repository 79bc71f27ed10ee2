/*
 * Handles the Exit button by setting the exit flag with a synchronous commit, cancelling the
 * notification, stopping the service and finishing the screen, in that order.
 */
package info.selmevia.android.notifymanager;

import android.view.View;

class ExitClickListener implements View.OnClickListener{

	final TrafficIndicatorActivity activity;
	
	ExitClickListener(TrafficIndicatorActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v){
		activity.prefs.edit().putBoolean("exit", true).commit();
		TrafficMonitorService.cancelNotification(activity);
		TrafficMonitorService.stopMonitorService(activity);
		activity.finish();
	}
}
