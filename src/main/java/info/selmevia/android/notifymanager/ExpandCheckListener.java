/*
 * Copies the checkbox state into the service's shared expandEnabled flag, read by onSensorChanged,
 * then persists it through saveSettings.
 */
package info.selmevia.android.notifymanager;

import android.widget.CompoundButton;

class ExpandCheckListener implements CompoundButton.OnCheckedChangeListener{
	final TrafficIndicatorActivity activity;
	
	ExpandCheckListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		TrafficMonitorService.expandEnabled = isChecked;
		activity.saveSettings();
	}
}
