/*
 * Keeps the collapse angle at 35 degrees or less and the expand bar at or above it, updating the
 * label and the service's collapseAngle while dragging and saving once the drag ends.
 */
package info.selmevia.android.notifymanager;

import android.widget.SeekBar;

class ExpandSeekBarListener implements SeekBar.OnSeekBarChangeListener{
	final TrafficIndicatorActivity activity;
	
	ExpandSeekBarListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(progress > 35){
			activity.seekbarCollapseAngle.setProgress(35);
		}
		
		if(progress > activity.seekbarExpandAngle.getProgress()){
			activity.seekbarExpandAngle.setProgress(progress);
		}
		
		// Reads seekBar's progress after any reset above, not the incoming progress argument.
		activity.tvCollapseAngle.setText(seekBar.getProgress() + "°");
		TrafficMonitorService.collapseAngle = seekBar.getProgress();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.saveSettings();
	}
}
