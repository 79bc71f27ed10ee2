/*
 * Copies the checkbox state into the service's shared collapseEnabled flag, which onSensorChanged
 * reads on its next reading, then persists it through the activity's saveSettings.
 */
package info.selmevia.android.notifymanager;

import android.widget.CompoundButton;

class CollapseCheckListener implements CompoundButton.OnCheckedChangeListener{
	final TrafficIndicatorActivity activity;
	
	CollapseCheckListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		TrafficMonitorService.collapseEnabled = isChecked;
		activity.saveSettings();
	}
}
