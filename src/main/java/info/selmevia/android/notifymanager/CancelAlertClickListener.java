/*
 * Dismisses the dialog through cancel when its button is pressed, which also fires any cancel
 * listener attached to that dialog.
 */
package info.selmevia.android.notifymanager;

import android.content.DialogInterface;

class CancelAlertClickListener implements DialogInterface.OnClickListener{
		final TrafficIndicatorActivity activity;
		
		CancelAlertClickListener(TrafficIndicatorActivity activity){
			this.activity = activity;
	    }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
}
