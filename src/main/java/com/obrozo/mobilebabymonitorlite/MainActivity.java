/*
 * Runs the monitor screen. Audio frames handed to processAudioFrame become a smoothed decibel
 * level, which drives the bar, the numeric readout and the alert logic. The user captures the
 * current level as a base, shifts it with four step buttons and arms the alert. An alert fires
 * once enough of a time window stays above the base; it then sends an SMS or places a call and can
 * write a log row. Settings are read from SharedPreferences on create and on resume. A Handler
 * timer adds periodic log rows while monitoring is on, and all alert counters change only inside
 * the Runnable posted to the bar view.
 */
package com.obrozo.mobilebabymonitorlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity implements MicrophoneInputListener {

	private static final String TAG = "monitor";
	MicrophoneInput micInput;
	BarLevelDrawable mBarLevel;

	// gain calibration
	double mOffsetdB = 10; // Offset for bar, i.e. 0 lit LEDs at 10 dB.
	// Scaled so that an RMS of 2500 for 16-bit samples reads as 90 dB,
	// i.e. 20 * log_10(2500 / mGain) = 90.
	double mGain = 2500.0 / Math.pow(10.0, 90.0 / 20.0); 	
	double mDifferenceFromNominal = 0.0;
	double mRmsSmoothed; // Temporally filtered version of RMS.
	double mAlpha = 0.9; // Coefficient of IIR smoothing filter for RMS.
	// End gain calibration.

	TextView mdBTextView;
	TextView mdBFractionTextView;

	/**
	 * Set before a display update is posted and cleared at its end, so at most one update is
	 * pending at a time; volatile so the write made on the UI thread is visible to whichever
	 * thread calls processAudioFrame.
	 */
	private volatile boolean mDrawing;
	/**
	 * Counts frames dropped because an update was still pending.
	 */
	private volatile int mDrawingCollided;

	private int mSampleRate;
	private int mAudioSource;

	private TextView mGainTextView;

	/**
	 * Alert threshold in the same units as mRmsFinal (rmsdB plus 20); taken from the current
	 * reading or shifted by the step buttons.
	 */
	double mBaseDB = 0.0f;
	/**
	 * Last displayed level, read by the set-base button and by both kinds of log record.
	 */
	double mRmsFinal= 0.0f;
	TextView tv_setBaseDb;
	TextView tv_time;
	Button btn_setBaseDB;

	/**
	 * Becomes true only through the set-base button; until then the alert toggle does nothing and
	 * no level comparison runs.
	 */
	boolean mBaseSet = false;
	boolean mAlertOn = false;
	/**
	 * Window and hold lengths in ms, replaced from preferences; each processed frame counts as 20
	 * ms.
	 */
	int mAlertWindowDuration = 2000;
	/**
	 * Adds 20 for each frame above base within the current window, while mAlertTimeWindow tracks
	 * the time elapsed in that window.
	 */
	int mAlertTimeCount = 0;
	int mAlertTimeWindow = 0;
	boolean mAlertWindowReset = false;

	/**
	 * While true the alert has fired, and no new SMS, call or alert record is made until
	 * mAlertSetTime reaches mAlertSetDuration.
	 */
	boolean mAlertSet = false;
	int mAlertSetDuration = 5000;
	int mAlertSetTime = 0;

	TextView tv_levelTrigger;
	TextView tv_sendAlert;
	
	String mPhoneNumber;
	String mAlertMsg; 
	int mAlertType = 0; //0 send SMS, 1 Call
	
	/**
	 * mLogState gates all logging, and mLogType 1 also enables the periodic timer.
	 */
	boolean mLogState;
	int mLogType;
	int mLogInterval; //in seconds
	
	AdView mAdView;	
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		micInput = new MicrophoneInput(this);

		setContentView(R.layout.activity_main);

		mBarLevel = (BarLevelDrawable) findViewById(R.id.bar_level_drawable_view);
		mdBTextView = (TextView) findViewById(R.id.dBTextView);
		mdBFractionTextView = (TextView) findViewById(R.id.dBFractionTextView);
		tv_setBaseDb = (TextView) findViewById(R.id.tv_setBasedb);
		tv_levelTrigger = (TextView) findViewById(R.id.tv_levelTrgger);
		tv_sendAlert = (TextView) findViewById(R.id.tv_sendAlert);
		tv_time = (TextView) findViewById(R.id.tv_time);
		// Initialize Admob ads.
		try{
			mAdView = (AdView) findViewById(R.id.ad_main);
			mAdView.setBackgroundColor(Color.BLACK);
			AdRequest adRequest  = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		} catch (Exception ex){
		}

		// White text on a white background hides both indicator strips until the alert is armed or
		// fires.
		tv_levelTrigger.setBackgroundColor(Color.WHITE);
		tv_levelTrigger.setTextColor(Color.WHITE);
		tv_sendAlert.setBackgroundColor(Color.WHITE);
		tv_sendAlert.setTextColor(Color.WHITE);
		try {
			// Loaded before any listener can start the microphone, so the first start uses the
			// stored rate and source.
			readPreferences();
		} catch (Exception ex){

		}
		tv_time.setText("");
		
		final ToggleButton onOffButton = (ToggleButton) findViewById(R.id.on_off_toggle_button);
		OnClickListener tbListener = new OnClickListener() {
			public void onClick(View v) {
				if (onOffButton.isChecked()) {
					// Rate and source are applied at each start, so a change made in settings
					// takes effect the next time monitoring is switched on.
					micInput.setSampleRate(mSampleRate);
					micInput.setAudioSource(mAudioSource);					
					micInput.start();
					if (mLogState && mLogType == 1){
						// The first periodic record comes one full interval after start, e.g.
						// 60000 ms with the default 60 s.
						timerHandler.postDelayed(timerRunnable, mLogInterval*1000);
						tv_time.setText("Periodic Logging Enabled"); //just to indicate that periodic logging is enabled at first
					}
				} else {
					micInput.stop();
					// Stops periodic logging whatever the settings say now, since they may have changed
					// since monitoring started.
					timerHandler.removeCallbacks(timerRunnable);
					tv_time.setText("");
				}
			}
		};
		onOffButton.setOnClickListener(tbListener);

		btn_setBaseDB = (Button)findViewById(R.id.btn_setBasedb);
		OnClickListener setBaseDBListener = new OnClickListener(){
			public void onClick(View v){
				// Captures the displayed level as the base; "##" rounds only for display, e.g.
				// 57.96 shows as 58 while the stored value keeps its fraction.
				mBaseDB = mRmsFinal;
				DecimalFormat df = new DecimalFormat("##");
				tv_setBaseDb.setText(df.format(mBaseDB));
				mBaseSet = true;
			}
		};
		btn_setBaseDB.setOnClickListener(setBaseDBListener);

		Button mm5dbButton = (Button) findViewById(R.id.minus_5_db_button);
		View.OnClickListener mm5dBButtonListener = new DbClickListener(-5.);
		mm5dbButton.setOnClickListener(mm5dBButtonListener);

		Button mm1dbButton = (Button) findViewById(R.id.minus_1_db_button);
		View.OnClickListener mm1dBButtonListener = new DbClickListener(-1.);
		mm1dbButton.setOnClickListener(mm1dBButtonListener);

		Button pp1dbButton = (Button) findViewById(R.id.plus_1_db_button);
		View.OnClickListener pp1dBButtonListener = new DbClickListener(1.);
		pp1dbButton.setOnClickListener(pp1dBButtonListener);

		Button pp5dbButton = (Button) findViewById(R.id.plus_5_db_button);
		View.OnClickListener pp5dBButtonListener = new DbClickListener(5.);
		pp5dbButton.setOnClickListener(pp5dBButtonListener);

		final Button btn_levelTrigger = (Button) findViewById(R.id.btn_levelTrigger);
		OnClickListener btn_levelTriggerListener = new OnClickListener(){
			public void onClick(View v){
				// Arming is ignored until a base has been captured; the step buttons alone never
				// set mBaseSet.
				if (mBaseSet){
					if (mAlertOn == false){
						mAlertOn = true;
						tv_levelTrigger.setBackgroundColor(Color.GREEN);
						tv_levelTrigger.setTextColor(Color.GREEN);
						btn_levelTrigger.setText("Alert OFF");
					}else {
						mAlertOn = false;
						tv_levelTrigger.setBackgroundColor(Color.WHITE);
						tv_levelTrigger.setTextColor(Color.WHITE);
						btn_levelTrigger.setText("Alert ON");
					}
				}
			}
		};
		btn_levelTrigger.setOnClickListener(btn_levelTriggerListener);
		
	}

	@Override
	public void onResume(){
		super.onResume();		
		try {
			mAdView.resume();
			// Re-read so values changed in the settings or log screens apply on return.
			readPreferences();
		}catch (Exception ex){

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		mAdView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops capture and any pending periodic log so neither outlives the activity.
		micInput.stop();
		timerHandler.removeCallbacks(timerRunnable);	
	}

	/**
	 * Shifts the base by a fixed dB step, e.g. -5 turns a base of 58 into 53; it does not mark the
	 * base as set.
	 */
	private class DbClickListener implements View.OnClickListener {

		private double gainIncrement;

		public DbClickListener(double gainIncrement) {
			this.gainIncrement = gainIncrement;
		}

		public void onClick(View v) {
			mBaseDB += gainIncrement;	
			DecimalFormat df = new DecimalFormat("##");
			tv_setBaseDb.setText(df.format(mBaseDB));
		}

	}
	
	/**
	 * Defaults are 8000 Hz, the voice recognition source, a 1000 ms window, a 300000 ms hold, SMS
	 * alerts, no logging and a 60 s interval.
	 */
	private void readPreferences() {
		SharedPreferences prefs = getSharedPreferences("MobileMonitor", MODE_PRIVATE);
		mSampleRate = prefs.getInt("SampleRate", 8000);
		mAudioSource = prefs.getInt("AudioSource", MediaRecorder.AudioSource.VOICE_RECOGNITION);
		mAlertWindowDuration = prefs.getInt("ALERT_WINDOW_DURATION", 1000);
		mAlertSetDuration = prefs.getInt("ALERT_SET_DURATION", 300000);
		mAlertType = prefs.getInt("ALERT_TYPE", 0);
		mPhoneNumber = prefs.getString("ALERT_PHONE_NUMBER", null);
		mAlertMsg = prefs.getString("ALERT_MESSAGE", null);
		mLogState = prefs.getBoolean("LOG_ENABLED", false);
		mLogType = prefs.getInt("LOG_TYPE", 0);
		mLogInterval = prefs.getInt("LOG_INTERVAL", 60);
	}

	private void sendSMS(String phoneNumber, String message){
		SmsManager sms = SmsManager.getDefault();      
		sms.sendTextMessage( phoneNumber, null, message, null, null);
	}

	/**
	 * Reduces a frame to one level and posts one UI update that shows it and advances the alert
	 * state; a frame arriving while an update is pending is only counted.
	 */
	public void processAudioFrame(short[] audioFrame) {
		// Work out the RMS of the frame.
		if (!mDrawing) {
			mDrawing = true;
			double rms = 0.0;
			for (int i = 0; i < audioFrame.length; i++) {
				rms += audioFrame[i] * audioFrame[i];
			}
			// RMS is sqrt(mean of squares), and each square fits in an int (at most 2^30); with
			// alpha 0.9 the smoothed value moves 10% toward it per frame, so from 0 a steady RMS
			// of 1000 reaches about 651 after 10 frames.
			rms = Math.sqrt(rms / audioFrame.length);
			// Compute a smoothed version for less flickering of the display.
			mRmsSmoothed = mRmsSmoothed * mAlpha + (1 - mAlpha) * rms;
			// mGain is about 0.0791, so a smoothed RMS of 1000 gives 20*log10(79.06) ≈ 37.96 dB.
			double rmsdB = 20.0 * Math.log10(mGain    * mRmsSmoothed);

			// View.post runs this on the UI thread, where all alert counters are read and written.
			mBarLevel.post(new Runnable() {
				public void run() {
					// With 37.96 dB the bar level is 47.96 / 60 ≈ 0.80.
					mBarLevel.setLevel((mOffsetdB + rmsdB) / 60); // Bar spans 60 dB.
					// 37.96 therefore reads as 58, and its tenths digit below is 0.
					mRmsFinal =  rmsdB + 20.0;
					DecimalFormat df = new DecimalFormat("##");
					mdBTextView.setText(df.format(mRmsFinal));
					// Taken from the absolute value so a negative level still yields a digit from
					// 0 to 9.
					int one_decimal = (int)Math.round(Math.abs(rmsdB * 10))%10;
					mdBFractionTextView.setText(Integer.toString(one_decimal));

					// Increment alert timewindow.
					if (mAlertTimeWindow >= mAlertWindowDuration){
						// With a 1000 ms window, 50 frames raise the counter from 0 to 1000 and
						// the 51st closes the window, restarting at 20 because it counts as the
						// first frame of the new window.
						mAlertTimeWindow = 20;
						mAlertWindowReset = true;
					} else { 
						mAlertTimeWindow += 20;
						mAlertWindowReset = false;
					}

					if (mBaseSet){
						if (mAlertOn){								
							// Counting needs both a captured base and the alert armed; a frame
							// equal to the base does not count.
							if (mRmsFinal > mBaseDB){
								toggleAlertColor(true); //set alert color.
								mAlertTimeCount += 20;
							} else {
								toggleAlertColor(false); //reset alert color
							}
						}
					}

					if (mAlertWindowReset){
						// If alert is not already set, check to see if you have to set it.
						// To set alert, 85% of samples in the window should cross the alert level.
						if (mAlertSet == false){
							// At least 85% of the window must be above base: for 1000 ms that is
							// 850, so 43 frames (860) fire and 42 (840) do not.
							if (mAlertTimeCount < mAlertWindowDuration*0.85){
								tv_sendAlert.setBackgroundColor(Color.WHITE);
								tv_sendAlert.setTextColor(Color.WHITE);
							}
							else {
								// Set before dispatch so later windows cannot alert again until
								// the hold expires.
								mAlertSet = true;
								tv_sendAlert.setBackgroundColor(Color.RED);
								tv_sendAlert.setTextColor(Color.BLACK);
								if (mAlertType == 0){ //send SMS
									// SMS needs both number and message, while a call needs only
									// the number.
									if (mPhoneNumber != null && mAlertMsg != null)
										sendSMS(mPhoneNumber, mAlertMsg);
								} else if (mAlertType == 1){ //call
									if (mPhoneNumber != null){
										Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + mPhoneNumber));
										// ACTION_CALL dials directly and needs the CALL_PHONE
										// permission.
										startActivity(callIntent);
									}
								}
								if (mLogState){	
									Calendar c = Calendar.getInstance(); 						 
									SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
									String strDate = sdf.format(c.getTime());
									long longTime = c.getTimeInMillis();
									// Alert rows use rec_type 0, while periodic rows use 1.
									addDbRecord(0, mBaseDB, mRmsFinal, strDate, longTime);
								}
							}
						}

						// The count restarts every window, including while the alert is held.
						mAlertTimeCount = 0;
					}

					if (mAlertSet == true){
						// Advances 20 per frame starting with the frame that set the alert; the
						// 300000 ms default means 15000 frames before an alert can fire again.
						if (mAlertSetTime >= mAlertSetDuration){
							mAlertSetTime = 0;
							mAlertSet = false;
						}
						else {
							mAlertSetTime += 20;
						}
					}

					// Cleared last so the next frame can post only after this update has finished.
					mDrawing = false;
				}
			});
		} else {
			mDrawingCollided++;
		}
	}

	/**
	 * Green means armed and not above base, and red means the latest frame was above base.
	 */
	public void toggleAlertColor(boolean trigger){
		if (trigger == false){
			tv_levelTrigger.setBackgroundColor(Color.GREEN);
			tv_levelTrigger.setTextColor(Color.GREEN);
		}else{
			tv_levelTrigger.setBackgroundColor(Color.RED);
			tv_levelTrigger.setTextColor(Color.RED);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.default_menu, menu); 
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_Exit:
			Intent returnIntent = new Intent();			
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			return true;
		case R.id.mi_Settings:
				Intent settingsIntent = new Intent(this, AlertCfgActivity.class);				
				startActivity(settingsIntent);
			return true;
		case R.id.mi_Log:
			Intent logSettingsIntent = new Intent(this, SleepLogSettings.class);				
			startActivity(logSettingsIntent);
		return true;

		default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens or creates mobileSoundMonitorDB, ensures the Sleep_Log table, inserts one row and
	 * closes; returns true only if every step completed and false on any exception.
	 */
	public boolean addDbRecord(int rec_type, double baseDB, double eventDB, String event_time, long longTime){
		boolean success = false;

		try{
			String tableName = "Sleep_Log";
			SQLiteDatabase myDB = openOrCreateDatabase("mobileSoundMonitorDB", MODE_PRIVATE, null);
			myDB.execSQL("CREATE TABLE IF NOT EXISTS " 
					+ tableName 
					+" (rec_type INT(1), baseDB REAL, eventDB REAL, event_time TEXT, long_time INT(8));");
			myDB.execSQL("INSERT INTO " 
					+ tableName 
					+ " (rec_type, baseDB, eventDB, event_time, long_time)"
					+ " VALUES (" + rec_type + ", " + baseDB + ", " + eventDB + ",'" +event_time + "', " + longTime + ");");
			myDB.close();
			success = true;
		}catch(Exception ex){
		}

		return success;
	}

	/**
	 * Built in a field initializer on the activity's thread, so timerRunnable runs on the UI
	 * thread.
	 */
	Handler timerHandler = new Handler();
	// Writes a periodic log record and reschedules itself every mLogInterval seconds.
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			try{			
				Calendar c = Calendar.getInstance();						 
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				String strDate = sdf.format(c.getTime());
				long longTime = c.getTimeInMillis();

				// Records the current base and displayed level as rec_type 1.
				addDbRecord(1, mBaseDB, mRmsFinal, strDate, longTime);

				// Uses the interval as read now, so a changed preference applies from the next
				// record.
				timerHandler.postDelayed(this, mLogInterval*1000);
			} catch (Exception ex){
			}
		}
	};

}
