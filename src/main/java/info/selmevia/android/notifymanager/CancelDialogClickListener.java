/*
 * Closes the dialog by calling cancel when its button is clicked, so any cancel listener
 * registered on the dialog runs too.
 */
package info.selmevia.android.notifymanager;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener{
		final TrafficIndicatorActivity activity;
		
		CancelDialogClickListener(TrafficIndicatorActivity activity){
			this.activity = activity;
	    }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
}
