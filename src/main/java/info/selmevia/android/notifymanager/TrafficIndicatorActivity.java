/*
 * Settings screen for the tilt handling that TrafficMonitorService runs. The settings live in the
 * service's static fields rather than in the activity: onCreate loads the preferences into those
 * statics, fills each control from them, and attaches listener objects that write back into the
 * statics and call saveSettings; it then starts the service. The listener classes read and write
 * the activity's package-private fields directly, so those fields are state shared across the
 * package.
 */
package info.selmevia.android.notifymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class TrafficIndicatorActivity extends Activity {
	// the pro version unlocks the flat option; nothing in the app sets it
	public static boolean isPro = false;
	
	/**
	 * These are static so code outside the activity can write the live angle; the service tests
	 * read them after feeding readings. They keep pointing at the views of the last created screen
	 * until something reassigns them.
	 */
	public static TextView currentAngleView;
	public static TextView currentAngle2View;
	
	Context context;
	SharedPreferences prefs;
	CheckBox cbExpand;
	CheckBox cbCollapse;
	CheckBox cbDisable;
	SeekBar seekbarExpandAngle;
	SeekBar seekbarCollapseAngle;
	SeekBar seekbarDisableAngle;
	TextView tvExpandAngle;
	TextView tvCollapseAngle;
	TextView tvDisableAngle;
	TextView tvHelpIndicator;
	/**
	 * Created in code rather than taken from the layout, and used as the view of dialog 2. Because
	 * showDialog builds a dialog only once, the field and the dialog's view stay the same object,
	 * which lets ShowPromptClickListener refill it and SavePromptClickListener read it.
	 */
	EditText etHideList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		etHideList = new EditText(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Clears the flag that ExitClickListener sets, before the service is started at the end of
		// onCreate; a service started while the flag is true starts nothing, as
		// exitRequestedStartsNothing shows.
		prefs.edit().putBoolean("exit", false).commit();
		// Must run before the controls are filled, since every control below reads the statics
		// that it sets.
		loadSettings();
		
		// each control shows its setting before its listener is attached
		initCheckBox(R.id.cbIndicator, TrafficMonitorService.indicatorOn, new PreviewCheckListener(this));
		// The boxes kept in fields are the ones that setControlsEnabled greys out; the indicator
		// and notify boxes stay enabled, so they are not stored.
		cbExpand = initCheckBox(R.id.cbExpand, TrafficMonitorService.expandEnabled, new ExpandCheckListener(this));
		cbCollapse = initCheckBox(R.id.cbCollapse, TrafficMonitorService.collapseEnabled, new CollapseCheckListener(this));
		cbDisable = initCheckBox(R.id.cbDisable, TrafficMonitorService.disableCollapseZero, new DisableCheckListener(this));
		initCheckBox(R.id.cbNotify, TrafficMonitorService.showNotify, new NotifyCheckListener(this));
		
		tvExpandAngle = (TextView) findViewById(R.id.tvExpandAngle);
		tvCollapseAngle = (TextView) findViewById(R.id.tvCollapseAngle);
		tvDisableAngle = (TextView) findViewById(R.id.tvDisableAngle);
		tvHelpIndicator = (TextView) findViewById(R.id.tvHelpIndicator);
		currentAngleView = (TextView) findViewById(R.id.currentAngleView);
		currentAngle2View = (TextView) findViewById(R.id.currentAngle2View);
		tvExpandAngle.setText(TrafficMonitorService.expandAngle + "°");
		tvCollapseAngle.setText(TrafficMonitorService.collapseAngle + "°");
		tvDisableAngle.setText(TrafficMonitorService.disableAngle + "°");
		// The help line follows detection: a preview hint while detection is on, a prompt to
		// enable it while it is off.
		tvHelpIndicator.setText(TrafficMonitorService.indicatorOn ? R.string.preview_method : R.string.enable_to_preview);
		
		seekbarExpandAngle = initSeekBar(R.id.seekbarExpandAngle, TrafficMonitorService.expandAngle, new CollapseSeekBarListener(this));
		seekbarCollapseAngle = initSeekBar(R.id.seekbarCollapseAngle, TrafficMonitorService.collapseAngle, new ExpandSeekBarListener(this));
		seekbarDisableAngle = initSeekBar(R.id.seekbarDisableAngle, TrafficMonitorService.disableAngle, new DisableSeekBarListener(this));
		// Runs only after every control it touches has been assigned; called earlier, it would
		// dereference null fields.
		setControlsEnabled(TrafficMonitorService.indicatorOn);
		
		findViewById(R.id.btnHideList).setOnClickListener(new ShowPromptClickListener(this));
		findViewById(R.id.btnExit).setOnClickListener(new ExitClickListener(this));
		findViewById(R.id.btnUninstall).setOnClickListener(new ShowDialogClickListener(this));
		
		// Comes last, so the service starts with the statics already loaded and the exit flag
		// already cleared.
		startService(new Intent(this, TrafficMonitorService.class));
	}
	
	/**
	 * The box is checked before the listener is attached, so filling it in does not fire the
	 * listener and trigger a save or a pro-only dialog.
	 */
	private CheckBox initCheckBox(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener){
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(listener);
		return checkBox;
	}
	
	/**
	 * Same order as initCheckBox: setProgress would call onProgressChanged on a listener that was
	 * already attached.
	 */
	private SeekBar initSeekBar(int id, int progress, SeekBar.OnSeekBarChangeListener listener){
		SeekBar seekBar = (SeekBar) findViewById(id);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(listener);
		return seekBar;
	}
	
	// the keys and defaults of TrafficMonitorService.loadSettings
	private void loadSettings(){
		// Each default is the static's current value, so a missing key leaves the static
		// unchanged.
		TrafficMonitorService.indicatorOn = prefs.getBoolean("bindicator", TrafficMonitorService.indicatorOn);
		TrafficMonitorService.expandEnabled = prefs.getBoolean("bexpand", TrafficMonitorService.expandEnabled);
		// collapse is on by default with pro only, as the service's syncCollapseSetting sets it
		TrafficMonitorService.collapseEnabled = prefs.getBoolean("bcollapse", isPro);
		TrafficMonitorService.collapseAngle = prefs.getInt("collapseanglevalue", TrafficMonitorService.collapseAngle);
		TrafficMonitorService.expandAngle = prefs.getInt("expandanglevalue", TrafficMonitorService.expandAngle);
		TrafficMonitorService.disableAngle = prefs.getInt("disableanglevalue", TrafficMonitorService.disableAngle);
		// Without pro, the flat option is forced off whatever was saved; the && short-circuits, so
		// the stored value is not even read.
		TrafficMonitorService.disableCollapseZero = isPro && prefs.getBoolean("bdisablecollapsezero", TrafficMonitorService.disableCollapseZero);
		TrafficMonitorService.showNotify = prefs.getBoolean("bshownotify", TrafficMonitorService.showNotify);
		// Unlike the other keys, a missing list resets hideList to the empty string instead of
		// keeping its current value.
		TrafficMonitorService.hideList = prefs.getString("hidelist", "");
	}
	
	/**
	 * Writes all nine settings in one synchronous commit, so after each call the stored keys match
	 * the statics. It runs at the end of each drag, on the listener paths and when the prompt is
	 * saved.
	 */
	void saveSettings(){
		prefs.edit()
			.putBoolean("bindicator", TrafficMonitorService.indicatorOn)
			.putBoolean("bexpand", TrafficMonitorService.expandEnabled)
			.putBoolean("bcollapse", TrafficMonitorService.collapseEnabled)
			.putInt("collapseanglevalue", TrafficMonitorService.collapseAngle)
			.putInt("expandanglevalue", TrafficMonitorService.expandAngle)
			.putInt("disableanglevalue", TrafficMonitorService.disableAngle)
			.putBoolean("bdisablecollapsezero", TrafficMonitorService.disableCollapseZero)
			.putBoolean("bshownotify", TrafficMonitorService.showNotify)
			.putString("hidelist", TrafficMonitorService.hideList)
			.commit();
	}
	
	/**
	 * Greys out what depends on detection. The disable-angle bar also needs the flat option, so
	 * with disableCollapseZero false it stays disabled even when enabled is true.
	 */
	void setControlsEnabled(boolean enabled){
		cbExpand.setEnabled(enabled);
		cbCollapse.setEnabled(enabled);
		cbDisable.setEnabled(enabled);
		seekbarExpandAngle.setEnabled(enabled);
		seekbarCollapseAngle.setEnabled(enabled);
		seekbarDisableAngle.setEnabled(enabled && TrafficMonitorService.disableCollapseZero);
	}
	
	// 0: uninstall, 1: pro alert, 2: hidden apps prompt
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Any id other than 0 or 1, not only 2, builds the hidden-apps prompt.
		switch(id){
		case 0:
			return builder.setMessage(R.string.uninstall_question)
				.setPositiveButton(R.string.uninstall, new UninstallClickListener(this))
				.setNegativeButton(R.string.cancel, new CancelDialogClickListener(this)).create();
		case 1:
			return builder.setMessage(R.string.pro_only)
				.setPositiveButton(android.R.string.ok, new CancelAlertClickListener(this)).create();
		default:
			return builder.setTitle(R.string.hide_list).setMessage(R.string.hide_list_help).setView(etHideList)
				.setPositiveButton(R.string.save, new SavePromptClickListener(this))
				.setNegativeButton(R.string.cancel, new CancelPromptClickListener(this)).create();
		}
	}
}
