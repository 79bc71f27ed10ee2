/*
 * Stores whether the notification is shown, then calls toggleIndicator with the unchanged
 * indicator state so the notification is posted or cancelled, and saves.
 */
package info.selmevia.android.notifymanager;

import android.widget.CompoundButton;

class NotifyCheckListener implements CompoundButton.OnCheckedChangeListener{
	final TrafficIndicatorActivity activity;
	
	NotifyCheckListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		TrafficMonitorService.showNotify = isChecked;
		TrafficMonitorService.toggleIndicator(TrafficMonitorService.indicatorOn, activity.context);
		activity.saveSettings();
	}
}
