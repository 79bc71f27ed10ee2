/*
 * Turns the flat-position block on or off, enables the disable-angle seek bar to match, and saves
 * settings.
 */
package info.selmevia.android.notifymanager;

import android.widget.CompoundButton;

class DisableCheckListener implements CompoundButton.OnCheckedChangeListener{
	final TrafficIndicatorActivity activity;
	
	DisableCheckListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Non-pro users get dialog 1 instead; setChecked(false) re-enters this listener with
		// false, which clears the flag and saves.
		if(isChecked && !TrafficIndicatorActivity.isPro){
			// the flat option needs the pro version
			buttonView.setChecked(false);
			activity.showDialog(1);
			return;
		}
		TrafficMonitorService.disableCollapseZero = isChecked;
		activity.seekbarDisableAngle.setEnabled(isChecked);
		activity.saveSettings();
	}
}
