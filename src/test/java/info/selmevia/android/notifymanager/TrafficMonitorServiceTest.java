/*
 * Robolectric tests of TrafficMonitorService that feed it fake accelerometer readings. A shadow of
 * StatusBarManager counts expand and collapse calls, so each test asserts how often the shade
 * moved after a sequence of readings. Preferences are committed before the service starts, because
 * the settings are loaded when it is created. resetStatics puts every shared static and counter
 * back before each test, and the activity tests call it too.
 */
package info.selmevia.android.notifymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.StatusBarManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * AppUtils reaches the status bar by reflection through expandNotificationsPanel and
 * collapsePanels, and this shadow replaces those two methods, so each call lands in a counter
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficMonitorServiceTest.ShadowStatusBar.class)
public class TrafficMonitorServiceTest {
	// records what the app asks of the notification shade
	@Implements(StatusBarManager.class)
	public static class ShadowStatusBar {
		/**
		 * The counters are static because the test never holds the shadow instance; resetStatics
		 * zeroes them.
		 */
		static int expanded;
		static int collapsed;
		
		@Implementation
		protected void expandNotificationsPanel(){
			expanded++;
		}
		
		@Implementation
		protected void collapsePanels(){
			collapsed++;
		}
	}
	
	// accelerometer readings (x, y, z) of a phone held upright (90°), half tilted (30°) and flat (0°)
	static final float[] UPRIGHT = {0, 9.8f, 0};
	/**
	 * Each reading keeps a magnitude near 9.8: 4.9² + 8.5² ≈ 96.3 ≈ 9.8². Here y is half of that
	 * magnitude, and the sine of 30° is one half.
	 */
	static final float[] HALF = {0, 4.9f, 8.5f};
	static final float[] FLAT = {0, 0, 9.8f};
	
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	final Sensor sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
	
	// the statics outlive a test: back to the values that they start with
	static void resetStatics(){
		TrafficIndicatorActivity.isPro = false;
		TrafficIndicatorActivity.currentAngleView = null;
		TrafficIndicatorActivity.currentAngle2View = null;
		TrafficMonitorService.indicatorOn = true;
		TrafficMonitorService.expandEnabled = true;
		TrafficMonitorService.collapseEnabled = true;
		TrafficMonitorService.collapseAngle = 15;
		TrafficMonitorService.expandAngle = 60;
		TrafficMonitorService.disableAngle = 5;
		TrafficMonitorService.disableCollapseZero = true;
		TrafficMonitorService.showNotify = true;
		TrafficMonitorService.hideList = "";
		TrafficMonitorService.suspended = false;
		TrafficMonitorService.powerManager = null;
		ShadowStatusBar.expanded = 0;
		ShadowStatusBar.collapsed = 0;
	}
	
	@Before
	public void setUp(){
		resetStatics();
		// The accelerometer is registered before any service starts, so the service has a sensor
		// to listen to.
		shadowOf(sensorManager).addSensor(sensor);
	}
	
	TrafficMonitorService startService(){
		// Starts with no intent, flags 0 and start id 1.
		return Robolectric.buildService(TrafficMonitorService.class).create().startCommand(0, 1).get();
	}
	
	void tilt(float[] reading, int times){
		for(int i = 0; i < times; i++){
			// Each pass delivers one reading to every registered listener before returning.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, reading).build());
		}
	}
	
	void assertShade(int expanded, int collapsed){
		assertEquals("expanded", expanded, ShadowStatusBar.expanded);
		assertEquals("collapsed", collapsed, ShadowStatusBar.collapsed);
	}
	
	@Test
	public void tiltExpandsAndCollapsesOnceAfterThreeReadingsAndShowsTheAngle(){
		// Collapse loads as false without pro unless bcollapse is saved.
		prefs.edit().putBoolean("bcollapse", true).commit();
		TrafficIndicatorActivity activity = StartApp.launch();
		StartApp.startService(activity);
		
		tilt(UPRIGHT, 2);
		assertShade(0, 0);
		tilt(UPRIGHT, 2);
		// Two upright readings do nothing, the third expands the shade, and the fourth adds
		// nothing, so the count stays at 1.
		assertShade(1, 0);
		assertEquals("90°", TrafficIndicatorActivity.currentAngleView.getText().toString());
		assertEquals("90°", TrafficIndicatorActivity.currentAngle2View.getText().toString());
		
		tilt(HALF, 1);
		tilt(FLAT, 2);
		// The half reading at 30° lies between the default bounds of 15° and 60°. After it, two
		// flat readings are not enough, and the third and fourth collapse the shade once.
		assertShade(1, 0);
		tilt(FLAT, 2);
		assertShade(1, 1);
		assertEquals("0°", TrafficIndicatorActivity.currentAngleView.getText().toString());
	}
	
