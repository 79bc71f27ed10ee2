package info.selmevia.android.notifymanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenReceiver extends BroadcastReceiver{
	// stop the sensor while the screen is off, start it again when it comes on
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		TrafficMonitorService.toggleSensorMonitoring(screenOn && TrafficMonitorService.indicatorOn, context);
	}
}
