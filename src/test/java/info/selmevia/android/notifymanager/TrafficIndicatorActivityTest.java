/*
 * Robolectric tests that drive the settings screen as a user would, by clicking controls, dragging
 * bars and pressing dialog buttons, and then check the views, the statics in
 * TrafficMonitorService, the saved preferences and the started or stopped service. The statics
 * outlive a test, so setUp resets them through TrafficMonitorServiceTest.resetStatics before each
 * launch. Clicks and dialog buttons are followed by idling the main looper, so work they post,
 * such as showing a dialog, has run before the assertions.
 */
package info.selmevia.android.notifymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrafficIndicatorActivityTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same default preference store that the activity and the service read, so values
	 * committed here before launch are what onCreate loads.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	TrafficIndicatorActivity activity;
	
	@Before
	public void setUp(){
		// Without this, isPro or a toggled check from one test would carry over into the next.
		TrafficMonitorServiceTest.resetStatics();
	}
	
	void click(int id){
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	CheckBox checkBox(int id){
		return (CheckBox) activity.findViewById(id);
	}
	
	String text(int id){
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	// a person drags the bar to the given progress
	void drag(SeekBar seekBar, int progress){
		// Wraps setProgress in the listener's start and stop calls, as a real drag does.
		// setProgress alone reaches only onProgressChanged, so the save in onStopTrackingTouch
		// would never run.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(progress);
		listener.onStopTrackingTouch(seekBar);
	}
	
	AlertDialog clickDialogButton(int which){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every dialog button used here is expected to close its dialog.
		assertFalse(dialog.isShowing());
		return dialog;
	}
	
	@Test
	public void openShowsTheSavedSettingsAndStartsTheService(){
		// The exit flag is true here to show that onCreate clears it. bcollapse is absent, so with
		// isPro false the collapse box loads unchecked.
		prefs.edit().putBoolean("exit", true).putBoolean("bexpand", false).putInt("expandanglevalue", 70)
			.putInt("collapseanglevalue", 20).putInt("disableanglevalue", 8).putBoolean("bshownotify", false).commit();
		activity = StartApp.launch();
		assertFalse(checkBox(R.id.cbExpand).isChecked());
		assertFalse(checkBox(R.id.cbCollapse).isChecked());
		assertFalse(checkBox(R.id.cbNotify).isChecked());
		// No bindicator key is saved, so the box shows the reset default of true.
		assertTrue(checkBox(R.id.cbIndicator).isChecked());
		assertEquals(70, activity.seekbarExpandAngle.getProgress());
		assertEquals("70°", text(R.id.tvExpandAngle));
		assertEquals(20, activity.seekbarCollapseAngle.getProgress());
		assertEquals("20°", text(R.id.tvCollapseAngle));
		assertEquals(8, activity.seekbarDisableAngle.getProgress());
		assertFalse(prefs.getBoolean("exit", true));
		assertEquals(TrafficMonitorService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
	
	@Test
	public void tiltDetectionCheckTurnsTheOtherControlsAndThePreviewOff(){
		activity = StartApp.launch();
		// Set by hand so the test can see that unchecking detection resets the live angle to "-".
		TrafficIndicatorActivity.currentAngleView.setText("40°");
		click(R.id.cbIndicator);
		assertEquals(context.getString(R.string.enable_to_preview), text(R.id.tvHelpIndicator));
		assertEquals("-", text(R.id.currentAngleView));
		assertFalse(checkBox(R.id.cbExpand).isEnabled());
		assertFalse(activity.seekbarCollapseAngle.isEnabled());
		assertFalse(prefs.getBoolean("bindicator", true));
		click(R.id.cbIndicator);
		assertEquals(context.getString(R.string.preview_method), text(R.id.tvHelpIndicator));
		assertTrue(checkBox(R.id.cbExpand).isEnabled());
		assertTrue(activity.seekbarCollapseAngle.isEnabled());
	}
	
	@Test
	public void expandAndCollapseChecksAreWhatTheServiceLoads(){
		activity = StartApp.launch();
		click(R.id.cbExpand);
		click(R.id.cbCollapse);
		// Set after the clicks to show that the service reloads from preferences rather than
		// keeping the static. The first click saved bexpand as false (true to false), and the
		// second saved bcollapse as true (false to true).
		TrafficMonitorService.expandEnabled = true;
		StartApp.startService(activity);
		assertFalse(TrafficMonitorService.expandEnabled);
		assertTrue(TrafficMonitorService.collapseEnabled);
	}
	
	@Test
	public void angleBarsKeepTheirBoundsAndSave(){
		activity = StartApp.launch();
		drag(activity.seekbarExpandAngle, 44);
		assertEquals("44°", text(R.id.tvExpandAngle));
		assertEquals(44, prefs.getInt("expandanglevalue", 0));
		drag(activity.seekbarExpandAngle, 30);
		// The asserts pin the bounds: the expand bar stays at 44 after a drag to 30, and a drag of
		// the collapse bar to 50 ends at 35, which is also the value saved.
		assertEquals(44, activity.seekbarExpandAngle.getProgress());
		drag(activity.seekbarCollapseAngle, 50);
		assertEquals(35, activity.seekbarCollapseAngle.getProgress());
		assertEquals("35°", text(R.id.tvCollapseAngle));
		assertEquals(35, prefs.getInt("collapseanglevalue", 0));
	}
	
	@Test
	public void flatOptionNeedsPro(){
		activity = StartApp.launch();
		click(R.id.cbDisable);
		// Without pro the check is refused: the box stays unchecked, the static stays false and
		// the pro-only alert is shown, and its OK button closes it.
		assertFalse(checkBox(R.id.cbDisable).isChecked());
		assertFalse(TrafficMonitorService.disableCollapseZero);
		assertEquals(context.getString(R.string.pro_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		
		// No relaunch is needed: with isPro set now, the next click turns the option on and also
		// enables the disable-angle bar.
		TrafficIndicatorActivity.isPro = true;
		click(R.id.cbDisable);
		assertTrue(TrafficMonitorService.disableCollapseZero);
		assertTrue(activity.seekbarDisableAngle.isEnabled());
		drag(activity.seekbarDisableAngle, 10);
		assertEquals("10°", text(R.id.tvDisableAngle));
		assertEquals(10, TrafficMonitorService.disableAngle);
		assertEquals(10, prefs.getInt("disableanglevalue", 0));
		assertTrue(prefs.getBoolean("bdisablecollapsezero", false));
	}
	
	@Test
	public void notifyCheckCancelsAndPostsTheNotification(){
		activity = StartApp.launch();
		StartApp.startService(activity);
		// Notify starts as true, so the first click turns it off and cancels the notification that
		// the started service posted; the second click posts it again.
		click(R.id.cbNotify);
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertFalse(prefs.getBoolean("bshownotify", true));
		click(R.id.cbNotify);
		assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
	}
	
	@Test
	public void hiddenAppsPromptSavesOrCancels(){
		activity = StartApp.launch();
		click(R.id.btnHideList);
		activity.etHideList.setText("com.example.a;");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.example.a;", TrafficMonitorService.hideList);
		assertEquals("com.example.a;", prefs.getString("hidelist", null));
		
		click(R.id.btnHideList);
		assertEquals("com.example.a;", activity.etHideList.getText().toString());
		// Cancel leaves the list as it was even though the field was emptied.
		activity.etHideList.setText("");
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("com.example.a;", TrafficMonitorService.hideList);
		
		click(R.id.btnHideList);
		activity.etHideList.setText("");
		// Saving empty text stores "" under the key rather than removing it, so the default of
		// null is not returned.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", prefs.getString("hidelist", null));
	}
	
	@Test
	public void exitStopsEverythingAndCloses(){
		activity = StartApp.launch();
		StartApp.startService(activity);
		click(R.id.btnExit);
		assertTrue(prefs.getBoolean("exit", false));
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		// The exit flag is committed, the notification is cancelled, a stop is issued for the
		// service and the activity finishes.
		assertEquals(TrafficMonitorService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void uninstallDialogDeletesThePackageOrCancels(){
		activity = StartApp.launch();
		click(R.id.btnUninstall);
		assertEquals(context.getString(R.string.uninstall_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		// Cancel starts nothing; only the positive button starts a delete intent for this app's
		// own package.
		assertNull(shadowOf(activity).getNextStartedActivity());
		
		click(R.id.btnUninstall);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:info.selmevia.android.notifymanager", intent.getDataString());
	}
}
