/*
 * Lets the user turn event logging on or off, choose alert-only or periodic logging, and set the
 * log interval, storing all three in the MobileMonitor shared preferences. onCreate loads the
 * stored values through readPreferences and mirrors them into the widgets. It then attaches click
 * handlers that keep mLogType and mLogState in step with the screen. Nothing is written until the
 * save button parses the interval and commits, after which the activity closes.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

public class SleepLogSettings extends Activity {
	
	RadioButton rbtn_logAlertOnly, rbtn_logPeriodic;
	EditText et_logInterval;
	/**
	 * mLogType is 0 for alert-only and 1 for periodic; mLogInterval is null until readPreferences
	 * runs.
	 */
	Integer mLogType = 0, mLogInterval;
	CheckBox ckb_enable_log;
	Button btn_save_log_settings;
	boolean mLogState = false;
	
	//onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {	
			
			setContentView(R.layout.sleep_log_settings);
			
			rbtn_logAlertOnly = (RadioButton) findViewById(R.id.rbtn_log_alert_only);
			rbtn_logPeriodic = (RadioButton) findViewById(R.id.rbtn_log_interval);				
			et_logInterval = (EditText) findViewById(R.id.et_log_time);
			ckb_enable_log = (CheckBox) findViewById(R.id.ckb_log_enable);
			btn_save_log_settings = (Button) findViewById(R.id.btn_save_log_settings);
				
			//Read Preference Settings
			readPreferences();	
			
			ckb_enable_log.setChecked(mLogState);	
			
			// With logging off, both radios are disabled and unchecked, but mLogType keeps its
			// stored value and is saved unchanged.
			if (mLogState == true) {
				rbtn_logPeriodic.setEnabled(true);
				rbtn_logAlertOnly.setEnabled(true);
				et_logInterval.setEnabled(true);
				mLogState = true;
				if (mLogType == 1) {
					rbtn_logAlertOnly.setChecked(false);
					rbtn_logPeriodic.setChecked(true);
				} else {
					rbtn_logAlertOnly.setChecked(true);
					rbtn_logPeriodic.setChecked(false);
				}
			} else {
				rbtn_logPeriodic.setEnabled(false);
				rbtn_logAlertOnly.setEnabled(false);
				et_logInterval.setEnabled(false);
				mLogState = false;
				rbtn_logAlertOnly.setChecked(false);
				rbtn_logPeriodic.setChecked(false);
			}
			
			// Shows the stored interval, or 60 when none was saved.
			et_logInterval.setText(String.valueOf(mLogInterval));
			
			// Each radio click unchecks the other by hand and records the type, so the two buttons
			// act as a pair.
			rbtn_logAlertOnly.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {					
					
					try {
						if (rbtn_logAlertOnly.isChecked()) {
								rbtn_logPeriodic.setChecked(false);
								mLogType = 0;
						}
					} catch (Exception ex) {}
				}
			});
			
			rbtn_logPeriodic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
										
					try {
						if (rbtn_logPeriodic.isChecked()) {
							rbtn_logAlertOnly.setChecked(false);
							mLogType = 1;
						}
					} catch (Exception ex) {}	
				}
			});
			
			// Repeats the startup layout, so ticking the box restores the radio selection from
			// mLogType.
			ckb_enable_log.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
						if (ckb_enable_log.isChecked()) {							
							rbtn_logPeriodic.setEnabled(true);
							rbtn_logAlertOnly.setEnabled(true);
							et_logInterval.setEnabled(true);
							mLogState = true;
							if (mLogType == 1) {
								rbtn_logAlertOnly.setChecked(false);
								rbtn_logPeriodic.setChecked(true);
							} else {
								rbtn_logAlertOnly.setChecked(true);
								rbtn_logPeriodic.setChecked(false);
							}
						} else {
							rbtn_logPeriodic.setEnabled(false);
							rbtn_logAlertOnly.setEnabled(false);
							et_logInterval.setEnabled(false);
							mLogState = false;
							rbtn_logAlertOnly.setChecked(false);
							rbtn_logPeriodic.setChecked(false);
						}
					} catch (Exception ex) {}
				}
			});
			
			
			btn_save_log_settings.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {		
										
						String tmpLogInterval = et_logInterval.getText().toString();
						// A blank or non-numeric entry makes Integer.valueOf throw, and the catch
						// below swallows it, so nothing is saved and the screen stays open.
						mLogInterval = Integer.valueOf(tmpLogInterval);
						
						// Use Preferences Class to save off data.			
			        	SharedPreferences pref = getApplicationContext().getSharedPreferences("MobileMonitor", MODE_PRIVATE);
			        	SharedPreferences.Editor editor = pref.edit();
			        	editor.putInt("LOG_TYPE", mLogType); 
			        	editor.putBoolean("LOG_ENABLED", mLogState); 
			        	editor.putInt("LOG_INTERVAL", mLogInterval); 
			        	// commit writes synchronously before finish closes the screen.
			        	editor.commit();
			        	
			        	finish();

					} catch (Exception ex) {}

				}
			});
			
		} catch (Exception e) {}
		
	} // end onCreate
	
	
	
	//Read preferences
	private void readPreferences() {
	
		// Same file name and keys as the save handler; the defaults are alert-only, disabled and
		// 60.
		SharedPreferences preferences = getSharedPreferences("MobileMonitor", MODE_PRIVATE);
		
		mLogType = preferences.getInt("LOG_TYPE", 0);
		mLogState = preferences.getBoolean("LOG_ENABLED", false);
		mLogInterval = preferences.getInt("LOG_INTERVAL", 60);
		
	}

}
