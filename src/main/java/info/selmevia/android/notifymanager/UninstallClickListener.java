/*
 * Closes the dialog, then starts the system uninstall flow for this app.
 */
package info.selmevia.android.notifymanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UninstallClickListener implements DialogInterface.OnClickListener{
		final TrafficIndicatorActivity activity;
		
		UninstallClickListener(TrafficIndicatorActivity activity){
			this.activity = activity;
	    }
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// The package URI matches BuildInfo.applicationId; ACTION_DELETE with it asks the
			// system to uninstall that package.
			Uri packageURI = Uri.parse("package:info.selmevia.android.notifymanager");
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			activity.startActivity(uninstallIntent);
		}
	}