	@Test
	public void eachDirectionOnlyWhileItsCheckIsOnAndAHalfTiltResets(){
		prefs.edit().putBoolean("bexpand", false).putBoolean("bcollapse", true).commit();
		startService();
		// With expand off, four upright readings move nothing.
		tilt(UPRIGHT, 4);
		tilt(FLAT, 2);
		// The half tilt restarts the count, so two flat readings before it and two after do not
		// add up to three; only the next flat reading collapses the shade.
		tilt(HALF, 1);
		tilt(FLAT, 2);
		assertShade(0, 0);
		tilt(FLAT, 1);
		assertShade(0, 1);
	}
	
	@Test
	public void angleFollowsTheDisplayRotation(){
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		startService();
		// At 90° rotation, gravity along x counts as upright, so three readings expand the shade.
		tilt(new float[]{9.8f, 0, 0}, 3);
		assertShade(1, 0);
	}
	
	@Test
	public void flatPhoneBlocksBothWithPro(){
		// With pro and the flat option on, three flat readings block the later upright ones. After
		// a half tilt, three upright readings expand the shade again.
		TrafficIndicatorActivity.isPro = true;
		prefs.edit().putBoolean("bcollapse", true).putBoolean("bdisablecollapsezero", true).commit();
		startService();
		tilt(FLAT, 3);
		tilt(UPRIGHT, 3);
		assertShade(0, 0);
		tilt(HALF, 1);
		tilt(UPRIGHT, 3);
		assertShade(1, 0);
	}
	
	@Test
	public void screenOffStopsTheSensorAndScreenOnStartsItWhileDetectionIsOn(){
		TrafficMonitorService service = startService();
		assertTrue(shadowOf(sensorManager).hasListener(service));
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(sensorManager).hasListener(service));
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(sensorManager).hasListener(service));
		
		// With detection off, screen on leaves the sensor stopped, because the receiver passes
		// screenOn && indicatorOn.
		TrafficMonitorService.indicatorOn = false;
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(sensorManager).hasListener(service));
	}
	
	@Test
	public void callSuspendsTiltingUntilThePhoneIsIdle(){
		startService();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Both ringing and off hook suspend the handling; only idle lets the three upright
		// readings that follow expand the shade.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		tilt(UPRIGHT, 3);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		tilt(UPRIGHT, 3);
		assertShade(0, 0);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		tilt(UPRIGHT, 3);
		assertShade(1, 0);
	}
	
	@Test
	public void hiddenAppInFrontStopsTilting(){
		prefs.edit().putString("hidelist", "com.example.hidden;").commit();
		startService();
		useApp("com.example.hidden", 2000);
		tilt(UPRIGHT, 3);
		assertShade(0, 0);
		// This app was used 1000 ms ago, more recently than the hidden one at 2000 ms, and the
		// expand is then expected.
		useApp("com.example.other", 1000);
		tilt(UPRIGHT, 3);
		assertShade(1, 0);
	}
	
	// the app was last used the given milliseconds ago
	void useApp(String packageName, long ago){
		long now = System.currentTimeMillis();
		UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
			.setPackageName(packageName).setFirstTimeStamp(now - 5000).setLastTimeStamp(now - ago).setLastTimeUsed(now - ago).build());
	}
	
	@Test
	public void createLoadsSettingsWithinBoundsAndWithoutProOptions(){
		// Out-of-range values are pulled back: 50 to 35, 30 to 44 and 40 to 20. The flat option
		// and collapse load as false without pro.
		prefs.edit().putInt("collapseanglevalue", 50).putInt("expandanglevalue", 30).putInt("disableanglevalue", 40)
			.putBoolean("bdisablecollapsezero", true).commit();
		startService();
		assertEquals(35, TrafficMonitorService.collapseAngle);
		assertEquals(44, TrafficMonitorService.expandAngle);
		assertEquals(20, TrafficMonitorService.disableAngle);
		assertFalse(TrafficMonitorService.disableCollapseZero);
		assertFalse(TrafficMonitorService.collapseEnabled);
	}
	
	@Test
	public void exitRequestedStartsNothing(){
		// With the exit flag set, no sensor listener and no receiver are registered, and
		// expandAngle keeps its reset value of 60 instead of the saved 70.
		prefs.edit().putBoolean("exit", true).putInt("expandanglevalue", 70).commit();
		TrafficMonitorService service = startService();
		assertFalse(shadowOf(sensorManager).hasListener(service));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertEquals(60, TrafficMonitorService.expandAngle);
	}
	
	@Test
	public void notificationIsTheForegroundOneAndOpensTheScreen(){
		// With detection off, the notification text reads indicator_off. The foreground
		// notification and the posted one are the same object.
		prefs.edit().putBoolean("bindicator", false).commit();
		TrafficMonitorService service = startService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertSame(notification, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0));
		assertEquals(context.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(context.getString(R.string.indicator_off), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon_48_notify, notification.getSmallIcon().getResId());
		assertEquals(TrafficIndicatorActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
	
	@Test
	public void startByUserOpensTheScreen(){
		// The startbyuser extra makes the service open the settings screen.
		Robolectric.buildService(TrafficMonitorService.class, new Intent().putExtra("startbyuser", true)).create().startCommand(0, 1);
		assertEquals(TrafficIndicatorActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
