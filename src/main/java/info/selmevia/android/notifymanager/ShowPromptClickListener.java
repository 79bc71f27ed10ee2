/*
 * Opens the hidden-apps prompt after refilling its edit text from hideList, so text typed before
 * an earlier cancel is dropped.
 */
package info.selmevia.android.notifymanager;

import android.view.View;

class ShowPromptClickListener implements View.OnClickListener{

	final TrafficIndicatorActivity activity;
	
	ShowPromptClickListener(TrafficIndicatorActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v){
		activity.etHideList.setText(TrafficMonitorService.hideList);
		activity.showDialog(2);
	}
}
