/*
 * Mirrors the flat-angle bar into its label and the service's shared disableAngle on every
 * progress change, but persists the settings only when a drag ends, so a drag writes preferences
 * once rather than once per step.
 */
package info.selmevia.android.notifymanager;

import android.widget.SeekBar;

class DisableSeekBarListener implements SeekBar.OnSeekBarChangeListener{
	final TrafficIndicatorActivity activity;
	
	DisableSeekBarListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		activity.tvDisableAngle.setText(progress + "°");
		TrafficMonitorService.disableAngle = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.saveSettings();
	}
}
