package net.galravan.reader;

import java.io.ByteArrayOutputStream;

/**
 * Generates the square-wave command tones sent to the reader.
 *
 * <p>Waveform structure:
 * <ul>
 *   <li>Alternating sample pairs, switching every half carrier period.</li>
 *   <li>IN_PHASE vs ANTI_PHASE sample pairs.</li>
 * </ul>
 */
final class ToneEncoder {
	enum Command {
		/**
		 * Both commands carry the same code, and the constructor drops it; encodeCommand tells
		 * them apart only by the enum constant.
		 */
		GET_KSN (0x90), ENABLE_SWIPE (0x90);
		Command(final int value) { }
	}
	enum Phase {
		IN_PHASE, ANTI_PHASE
	}

	// Build PCM for a command. The leader length depends on ReaderConfig.longLeader;
	// for a swipe, highGain selects the carrier value.
	static byte[] encodeCommand(Command command, boolean highGain) {
		if (command == Command.ENABLE_SWIPE) {
			// With longLeader, 0.6 s gives 26460 samples; 0.2 s gives 8820. Each sample writes two
			// bytes.
			return generateInPhaseTone(ReaderConfig.longLeader ? 0.6 : 0.2, highGain ? 9.0 : 5.0);
		} else if (command == Command.GET_KSN) {
			return generateInPhaseTone(ReaderConfig.longLeader ? 0.6 : 0.2, 0.5);
		} else {
			return new byte[0];
		}
	}

	// Unsigned 8-bit sample pairs for each half of the carrier period
	private static boolean isDevice = false;
	private static final char[] leftSide = { 0, 0 };
	private static final char[] rightSide = { 0xFF, 0xFF };
	/**
	 * The anti-phase pairs put the two bytes of each sample in opposite states.
	 */
	private static final char[] leftSideInversePhase = { 0, 0xFF };
	private static final char[] rightSideInversePhase = { 0xFF, 0 };

	private static byte[] generateInPhaseTone(double duration, double carrierHz) {
		return generateTone(duration, Phase.IN_PHASE, carrierHz);
	}
	/**
	 * Generates an alternating square tone.
	 * 
	 * @param duration length in seconds
	 * @param audioPhase phase of the sample pairs
	 * @param carrierFreq carrier value
	 * @return PCM bytes, or an empty array on failure
	 */
	private static byte[] generateTone(double duration, Phase audioPhase, double carrierFreq) {    	
		byte[] dataBuffer;
        byte[] invertBuffer;
        int numSamples;
        double period;
        
    	// Zero or negative durations give an empty array, the same result as a failure.
    	if (duration <= 0) return new byte[0];
        ByteArrayOutputStream updatedAudioBytes = new ByteArrayOutputStream();
         
        // Convert data
        try {
        	// Check for which phase we're using
            if(audioPhase == Phase.IN_PHASE) {
                dataBuffer = new byte[2];
                dataBuffer[0] = (byte)leftSide[0];
                dataBuffer[1] = (byte)leftSide[1];
                
                invertBuffer = new byte[2];
                invertBuffer[0] = (byte)rightSide[0];
                invertBuffer[1] = (byte)rightSide[1];
                    
            } else {
                dataBuffer = new byte[2];
                dataBuffer[0] = (byte)leftSideInversePhase[0];
                dataBuffer[1] = (byte)leftSideInversePhase[1];
                    
                invertBuffer = new byte[2];
                invertBuffer[0] = (byte)rightSideInversePhase[0];
                invertBuffer[1] = (byte)rightSideInversePhase[1];
            }
            
            // Calculate number of samples needed
        	numSamples = (int)(duration * 44100.0);
            // Calculate half period in samples
            period = 22.05 / carrierFreq;
            
            // Generate the tone
            for(int i=0; i<numSamples; i++) {
            	// Rounding i/period puts each switch at the nearest sample, so half-periods
            	// alternate between whole-sample lengths around the fractional period.
            	int periodIdx = (int)Math.round(i/period);
            	if( 0 == (periodIdx % 2)) {
                	updatedAudioBytes.write(dataBuffer);
                } else {
                	updatedAudioBytes.write(invertBuffer);
                }
            }
        } catch(Exception ex) {
        	return new byte[0]; 
        }
            
        return updatedAudioBytes.toByteArray();
    }
}
