/*
 * Drives MainActivity under Robolectric with a fake microphone whose samples are a square wave of
 * adjustable amplitude. The microphone gives a frame only when the test releases a semaphore
 * permit. frames(n) pairs each permit with draining the main looper, so assertions see the state
 * after exactly n frames. start writes preferences before the activity is built, and tearDown ends
 * every activity that was built. The tests cover the level display, base steps, arming the alert,
 * the three alert types, database logging and the menu.
 */
package com.obrozo.mobilebabymonitorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Square wave amplitude the microphone gives; its RMS is the amplitude itself. */
	static volatile short amplitude = 2;
	/** Each permit lets the microphone deliver one frame. */
	final Semaphore frameReady = new Semaphore(0);
	volatile AudioRecord record;
	final List<ActivityController<MainActivity>> controllers = new ArrayList<ActivityController<MainActivity>>();
	final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	@Before
	public void setUp() {
		// The fake read waits up to 20 ms for a permit. Returning 0 when there is none makes
		// MicrophoneInput skip its listener and check mRunning again, so a stop request is seen
		// even while no frames are being given.
		final ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				try {
					if (!frameReady.tryAcquire(20, TimeUnit.MILLISECONDS)) {
						return 0;
					}
				} catch (InterruptedException ex) {
					return 0;
				}
				// Only size samples starting at offset are filled, with the sign alternating on
				// each one.
				for (int i = 0; i < size; i++) {
					audioData[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
				}
				return size;
			}
		};
		// The provider keeps the AudioRecord that the app built so a test can check its state
		// after the monitor stops. The lambda parameter hides the field, which is why the
		// assignment uses this.record.
		ShadowAudioRecord.setSourceProvider(record -> {
			this.record = record;
			return tone;
		});
		// amplitude is static, so it is reset here because an earlier test may have left it
		// raised.
		amplitude = 2;
	}

	@After
	public void tearDown() {
		// Each controller is taken through the rest of its lifecycle so activities from one test
		// are not left running into the next.
		for (ActivityController<MainActivity> controller : controllers) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * settings are alternating key and value pairs. Integer values go to putInt, Boolean values to
	 * putBoolean, and any other value is cast to String. commit writes them synchronously, before
	 * setup lets the activity read them.
	 */
	MainActivity start(Object... settings) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("MobileMonitor", 0).edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Integer) {
				editor.putInt((String) settings[i], (Integer) settings[i + 1]);
			} else if (settings[i + 1] instanceof Boolean) {
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			} else {
				editor.putString((String) settings[i], (String) settings[i + 1]);
			}
		}
		editor.commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Lets the microphone deliver n frames and draws each on the UI thread. */
	void frames(int n) throws InterruptedException {
		// Draining first means that isIdle afterwards reflects only work posted for the frame just
		// released. The inner loop spins until the microphone thread posts to the main looper, so
		// a frame that posts nothing would keep it spinning.
		looper.idle();
		for (int i = 0; i < n; i++) {
			frameReady.release();
			while (looper.isIdle()) {
				Thread.sleep(1);
			}
			looper.idle();
		}
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int light(MainActivity activity, int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	/** Monitoring a quiet room, base set 1 dB above it, alert armed. */
	MainActivity armed(Object... settings) throws InterruptedException {
		MainActivity activity = start(settings);
		// Sixty quiet frames at the current amplitude come before the base is taken. The +1 dB
		// step puts the trigger just above the quiet reading, so the quiet level stays below it
		// and a louder sound goes above it.
		click(activity, R.id.on_off_toggle_button);
		frames(60);
		click(activity, R.id.btn_setBasedb);
		click(activity, R.id.plus_1_db_button);
		click(activity, R.id.btn_levelTrigger);
		return activity;
	}

	@Test
	public void toggleShowsTheMicrophoneLevelAndOffStopsIt() throws Exception {
		MainActivity activity = start();
		amplitude = 150;
		click(activity, R.id.on_off_toggle_button);
		frames(100);
		// 20 log10(mGain * 150) = 21.48 dB, shown 20 dB up.
		assertEquals("41", text(activity, R.id.dBTextView));
		// The reading is split into a whole-dB view and a tenths view.
		assertEquals("5", text(activity, R.id.dBFractionTextView));
		// The bar maps -10..50 dB onto 0..1 using the raw reading, not the shown one: (10 + 21.48)
		// / 60 ≈ 0.525.
		assertEquals((10 + 21.48) / 60, activity.mBarLevel.mLevel, 0.001);

		// Ten times the amplitude adds 20 log10(10) = 20 dB, giving 41.48 raw and 61 shown.
		amplitude = 1500;
		frames(100);
		assertEquals("61", text(activity, R.id.dBTextView));
		assertEquals("5", text(activity, R.id.dBFractionTextView));
		assertEquals((10 + 41.48) / 60, activity.mBarLevel.mLevel, 0.001);

		click(activity, R.id.on_off_toggle_button);
		// Turning the monitor off joins the reading thread, which releases the recorder, so the
		// recorder is already uninitialized when the click returns.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		looper.idle();
		// Permits released after the stop produce no posts because the thread no longer reads, so
		// the looper is still idle 100 ms later.
		frameReady.release(5);
		Thread.sleep(100);
		assertTrue(looper.isIdle());
	}

	@Test
	public void setBaseTakesTheReadingAndStepsShiftIt() throws Exception {
		MainActivity activity = start();
		amplitude = 150;
		click(activity, R.id.on_off_toggle_button);
		frames(100);
		click(activity, R.id.btn_setBasedb);
		// Set base copies the reading shown at that moment, 41.
		assertEquals("41", text(activity, R.id.tv_setBasedb));
		int[] steps = { R.id.minus_5_db_button, R.id.minus_1_db_button, R.id.plus_1_db_button, R.id.plus_5_db_button };
		// The steps are applied one after another from 41: -5 gives 36, -1 gives 35, +1 gives 36
		// and +5 gives 41.
		String[] shown = { "36", "35", "36", "41" };
		for (int i = 0; i < steps.length; i++) {
			click(activity, steps[i]);
			assertEquals(shown[i], text(activity, R.id.tv_setBasedb));
		}
	}

	@Test
	public void alertArmsOnlyWithABaseAndLightsOnLoudSound() throws Exception {
		MainActivity activity = start();
		// With no base set the press does not arm the alert. The label still offers "Alert ON" and
		// the light stays white.
		click(activity, R.id.btn_levelTrigger);
		assertEquals("Alert ON", text(activity, R.id.btn_levelTrigger));
		assertEquals(Color.WHITE, light(activity, R.id.tv_levelTrgger));

		click(activity, R.id.on_off_toggle_button);
		frames(60);
		click(activity, R.id.btn_setBasedb);
		click(activity, R.id.plus_1_db_button);
		click(activity, R.id.btn_levelTrigger);
		assertEquals("Alert OFF", text(activity, R.id.btn_levelTrigger));
		// One quiet frame stays below the base and shows green. Amplitude 10 adds about 20
		// log10(5) ≈ 14 dB, enough to show red.
		frames(1);
		assertEquals(Color.GREEN, light(activity, R.id.tv_levelTrgger));
		amplitude = 10;
		frames(1);
		assertEquals(Color.RED, light(activity, R.id.tv_levelTrgger));
		click(activity, R.id.btn_levelTrigger);
		assertEquals(Color.WHITE, light(activity, R.id.tv_levelTrgger));
		assertEquals("Alert ON", text(activity, R.id.btn_levelTrigger));
	}

	@Test
	public void loudWindowAlertsBySavedTypeOncePerHold() throws Exception {
		// At 20 ms per frame, the 200 ms window is 10 frames and the 1000 ms hold is 50 frames.
		MainActivity activity = armed("ALERT_TYPE", 0, "ALERT_PHONE_NUMBER", "5551234", "ALERT_MESSAGE",
				"Baby is awake", "ALERT_WINDOW_DURATION", 200, "ALERT_SET_DURATION", 1000);
		// Thirty frames at the quiet level send nothing: the alert light stays white and no SMS is
		// recorded.
		frames(30);
		assertEquals(Color.WHITE, light(activity, R.id.tv_sendAlert));
		assertNull(sms.getLastSentTextMessageParams());

		amplitude = 2500;
		frames(30);
		assertEquals(Color.RED, light(activity, R.id.tv_sendAlert));
		assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Baby is awake", sms.getLastSentTextMessageParams().getText());
		sms.clearLastSentTextMessageParams();
		// The hold is 50 frames from the alert, which came after at least 9 loud frames.
		frames(20);
		assertNull(sms.getLastSentTextMessageParams());
		// Sixty more loud frames run past the 50-frame hold, so a second SMS goes out.
		frames(60);
		assertNotNull(sms.getLastSentTextMessageParams());
		sms.clearLastSentTextMessageParams();
		click(activity, R.id.on_off_toggle_button);

		// Each remaining type gets a fresh armed activity, with the amplitude first set back to
		// quiet so the base is taken from silence. Type 1 must start a call to the saved number,
		// and type 2 must start nothing and send nothing while still lighting red.
		for (int type = 1; type <= 2; type++) {
			amplitude = 2;
			activity = armed("ALERT_TYPE", type);
			amplitude = 2500;
			frames(30);
			assertEquals(Color.RED, light(activity, R.id.tv_sendAlert));
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (type == 1) {
				assertEquals(Intent.ACTION_CALL, started.getAction());
				assertEquals("tel:5551234", started.getDataString());
			} else {
				assertNull(started);
			}
			assertNull(sms.getLastSentTextMessageParams());
			click(activity, R.id.on_off_toggle_button);
		}
	}

	/**
	 * The database is opened by file name through the activity's context. Stored dB doubles are
	 * truncated to int for comparison.
	 */
	static List<int[]> rows(MainActivity activity) {
		List<int[]> rows = new ArrayList<int[]>();
		SQLiteDatabase db = activity.openOrCreateDatabase("mobileSoundMonitorDB", 0, null);
		Cursor c = db.rawQuery("SELECT rec_type, baseDB, eventDB FROM Sleep_Log", null);
		while (c.moveToNext()) {
			rows.add(new int[] { c.getInt(0), (int) c.getDouble(1), (int) c.getDouble(2) });
		}
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void loggingWritesAlertsAndPeriodicReadings() throws Exception {
		// Logging on alerts only (LOG_TYPE 0) with type 2 gives exactly one row for the alert. Its
		// rec_type is 0, its base matches mBaseDB, and its event level is above the base.
		MainActivity activity = armed("ALERT_TYPE", 2, "ALERT_WINDOW_DURATION", 200, "LOG_ENABLED", true,
				"LOG_TYPE", 0);
		amplitude = 2500;
		frames(30);
		List<int[]> rows = rows(activity);
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0)[0]);
		assertEquals((int) activity.mBaseDB, rows.get(0)[1]);
		assertTrue(rows.get(0)[2] > rows.get(0)[1]);
		click(activity, R.id.on_off_toggle_button);

		// The preferences and the database carry over, so logging stays enabled and the earlier
		// alert row is still there. Each 2-second interval adds a periodic row with rec_type 1,
		// taking the count from 1 to 2 and then 3.
		activity = start("LOG_TYPE", 1, "LOG_INTERVAL", 2);
		click(activity, R.id.on_off_toggle_button);
		assertEquals("Periodic Logging Enabled", text(activity, R.id.tv_time));
		looper.idleFor(Duration.ofSeconds(2));
		assertEquals(2, rows(activity).size());
		looper.idleFor(Duration.ofSeconds(2));
		assertEquals(3, rows(activity).size());
		assertEquals(1, rows(activity).get(2)[0]);
		activity.getSharedPreferences("MobileMonitor", 0).edit().putBoolean("LOG_ENABLED", false).commit();
		// Controller 1 is the activity started just above. Pausing and resuming it makes it read
		// the disabled setting, and after the toggle ten seconds add no rows.
		controllers.get(1).pause().resume();
		click(activity, R.id.on_off_toggle_button);
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals(3, rows(activity).size());
	}

	@Test
	public void menuOpensSettingsAndLogSettingsAndExits() {
		MainActivity activity = start();
		// Settings and Log each start their configuration activity, and Exit finishes the monitor.
		shadowOf(activity).clickMenuItem(R.id.mi_Settings);
		assertEquals(AlertCfgActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.mi_Log);
		assertEquals(SleepLogSettings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.mi_Exit);
		assertTrue(activity.isFinishing());
	}
}
