/*
 * Lets the user choose how an alert is delivered (text message, phone call or log only) and set a
 * phone number, a message and two durations, all kept in the "MobileMonitor" shared preferences.
 * onCreate binds the views, then calls readPreferences to load the stored values into the fields,
 * then copies those fields into the widgets, showing the durations in seconds though they are
 * stored in milliseconds. The three radio listeners keep exactly one button checked and record the
 * choice in mAlertType. The save listener checks the number, turns the seconds back into
 * milliseconds, commits and closes the activity.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertCfgActivity extends Activity {
	RadioButton rbtn_textMessage;
	RadioButton rbtn_phoneCall;
	RadioButton rbtn_alertLog;
	EditText et_phoneNumber;
	EditText et_alertMsg;
	EditText et_alertWindow;
	EditText et_alertDuration;
	Button btn_AlertCfgSave;
	TextView tv_alertCfgError;
	/**
	 * Alert choice: 0 text message, 1 phone call, 2 log; onCreate shows any other stored value as
	 * text message.
	 */
	int mAlertType = 0;
	String mPhoneNumber;
	String mAlertMsg;
	/**
	 * Holds milliseconds after readPreferences but seconds once the save listener has parsed the
	 * fields.
	 */
	int mAlertWindowDuration;
	int mAlertSetDuration;
	String tmpPhoneNumber;
	String tmpAlertMsg;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.alert_cfg_layout);

			rbtn_textMessage = (RadioButton) findViewById(R.id.rbtn_alert_text);
			rbtn_phoneCall = (RadioButton) findViewById(R.id.rbtn_alert_call);
			rbtn_alertLog = (RadioButton) findViewById(R.id.rbtn_alert_log);
			et_phoneNumber = (EditText) findViewById(R.id.et_phone_number);
			btn_AlertCfgSave = (Button) findViewById(R.id.btn_AlertCfgSave);
			et_alertMsg = (EditText) findViewById(R.id.et_alertMessage);
			et_alertWindow = (EditText) findViewById(R.id.et_AlertWindow);
			et_alertDuration = (EditText) findViewById(R.id.et_AlertDuration);
			tv_alertCfgError = (TextView) findViewById(R.id.tv_alertCfgError);
			// The error label stays hidden until a save fails the phone-number check.
			tv_alertCfgError.setVisibility(View.INVISIBLE);
			tv_alertCfgError.setText("");

			// retrieve preferences and set element values
			readPreferences();
			// readPreferences must have run first so mAlertType holds the stored choice rather
			// than its initial 0.
			if (mAlertType == 2) {
				rbtn_phoneCall.setChecked(false);
				rbtn_textMessage.setChecked(false);
				rbtn_alertLog.setChecked(true);
			} else {
				if (mAlertType == 1) {
					rbtn_phoneCall.setChecked(true);
					rbtn_textMessage.setChecked(false);
					rbtn_alertLog.setChecked(false);
				} else {
					rbtn_phoneCall.setChecked(false);
					rbtn_textMessage.setChecked(true);
					rbtn_alertLog.setChecked(false);
				}
			}
			if (mPhoneNumber != null) {
				et_phoneNumber.setText(mPhoneNumber);
			}

			if (mAlertMsg != null) {
				et_alertMsg.setText(mAlertMsg);
			}
			// Integer division drops the remainder: a stored 1500 ms shows as "1", and the default
			// 300000 ms shows as "300".
			et_alertWindow.setText(String.valueOf(mAlertWindowDuration / 1000),
					TextView.BufferType.EDITABLE);
			et_alertDuration.setText(String.valueOf(mAlertSetDuration / 1000),
					TextView.BufferType.EDITABLE);

			// Each listener unchecks the other two buttons itself, so exactly one stays checked.
			rbtn_textMessage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						rbtn_textMessage.setChecked(true);
						rbtn_phoneCall.setChecked(false);
						rbtn_alertLog.setChecked(false);
						mAlertType = 0;
					} catch (Exception e) {
					}
				}
			});
			rbtn_phoneCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						rbtn_textMessage.setChecked(false);
						rbtn_phoneCall.setChecked(true);
						rbtn_alertLog.setChecked(false);
						mAlertType = 1;
					} catch (Exception e) {
					}
				}
			});
			rbtn_alertLog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						rbtn_textMessage.setChecked(false);
						rbtn_phoneCall.setChecked(false);
						rbtn_alertLog.setChecked(true);
						mAlertType = 2;
					} catch (Exception e) {
					}
				}
			});
			btn_AlertCfgSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// This local, not the tmpPhoneNumber field, carries the entered text.
						String tmpPhoneNumber = et_phoneNumber.getText()
								.toString();
						// A number is needed only for text and call alerts; for type 2 any text,
						// even empty, is accepted and saved.
						if ((mAlertType != 2) && !isNumeric(tmpPhoneNumber)) {
							tv_alertCfgError.setVisibility(View.VISIBLE);
							tv_alertCfgError
									.setText("Error: Phone Number Is Invalid");
						} else {
							mPhoneNumber = tmpPhoneNumber;
							mAlertMsg = et_alertMsg.getText().toString();
							// Empty or non-numeric text throws NumberFormatException, which the
							// catch below swallows, so nothing is saved and the activity stays
							// open.
							mAlertWindowDuration = Integer.valueOf(et_alertWindow
									.getText().toString());
							mAlertSetDuration = Integer.valueOf(et_alertDuration
									.getText().toString());

							SharedPreferences pref = getApplicationContext()
									.getSharedPreferences(
											"MobileMonitor",
											MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putInt("ALERT_TYPE", mAlertType);
							editor.putString("ALERT_PHONE_NUMBER", mPhoneNumber);
							editor.putString("ALERT_MESSAGE", mAlertMsg);
							// Seconds go back to milliseconds: entering 5 stores 5000.
							editor.putInt("ALERT_WINDOW_DURATION", 
									mAlertWindowDuration * 1000);
							editor.putInt("ALERT_SET_DURATION", 
									mAlertSetDuration * 1000);
							editor.commit();

							finish();
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Defaults when nothing is stored: type 0, null number and message (which leaves those fields
	 * blank), window 1000 ms, set duration 300000 ms.
	 */
	private void readPreferences() {
		SharedPreferences preferences = getSharedPreferences(
				"MobileMonitor", MODE_PRIVATE);

		mAlertType = preferences.getInt("ALERT_TYPE", 0);
		mPhoneNumber = preferences
				.getString("ALERT_PHONE_NUMBER", null);
		mAlertMsg = preferences.getString("ALERT_MESSAGE", null);
		mAlertWindowDuration = preferences.getInt(
				"ALERT_WINDOW_DURATION", 1000);
		mAlertSetDuration = preferences.getInt("ALERT_SET_DURATION",
				300000);
	}

	/**
	 * True for an optional leading sign followed by digits, e.g. "+15551234"; "555-1234" fails
	 * because a sign is allowed only at the start. Empty, null or a lone sign is false.
	 */
	public static boolean isNumeric(String str) {
		boolean result;
		if (TextUtils.isEmpty(str)) {
			result = false;
		} else {
			Pattern p = Pattern.compile("[-+]?[0-9]+");
			Matcher m = p.matcher(str);
			result = m.matches();
		}
		return result;
	}
}
