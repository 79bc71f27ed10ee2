/*
 * Keeps the expand angle at 44 degrees or more and never below the collapse angle, updating its
 * label and the service's expandAngle while dragging and saving settings once the drag ends.
 */
package info.selmevia.android.notifymanager;

import android.widget.SeekBar;

class CollapseSeekBarListener implements SeekBar.OnSeekBarChangeListener{
	final TrafficIndicatorActivity activity;
	
	CollapseSeekBarListener(TrafficIndicatorActivity activity){
		this.activity = activity;
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// A value under 44 pushes the expand bar back to 44, so 30 becomes 44; otherwise a
		// collapse bar set higher is lowered to match.
		if(progress < 44){
			activity.seekbarExpandAngle.setProgress(44);
		}else{
			if(progress < activity.seekbarCollapseAngle.getProgress()){
				activity.seekbarCollapseAngle.setProgress(progress);
			}
			
			activity.tvExpandAngle.setText(seekBar.getProgress() + "°");
			TrafficMonitorService.expandAngle = seekBar.getProgress();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.saveSettings();
	}
}
