package net.galravan.reader;

import net.galravan.reader.ToneDecoder.DecodeState;

/**
 * Turns the reader's recorded F2F answer into ToneDecoder bits and states.
 *
 * <p>Each bit cell starts with a level change, and a 1 changes the level again mid-cell. The gap
 * between two level changes is measured in samples against ToneDecoder's windows: a half bit lies
 * between a quarter and three quarters of a bit, a whole bit between three quarters and 1.25.</p>
 */
final class SignalDecoder {
	/** How ToneDecoder tells that a packet is complete. */
	enum SegmentType {
		/**
		 * In LENGTH mode the first byte gives the packet's total length, as ReaderControllerTest
		 * shows with 6 bytes.
		 */
		SILENCE, LENGTH
	}

	/** Hysteresis: a level counts as changed only past this amplitude of the other sign. */
	private static final int THRESHOLD = 2000;
	/** Zero bits the preamble needs before the start bit. */
	private static final int MIN_PREAMBLE_ZEROS = 8;

	private final ToneDecoder toneDecoder;
	/**
	 * Starts low, so the first counted edge is a rise above +2000.
	 */
	private boolean high = false;
	/** Samples since the last level change. */
	private int gap = 0;
	/** Zero bits counted in the current preamble. */
	private int zeros = 0;
	/** Whether one half bit was seen and waits for its second half. */
	private boolean halfBit = false;

	SignalDecoder(ToneDecoder toneDecoder) {
		this.toneDecoder = toneDecoder;
	}

	/**
	 * Feeds the first count samples. No level change for six bits outside IDLE sets IDLE, which
	 * completes a packet in ToneDecoder.
	 */
	final void addSamples(short[] samples, int count) {
		for (int i = 0; i < count; i++) {
			// The count includes the sample on which the level changes.
			gap++;
			// Samples between -2000 and 2000 never change the level, so noise around zero adds no
			// edges.
			if (high ? samples[i] < -THRESHOLD : samples[i] > THRESHOLD) {
				high = !high;
				onEdge(gap);
				gap = 0;
			} else if (gap > toneDecoder.getSixBitWindow() && toneDecoder.getState() != DecodeState.IDLE) {
				toneDecoder.setState(DecodeState.IDLE);
			}
		}
	}

	private void onEdge(int samples) {
		// A half bit falls in [quarter, three quarters) and a whole bit in [three quarters, 1.25].
		// At 2400 baud these are about 4.6 to 13.8 and 13.8 to 23 samples. A gap in neither window
		// is neither.
		boolean half = samples >= toneDecoder.getQuarterBitWindow() && samples < toneDecoder.getThreeQuarterWindow();
		boolean whole = samples >= toneDecoder.getThreeQuarterWindow() && samples <= toneDecoder.getOnePointTwoFiveWindow();
		switch (toneDecoder.getState()) {
			case IDLE:
				// That first whole bit counts as the first preamble zero; shorter gaps leave the
				// decoder IDLE.
				if (whole) {
					toneDecoder.setState(DecodeState.PREAMBLE);
					zeros = 1;
					halfBit = false;
				}
				break;
			case PREAMBLE:
				// A whole bit right after a lone half would break the cell, so it is ruled out
				// here.
				if (whole && !halfBit) {
					zeros++;
				} else if (half && !halfBit) {
					halfBit = true;
				} else if (half && zeros >= MIN_PREAMBLE_ZEROS) {
					// The start bit, a 1, ends the preamble.
					halfBit = false;
					toneDecoder.setState(DecodeState.DATA);
				} else {
					toneDecoder.setState(DecodeState.IDLE);
				}
				break;
			case DATA:
				if (whole && !halfBit) {
					toneDecoder.appendBit((byte) 0);
				} else if (half && !halfBit) {
					halfBit = true;
				} else if (half) {
					halfBit = false;
					toneDecoder.appendBit((byte) 1);
				} else {
					// A whole bit after a lone half, or a gap outside both windows, ends the data
					// just as silence would.
					toneDecoder.setState(DecodeState.IDLE);
				}
				break;
		}
	}
}
