/*
 * Runs as a background service that reads the accelerometer, turns readings into a tilt angle, and
 * expands or collapses the status bar when the angle stays past configured thresholds. Settings
 * live in public static fields that onCreate fills from shared preferences and that the activity's
 * listeners overwrite directly, so the sensor callback reads whatever was set last. onCreate must
 * run first: it stores the service as appContext, which registerSensor and unregisterSensor cast
 * to the sensor listener. One ongoing notification keyed by notificationId is reposted whenever
 * monitoring is toggled, and onStart reuses it to put the service in the foreground.
 */
package info.selmevia.android.notifymanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class TrafficMonitorService extends Service implements SensorEventListener {
	private static Context appContext = null;
	private static SensorManager sensorManager;
	private static Sensor sensor;
	/**
	 * Rounded accelerometer components; only the rotation-3 case reads them, and it swaps X and Y
	 * before computing the angle.
	 */
	private float axisX;
	private float axisY;
	private float axisZ;
    private float swapTemp;
	/**
	 * Last computed tilt in whole degrees, truncated toward zero; the activity's angle views also
	 * show it.
	 */
	public static int currentAngle;
	// formats angles without decimals
	public static NumberFormat angleFormat = new DecimalFormat("#0");
	
	/**
	 * Count consecutive readings past the expand or collapse threshold; an action fires only once
	 * its counter exceeds 1, that is, on the third reading in a row.
	 */
	public static int expandCounter = 0;
	public static int collapseCounter = 0;
	
	/**
	 * True between onCreate and onDestroy.
	 */
	public static boolean serviceRunning = false;
	
	public static boolean started = false;
	
	public static boolean indicatorOn = true;
	
	public static boolean expandEnabled = true;
	public static boolean collapseEnabled = true;
	
	/**
	 * These are defaults before loading; loadSettings clamps collapse to at most 35, expand to at
	 * least 44 and disable to at most 20, the same bounds the seek bar listeners keep.
	 */
	public static int collapseAngle = 15;
	public static int expandAngle = 60;
	public static int disableAngle = 5;
	
	/**
	 * When set, angles at or below disableAngle latch triggered so nothing fires while the device
	 * lies nearly flat; it is forced off for non-pro installs.
	 */
	public static boolean disableCollapseZero = true;
	
	/**
	 * Set to the app_name resource id in onCreate, the same id onStart passes to startForeground,
	 * so both refer to one notification.
	 */
	public static int notificationId = 0;
	public static boolean showNotify = true;
	/**
	 * Semicolon-separated package names; while one of them is in the foreground, gestures are
	 * suppressed (see isHidden).
	 */
	public static String hideList = "";
	/**
	 * When true, onSensorChanged ignores every reading.
	 */
	public static boolean suspended = false;
	
	/**
	 * Last notification built by showNotification; onStart hands it to startForeground.
	 */
	private static Notification notification;
	private static ActivityManager activityManager;
	public static WindowManager windowManager;
	public static WindowManager.LayoutParams indicatorParams;
	public static WindowManager.LayoutParams overlayParams;
	public static PowerManager powerManager;
	public static NotificationManager notificationManager;
	
	public SharedPreferences prefs;
	private ScreenReceiver screenReceiver = null;
	private IntentFilter screenOnFilter = null;
    private IntentFilter screenOffFilter = null;
    
    /**
     * Latch set after an action or in the flat band, and cleared only in the middle band between
     * thresholds or while a hidden app is in front, so one tilt gesture fires at most once.
     */
    private boolean triggered;
    /**
     * -999 cannot match a real angle, so the repeat checks do not block the first expand or the
     * first collapse.
     */
    private int lastCollapseAngle = -999;
    private int lastExpandAngle = -999;
    
    /**
     * Cached result of the usage-stats lookup, returned when the ten-second window holds no
     * entries.
     */
    private static String lastForegroundPackage = "";
    
    /**
     * Reads a stored value, falling back to def; if the read throws, as with a ClassCastException
     * when the key holds another type, the key is overwritten with def and def is returned.
     * loadString and loadBoolean follow the same pattern.
     */
    private int loadInt(String property, int def){
    	int result = def;
    	try{
    		result = prefs.getInt(property, def);
    	}catch(Exception e){
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putInt(property, def);
    		edit.commit();
    	}
    	return result;
    }
    
    private String loadString(String property, String def){
    	String result = def;
    	try{
    		result = prefs.getString(property, def);
    	}catch(Exception e){
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putString(property, def);
    		edit.commit();
    	}
    	return result;
    }
    
    private boolean loadBoolean(String property, boolean def){
    	boolean result = def;
    	try{
    		result = prefs.getBoolean(property, def);
    	}catch(Exception e){
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean(property, def);
    		edit.commit();
    	}
    	return result;
    }
    
    // register sensor listener
	public static void registerSensor(){
		try{
			// Fetches a fresh SensorManager each time because unregisterSensor nulls it; any
			// failure, including a null appContext before onCreate, is printed and leaves the
			// sensor unregistered.
			sensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// appContext is the service instance, so the cast registers this service's
			// onSensorChanged at normal delay.
			sensorManager.registerListener((SensorEventListener) appContext, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void cancelNotification(Context ctx){
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) ctx.getSystemService(ns);
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * Both branches repost the notification so its text follows indicatorOn; turning off also
	 * stops sensor updates and shows "-" in whichever activity angle views exist.
	 */
	public static void toggleIndicator(boolean enabled, Context ctx){
		if(!enabled){
			showNotification(true, ctx.getString(R.string.app_name), ctx);
			TrafficMonitorService.unregisterSensor();
			if(TrafficIndicatorActivity.currentAngleView != null){
				TrafficIndicatorActivity.currentAngleView.setText("-");
			}
			if(TrafficIndicatorActivity.currentAngle2View != null){
				TrafficIndicatorActivity.currentAngle2View.setText("-");
			}
		}else{
			showNotification(true, ctx.getString(R.string.app_name), ctx);
			TrafficMonitorService.registerSensor();
		}
	}
	
	public static void showNotification(boolean bNew, String message, Context ctx){
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) ctx.getSystemService(ns);
		// With showNotify off, any posted notification is removed and nothing new is built.
		if(!showNotify){
			notificationManager.cancel(notificationId);
		}else{
			long when = System.currentTimeMillis();
			
			notification = new Notification();
			
			notification.icon = R.drawable.icon_48_notify;
			
			notification.tickerText = ctx.getString(R.string.app_name);
			notification.when = when;
			// Ongoing so the user cannot swipe it away.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			
			// PRIORITY_MIN exists only from API 16.
			if(Build.VERSION.SDK_INT >= 16){
				notification.priority = Notification.PRIORITY_MIN;
			}
			
			// open the activity on click
			Intent reportIntent = new Intent(ctx, TrafficIndicatorActivity.class);
			PendingIntent pendingReportIntent = PendingIntent.getActivity(ctx, 0, reportIntent, 0);
			String text = ctx.getString(R.string.indicator_on);
			if(!indicatorOn){
				text = ctx.getString(R.string.indicator_off);
			}
			notification = Notification.Builder.recoverBuilder(ctx, notification).setContentTitle(ctx.getString(R.string.app_name)).setContentText(text).setContentIntent(pendingReportIntent).build();
			
			// With bNew the old entry is removed before the new one is posted under the same id.
			if(bNew){
				notificationManager.cancel(notificationId);
			}
			notificationManager.notify(notificationId, notification);
		}
	}
	
	/**
	 * Strips all whitespace from hideList and prefixes a semicolon so the first entry can match;
	 * each entry must be followed by a semicolon. Example: "a.b; c.d;" becomes ";a.b;c.d;", which
	 * contains ";c.d;" for package c.d.
	 */
	protected static boolean isHidden(String packageName){
		return (";" + hideList.replaceAll("\\s", "")).contains(";" + packageName + ";");
	}
	
	// unregister sensor listener
	public static void unregisterSensor(){
		try{
			if(sensorManager != null){
				sensorManager.unregisterListener((SensorEventListener) appContext);
			}
			// Nulled so registerSensor fetches a new manager and a repeated unregister does
			// nothing.
			sensorManager = null; 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// toggle sensor monitoring on/off
	public static void toggleSensorMonitoring(boolean enabled, Context ctx){
		// Same as toggleIndicator but leaves the activity's angle views untouched.
		if(!enabled){
			showNotification(true, ctx.getString(R.string.app_name), ctx);
			TrafficMonitorService.unregisterSensor();
		}else{
			showNotification(true, ctx.getString(R.string.app_name), ctx);
			TrafficMonitorService.registerSensor();
		}
	}
	
	private void syncCollapseSetting(){
		// Sets collapseEnabled from the pro flag; since onCreate calls this before loadSettings,
		// it only decides the value kept when no "bcollapse" preference is stored or an exit was
		// requested.
		if(TrafficIndicatorActivity.isPro){
			collapseEnabled = true;
		}else{
			collapseEnabled = false;
		}
	}
	
	public static void stopMonitorService(Context ctx){
		Intent i = new Intent();
		i.setClass(ctx, TrafficMonitorService.class);
		ctx.stopService(i);
	}
	
	// get current foreground application package name
	@SuppressLint("NewApi")
	public static String getForegroundPackage(Context ctx){
		String result = "";
		
		// Picks one of three lookups; when AppUtils selects the running-process list, the first
		// process name is taken and any error leaves the result empty.
		if(AppUtils.useRunningAppProcesses()){
			if(activityManager == null){
				activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			}
			try{
				result = activityManager.getRunningAppProcesses().get(0).processName; 
			}catch(Exception e){
				// surpress absolutely
			}
		}else if(Build.VERSION.SDK_INT > 21){
			try{
				UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
				long time = System.currentTimeMillis();
				// Queries daily buckets used within the last 10 seconds (1000 * 10 ms).
				List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);

				if(stats != null){
					// An empty list keeps the previous answer rather than reporting no foreground
					// app.
					if(stats.size() == 0){
						result = lastForegroundPackage;
						return result;
					}
					// Keyed by last-used time, so lastKey gives the most recently used package;
					// entries stamped after now are skipped, and among entries sharing a timestamp
					// the later one in the list wins.
					SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
					for (UsageStats usageStats : stats) {
						long last = usageStats.getLastTimeUsed();
						if(last > time){
							continue;
						}
						mySortedMap.put(last, usageStats);
					}
					
					if (mySortedMap != null && !mySortedMap.isEmpty()) {
	                    result =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
	                }
				}
				// Cached even when empty, for example after a null list or when every entry was
				// skipped.
				lastForegroundPackage = result;
			}catch(Exception e){
				result = "";
			}
		}else{
			try{
				if(activityManager == null){
					activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
				}
				// Top activity of the most recent task; only SecurityException is caught here,
				// unlike the other branches.
				ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
			    result = componentInfo.getPackageName();
			}catch(SecurityException e){
				// surpress absolutely
			}
		}
		
		return result;
	}
	
	private boolean isExitRequested(){
		// When the "exit" preference is true, onCreate skips loading settings and all listener
		// registration.
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		return prefs.getBoolean("exit", false);
	}
	
	private void initPrefs(){
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
	}
	
	/**
	 * Current static values serve as defaults, except hideList, which defaults to empty. After
	 * loading, the angles are clamped, so a stored expand angle of 30 becomes 44, and non-pro
	 * installs lose disableCollapseZero.
	 */
	private void loadSettings(){
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		indicatorOn = loadBoolean("bindicator", indicatorOn);
		expandEnabled = loadBoolean("bexpand", expandEnabled);
		collapseEnabled = loadBoolean("bcollapse", collapseEnabled);
		collapseAngle = loadInt("collapseanglevalue", collapseAngle);
		expandAngle = loadInt("expandanglevalue", expandAngle);		
		disableAngle = loadInt("disableanglevalue", disableAngle);
		disableCollapseZero = loadBoolean("bdisablecollapsezero", disableCollapseZero);
		showNotify = loadBoolean("bshownotify", showNotify);
		hideList = loadString("hidelist", "");
		if(collapseAngle > 35){
			collapseAngle = 35;
		}
		if(expandAngle < 44){
			expandAngle = 44;
		}
		if(disableAngle > 20){
			disableAngle = 20;
		}
		if(!TrafficIndicatorActivity.isPro){
			disableCollapseZero = false;
		}
	}
	
	/**
	 * Registers the screen receiver, then the call-state listener, then the sensor; onDestroy
	 * undoes all three.
	 */
	private void startMonitoring(){
		// register screen on/off listener
		registerScreenReceiver();
		
		registerSignalListener();
		
		registerSensor();
	}
	
    private void registerScreenReceiver(){
    	//register screen on/off listener
	    screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    screenReceiver = new ScreenReceiver();
	    // One receiver instance is registered under two filters, so a single unregisterReceiver
	    // removes both.
	    registerReceiver(screenReceiver, screenOnFilter);
	    registerReceiver(screenReceiver, screenOffFilter);
    }
    
    private void registerSignalListener(){
    	// listen for call state changes
    	telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
			// Listens for call-state changes only; onDestroy passes LISTEN_NONE to stop.
			signalListener = new SignalStrengthListener(this);
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
    }
    
    private void unregisterScreenReceiver(){
		 try{
       	  if(screenReceiver != null){
       		  unregisterReceiver(screenReceiver);
       	  }
       	  screenReceiver = null;
        }catch(Exception e){
       	  e.printStackTrace();
        }
    }
    
    private TelephonyManager telephonyManager;
	private SignalStrengthListener signalListener;
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Must be set before any sensor registration, because registerSensor and unregisterSensor
	    // cast it to the listener.
	    appContext = this;
		  
		serviceRunning = true;
		notificationId = R.string.app_name;
		
		syncCollapseSetting();
		 
		// startMonitoring registers the sensor before loadSettings runs; toggleIndicator then
		// reposts the notification and keeps or drops the sensor according to the loaded
		// indicatorOn.
		if(!isExitRequested()){
			initPrefs();
			startMonitoring();
			loadSettings();
			toggleIndicator(indicatorOn, appContext);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		serviceRunning = false;
		
		unregisterScreenReceiver();
		
		if(telephonyManager != null){
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
		}
		
		// unregister sensor
		unregisterSensor();
	}
	
	// evaluate the tilt angle on each sensor update
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Exits early when both gestures are off, when suspended, when the screen is off, or when
		// a hidden app is in front; the hidden case also clears triggered so a gesture can fire
		// after leaving that app.
		if(!expandEnabled && !collapseEnabled){
			return;
		}
		
		if(suspended){
			return;
		}
		
		if(powerManager == null){
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);   
		}
		
		if(!powerManager.isScreenOn()){
			return;
		}
		
		if(isHidden(getForegroundPackage(appContext))){
			triggered = false;
			return;
		}
		
		axisX = Math.round(event.values[0]);
		axisY = Math.round(event.values[1]);
		axisZ = Math.round(event.values[2]);
		// Converts atan2 of a gravity component against Z from radians to degrees and truncates.
		// For rotation 0, flat (y 0, z 9.8) gives 0, upright (y 9.8, z 0) gives 90, and equal y
		// and z give 45. Any other rotation value leaves currentAngle unchanged.
		switch(AppUtils.getRotation(this)){
		case 0:
			currentAngle = (int)(Math.atan2(event.values[1], event.values[2]) / (Math.PI / 180));
			break;
		case 1:
			currentAngle = (int)(Math.atan2(event.values[0], event.values[2]) / (Math.PI / 180));
			break;
		case 2:
			// Absolute Y keeps the result between 0 and 180 when Y is negative.
			currentAngle = (int)(Math.atan2(Math.abs(event.values[1]), event.values[2]) / (Math.PI / 180));
			break;
		case 3:
            // Uses the rounded components, so this case moves in whole-unit steps; after the swap,
            // axisY holds the X reading.
            swapTemp = axisX;
            axisX = axisY;
            axisY = swapTemp;
            currentAngle = (int)(Math.atan2(Math.abs(axisY), axisZ) / (Math.PI / 180));
			break;
		}
		
		// check expand
		if(currentAngle <= disableAngle && disableCollapseZero){
			triggered = true;
			expandCounter = 0;
			collapseCounter = 0;
		}else if(currentAngle > expandAngle){
			// An angle equal to the last expand angle neither fires nor counts.
			if(!triggered && lastExpandAngle != currentAngle){
				if(expandEnabled && expandCounter > 1){
					AppUtils.expandStatusBar(this);
					lastExpandAngle = currentAngle;
					triggered = true;
				}else if(expandEnabled){
					expandCounter += 1;
				}
			}
			collapseCounter = 0;
		
		// check collapse
		}else if(currentAngle <= collapseAngle){
			if(!triggered){
				// Collapse also needs the angle at least 2 degrees away from the last collapse
				// angle; otherwise the counter keeps growing without firing.
				if(collapseEnabled && Math.abs(currentAngle - lastCollapseAngle) >= 2 && collapseCounter > 1){
					AppUtils.collapseStatusBar(this);
					lastCollapseAngle = currentAngle;
					triggered = true;
				}else if(collapseEnabled){
					collapseCounter += 1;
				}
			}
			expandCounter = 0;
			
		// reset
		}else{
			triggered = false;
			expandCounter = 0;
			collapseCounter = 0;
		}
		
		if(TrafficIndicatorActivity.currentAngleView != null){
			TrafficIndicatorActivity.currentAngleView.setText(currentAngle + "°");
			TrafficIndicatorActivity.currentAngle2View.setText(currentAngle + "°");
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try{
			// A start intent carrying startbyuser also opens the activity; NEW_TASK is required to
			// start an activity from a service context.
			if(intent != null && intent.getBooleanExtra("startbyuser", false)){
				Intent i = new Intent();
				i.setClass(appContext, TrafficIndicatorActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			// Uses the id held in notificationId and the notification built during onCreate; any
			// exception here is printed.
			startForeground(R.string.app_name, notification);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares display width and height; a square display counts as portrait.
	 */
	public static int getOrientation(Context ctx){
		int o = Configuration.ORIENTATION_PORTRAIT;
		if(ctx.getResources().getDisplayMetrics().widthPixels > ctx.getResources().getDisplayMetrics().heightPixels){
			o = Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return o;
	}
	
}
