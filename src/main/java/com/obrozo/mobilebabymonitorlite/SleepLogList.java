/*
 * Shows entries from the Sleep_Log table of a private SQLite database in a list, first covering
 * the eight hours before the screen opens. onCreate wires up the views and buttons, then calls
 * getSleepLogDB, which reads the matching rows into five parallel arrays and hands them to a
 * SleepLogCustomAdapter. The date button opens a date picker. Its listener rolls mSelectedDateInMs
 * back toward midnight of the chosen day and opens a time picker, whose listener adds the chosen
 * hour and minute and reloads the list from that moment. The clear button deletes every row after
 * a confirmation, and the graph button only shows an upgrade notice.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SleepLogList extends Activity {

	ListView lv_sleep_log;
	Button btn_clear_log, btn_show_graph, btn_logDate;
	TextView tv_logDate;
	SleepLogCustomAdapter adapter;
	/**
	 * Parallel arrays filled by getSleepLogDB, one slot per row of the last query, so index i in
	 * each refers to the same record.
	 */
	int[] arrRecType;
	double[] arrBaseDB;
	double[] arrEventDB;
	String[] arrEventTime;
	long[] arrTimeInMs;
	/**
	 * Row count of the last query, reset to 0 when the window is empty or the log is cleared.
	 */
	int dbRows;

	// Advertising
	AdView mAdView;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 100;
	static final int TIME_DIALOG_ID = 101;

	/**
	 * Length of the log window in hours; onCreate uses it to pick the first start time.
	 */
	int mlogDuration = 8;
	/**
	 * The chosen window start, as text and as epoch milliseconds; the date listener sets a base
	 * and the time listener adds to it, so the date step must run first.
	 */
	String mSelectedDate;
	long mSelectedDateInMs;

	//onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.sleep_log_list);

			lv_sleep_log = (ListView) findViewById(R.id.lv_sleep_log);
			registerForContextMenu(lv_sleep_log);	
			btn_clear_log = (Button) findViewById(R.id.btn_clear_log);
			btn_show_graph = (Button) findViewById(R.id.btn_log_graph);
			btn_logDate = (Button) findViewById(R.id.btn_logDate);
			tv_logDate = (TextView) findViewById(R.id.tv_logDate);

			// Ad errors are swallowed here so the rest of the screen still loads.
			try {
				mAdView = (AdView) findViewById(R.id.ad_log);
				mAdView.setBackgroundColor(Color.BLACK);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} catch (Exception e) {}

			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

			try {
				Calendar c =  Calendar.getInstance();
				//get current time in ms and go back by the log duration
				long startUpTime = c.getTimeInMillis() - mlogDuration * 60 * 60 * 1000; 
				// With mlogDuration at 8 the offset is 8 * 3,600,000 = 28,800,000 ms, which fits
				// in an int, so the list opens on the eight hours up to now.
				getSleepLogDB(startUpTime, mlogDuration);	
				tv_logDate.setText( sdf.format(startUpTime) );
			} catch (Exception ex) {}
			
			btn_clear_log.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
						alertDialogBuilder.setTitle("Clear Event Log");
						alertDialogBuilder.setMessage("Are you sure you want to clear the event log?");
						// Only YES deletes; clearSleepLogDB also detaches the adapter, so the list
						// needs no further refresh.
						alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								try {
									clearSleepLogDB();
								} catch (Exception ex) {}							
								dialog.dismiss();
							}		 
						});
						alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();	
							}
						});	
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					} catch (Exception ex) {}	
				}
			});

			btn_show_graph.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
						alertDialogBuilder.setTitle("Upgrade to the Full Version");
						alertDialogBuilder.setMessage("Upgrade to the full version to see graphical views of your event log.");
						alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {						
								dialog.dismiss();
							}
						});	
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					} catch (Exception ex) {}	
				}
			});


			btn_logDate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// Starts the date-then-time chain; the time picker is shown only from the
						// date listener.
						showDialog(DATE_DIALOG_ID);
					} catch (Exception ex) {}

				}
			});

		} catch (Exception e) {}

	} // end onCreate

	
	/**
	 * Builds the picker for each id, preset to the current date or the current time, and returns
	 * null for any other id.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog selectedDialog = null;
		Calendar calendar = Calendar.getInstance();
		int year, month, day;
		int hour, min, am_pm;

		switch (id) {
		case DATE_DIALOG_ID:

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			selectedDialog = new DatePickerDialog(this, datePickerListener, year, month, day);
			break;

		case TIME_DIALOG_ID:

			hour = calendar.get(Calendar.HOUR);
			min = calendar.get(Calendar.MINUTE);
			am_pm = calendar.get(Calendar.AM_PM);

			// HOUR runs 0 to 11, so adding 12 for PM gives the value the 24-hour picker expects,
			// e.g. 3 PM becomes 15.
			if (am_pm == Calendar.PM) {
				hour = hour + 12;
			}

			selectedDialog = new TimePickerDialog(this, timePickerListener, hour, min, true);
			break;			

		}
		return selectedDialog;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// Selected date captured in variables that we can work with

		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			//Set SimpleDateFormat
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

			//set time to midnight
			Calendar c = Calendar.getInstance();
			// set(year, month, day) keeps the current time of day, so the next lines measure that
			// time in order to subtract it.
			c.set(selectedYear, selectedMonth, selectedDay);
			int hour = c.get(Calendar.HOUR);
			int min = c.get(Calendar.MINUTE);
			int am_pm = c.get(Calendar.AM_PM);

			if (am_pm == Calendar.PM) {
				hour = hour + 12;
			}			
			mSelectedDateInMs = c.getTimeInMillis();						
			// At 14:35 this removes 14 * 3,600,000 + 35 * 60,000 = 52,500,000 ms, leaving the
			// chosen day at 00:00 plus any current seconds and milliseconds.
			mSelectedDateInMs = mSelectedDateInMs - (hour * 60 * 60 * 1000 + min * 60 * 1000);
			mSelectedDate = sdf.format(mSelectedDateInMs);
			tv_logDate.setText(mSelectedDate);

			// The time picker completes the selection; its listener adds to the value set here.
			showDialog(TIME_DIALOG_ID);
		}
	};


	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMin) {

			//Set SimpleDateFormat
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

			// Choosing 22:30 adds 79,200,000 + 1,800,000 = 81,000,000 ms to the base from the date
			// step.
			mSelectedDateInMs = mSelectedDateInMs + (selectedHour * 60 * 60 * 1000 + selectedMin * 60 * 1000);
			mSelectedDate = sdf.format(mSelectedDateInMs);			
			tv_logDate.setText(mSelectedDate);

			// Reloads the list for the window that starts at the chosen moment.
			getSleepLogDB(mSelectedDateInMs, mlogDuration);
		}
	};




	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Selects rows whose long_time lies in a closed window starting at selectedStartTimeInMs,
	 * copies each column into the field arrays and binds a new adapter, or detaches the adapter
	 * when no rows match. Returns true only when at least one row was loaded, and false on any
	 * exception. The bounds go in as selection arguments rather than as part of the SQL text.
	 */
	public boolean getSleepLogDB(long selectedStartTimeInMs, int logDuration) {


		String TABLE_NAME = "Sleep_Log";
		boolean isSuccess = false;

		try {

			//Log window is a fixed 8 hours
			long selectedEndTimeInMs = selectedStartTimeInMs + 28800000L;

			// initialise DB
			SQLiteDatabase myDB = openOrCreateDatabase("mobileSoundMonitorDB", Context.MODE_PRIVATE, null);

			// create query filter
			String[] selectionArgs = new String[] {   		   		                                      
					String.valueOf(selectedStartTimeInMs),
					String.valueOf(selectedEndTimeInMs)
			};

			//create query where clause
			String where = " WHERE long_time >= ? AND long_time <= ?";

			// create query
			String query = "SELECT * FROM " + TABLE_NAME + where;

			// fires query
			Cursor c = myDB.rawQuery(query, selectionArgs);

			//get column indices
			int rec_type_col = c.getColumnIndex("rec_type");
			int baseDB_col = c.getColumnIndex("baseDB");
			int eventDB_col = c.getColumnIndex("eventDB");
			int time_col = c.getColumnIndex("event_time");
			int longTime_col = c.getColumnIndex("long_time");
			int rows = c.getCount();
			dbRows = rows;

			// move to first record
			c.moveToFirst();

			if(rows > 0) {

				//initialise arrays
				arrRecType = new int[rows];
				arrBaseDB = new double[rows];
				arrEventDB = new double[rows];
				arrEventTime = new String[rows];
				arrTimeInMs = new long[rows];			

				//read into main arrays
				for (int i=0; i < rows; i++){
					arrRecType[i]= c.getInt(rec_type_col);
					arrBaseDB[i] = c.getDouble(baseDB_col);
					arrEventDB[i]= c.getDouble(eventDB_col);
					arrEventTime[i] = c.getString(time_col);
					arrTimeInMs[i] = c.getLong(longTime_col);
					// Each pass reads the cursor's current row and then advances, so cursor row i
					// lands at index i in every array.
					c.moveToNext();
				}

				isSuccess = true;

				if (isSuccess == true) {
					// The adapter receives the type, levels and time text, not arrTimeInMs.
					adapter = new SleepLogCustomAdapter(this,arrRecType,arrBaseDB,arrEventDB,arrEventTime);
					lv_sleep_log.setAdapter(adapter);
				} 
			} // end rows > 0
			else {
				// An empty window detaches the adapter so rows from an earlier query stop showing.
				lv_sleep_log.setAdapter(null);
				dbRows = 0;
			}

			// close cursor and DB
			c.close();
			myDB.close();  

		} catch (Exception ex) {
			return false;
		}

		return isSuccess;

	} // end getSleepLogDB()

	/**
	 * Deletes every row of Sleep_Log in the same database that getSleepLogDB reads, then empties
	 * the list. Errors are swallowed, and the method returns false on both paths.
	 */
	public boolean clearSleepLogDB() {

		String TABLE_NAME = "Sleep_Log";

		try {

			// initialise DB
			SQLiteDatabase myDB = openOrCreateDatabase("mobileSoundMonitorDB", Context.MODE_PRIVATE, null);

			//delete all Sleep Log entries
			myDB.execSQL("DELETE  FROM " + TABLE_NAME);			

			myDB.close();  

			lv_sleep_log.setAdapter(null);

			dbRows = 0;


		} catch (Exception ex) {}

		return false;

	} // end clearSleepLogDB()


}
