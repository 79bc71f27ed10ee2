package info.selmevia.android.notifymanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in Robolectric, its host here, and does the host's part only: the launcher opens the
 * settings screen, Android creates and starts the service that the screen asks for. It prints the screen's
 * controls and the posted notification. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	// the launcher's part: open the app's launch intent
	static TrafficIndicatorActivity launch(){
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return Robolectric.buildActivity(TrafficIndicatorActivity.class, intent).setup().get();
	}
	
	// Android's part: create and start the service that the screen asked for
	static ServiceController<TrafficMonitorService> startService(TrafficIndicatorActivity activity){
		Intent intent = shadowOf(activity).getNextStartedService();
		return Robolectric.buildService(TrafficMonitorService.class, intent).create().startCommand(0, 1);
	}
	
	@Test
	public void start(){
		TrafficIndicatorActivity activity = launch();
		startService(activity);
		print(activity.findViewById(android.R.id.content));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for(Notification n : shadowOf(nm).getAllNotifications()){
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
	
	private static void print(View view){
		if(view instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
				print(((ViewGroup) view).getChildAt(i));
			}
			return;
		}
		String line = view.getResources().getResourceEntryName(view.getId()) + (view.isEnabled() ? "" : " (disabled)");
		if(view instanceof TextView){
			line += ": " + ((TextView) view).getText();
		}
		if(view instanceof CompoundButton){
			line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
		}
		if(view instanceof SeekBar){
			line += ": " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
		}
		System.out.println(line);
	}
}
