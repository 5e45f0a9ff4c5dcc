package net.galravan.reader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import net.galravan.reader.ReaderController.DecodeResult;
import net.galravan.reader.ToneDecoder.DecodeState;
import net.galravan.reader.ToneEncoder.Command;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

// ---------------------------------------------------------------------------
// Reader worker
// ---------------------------------------------------------------------------

/**
 * Plays one command tone to the reader and decodes its answer from the microphone.
 *
 * <p>The answer is a packet: a type byte, its fields, and last a check byte, the XOR of all bytes
 * before it. A KSN packet (0x02) holds the 10 KSN bytes; a swipe packet (0x01) the 10 KSN bytes,
 * the track 2 length and three length-prefixed fields: masked PAN, card holder name and encrypted
 * tracks. 0x03 tells a swipe that could not be read.</p>
 *
 * <p>Events go to the session's handler as {@code what} 2 with the {@link ReaderEvent} ordinal in
 * {@code arg1} and a message in {@code obj}.</p>
 */
final class ReaderThread implements Runnable {
	/**
	 * The order matters because post sends the ordinal in arg1; reordering the values changes what
	 * the handler receives.
	 */
	enum ReaderEvent {
		RECORDING_CARD,
		CARD_SWIPE_DETECTED,
		DECODE_CARD_SUCCESS,
		DECODE_CARD_FAIL,
		DECODE_KSN_SUCCESS,
		DECODE_KSN_FAIL,
		NO_KSN_DETECTED,
		NO_DEVICES_DETECTED,
		TIMEOUT,
		INTERRUPTED,
		FAIL_TO_START,
		ERROR
	}

	/**
	 * Used for both recording and playback; the decoder's bit windows derive from this rate and
	 * the baud rate.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int PACKET_SWIPE = 0x01;
	private static final int PACKET_KSN = 0x02;
	private static final int PACKET_SWIPE_FAIL = 0x03;

	private final Handler handler;
	private final Context context;
	private final Command command;
	/**
	 * This is counted from the end of the command tone, not from start.
	 */
	private final double timeoutSeconds;
	private final boolean altPhase;

	/** Music volume while the tone plays; -1 for the stream maximum. */
	private int maxVolume = -1;
	/** Whether the tone is played at half the volume. */
	private boolean needLowVolume = false;
	/**
	 * Volatile because stopRecording is called from a thread other than the one running run.
	 */
	private volatile boolean stopped = false;

	/**
	 * Set only by a complete swipe packet and null otherwise.
	 */
	private HashMap<String, String> decodeData;
	private DecodeResult decodeResult;
	/**
	 * Set only by a KSN packet; a swipe packet's KSN goes into decodeData instead.
	 */
	private String ksn;

	ReaderThread(Handler handler, Context context, Command command, double timeoutSeconds, boolean altPhase) {
		this.handler = handler;
		this.context = context;
		this.command = command;
		this.timeoutSeconds = timeoutSeconds;
		this.altPhase = altPhase;
	}

	final void setMaxVolume(int level) {
		maxVolume = level;
	}

	final void setNeedLowVolume(boolean flag) {
		needLowVolume = flag;
	}

	/**
	 * Ends the read loop without an event.
	 */
	final void stopRecording() {
		stopped = true;
	}

	final HashMap<String, String> getDecodeData() {
		return decodeData;
	}

	final DecodeResult getDecodeResult() {
		return decodeResult;
	}

	/**
	 * The KSN as lower-case hex, or null when none was read.
	 */
	final String getKsn() {
		return ksn;
	}

	@Override
	public void run() {
		AudioRecord record = null;
		try {
			// The minimum is in bytes, and the buffer is four times it.
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);
			// A failed AudioRecord reports itself through its state instead of throwing.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				post(ReaderEvent.FAIL_TO_START, "Failed to initialise the microphone.");
				return;
			}
			// Recording starts before playCommand, which blocks while the tone is written, so the
			// reader's answer is not lost while the tone plays.
			record.startRecording();

			// The gain picks both the tone's form and the decoder's silence mode.
			boolean highGain = DeviceQuirks.getDeviceGain() > 0;
			playCommand(highGain);
			if (command == Command.ENABLE_SWIPE) {
				post(ReaderEvent.RECORDING_CARD, null);
			}

