package net.galravan.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import net.galravan.reader.ReaderController.ReaderControllerState;
import net.galravan.reader.ReaderController.ReaderStateChangedListener;
import net.galravan.reader.ReaderThread.ReaderEvent;
import net.galravan.reader.ToneEncoder.Command;

import java.lang.ref.WeakReference;

// ---------------------------------------------------------------------------
// Reader session orchestrator
// ---------------------------------------------------------------------------

/**
 * Manages the reader's lifecycle.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li><b>Headset/mic lifecycle:</b> Listens for plug/unplug and "noisy" (media
 *       became noisy) broadcasts to stop audio work automatically.</li>
 *   <li><b>Worker thread control:</b> Starts and stops the {@link ReaderThread}
 *       which performs the decode.</li>
 *   <li><b>State machine:</b> Tracks {@link ReaderControllerState} and emits
 *       transitions through a {@link ReaderStateChangedListener}.</li>
 * </ul>
 *
 * <p><b>Threading model:</b> Worker events are delivered through a
 * {@link Handler} created with this session.</p>
 */
final class ReaderSession {
	// ---- Android / IO ---------------------------------------------------
	/** Handler for worker callbacks. */
	private ReaderHandler handler;
	/** Current finite state. */
	private ReaderControllerState state;
	/** Headset/audio route listener; {@code null} when not registered. */
	private HeadsetReceiver headsetReceiver;

	// ---- Worker ---------------------------------------------------------
	/** The running thread that performs decode. */
	private Thread workerThread;
	/** The decode worker. */
	private ReaderThread reader;

	// ---- Session configuration -----------------------------------------
	/** Timeout in seconds passed to the worker. */
	private double timeoutSeconds;
	/** Whether a maximum volume was set. */
	private boolean hasMaxVolume = false;
	/** Whether the low-volume flag was set. */
	private boolean hasNeedLowVolume = false;
	/** Maximum volume passed to the worker. */
	private int maxVolume = -1;
	/** Low-volume flag passed to the worker. */
	private boolean needLowVolume = false;
	/** Alternate phase flag passed to the worker. */
	private boolean forceAltPhase = false;

	// ---- UI / listener --------------------------------------------------
	/** App/UI callbacks for reader state changes. */
	private ReaderStateChangedListener listener;
	/** Android context (use application context to avoid leaks). */
	private Context context;

	// ---- Device presence / audio route --------------------------------
	/** Whether plug/unplug events are forwarded to the listener. */
	private boolean detectDeviceChange;
	/** Last known plugged state; used to accept host events only on transitions. */
	private boolean wasPlugged;
	/** True when audio route is “noisy” (e.g., Bluetooth disconnect). */
	private boolean audioBecomingNoisy;

