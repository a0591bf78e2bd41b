/*
 * Checks that the alert and log settings screens load from and save to the same "MobileMonitor"
 * preferences the monitor reads. Invalid input shows an error or blocks the save without writing
 * or finishing. Alert times are stored in milliseconds but edited in seconds: 3000 shows as "3",
 * and typing "2" saves 2000. The alert test keeps a MainActivity open throughout and resumes it at
 * the end, to show it picks up the saved values.
 */
package com.obrozo.mobilebabymonitorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty and the
	 * defaults checked below hold.
	 */
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileMonitor", 0);

	/**
	 * setText changes the field directly, without key events.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean checked(Activity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	@Test
	public void alertSettingsShowAndSaveWhatTheMonitorReads() {
		prefs.edit().putInt("ALERT_TYPE", 2).putString("ALERT_PHONE_NUMBER", "5550000")
				.putString("ALERT_MESSAGE", "Old").putInt("ALERT_WINDOW_DURATION", 3000).commit();
		// The monitor is built before anything is saved, so at first it holds the old values.
		ActivityController<MainActivity> monitor = Robolectric.buildActivity(MainActivity.class).setup();
		Activity activity = Robolectric.buildActivity(AlertCfgActivity.class).setup().get();
		// ALERT_TYPE 2 selects the log button, and further down a saved 1 comes from choosing
		// call.
		assertTrue(checked(activity, R.id.rbtn_alert_log));
		assertFalse(checked(activity, R.id.rbtn_alert_text));
		assertEquals("5550000", text(activity, R.id.et_phone_number));
		assertEquals("Old", text(activity, R.id.et_alertMessage));
		assertEquals("3", text(activity, R.id.et_AlertWindow));
		assertEquals("300", text(activity, R.id.et_AlertDuration));

		// Choosing call unchecks the log button, so the choices are exclusive.
		activity.findViewById(R.id.rbtn_alert_call).performClick();
		assertFalse(checked(activity, R.id.rbtn_alert_log));
		// "12a" is not a valid number. The save shows the error, leaves ALERT_TYPE at 2 and keeps
		// the screen open.
		type(activity, R.id.et_phone_number, "12a");
		activity.findViewById(R.id.btn_AlertCfgSave).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_alertCfgError).getVisibility());
		assertEquals("Error: Phone Number Is Invalid", text(activity, R.id.tv_alertCfgError));
		assertEquals(2, prefs.getInt("ALERT_TYPE", 0));
		assertFalse(activity.isFinishing());

		type(activity, R.id.et_phone_number, "5551234");
		type(activity, R.id.et_alertMessage, "Baby is awake");
		type(activity, R.id.et_AlertWindow, "2");
		// The duration is typed in seconds, and 30 is saved as 30000 ms.
		type(activity, R.id.et_AlertDuration, "30");
		activity.findViewById(R.id.btn_AlertCfgSave).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(1, prefs.getInt("ALERT_TYPE", 0));
		assertEquals("5551234", prefs.getString("ALERT_PHONE_NUMBER", null));
		assertEquals("Baby is awake", prefs.getString("ALERT_MESSAGE", null));
		assertEquals(2000, prefs.getInt("ALERT_WINDOW_DURATION", 0));
		assertEquals(30000, prefs.getInt("ALERT_SET_DURATION", 0));

		// Pausing and resuming makes the monitor read the preferences again, which is how it sees
		// the new values.
		MainActivity main = monitor.pause().resume().get();
		assertEquals(1, main.mAlertType);
		assertEquals("5551234", main.mPhoneNumber);
		assertEquals("Baby is awake", main.mAlertMsg);
		assertEquals(2000, main.mAlertWindowDuration);
		assertEquals(30000, main.mAlertSetDuration);
		monitor.pause().stop().destroy();
	}

	@Test
	public void logSettingsEnableChoicesAndSaveThem() {
		// With nothing saved, logging is off, its choices are disabled and the interval shows 60.
		Activity activity = Robolectric.buildActivity(SleepLogSettings.class).setup().get();
		assertFalse(checked(activity, R.id.ckb_log_enable));
		assertFalse(activity.findViewById(R.id.rbtn_log_interval).isEnabled());
		assertFalse(activity.findViewById(R.id.et_log_time).isEnabled());
		assertEquals("60", text(activity, R.id.et_log_time));

		// Turning logging on enables the choices and selects alert-only by default.
		activity.findViewById(R.id.ckb_log_enable).performClick();
		assertTrue(activity.findViewById(R.id.rbtn_log_interval).isEnabled());
		assertTrue(activity.findViewById(R.id.et_log_time).isEnabled());
		assertTrue(checked(activity, R.id.rbtn_log_alert_only));
		activity.findViewById(R.id.rbtn_log_interval).performClick();
		assertTrue(checked(activity, R.id.rbtn_log_interval));
		assertFalse(checked(activity, R.id.rbtn_log_alert_only));

		// A non-numeric interval blocks the save entirely: nothing is written and the screen stays
		// open.
		type(activity, R.id.et_log_time, "ten");
		activity.findViewById(R.id.btn_save_log_settings).performClick();
		assertFalse(activity.isFinishing());
		assertFalse(prefs.contains("LOG_ENABLED"));

		type(activity, R.id.et_log_time, "30");
		activity.findViewById(R.id.btn_save_log_settings).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(prefs.getBoolean("LOG_ENABLED", false));
		// LOG_TYPE 1 stands for interval logging.
		assertEquals(1, prefs.getInt("LOG_TYPE", 0));
		assertEquals(30, prefs.getInt("LOG_INTERVAL", 0));

		// Reopening restores the interval choice. Turning logging off then disables both choices
		// and clears both.
		activity = Robolectric.buildActivity(SleepLogSettings.class).setup().get();
		assertTrue(checked(activity, R.id.rbtn_log_interval));
		activity.findViewById(R.id.ckb_log_enable).performClick();
		assertFalse(activity.findViewById(R.id.rbtn_log_alert_only).isEnabled());
		assertFalse(checked(activity, R.id.rbtn_log_interval));
		assertFalse(checked(activity, R.id.rbtn_log_alert_only));
	}
}
