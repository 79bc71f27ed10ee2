/*
 * Handles the Save button of the hidden-apps prompt: it copies the edit text into the service's
 * shared hideList, then persists every setting, including the list.
 */
package info.selmevia.android.notifymanager;

import android.content.DialogInterface;

class SavePromptClickListener implements DialogInterface.OnClickListener{
		final TrafficIndicatorActivity activity;
		
		SavePromptClickListener(TrafficIndicatorActivity activity){
			this.activity = activity;
	    }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			TrafficMonitorService.hideList = activity.etHideList.getText().toString();
			activity.saveSettings();
		}
}
