/*
 * Stand-in for the audio-jack card reader: the device on the other end of the jack, for tests and
 * the example under Robolectric. It is not part of the driver and holds no logic of it.
 *
 * It hears each command tone the driver plays (ShadowAudioTrack), tells GET_KSN from ENABLE_SWIPE
 * by the tone's half-period, and answers through the microphone (ShadowAudioRecord): silence, then
 * a packet as F2F at 2400 baud, then silence. Audio is handed out ten times faster than real time.
 */
package net.galravan.reader;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

public class ReaderDevice implements ShadowAudioRecord.AudioRecordSource {
	private static final int SAMPLE_RATE = 44100;
	private static final double SAMPLES_PER_HALF_BIT = SAMPLE_RATE / 2400.0 / 2;
	private static final int SPEED_UP = 10;
	private static final short AMPLITUDE = 12000;
	private static final int PREAMBLE_ZEROS = 16;
	private static final int SILENCE = SAMPLE_RATE / 20;

	/** KSN bytes; null for a headset that never answers. */
	private final byte[] ksn;
	/** Answer audio not yet recorded, from answerPosition on. */
	private short[] answer = new short[0];
	private int answerPosition = 0;
	/** Whether an ENABLE_SWIPE was heard and not yet answered. */
	private boolean armed = false;
	/** A swipe packet waiting for the next ENABLE_SWIPE. */
	private byte[] pendingSwipe;
	private boolean high = false;
	/** When the audio handed out so far is due. */
	private long dueNanos = 0;

	/**
	 * @param ksnHex the reader's KSN in hex (10 bytes), or null for a headset that is not a reader
	 */
	public ReaderDevice(String ksnHex) {
		ksn = ksnHex == null ? null : hexToBytes(ksnHex);
		ShadowAudioTrack.addAudioDataListener(this::onTone);
		ShadowAudioRecord.setSourceProvider(record -> this);
	}

	public void plug(Context context) {
		sendHeadsetPlug(context, 1);
	}

	public void unplug(Context context) {
		sendHeadsetPlug(context, 0);
	}

	private static void sendHeadsetPlug(Context context, int state) {
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.putExtra("state", state);
		intent.putExtra("microphone", state);
		context.sendStickyBroadcast(intent);
	}

	/**
	 * Puts a card through the reader. An empty track 2 cannot be read and gives a swipe-failed
	 * packet.
	 */
	public synchronized void swipe(String track1, String track2) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		if (track2.isEmpty()) {
			packet.write(0x03);
		} else {
			String pan = track2.split("=")[0];
			char[] mask = new char[pan.length() - 10];
			Arrays.fill(mask, 'X');
			packet.write(0x01);
			packet.writeBytes(ksn);
			packet.write(track2.length());
			writeField(packet, (pan.substring(0, 6) + new String(mask) + pan.substring(pan.length() - 4)).getBytes(StandardCharsets.US_ASCII));
			writeField(packet, track1.split("\\^")[1].getBytes(StandardCharsets.US_ASCII));
			writeField(packet, track2.getBytes(StandardCharsets.US_ASCII));
		}
		pendingSwipe = withCheckByte(packet.toByteArray());
		if (armed) {
			answerSwipe();
		}
	}

	private static void writeField(ByteArrayOutputStream packet, byte[] field) {
		packet.write(field.length);
		packet.writeBytes(field);
	}

	private static byte[] withCheckByte(byte[] packet) {
		byte[] checked = Arrays.copyOf(packet, packet.length + 1);
		for (byte b : packet) {
			checked[packet.length] ^= b;
		}
		return checked;
	}

	private void answerSwipe() {
		armed = false;
		answer(pendingSwipe);
		pendingSwipe = null;
	}

	/** Hears a command tone: 8-bit stereo, told apart by its half-period. */
	private synchronized void onTone(AudioTrack track, byte[] tone, AudioFormat format) {
		if (ksn == null) {
			return;
		}
		int changes = 0;
		for (int i = 2; i < tone.length; i += 2) {
			if (tone[i] != tone[i - 2]) {
				changes++;
			}
		}
		double halfPeriod = tone.length / 2.0 / (changes + 1);
		if (halfPeriod > 20) {
			byte[] packet = new byte[11];
			packet[0] = 0x02;
			System.arraycopy(ksn, 0, packet, 1, 10);
			answer(withCheckByte(packet));
		} else if (halfPeriod < 5) {
			armed = true;
			if (pendingSwipe != null) {
				answerSwipe();
			}
		}
	}

	/** Queues silence, the packet as F2F (preamble of zeros, start bit, bytes MSB first), silence. */
	private void answer(byte[] packet) {
		StringBuilder bits = new StringBuilder("0".repeat(PREAMBLE_ZEROS)).append('1');
		for (byte b : packet) {
			bits.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
		}
		// Half-bit levels: a change at each cell start, another mid-cell for a 1, one closing change.
		boolean[] halves = new boolean[bits.length() * 2 + 1];
		for (int i = 0; i < bits.length(); i++) {
			high = !high;
			halves[2 * i] = high;
			if (bits.charAt(i) == '1') {
				high = !high;
			}
			halves[2 * i + 1] = high;
		}
		high = !high;
		halves[halves.length - 1] = high;

		int signalLength = (int) Math.ceil(halves.length * SAMPLES_PER_HALF_BIT);
		short[] audio = new short[SILENCE + signalLength + SILENCE];
		for (int i = 0; i < signalLength; i++) {
			audio[SILENCE + i] = halves[(int) (i / SAMPLES_PER_HALF_BIT)] ? AMPLITUDE : -AMPLITUDE;
		}
		short[] pending = Arrays.copyOfRange(answer, answerPosition, answer.length);
		answer = Arrays.copyOf(pending, pending.length + audio.length);
		System.arraycopy(audio, 0, answer, pending.length, audio.length);
		answerPosition = 0;
	}

	/** The microphone: the queued answer, else silence, paced at ten times real time. */
	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		long due;
		synchronized (this) {
			for (int i = 0; i < sizeInShorts; i++) {
				audioData[offsetInShorts + i] = answerPosition < answer.length ? answer[answerPosition++] : 0;
			}
			dueNanos = Math.max(dueNanos, System.nanoTime()) + sizeInShorts * 1_000_000_000L / (SAMPLE_RATE * SPEED_UP);
			due = dueNanos;
		}
		LockSupport.parkNanos(due - System.nanoTime());
		return sizeInShorts;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
