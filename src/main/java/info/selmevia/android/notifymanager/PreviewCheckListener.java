/*
 * Switches the indicator on or off: updates the help text and shared indicatorOn, saves, then
 * refreshes the notification and sensor and enables or disables the activity's controls.
 */
package info.selmevia.android.notifymanager;

import android.widget.CompoundButton;

class PreviewCheckListener implements CompoundButton.OnCheckedChangeListener{
	final TrafficIndicatorActivity activity;
	
	PreviewCheckListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			activity.tvHelpIndicator.setText(R.string.preview_method);
			TrafficMonitorService.indicatorOn = true;
		}else{
			activity.tvHelpIndicator.setText(R.string.enable_to_preview);
			TrafficMonitorService.indicatorOn = false;
		}
		
		// indicatorOn is set before toggleIndicator runs because showNotification reads it to pick
		// the notification text.
		activity.saveSettings();
		
		TrafficMonitorService.toggleIndicator(isChecked, activity.context);
		activity.setControlsEnabled(isChecked);
	}	
}
