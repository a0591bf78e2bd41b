/*
 * Adapts log records, held as parallel arrays indexed by list position, into rows that show the
 * record kind, time, base level and event level. Row views are inflated once and reused through a
 * ViewHolder kept in each view's tag. Each getView call then only rebinds the texts and the event
 * colour.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SleepLogCustomAdapter extends BaseAdapter {
	
	/**
	 * Index i of every array describes the same record; getCount uses eventTime's length, so the
	 * others must be at least that long.
	 */
	public String [] eventTime;
	public double [] baseDB;
	public double [] eventDB;
	public int [] recType;
	public Activity context;
	public LayoutInflater inflater;
	
	public SleepLogCustomAdapter(Activity context, int [] recType, double [] baseDB, double [] eventDB, String [] eventTime) {
		super();
		this.context = context;
		this.recType = recType;
		this.baseDB = baseDB;
		this.eventDB = eventDB;
		this.eventTime = eventTime;
		// Fetched once from the supplied activity and reused for every new row.
		inflater  = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return eventTime.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the four TextViews of a row so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		TextView tv_log_row_basedb;
		TextView tv_log_row_time;
		TextView tv_log_row_eventdb;
		TextView tv_log_rec_type;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// holder stored as the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.sleep_log_row, null);
			holder.tv_log_row_basedb = (TextView)convertView.findViewById(R.id.tv_log_row_basedb); 
			holder.tv_log_row_time = (TextView)convertView.findViewById(R.id.tv_log_row_time);
			holder.tv_log_row_eventdb = (TextView)convertView.findViewById(R.id.tv_log_row_eventdb);
			holder.tv_log_rec_type = (TextView)convertView.findViewById(R.id.tv_rec_type);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String strRecType;
		// A recType of 1 marks a periodic record; any other value, 0 included, shows as Alert.
		if(recType[position]==1)
			strRecType = "Periodic";
		else
			strRecType = "Alert";
		
		// Pads to two integer digits and one decimal, e.g. 7.46 shows as 07.5.
		DecimalFormat df = new DecimalFormat("00.0");
		holder.tv_log_row_basedb.setText(df.format(baseDB[position]));
		holder.tv_log_row_eventdb.setText(df.format(eventDB[position]));
		holder.tv_log_row_time.setText(eventTime[position]);		
		holder.tv_log_rec_type.setText(strRecType);
		// Red only when strictly above base; both branches set a colour because a recycled row
		// keeps its last one.
		if (eventDB[position] > baseDB[position])
			holder.tv_log_row_eventdb.setTextColor(Color.RED);
		else
			holder.tv_log_row_eventdb.setTextColor(Color.BLACK);
		
		return convertView;
	}

}
