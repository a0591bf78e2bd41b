/*
 * Lets the user pick a date and returns it to the caller as a millisecond timestamp. A button
 * opens a DatePickerDialog seeded with today's date. Choosing a date puts it in the LOG_DATE extra
 * with RESULT_OK and finishes the activity.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

public class SleepLogDatePicker extends Activity {

	DatePicker dp_logDate;
	int year;
	int month;
	int day;
	Button btn_datePicker;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 100;
	long selectedDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.sleep_log_datepicker);
			
			btn_datePicker = (Button)findViewById(R.id.btn_datePickOk);
			dp_logDate = (DatePicker)findViewById(R.id.dp_logDate);
			final Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			// Calendar months are zero-based, which is also what DatePickerDialog takes.
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			
			btn_datePicker.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showDialog(DATE_DIALOG_ID);					
				}
			});			
		} catch (Exception ex){
		}			

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog datePickerDialog = null;
		// Only DATE_DIALOG_ID yields a dialog; any other id returns null.
		switch (id) {
		case DATE_DIALOG_ID:			
			return new DatePickerDialog(this,datePickerListener,year,month,day);			
		}
		return datePickerDialog;
	}

	private OnDateSetListener datePickerListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			Calendar c = Calendar.getInstance();
			// set(year, month, day) keeps the current hour, minute, second and millisecond, so the
			// result is the chosen day at the present time of day.
			c.set(selectedYear, selectedMonth, selectedDay);
			selectedDate = c.getTimeInMillis();

			Intent returnIntent = new Intent();				
			// Stored as a long under the LOG_DATE key.
			returnIntent.putExtra("LOG_DATE",selectedDate);
			setResult(RESULT_OK, returnIntent);					
			finish();
						
		}
	};
}