			ToneDecoder toneDecoder = new ToneDecoder(DeviceQuirks.getSilenceMode(highGain),
					DeviceQuirks.getAudioMode().baudRate, SAMPLE_RATE, null);
			SignalDecoder signalDecoder = new SignalDecoder(toneDecoder);
			// bufferSize is in bytes and each 16-bit sample takes two bytes, so this holds half as
			// many shorts.
			short[] samples = new short[bufferSize / 2];
			// The timeout is counted in samples: 30 s gives 30 × 44100 = 1,323,000 samples.
			long samplesLeft = (long) (timeoutSeconds * SAMPLE_RATE);
			boolean swipeDetected = false;
			while (!stopped) {
				if (samplesLeft <= 0) {
					// When the time runs out, a swipe read reports TIMEOUT and a KSN read reports
					// NO_KSN_DETECTED.
					post(command == Command.ENABLE_SWIPE ? ReaderEvent.TIMEOUT : ReaderEvent.NO_KSN_DETECTED, null);
					return;
				}
				int count = record.read(samples, 0, samples.length);
				// A negative count is an AudioRecord error code, not a length.
				if (count < 0) {
					post(ReaderEvent.INTERRUPTED, null);
					return;
				}
				samplesLeft -= count;
				// Bitwise NOT maps x to -x-1, which turns the waveform upside down so rising and
				// falling level changes swap.
				if (altPhase) {
					for (int i = 0; i < count; i++) {
						samples[i] = (short) ~samples[i];
					}
				}
				signalDecoder.addSamples(samples, count);

				// Posted at most once per run, as soon as data bits begin or a packet is complete,
				// whichever comes first.
				if (command == Command.ENABLE_SWIPE && !swipeDetected
						&& (toneDecoder.getState() == DecodeState.DATA || toneDecoder.isPacketReady())) {
					swipeDetected = true;
					post(ReaderEvent.CARD_SWIPE_DETECTED, null);
				}
				// The first packet ends the run. Stopping before any packet arrives posts nothing.
				if (toneDecoder.isPacketReady()) {
					decodeResult = decodePacket(toneDecoder.takePacket());
					boolean success = decodeResult == DecodeResult.DECODE_SUCCESS;
					if (command == Command.GET_KSN) {
						post(success ? ReaderEvent.DECODE_KSN_SUCCESS : ReaderEvent.DECODE_KSN_FAIL, null);
					} else {
						post(success ? ReaderEvent.DECODE_CARD_SUCCESS : ReaderEvent.DECODE_CARD_FAIL, null);
					}
					return;
				}
			}
		} catch (Exception e) {
			// Any exception ends the run as ERROR with the exception's message, which may be null.
			post(ReaderEvent.ERROR, e.getMessage());
		} finally {
			// Released on every path, including FAIL_TO_START and the early returns.
			if (record != null) {
				record.release();
			}
		}
	}

	/**
	 * Plays the command tone at the maximum volume (the stream maximum when none is set, halved for
	 * a low volume), then restores the music volume.
	 */
	private void playCommand(boolean highGain) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int previousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A maxVolume of -1 means the stream maximum. With 8 and low volume the tone plays at 4;
		// integer division takes 7 to 3.
		int level = maxVolume >= 0 ? maxVolume : am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, needLowVolume ? level / 2 : level, 0);

		byte[] tone = ToneEncoder.encodeCommand(command, highGain);
		// The buffer is exactly the tone's length. With stereo 8-bit output each frame takes two
		// bytes of the tone.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT, tone.length, AudioTrack.MODE_STREAM);
		try {
			// In stream mode, play comes before write, and write blocks until the whole tone is
			// queued.
			track.play();
			track.write(tone, 0, tone.length);
			track.stop();
		} finally {
			track.release();
			// The user's music volume is restored even if playback throws.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
		}
	}

	/**
	 * Checks a packet and reads its fields into ksn and decodeData.
	 */
	DecodeResult decodePacket(byte[] packet) {
		// A packet needs at least a type byte and a check byte.
		if (packet.length < 2) {
			return DecodeResult.DECODE_COMM_ERROR;
		}
		// The check covers the type byte as well. For {0x02, 1, 2, 0x10}, 0x02^1^2 = 0x01 does not
		// match 0x10, which is a CRC error.
		byte check = 0;
		for (int i = 0; i < packet.length - 1; i++) {
			check ^= packet[i];
		}
		if (check != packet[packet.length - 1]) {
			return DecodeResult.DECODE_CRC_ERROR;
		}
		// The byte sign-extends, so types above 0x7F become negative and fall through to UNKNOWN.
		int type = packet[0];
		if (type == PACKET_SWIPE_FAIL) {
			return DecodeResult.DECODE_SWIPE_FAIL;
		} else if (type != PACKET_KSN && type != PACKET_SWIPE) {
			return DecodeResult.DECODE_UNKNOWN_ERROR;
		}

		// The body excludes the type and check bytes, so a short field cannot run into the check
		// byte; reading past the end throws BufferUnderflowException.
		ByteBuffer body = ByteBuffer.wrap(packet, 1, packet.length - 2);
		try {
			byte[] ksnBytes = new byte[10];
			body.get(ksnBytes);
			if (type == PACKET_KSN) {
				// A KSN packet sets only ksn; any extra body bytes are ignored.
				ksn = toHex(ksnBytes);
				return DecodeResult.DECODE_SUCCESS;
			}
			HashMap<String, String> data = new HashMap<>();
			data.put("ksn", toHex(ksnBytes));
			// Masking reads the byte as unsigned, giving 0 to 255.
			data.put("track2Length", Integer.toString(body.get() & 0xFF));
			data.put("maskedPAN", new String(field(body), StandardCharsets.US_ASCII));
			data.put("cardholderName", new String(field(body), StandardCharsets.US_ASCII));
			data.put("encTracks", toHex(field(body)));
			// Assigned only after every field has parsed, so a truncated packet leaves decodeData
			// unchanged.
			decodeData = data;
			return DecodeResult.DECODE_SUCCESS;
		} catch (BufferUnderflowException e) {
			return DecodeResult.DECODE_COMM_ERROR;
		}
	}

	private static byte[] field(ByteBuffer body) {
		// The one-byte unsigned prefix limits a field to 255 bytes; a prefix of 0 gives an empty
		// field.
		byte[] field = new byte[body.get() & 0xFF];
		body.get(field);
		return field;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// A Byte formats unsigned here, so 0xE0 becomes "e0". The 10 KSN bytes give 20
			// lower-case characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private void post(ReaderEvent event, String message) {
		// Message what 2 carries the event ordinal in arg1; arg2 is always 0.
		handler.obtainMessage(2, event.ordinal(), 0, message).sendToTarget();
	}
}
