/*
 * Receives a mono 16-bit PCM audio stream over UDP on a configurable port and plays it through an
 * AudioTrack. onCreate wires the UI, shows the WiFi IPv4 address, loads the port from the
 * "MobileMonitor" preferences and installs the button handlers. The start button saves the port,
 * starts timerRunnable and calls connectToStream. That method spawns a thread that, while the
 * static status flag is true, reads datagrams into a fixed buffer and writes them to the player.
 * The stop button clears status and resets the audio routing. timerRunnable compares packetCount
 * with its last sample every two seconds to show whether packets still arrive.
 */
package com.obrozo.mobilebabymonitorlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class AudioReceiverActivity extends Activity {
	/**
	 * These fields are static because connectToStream and its thread reach them without an
	 * instance; they are shared between the UI thread and the receive thread.
	 */
	static AudioTrack player;
	static DatagramSocket socket;
	Button btn_stream_rx_on;
	Button btn_stream_rx_off;
	static TextView tv_stream_rx_state;
	static AudioFormat format;
	static AudioRecord recorder;
	static AudioManager audioManager;

	// connection members
	Boolean wifiConn = false;
	String wifiIp;

	// tracking
	static volatile boolean status = false;
	static int port = 50001;
	static int sampleRate = 44100;
	static int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	static int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
	static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * This is the size of each receive buffer and the largest player write, and ten times it
	 * (40960 bytes) is the AudioTrack buffer. At 44100 Hz 16-bit mono, 4096 bytes is 2048
	 * samples, about 46 ms.
	 */
	static int minBufSize = 4096;
	/**
	 * The receive thread bumps packetCount once per datagram; lastPacketCount is the value
	 * timerRunnable saw last.
	 */
	static int lastPacketCount = 0;
	static int packetCount = 0;
	Handler timerHandler = new Handler();
	ToggleButton tbtn_speaker;

    // UI
    EditText et_rx_port;
    TextView tv_rx_wifi_ip;
    AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.audio_rx_layout);

			// initialize UI handles
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			btn_stream_rx_on = (Button) findViewById(R.id.btn_stream_rx_on);
			btn_stream_rx_off = (Button) findViewById(R.id.btn_stream_rx_off);
			tv_stream_rx_state = (TextView) findViewById(R.id.tv_stream_rx_state);
            tbtn_speaker = (ToggleButton) findViewById(R.id.tbtn_speaker);
			et_rx_port = (EditText) findViewById(R.id.et_rx_port);
			tv_rx_wifi_ip = (TextView) findViewById(R.id.tv_rx_wifi_ip);

            // setup ads
            try {
                mAdView = (AdView) findViewById(R.id.ad_rx);
                mAdView.setBackgroundColor(Color.BLACK);

                // Add test devices
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_AD_UNIT_ID")
                        .build();
                // Load ads into Banner Views
                mAdView.loadAd(adRequest);
            } catch (Exception e) {

            }

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btn_stream_rx_on.setBackgroundColor(Color.GREEN);
				btn_stream_rx_off.setBackgroundColor(Color.RED);
			}

			// display IP
			wifiIp = getWifiAddress(this);
			if (wifiConn == false) {
				tv_rx_wifi_ip.setText("Wifi IP: Not Connected");
			} else {
				tv_rx_wifi_ip.setText("Wifi IP: " + wifiIp);
			}

			// read preferences and update listening port on UI
			readPreferences();
			et_rx_port.setText(String.valueOf(port));

			// stop and start listening for inbound audio stream
			btn_stream_rx_off.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// This acts only while listening, so repeated stop clicks do nothing.
						if (status == true) {
							status = false;
							// Closing the socket ends the blocked receive and frees the port.
							if (socket != null) {
								socket.close();
								socket = null;
							}
							// This stops the two-second poll, which would otherwise keep rewriting
							// the label after stop.
							timerHandler.removeCallbacks(timerRunnable);
							player.stop();
							player.release();
                            tbtn_speaker.setChecked(false);
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(false);
							tv_stream_rx_state.setText("NOT LISTENING");
							tv_stream_rx_state.setBackgroundColor(Color.RED);
						}
					} catch (Exception e) {

					}
				}
			});
			btn_stream_rx_on.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (status == false) {
							// update listening port if it is valid for recording
							// and saving
							String tmpPort = et_rx_port.getText().toString();
							// The port is accepted only if it is non-empty and 0 to 65535; e.g.
							// 50001 is stored as STREAM_RX_PORT and assigned before
							// connectToStream binds the socket.
							if ((!tmpPort.equals(""))
									&& (Integer.valueOf(tmpPort) <= 65535)
									&& (Integer.valueOf(tmpPort) >= 0)) {
								status = true;
								port = Integer.valueOf(tmpPort);
								SharedPreferences pref = getApplicationContext()
										.getSharedPreferences(
												"MobileMonitor",
												MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putInt("STREAM_RX_PORT", port);
								editor.commit();

								tbtn_speaker.setChecked(true);
								// A zero delay runs the first check on the next pass of the
								// message loop; after that it reposts itself every 2000 ms.
								timerHandler.postDelayed(timerRunnable, 0);
								connectToStream();
								tv_stream_rx_state.setText("LISTENING");
								tv_stream_rx_state
										.setBackgroundColor(Color.GREEN);
							}
						}
					} catch (Exception e) {

					}
				}
			});

            // Unchecked routes audio to the earpiece in call mode; checked routes it to the
            // loudspeaker in normal mode.
            tbtn_speaker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (tbtn_speaker.isChecked() == false) {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(true);
                        }
                    } catch (Exception e) {

                    }
                }
            });
		} catch (Exception e) {

		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // mAdView is assigned inside onCreate's ad block.
        mAdView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }

	public static void connectToStream() {
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A socket kept from an earlier session is reused; otherwise a new one is
					// bound to the current port.
					if (socket == null) {
						socket = new DatagramSocket(port);
					}
					byte[] receiveData = new byte[minBufSize];
					// Uses the voice-call stream so that playback follows the mode and
					// speakerphone settings the toggle changes.
					player=new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
							sampleRate, 
							channelConfig, 
							audioFormat, 
							minBufSize * 10, 
							AudioTrack.MODE_STREAM);
					player.setPlaybackRate(sampleRate);
					// Starts on the loudspeaker, matching the speaker toggle that the start
					// handler has already checked.
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setSpeakerphoneOn(true);
					while (status == true) {
						DatagramPacket receivePacket = new DatagramPacket(
								receiveData, receiveData.length);
						// receive blocks until a datagram arrives, so status is checked again only
						// after each packet.
						socket.receive(receivePacket);

						packetCount++;
						player.flush();
						player.write(receiveData, 0, receivePacket.getLength());
						player.play();
					}
				} catch (Exception e) {

				}
			}
		});
		streamThread.start();
	}

	// Get current ipv4 address (wifi only)
	public String getWifiAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		int ipAddress = wifiInf.getIpAddress();
		// WifiInfo reports 0 when there is no address, which is treated as not connected.
		if (ipAddress == 0) {
			wifiConn = false;
		} else {
			wifiConn = true;
		}

		// The lowest byte of the int is the first octet: 0x0101A8C0 yields 192.168.1.1.
		String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
		return ip;
	}

	/**
	 * This runs on the UI thread through timerHandler. An unchanged count over the last 2 s shows
	 * yellow "NO PACKETS RX"; otherwise it saves the new count and shows green "LISTENING".
	 */
	Runnable timerRunnable = new Runnable() {
		int noPacketsColor = Color.YELLOW;
		int listeningColor = Color.GREEN;

		@Override
		public void run() {
			if (lastPacketCount == packetCount) {
				tv_stream_rx_state.setText("NO PACKETS RX");
				tv_stream_rx_state.setBackgroundColor(noPacketsColor);
			} else {
				lastPacketCount = packetCount;
				tv_stream_rx_state.setText("LISTENING");
				tv_stream_rx_state.setBackgroundColor(listeningColor);
			}
			timerHandler.postDelayed(this, 2000);
		}
	};

	private void readPreferences() {
		SharedPreferences preferences = getSharedPreferences(
				"MobileMonitor", MODE_PRIVATE);

		// The default 50001 matches the field's initial value.
		port = preferences.getInt("STREAM_RX_PORT", 50001);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.exit_only_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Exit stops listening, returns RESULT_CANCELED to the caller and closes the activity.
		case R.id.mi_main_exit:
			btn_stream_rx_off.performClick();
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
