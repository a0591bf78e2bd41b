/*
 * Exercises the UDP audio sender (StreamAudioActivity) and receiver (AudioReceiverActivity) over
 * loopback under Robolectric. The fake microphone returns a fixed 4096-byte pattern after a 5 ms
 * pause per read, and every buffer written to an AudioTrack is collected in played, so tests can
 * compare bytes sent with bytes played. wifi fakes the Wi-Fi address the activities read, and
 * freePort finds an unused UDP port. The tests cover input checks, saved ports and addresses, the
 * receiver's status text, the speaker toggle and releasing the socket on exit.
 */
package com.obrozo.mobilebabymonitorlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	static final byte[] SAMPLES = new byte[4096];
	static {
		for (int i = 0; i < SAMPLES.length; i++) {
			// The byte cast keeps the low 8 bits, so sample 100 is 700 mod 256 = 188, stored as
			// -68.
			SAMPLES[i] = (byte) (i * 7);
		}
	}
	final Context app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("MobileMonitor", 0);
	final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/**
	 * Buffers may be added from the receiver's playback thread while the test thread iterates,
	 * which a copy-on-write list allows.
	 */
	final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();

	@Before
	public void setUp() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				try {
					// The pause keeps the sender from sending in a tight loop.
					Thread.sleep(5);
				} catch (InterruptedException ex) {
				}
				System.arraycopy(SAMPLES, 0, audioData, offset, size);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
	}

	static void wifi(Context context, String address) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static int freePort() throws Exception {
		// Binding to port 0 lets the system choose a free port, and closing the socket leaves it
		// for the activity to bind.
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static void type(Activity activity, int id, Object text) {
		((TextView) activity.findViewById(id)).setText(String.valueOf(text));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Sends samples marked with the port until the receiver has played them. */
	void assertPlaysFrom(int port) throws Exception {
		byte[] samples = SAMPLES.clone();
		// The first two bytes carry the port, low byte first, so audio played from another test's
		// port cannot match.
		samples[0] = (byte) port;
		samples[1] = (byte) (port >> 8);
		DatagramSocket tx = new DatagramSocket();
		boolean heard = false;
		// Up to 100 sends 20 ms apart give the receiver about two seconds to play one copy.
		for (int i = 0; i < 100 && !heard; i++) {
			tx.send(new DatagramPacket(samples, samples.length, InetAddress.getByName("127.0.0.1"), port));
			Thread.sleep(20);
			for (byte[] data : played) {
				heard |= Arrays.equals(samples, data);
			}
		}
		tx.close();
		assertTrue(heard);
	}

	@Test
	public void senderStreamsTheMicrophoneOverUdpWhileOn() throws Exception {
		DatagramSocket rx = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		rx.setSoTimeout(2000);
		prefs.edit().putString("STREAM_IP", "127.0.0.1").putInt("STREAM_PORT", 50123).commit();
		Activity activity = Robolectric.buildActivity(StreamAudioActivity.class).setup().get();
		assertEquals("127.0.0.1", text(activity, R.id.et_dest_ip));
		assertEquals("50123", text(activity, R.id.et_dest_port));

		type(activity, R.id.et_dest_port, rx.getLocalPort());
		click(activity, R.id.btn_stream_on);
		// Without Wi-Fi, starting opens the "No Wifi Connection" dialog and streaming stays off.
		assertEquals("No Wifi Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Streaming OFF", text(activity, R.id.tv_stream_state));

		wifi(activity, "192.168.1.5");
		type(activity, R.id.et_dest_ip, "300.1.1.1");
		click(activity, R.id.btn_stream_on);
		assertEquals("Streaming OFF", text(activity, R.id.tv_stream_state));
		// An invalid address is refused before anything is saved, so the stored port is still the
		// old 50123.
		assertEquals(50123, prefs.getInt("STREAM_PORT", 0));

		type(activity, R.id.et_dest_ip, "127.0.0.1");
		type(activity, R.id.et_dest_port, -1);
		// A negative port is refused as well.
		click(activity, R.id.btn_stream_on);
		assertEquals("Streaming OFF", text(activity, R.id.tv_stream_state));
		type(activity, R.id.et_dest_port, rx.getLocalPort());
		click(activity, R.id.btn_stream_on);
		assertEquals("Streaming ON", text(activity, R.id.tv_stream_state));
		assertEquals(rx.getLocalPort(), prefs.getInt("STREAM_PORT", 0));
		assertEquals("127.0.0.1", prefs.getString("STREAM_IP", null));
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		rx.receive(packet);
		// Each packet carries one full 4096-byte microphone read.
		assertEquals(4096, packet.getLength());
		assertEquals(SAMPLES[100], packet.getData()[100]);

		click(activity, R.id.btn_stream_off);
		assertEquals("Streaming OFF", text(activity, R.id.tv_stream_state));
		rx.setSoTimeout(300);
		int after = 0;
		try {
			for (; after < 50; after++) {
				rx.receive(packet);
			}
		} catch (SocketTimeoutException ex) {
		}
		// After Off, fewer than 50 packets arrive before a 300 ms gap, which allows for a few
		// already in flight.
		assertTrue(after < 50);
		rx.close();
		shadowOf(activity).clickMenuItem(R.id.mi_main_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void receiverListensPlaysAndShowsWhetherPacketsArrive() throws Exception {
		int port = freePort();
		prefs.edit().putInt("STREAM_RX_PORT", port).commit();
		Activity activity = Robolectric.buildActivity(AudioReceiverActivity.class).setup().get();
		// The Wi-Fi address is read when the activity is created, which is why a second activity
		// is built after faking Wi-Fi.
		assertEquals("Wifi IP: Not Connected", text(activity, R.id.tv_rx_wifi_ip));
		wifi(app, "192.168.1.5");
		activity = Robolectric.buildActivity(AudioReceiverActivity.class).setup().get();
		assertEquals("Wifi IP: 192.168.1.5", text(activity, R.id.tv_rx_wifi_ip));
		assertEquals(String.valueOf(port), text(activity, R.id.et_rx_port));

		click(activity, R.id.btn_stream_rx_on);
		assertEquals("LISTENING", text(activity, R.id.tv_stream_rx_state));
		// Two seconds with no packets switch the status to "NO PACKETS RX". A played packet brings
		// back "LISTENING", and two more silent seconds switch it again.
		looper.idleFor(Duration.ofSeconds(2));
		assertEquals("NO PACKETS RX", text(activity, R.id.tv_stream_rx_state));
		assertPlaysFrom(port);
		looper.idleFor(Duration.ofSeconds(2));
		assertEquals("LISTENING", text(activity, R.id.tv_stream_rx_state));
		looper.idleFor(Duration.ofSeconds(2));
		assertEquals("NO PACKETS RX", text(activity, R.id.tv_stream_rx_state));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		click(activity, R.id.tbtn_speaker);
		// The first press puts audio in call mode with the speaker off, and the second press
		// returns to normal mode with the speaker on.
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
		click(activity, R.id.tbtn_speaker);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());

		click(activity, R.id.btn_stream_rx_off);
		assertEquals("NOT LISTENING", text(activity, R.id.tv_stream_rx_state));
		shadowOf(activity).clickMenuItem(R.id.mi_main_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void receiverStartsAfterABadPortListensOnAChangedPortAndExitFreesIt() throws Exception {
		Activity activity = Robolectric.buildActivity(AudioReceiverActivity.class).setup().get();
		// An empty port and a negative port are both refused, leaving the receiver not listening.
		for (String bad : new String[] { "", "-1" }) {
			type(activity, R.id.et_rx_port, bad);
			click(activity, R.id.btn_stream_rx_on);
		}
		assertEquals("NOT LISTENING", text(activity, R.id.tv_stream_rx_state));
		int port = freePort();
		type(activity, R.id.et_rx_port, port);
		click(activity, R.id.btn_stream_rx_on);
		assertEquals("LISTENING", text(activity, R.id.tv_stream_rx_state));
		assertPlaysFrom(port);

		click(activity, R.id.btn_stream_rx_off);
		port = freePort();
		type(activity, R.id.et_rx_port, port);
		click(activity, R.id.btn_stream_rx_on);
		// Restarting with a new port saves it and listens on it.
		assertEquals(port, prefs.getInt("STREAM_RX_PORT", 0));
		assertPlaysFrom(port);
		shadowOf(activity).clickMenuItem(R.id.mi_main_exit);
		// Binding the port again succeeds only if Exit closed the receiver's socket. Otherwise the
		// bind throws and the test fails.
		new DatagramSocket(port).close();
	}

	@Test
	public void receiverPlaysWhatTheSenderStreams() throws Exception {
		wifi(app, "192.168.1.5");
		int port = freePort();
		Activity receiver = Robolectric.buildActivity(AudioReceiverActivity.class).setup().get();
		type(receiver, R.id.et_rx_port, port);
		click(receiver, R.id.btn_stream_rx_on);
		// The pause gives the receiver time to bind before the sender starts.
		Thread.sleep(200);
		Activity sender = Robolectric.buildActivity(StreamAudioActivity.class).setup().get();
		wifi(sender, "192.168.1.5");
		type(sender, R.id.et_dest_ip, "127.0.0.1");
		type(sender, R.id.et_dest_port, port);
		click(sender, R.id.btn_stream_on);
		for (int i = 0; i < 100 && played.isEmpty(); i++) {
			Thread.sleep(20);
		}
		// The first buffer played must equal the microphone pattern byte for byte.
		assertArrayEquals(SAMPLES, played.get(0));
		shadowOf(sender).clickMenuItem(R.id.mi_main_exit);
		// Exiting the sender also turns streaming off.
		assertEquals("Streaming OFF", text(sender, R.id.tv_stream_state));
		click(receiver, R.id.btn_stream_rx_off);
	}
}
