/*
 * Cancels the dialog on a button click; as with any DialogInterface.cancel call, an attached
 * cancel listener is notified.
 */
package info.selmevia.android.notifymanager;

import android.content.DialogInterface;

class CancelPromptClickListener implements DialogInterface.OnClickListener{
		final TrafficIndicatorActivity activity;
		
		CancelPromptClickListener(TrafficIndicatorActivity activity){
			this.activity = activity;
	    }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
}
