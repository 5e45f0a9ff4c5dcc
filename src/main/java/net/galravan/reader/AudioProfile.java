package net.galravan.reader;

/**
 * Audio profiles of the reader's answer.
 */
final class AudioProfile {
	/**
	 * The kind DeviceQuirks.getAudioMode gives for the model; each answers at its own baud rate.
	 */
	enum ProfileKind {
		/**
		 * At 44100 Hz a bit lasts about 18.4 samples at 2400 baud and 22.05 samples at 2000 baud.
		 */
		NORMAL (2400), DiffNew2K (2000);
		final int baudRate;
		ProfileKind(final int baudRate) { this.baudRate = baudRate; }
	}
}
