/*
 * Tests ReaderController through a listener that records each callback as a string in events, with
 * a ReaderDevice plugged into the Robolectric context. waitFor idles the main looper and sleeps
 * until an event is recorded, because ReaderThread posts from its own thread. The last two tests
 * skip the controller and check ReaderThread.decodePacket and ToneDecoder's length mode on
 * hand-built input.
 */
package net.galravan.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import net.galravan.reader.ReaderController.DecodeResult;
import net.galravan.reader.ReaderController.ReaderControllerState;
import net.galravan.reader.ToneEncoder.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderControllerTest {
	static final String KSN = "ffff9876543210e00001";
	static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000000?";
	static final String TRACK2 = "4111111111111111=25121010000000000000";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private HashMap<String, String> decodeData;
	private ReaderDevice device;
	private ReaderController controller;

	@Before
	public void setUp() {
		device = new ReaderDevice(KSN);
		controller = new ReaderController(context, new ReaderController.ReaderStateChangedListener() {
			public void onDevicePlugged() { events.add("plugged"); }
			public void onDeviceUnplugged() { events.add("unplugged"); }
			public void onGetKsnCompleted(String ksn) { events.add("ksn " + ksn); }
			public void onCardSwipeDetected() { events.add("swipe detected"); }
			// Keeps the decoded map for the assertions that follow the decoded event.
			public void onDecodeCompleted(HashMap<String, String> data) { decodeData = data; events.add("decoded"); }
			public void onDecodeError(DecodeResult result) { events.add("error " + result); }
			public void onNoDeviceDetected() { events.add("no device"); }
			public void onWaitingForDevice() { events.add("waiting for device"); }
			public void onWaitingForCardSwipe() { events.add("waiting for swipe"); }
			public void onTimeout() { events.add("timeout"); }
			public void onInterrupted() { events.add("interrupted"); }
			public void onError(String message) { events.add("error " + message); }
		});
	}

	/** Runs the main looper until the event arrives. */
	private void waitFor(String event) throws InterruptedException {
		// Gives up after 1000 rounds, about 10 s of sleep, and the assert then shows the events
		// seen.
		for (int i = 0; i < 1000 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(event + " in " + events, events.contains(event));
	}

	@Test
	public void getReaderKsnReadsTheReadersKsn() throws Exception {
		device.plug(context);
		controller.getReaderKsn();
		waitFor("ksn " + KSN);
		// After a KSN read the controller is idle again and ready for the next command.
		assertEquals(ReaderControllerState.STATE_IDLE, controller.getReaderState());
	}

	@Test
	public void startReaderDecodesASwipe() throws Exception {
		device.plug(context);
		controller.startReader();
		waitFor("waiting for swipe");
		device.swipe(TRACK1, TRACK2);
		waitFor("decoded");
		// ReaderThread posts swipe detected once its decoder enters DATA or has a packet, so it
		// comes before decoded.
		assertEquals(List.of("waiting for device", "waiting for swipe", "swipe detected", "decoded"), events);
		// The masked PAN keeps the first six and last four digits, with X in between.
		assertEquals("411111XXXXXX1111", decodeData.get("maskedPAN"));
		assertEquals("DOE/JOHN", decodeData.get("cardholderName"));
		// 37 is the character count of TRACK2 (16 digits, '=', 20 digits), carried as one byte.
		assertEquals("37", decodeData.get("track2Length"));
		assertEquals(KSN, decodeData.get("ksn"));
		// encTracks is hex with two characters per byte, so its 74 characters mean as many
		// encrypted bytes as track 2 has characters.
		assertEquals(TRACK2.length() * 2, decodeData.get("encTracks").length());
	}

	@Test
	public void unreadableSwipeIsADecodeErrorAndTaxiPassStillDecodes() throws Exception {
		device.plug(context);
		controller.startReader();
		waitFor("waiting for swipe");
		// decodePacket gives DECODE_SWIPE_FAIL only for the 0x03 packet, so an empty track 2 must
		// produce that packet.
		device.swipe(TRACK1, "");
		waitFor("error " + DecodeResult.DECODE_SWIPE_FAIL);

		// With taxi pass on, a new startReader still decodes the next swipe to the same KSN.
		controller.setIsTaxiPass(true);
		controller.startReader();
		device.swipe(TRACK1, TRACK2);
		waitFor("decoded");
		assertEquals(KSN, decodeData.get("ksn"));
	}

	@Test
	public void theToneIsPlayedAtTheSetVolume() throws Exception {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		List<Integer> volumes = new CopyOnWriteArrayList<>();
		// The listener reads the volume while each tone is written on the reader thread, hence the
		// thread-safe list.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> volumes.add(am.getStreamVolume(AudioManager.STREAM_MUSIC)));
		// The music volume starts at 3 so that the restore after each tone can be checked.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		device.plug(context);
		controller.setMaxVolume(8);
		controller.getReaderKsn();
		waitFor("ksn " + KSN);
		events.clear();
		controller.setNeedLowVolume(true);
		controller.getReaderKsn();
		waitFor("ksn " + KSN);
		// The first tone plays at the set maximum of 8; low volume halves it, 8 / 2 = 4.
		assertEquals(List.of(8, 4), volumes);
		// playCommand restores the earlier volume after each tone.
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void stopReaderMidReadGoesIdleQuietlyAndCallsOutsideIdleThrow() throws Exception {
		device.plug(context);
		controller.startReader();
		waitFor("waiting for swipe");
		// While recording, both commands throw IllegalStateException rather than start a second
		// reader.
		try {
			controller.getReaderKsn();
			fail("getReaderKsn while recording");
		} catch (IllegalStateException expected) {
		}
		try {
			controller.startReader();
			fail("startReader while recording");
		} catch (IllegalStateException expected) {
		}
		// The state is idle at once, and the sleep and idle show that no event follows, not even a
		// timeout, since a stopped read loop posts nothing.
		controller.stopReader();
		assertEquals(ReaderControllerState.STATE_IDLE, controller.getReaderState());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("waiting for device", "waiting for swipe"), events);
		try {
			// stopReader from idle throws as well.
			controller.stopReader();
			fail("stopReader while idle");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void withoutAHeadsetNoDeviceIsDetected() {
		// With no device plugged, both events arrive without any looper run and the state stays
		// idle.
		controller.getReaderKsn();
		assertEquals(List.of("waiting for device", "no device"), events);
		assertEquals(ReaderControllerState.STATE_IDLE, controller.getReaderState());
	}

	@Test
	public void plugAndUnplugAreReportedOnlyWithDetectionOn() {
		// These plug changes come before setDetectDeviceChange(true), so nothing may be reported.
		device.plug(context);
		device.unplug(context);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());

		controller.setDetectDeviceChange(true);
		device.plug(context);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.isDevicePresent());
		device.unplug(context);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("plugged", "unplugged"), events);
	}

	@Test
	public void badPacketsGiveTheirDecodeResults() {
		// A null handler is enough because decodePacket never posts.
		ReaderThread reader = new ReaderThread(null, context, Command.ENABLE_SWIPE, 30, false);
		// 0x02 ^ 1 ^ 2 is 0x01, so the check byte 0x10 fails with DECODE_CRC_ERROR.
		assertEquals(DecodeResult.DECODE_CRC_ERROR, reader.decodePacket(new byte[] {0x02, 1, 2, 0x10}));
		// The check byte matches here, but a KSN packet needs 10 body bytes and has 2, so the
		// buffer underflows into DECODE_COMM_ERROR.
		assertEquals(DecodeResult.DECODE_COMM_ERROR, reader.decodePacket(new byte[] {0x02, 1, 2, 0x01}));
		// A one-byte body's check is that byte itself, so the packet passes the check and is read
		// as a failed swipe.
		assertEquals(DecodeResult.DECODE_SWIPE_FAIL, reader.decodePacket(new byte[] {0x03, 0x03}));
		// 0x07 is no known packet type.
		assertEquals(DecodeResult.DECODE_UNKNOWN_ERROR, reader.decodePacket(new byte[] {0x07, 0x07}));
		// No packet reached the swipe branch, so no decode data was stored.
		assertNull(reader.getDecodeData());
	}

	@Test
	public void lengthModeEndsThePacketAtItsLengthByte() {
		// The expected result ends the packet after 6 bytes, the count its first byte gives
		// including itself.
		ToneDecoder decoder = new ToneDecoder(SignalDecoder.SegmentType.LENGTH, 2400, 44100, new ReaderUtils[] {new ReaderUtils()});
		// PREAMBLE then DATA, the order SignalDecoder uses, readies the decoder for bits without
		// any samples.
		decoder.setState(ToneDecoder.DecodeState.PREAMBLE);
		decoder.setState(ToneDecoder.DecodeState.DATA);
		for (byte b : new byte[] {6, 1, 2, 3, 4, 5}) {
			// Bits are fed most significant first.
			for (int bit = 7; bit >= 0; bit--) {
				decoder.appendBit((byte) ((b >> bit) & 1));
			}
		}
		assertTrue(decoder.isPacketReady());
		assertArrayEquals(new byte[] {6, 1, 2, 3, 4, 5}, decoder.takePacket());
	}
}
