/*
 * Fills Sleep_Log through MainActivity.addDbRecord and opens SleepLogList to check which rows it
 * lists and how. The list holds only rows within eight hours of the chosen start, and each row
 * shows its type, time, base and event level, colored by type. The tests also drive the
 * date-then-time picking dialogs, the confirmed clear, the graph button's message and the separate
 * date-picker screen's result. log stores every row with a base of 50.0 and a time string in the
 * same pattern the list shows.
 */
package com.obrozo.mobilebabymonitorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepLogListTest {

	static final long HOUR = 3600000L;
	MainActivity monitor;

	@Before
	public void setUp() {
		// The monitor is only created, never resumed; the tests use it just to write rows.
		monitor = Robolectric.buildActivity(MainActivity.class).create().get();
	}

	void log(int recType, double eventDB, long time) {
		String shown = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(time);
		// addDbRecord must report success, or the row counts below would be meaningless.
		assertTrue(monitor.addDbRecord(recType, 50.0, eventDB, shown, time));
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the button's handler and anything it posts, such as opening the time dialog
		// after the date one.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListAdapter list(Activity activity) {
		return ((ListView) activity.findViewById(R.id.lv_sleep_log)).getAdapter();
	}

	static String cell(Activity activity, int row, int id) {
		ListView lv = activity.findViewById(R.id.lv_sleep_log);
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheLastEightHoursOfRows() {
		// With no rows the list gets no adapter at all, not an empty one.
		assertNull(list(Robolectric.buildActivity(SleepLogList.class).setup().get()));

		long now = System.currentTimeMillis();
		log(0, 62.5, now - HOUR);
		log(1, 40.0, now - 2 * HOUR);
		// A row nine hours old is outside the eight-hour span, so only the first two are listed.
		log(0, 70.0, now - 9 * HOUR);
		SleepLogList activity = Robolectric.buildActivity(SleepLogList.class).setup().get();
		assertEquals(2, list(activity).getCount());
		// rec_type 0 is labelled "Alert" and 1 "Periodic". Below, an alert's event level is red
		// and a periodic one's is black.
		assertEquals("Alert", cell(activity, 0, R.id.tv_rec_type));
		assertEquals(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(now - HOUR),
				cell(activity, 0, R.id.tv_log_row_time));
		assertEquals("50.0", cell(activity, 0, R.id.tv_log_row_basedb));
		assertEquals("62.5", cell(activity, 0, R.id.tv_log_row_eventdb));
		assertEquals("Periodic", cell(activity, 1, R.id.tv_rec_type));
		ListView lv = activity.findViewById(R.id.lv_sleep_log);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_log_row_eventdb)).getCurrentTextColor());
		row = lv.getAdapter().getView(1, null, lv);
		assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.tv_log_row_eventdb)).getCurrentTextColor());
	}

	@Test
	public void dateAndTimeDialogsPickAnotherStart() {
		Calendar start = Calendar.getInstance();
		// The rows sit 1 h before, 7 h after and 9 h after the start, so only the 7-hour row lies
		// in the eight hours from it. The milliseconds left from the current time are too small to
		// move any row across a boundary.
		start.set(2026, Calendar.JUNE, 10, 20, 0, 0);
		log(0, 60.0, start.getTimeInMillis() - HOUR);
		log(0, 61.0, start.getTimeInMillis() + 7 * HOUR);
		log(0, 62.0, start.getTimeInMillis() + 9 * HOUR);
		Activity activity = Robolectric.buildActivity(SleepLogList.class).setup().get();

		activity.findViewById(R.id.btn_logDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, Calendar.JUNE, 10);
		// Confirming the date opens the time dialog, so the latest dialog after this press is the
		// time picker.
		press(date, DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(20, 0);
		press(time, DialogInterface.BUTTON_POSITIVE);

		// The chosen start is shown as month/day/year and 24-hour time.
		assertEquals("06/10/2026 20:00", ((TextView) activity.findViewById(R.id.tv_logDate)).getText().toString());
		assertEquals(1, list(activity).getCount());
		assertEquals("61.0", cell(activity, 0, R.id.tv_log_row_eventdb));
	}

	@Test
	public void clearAsksAndDeletesOnlyOnYes() {
		log(0, 60.0, System.currentTimeMillis());
		Activity activity = Robolectric.buildActivity(SleepLogList.class).setup().get();
		activity.findViewById(R.id.btn_clear_log).performClick();
		// Answering No keeps the row; a freshly opened list still shows it.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, list(Robolectric.buildActivity(SleepLogList.class).setup().get()).getCount());

		activity.findViewById(R.id.btn_clear_log).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear Event Log", shadowOf(confirm).getTitle().toString());
		// Yes deletes every row, and the open list loses its adapter, as an empty log has none.
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertNull(list(activity));
	}

	@Test
	public void graphShowsTheUpgradeMessage() {
		Activity activity = Robolectric.buildActivity(SleepLogList.class).setup().get();
		// The graph button only opens the upgrade dialog.
		activity.findViewById(R.id.btn_log_graph).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Upgrade to the Full Version", shadowOf(dialog).getTitle().toString());
		assertEquals("Upgrade to the full version to see graphical views of your event log.",
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void datePickerReturnsThePickedDate() {
		Activity activity = Robolectric.buildActivity(SleepLogDatePicker.class).setup().get();
		// Confirming a date finishes this screen with RESULT_OK. The date comes back as
		// milliseconds in the LOG_DATE extra.
		activity.findViewById(R.id.btn_datePickOk).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, Calendar.MARCH, 3);
		press(date, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(shadowOf(activity).getResultIntent().getLongExtra("LOG_DATE", 0));
		assertEquals(2026, picked.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, picked.get(Calendar.MONTH));
		assertEquals(3, picked.get(Calendar.DAY_OF_MONTH));
	}
}
