/*
 * Captures microphone audio as 16-bit mono PCM at 44100 Hz and sends it as raw UDP datagrams to an
 * IPv4 address and port typed by the user. onCreate restores the last destination from shared
 * preferences and wires the ON and OFF buttons. ON checks Wi-Fi through getWifiAddress, validates
 * the address with isIPAddr and the port range, sets status, adjusts the audio manager, starts the
 * background loop in startStreaming and saves the destination. The volatile status flag and the
 * static socket are shared between the UI thread and the streaming thread, and OFF clears status
 * before releasing the recorder and closing the socket.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamAudioActivity extends Activity {

	Button btn_stream_on;
	Button btn_stream_off;
	TextView tv_stream_state;
	EditText et_dest_ip;
	EditText et_dest_port;
	public String strIpAddr;
	private InetAddress dest_ip;
	/**
	 * Same default that readPreferences falls back to when no port has been saved.
	 */
	private int port=50001;
	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO; 
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Bytes per datagram: 4096 bytes of 16-bit mono is 2048 samples, about 46 ms of audio at 44100
	 * Hz.
	 */
	static int minBufSize = 4096;
	AudioRecord recorder;

	/**
	 * Volatile so the streaming thread's loop sees the UI thread's writes.
	 */
	private volatile boolean status = false;
	public byte[] buffer;
	/**
	 * Static, so it is shared by every instance; the streaming thread creates it lazily and OFF
	 * closes it and resets it to null.
	 */
	public static DatagramSocket socket;
	String wifiIp;
	/**
	 * Set only as a side effect of getWifiAddress, which the ON handler calls just before reading
	 * it.
	 */
	Boolean wifiConn = false;
	static AudioManager audioManager;
	AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.stream_activity_layout);
			btn_stream_on = (Button) findViewById(R.id.btn_stream_on);
			btn_stream_off = (Button) findViewById(R.id.btn_stream_off);
			tv_stream_state = (TextView) findViewById(R.id.tv_stream_state);
			et_dest_ip = (EditText) findViewById(R.id.et_dest_ip);
			et_dest_port = (EditText) findViewById(R.id.et_dest_port);

			// The ad gets its own try so a failure there does not skip the rest of the setup.
			try
			{
				mAdView = (AdView) findViewById(R.id.ad_tx);
				mAdView.setBackgroundColor(Color.BLACK);		
				AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("ca-app-pub-0000000000000000/0000000000")
				.build();
				mAdView.loadAd(adRequest);
			}
			catch(Exception e)
			{

			}

			// setBackgroundColor is applied only on API 11 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btn_stream_on.setBackgroundColor(Color.GREEN);
				btn_stream_off.setBackgroundColor(Color.RED);

			}

			audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);	
			// Must run before getByName so strIpAddr holds the saved value; on a first launch it
			// is null, and getByName(null) gives the loopback address.
			readPreferences();
			dest_ip = InetAddress.getByName(strIpAddr);
			et_dest_ip.setText(strIpAddr);
			et_dest_port.setText(String.valueOf(port));
			// Also refreshes wifiConn.
			wifiIp =  getWifiAddress(this);


			btn_stream_off.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						// Repeated OFF clicks while stopped do nothing; status is cleared before
						// the release so the loop stops.
						if(status == true)
						{
							status = false;

							recorder.release();
							recorder=null;
							// Closing the socket frees it; the next start opens a new one.
							if (socket != null) 
							{
								socket.close();
								socket = null;
							}

							// Undoes the ringer and speaker changes made by the ON handler.
							audioManager.setMode(AudioManager.MODE_NORMAL);
							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							audioManager.setSpeakerphoneOn(false);

							tv_stream_state.setText("Streaming OFF");
							tv_stream_state.setBackgroundColor(Color.RED);
						}
					}
					catch(Exception e)
					{

					}
				}
			});

			btn_stream_on.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						// Checked again on every click, since the Wi-Fi state may have changed
						// since onCreate.
						wifiIp =  getWifiAddress(v.getContext());
						if(wifiConn == false) //no wifi connection
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
							builder.setTitle("No Wifi Connection");
							builder.setMessage("No wifi connection detected. Audio streaming is only supported when on wifi.");
							builder.setNeutralButton("OK",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
						else //wifi connection
						{
							String tmpIp = et_dest_ip.getText().toString();
							String tmpPort = et_dest_port.getText().toString();

							// An invalid address is ignored with no message shown.
							if(isIPAddr(tmpIp))
							{
								dest_ip = InetAddress.getByName(tmpIp);
								// An empty or negative port is skipped, but a non-numeric entry throws
								// and is swallowed by the outer catch.
								if(!tmpPort.equals("") && Integer.valueOf(tmpPort)<=65535 && Integer.valueOf(tmpPort)>=0)
								{
									port = Integer.valueOf(tmpPort);

									// If already streaming, only dest_ip and port are updated, and
									// the running loop reads both fields for each packet it sends.
									if(status == false)
									{
										status = true;
										audioManager.setMode(AudioManager.MODE_NORMAL);
										audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
										audioManager.setSpeakerphoneOn(true);
										startStreaming();
									}
									//write to preferences store
									SharedPreferences pref = getApplicationContext().getSharedPreferences("MobileMonitor", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putString("STREAM_IP", tmpIp);
									editor.putInt("STREAM_PORT", port);
									// Commit the edits!
									editor.commit();

									tv_stream_state.setText("Streaming ON");
									tv_stream_state.setBackgroundColor(Color.GREEN);
								}
							}
						}
					}
					catch(Exception e)
					{

					}
				}
			});

		} catch (Exception e) {

		}

	}



	public void startStreaming() 
	{
		// The blocking read and send calls run on their own thread, keeping them off the UI
		// thread.
		Thread streamThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					try 
					{ 
						if(socket == null)
						{
							socket = new DatagramSocket();					
						}
						DatagramSocket streamSocket = socket;
						byte[] buffer = new byte[minBufSize];
						// The internal buffer is ten packets, 40960 bytes.
						recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize*10);
						recorder.startRecording();
						AudioRecord streamRecorder = recorder;

						// The loop ends only when the OFF handler sets status to false on the UI
						// thread; that thread then releases the recorder and closes the socket, so
						// the loop keeps its own references: a read on the released recorder fails
						// and a send on the closed socket throws an IOException.
						while(status == true) 
						{
							//reading data from MIC into buffer  
							streamRecorder.read(buffer,0,buffer.length);

							//putting buffer in the packet
							DatagramPacket packet = new DatagramPacket (buffer,buffer.length,dest_ip,port);
							// Each datagram is the whole buffer of raw PCM with no header, so the
							// receiver must already know the rate, channel count and sample size.
							streamSocket.send(packet);

						}


					} 
					catch(UnknownHostException e) 
					{

					}
				} 
				catch (IOException e) 
				{
					// The IOException thrown by a send on the closed socket after OFF also ends up
					// here, and the thread then exits.
					e.printStackTrace();
				}
			}
		});
		streamThread.start();



	}

	public String getWifiAddress(Context context)
	{
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// 0 means no IPv4 address, which is taken as no Wi-Fi connection.
		int ipAddress = wifiInf.getIpAddress();

		if (ipAddress == 0)
		{
			wifiConn = false;
		}
		else
		{
			wifiConn = true;
		}

		// The int holds the lowest octet first: 0x0101A8C0 formats as 192.168.1.1.
		String ip = String.format("%d.%d.%d.%d",
				(ipAddress & 0xff),
				(ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
		return ip;	
	}	


	/**
	 * Each octet must be 0 to 255: [01]?\d\d? covers 0 to 199 (leading zeros such as 010 pass),
	 * 2[0-4]\d covers 200 to 249, and 25[0-5] covers 250 to 255, so 256 and hostnames fail.
	 */
	public static boolean isIPAddr(String s) 
	{ 
		boolean result = false;
		// Null or empty input returns false.
		if (TextUtils.isEmpty(s)) 
		{ 
			result = false; 
		} 
		else 
		{
			Pattern p = Pattern .compile(
					"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
			Matcher m = p.matcher(s); 
			result = m.matches(); 
		} 
		return result; 	
	}

	/**
	 * With nothing saved, the IP is null and the port is 50001.
	 */
	private void readPreferences()
	{
		SharedPreferences preferences = getSharedPreferences("MobileMonitor", MODE_PRIVATE);

		//IP address
		strIpAddr=preferences.getString("STREAM_IP", null);
		//Port
		port = preferences.getInt("STREAM_PORT", 50001);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exit_only_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) 
		{
		case R.id.mi_main_exit:
			// Exit stops streaming first.
			btn_stream_off.performClick();
			// The caller receives RESULT_CANCELED with an empty intent.
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED,returnIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