	/**
	 * Creates a reader session bound to the given context and listener.
	 *
	 * @param ctx      Context (ideally application context). Null is not allowed.
	 * @param listener UI/SDK callbacks. Null is not allowed.
	 */
	public ReaderSession(Context ctx, ReaderStateChangedListener listener) {
		// The handler is created on the constructing thread, so worker events are delivered on
		// that thread's looper.
		this.handler = new ReaderHandler(this);
		this.state = ReaderControllerState.STATE_IDLE;
		this.context = ctx;
		this.listener = listener;
		this.detectDeviceChange = false;
		this.wasPlugged = false;
		this.audioBecomingNoisy = false;
		this.timeoutSeconds = 30;

		// Registering here means plug and noisy broadcasts are tracked even before any read is
		// started.
		registerHeadsetReceiver();

		// Probes whether the music stream volume can be changed, then restores it.
		// The result is unused.
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// This temporarily sets music volume to maximum and then restores it; the user may see or
		// feel the change.
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
		boolean volumeControllable = am.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_VIBRATE);
	}

	/**
	 * Starts a KSN retrieval session if the device is idle and a headset is present.
	 * Emits {@link ReaderStateChangedListener#onWaitingForDevice()} and then either
	 * {@link ReaderStateChangedListener#onNoDeviceDetected()} or begins recording.
	 */
	final void requestKsn() {
		// Calls made outside IDLE are ignored silently with no callback.
		if (state == ReaderControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}

			// notifyWaitingForDevice has just set WAITING_FOR_DEVICE, which is the state
			// startReader requires.
			startReader(Command.GET_KSN);
		}
	}

	/**
	 * Arms the reader to listen for a magstripe swipe if the device is idle and a
	 * headset is present. Emits {@link ReaderStateChangedListener#onWaitingForDevice()}
	 * then either {@link ReaderStateChangedListener#onNoDeviceDetected()} or begins recording.
	 */
	final void enableSwipe() {
		if (state == ReaderControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}

			startReader(Command.ENABLE_SWIPE);
		}
	}

	/**
	 * Stops any active recording/decoding and returns the session to IDLE.
	 * Safe to call multiple times.
	 */
	final void stop() {
		stopReader();
	}

	/**
	 * Returns the current finite state.
	 */
	final ReaderControllerState getState() {
		return state;
	}
	
	/**
	 * Queries the Android audio subsystem to determine if a headset is currently
	 * connected. Also respects {@link #audioBecomingNoisy}.
	 *
	 * @return {@code true} if a headset is present; {@code false} otherwise.
	 */
	final boolean isHeadsetConnected() {
		// A noisy route counts as disconnected until the next plug broadcast clears the flag.
		if (audioBecomingNoisy) return false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registering a null receiver only reads the last sticky headset intent; it returns null
		// when none has been broadcast yet.
		Intent headsetStatus = context.registerReceiver(null, filter);
		if (headsetStatus == null) return false;
		int state = headsetStatus.getExtras().getInt("state");
		int microphone = headsetStatus.getExtras().getInt("microphone");
		// Both a plug and a microphone are required; headphones without a mic count as absent.
		if (state == 1 && microphone == 1) return true;
		return false;
	}
	/**
	 * Returns whether plug/unplug events are forwarded to the listener.
	 */
	final boolean isDetectDeviceChange() {
		return detectDeviceChange;
	}
	/**
	 * Updates whether plug/unplug events are forwarded and refreshes {@link #wasPlugged} on a
	 * rising edge.
	 *
	 * @param detect new value
	 */
	final void setDetectDeviceChange(boolean detect) {
		if (detectDeviceChange != detect) {
			if (detect) {
				// On a rising edge the last-known state is re-read from the sticky intent, so a
				// headset already in place does not raise a plug event.
				wasPlugged = isHeadsetConnected();
			}
		}
		this.detectDeviceChange = detect;
	}
	/**
	 * Stops decoding and unregisters the headset/audio receiver.
	 */
	final void release() {
		if (headsetReceiver != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is ignored so release can be called more than once.
				context.unregisterReceiver(headsetReceiver);
			} catch (IllegalArgumentException ignored) {
			}
			headsetReceiver = null;
		}
		stopReader();
		System.gc();
	}
	/**
	 * Registers the headset/audio route receiver if not yet registered.
	 */
	private void registerHeadsetReceiver() {
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetReceiver();
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			receiverFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(headsetReceiver, receiverFilter);
		}
	}
	/**
	 * Sets a maximum volume that is passed to the worker on the next start.
	 *
	 * @param level maximum volume
	 */
	final void setMaxVolume(int level) {
		hasMaxVolume = true;
		maxVolume = level;
	}
	/**
	 * Sets a low-volume flag that is passed to the worker on the next start.
	 *
	 * @param flag whether a low volume is needed
	 */
	final void setNeedLowVolume(boolean flag) {
		hasNeedLowVolume = true;
		needLowVolume = flag;
	}

	final void setAltPhase(boolean alt) {
		forceAltPhase = alt;
	}

	/**
	 * Creates and launches a {@link ReaderThread} for the requested command if the
	 * session is currently in {@link ReaderControllerState#STATE_WAITING_FOR_DEVICE}.
	 *
	 * @param operation operation to perform (KSN or swipe)
	 * @return always an empty string
	 */
	private String startReader(Command operation) {
		// Any other state leaves the worker untouched and still returns "".
		if (state == ReaderControllerState.STATE_WAITING_FOR_DEVICE) {
			// The receiver may have been dropped by release, so it is registered again before
			// recording.
			registerHeadsetReceiver();

			reader = new ReaderThread(
				handler, 
				context, 
				operation, 
				timeoutSeconds, 
				forceAltPhase);

			if (reader == null) {
				notifyError("Failed to initialized.");
				return "";
			}

			// Custom values are applied only after their setter has been called; otherwise the
			// worker keeps its own defaults.
			if (hasMaxVolume) {
				reader.setMaxVolume(maxVolume);
			}
			if (hasNeedLowVolume) {
				reader.setNeedLowVolume(needLowVolume);
			}

			// The state is set before the thread starts so that stop or a worker event seen right
			// away finds RECORDING.
			state = ReaderControllerState.STATE_RECORDING;
			workerThread = new Thread(reader);
			workerThread.start();
		}
		return "";
	}
	/**
	 * Signals the worker to stop and waits for it to terminate, then sets
	 * state to {@link ReaderControllerState#STATE_IDLE}.
	 */
	private void stopReader() {
		if (reader != null) {
			reader.stopRecording();
		}
		try {
			if (workerThread != null && workerThread.isAlive()) {
				// Blocks the calling thread until the worker exits; called from the broadcast
				// receiver, this runs on the main thread.
				workerThread.join();
			}
		} catch (InterruptedException e) {
		}
		// The state becomes IDLE even when the join was interrupted and the worker may still be
		// running.
		state = ReaderControllerState.STATE_IDLE;
	}
	/**
	 * Updates state to WAITING_FOR_DEVICE and notifies the UI callback.
	 */
	private void notifyWaitingForDevice() {
		state = ReaderControllerState.STATE_WAITING_FOR_DEVICE;
		listener.onWaitingForDevice();
	}
	/**
	 * Updates state to IDLE and notifies the UI callback that no device is available.
	 */
	private void notifyNoDevice() {
		state = ReaderControllerState.STATE_IDLE;
		listener.onNoDeviceDetected();
	}
	/**
	 * Updates state to IDLE and notifies the UI callback with an error message.
	 */
	private void notifyError(String reason) {
		state = ReaderControllerState.STATE_IDLE;
		listener.onError(reason);
	}

	/**
	 * Message pump for worker lifecycle events and data. Uses a {@link WeakReference}
	 * to avoid leaking the controller if a stale message is delivered after release.
	 */
	static final class ReaderHandler extends Handler {
		private WeakReference<ReaderSession> owner;

		ReaderHandler(final ReaderSession owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public final void handleMessage(Message inputMessage) {
			final ReaderSession session = owner.get();
			if (session == null) return;
			// Events that arrive before any reader has been created are dropped.
			if (session.reader == null) return;

			if (inputMessage.what == 1) {
				// No action for this message.
			} else if (inputMessage.what == 2) {
				// arg1 must be a valid ReaderEvent ordinal; any other value throws
				// ArrayIndexOutOfBoundsException.
				ReaderEvent event = ReaderEvent.values()[inputMessage.arg1];
				switch (event) {
					case RECORDING_CARD: // Recording started; UI: show “swipe now”.
						session.listener.onWaitingForCardSwipe();
						break;
					case CARD_SWIPE_DETECTED:
						session.listener.onCardSwipeDetected();
						break;
					case DECODE_CARD_SUCCESS: { // Successful decode: publish parsed fields.
						session.state = ReaderControllerState.STATE_IDLE;
						session.listener.onDecodeCompleted(session.reader.getDecodeData());
						break;
					}
					case DECODE_CARD_FAIL: { // Decode failure: provide a reason.
						session.state = ReaderControllerState.STATE_IDLE;
						session.listener.onDecodeError(session.reader.getDecodeResult());
						break;
					}
					case INTERRUPTED:
						session.state = ReaderControllerState.STATE_IDLE;
						session.listener.onInterrupted();
						break;
					case TIMEOUT:
						session.state = ReaderControllerState.STATE_IDLE;
						session.listener.onTimeout();
						break;
					case DECODE_KSN_SUCCESS:
					case NO_KSN_DETECTED:  // Also reported as completed.
						session.state = ReaderControllerState.STATE_IDLE;
						// getKsn is called even for NO_KSN_DETECTED, so the listener may get an
						// empty or default KSN.
						session.listener.onGetKsnCompleted(session.reader.getKsn());
						break;
					case NO_DEVICES_DETECTED:
						session.notifyNoDevice();
						break;
					case FAIL_TO_START:
					case ERROR:
						// For these events obj must be a String or null, or the cast fails.
						session.notifyError((String)inputMessage.obj);
						break;
					case DECODE_KSN_FAIL:
						session.state = ReaderControllerState.STATE_IDLE;
						session.listener.onDecodeError(session.reader.getDecodeResult());
						break;
					default:
						break;
				}
			}
			super.handleMessage(inputMessage);
		}
	}
	/**
	 * Receives plug/unplug and audio-route-noisy broadcasts to gate recording.
	 * When the route becomes noisy (e.g., Bluetooth disconnect), decoding is stopped.
	 */
	private final class HeadsetReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				audioBecomingNoisy = true;
				// Stops without firing a listener callback; the plug branch below does not run for
				// this action.
				stopReader();
			}

			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// Any plug broadcast, including an unplug, clears the noisy flag.
				audioBecomingNoisy = false;
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				boolean plugged = false;
				if (state == 1 && microphone == 1) {
					plugged = true;
				}
				// Acts only on changes; repeated broadcasts of the same state, such as the sticky
				// replay on registration, are ignored.
				if (plugged == wasPlugged) return;
				wasPlugged = plugged;

				if (plugged) {
					if (detectDeviceChange) {
						listener.onDevicePlugged();
					}
				} else {
					if (detectDeviceChange) {
						listener.onDeviceUnplugged();
					}
					// Unplugging always stops the reader, even when plug events are not being
					// forwarded.
					stopReader();
				}
			}
		}
	}
}
