/*
 * Opens the activity's dialog 0 on any click of the view this listener is attached to.
 */
package info.selmevia.android.notifymanager;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener{

	final TrafficIndicatorActivity activity;
	
    ShowDialogClickListener(TrafficIndicatorActivity activity){
      this.activity = activity;
    }
    
    @Override
    public void onClick(View v){
      activity.showDialog(0);
    }
  }
