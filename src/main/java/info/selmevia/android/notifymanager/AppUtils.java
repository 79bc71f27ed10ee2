package info.selmevia.android.notifymanager;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

class AppUtils {
	// running app processes name the foreground app on SDK 21 only
	static boolean useRunningAppProcesses(){
		return Build.VERSION.SDK_INT == 21;
	}
	
	// rotation of the default display, 0-3
	static int getRotation(Context ctx){
		return ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	
	static void expandStatusBar(Context ctx){
		invokeStatusBar(ctx, Build.VERSION.SDK_INT >= 17 ? "expandNotificationsPanel" : "expand");
	}
	
	static void collapseStatusBar(Context ctx){
		invokeStatusBar(ctx, Build.VERSION.SDK_INT >= 17 ? "collapsePanels" : "collapse");
	}
	
	// the status bar service's methods are hidden, so they are called by reflection
	private static void invokeStatusBar(Context ctx, String method){
		try{
			Object statusBar = ctx.getSystemService("statusbar");
			statusBar.getClass().getMethod(method).invoke(statusBar);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
