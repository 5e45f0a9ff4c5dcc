/*
 * Packs decoded bits, most significant first, into one of two 2048-byte buffers and reports whole
 * packets. The caller moves the decoder through IDLE, PREAMBLE and DATA with setState, feeds bits
 * to appendBit, polls isPacketReady, and then calls takePacket. In SILENCE mode a packet ends on
 * the DATA to IDLE transition. In LENGTH mode the first byte gives the length, and the packet ends
 * once enough bytes have been written. At completion the buffers swap: the filled one becomes
 * completeBuffer and writing continues in the other. The decoder also exposes timing windows
 * derived from samplesPerBit.
 */
package net.galravan.reader;

import net.galravan.reader.SignalDecoder.SegmentType;

final class ToneDecoder {

        /**
         * IDLE means no packet is being written. Entering PREAMBLE starts a new packet from byte
         * 0, and entering DATA clears lastByte.
         */
        enum DecodeState {
            IDLE,
            PREAMBLE,
            DATA
        }

        private DecodeState state = DecodeState.IDLE;
        private SegmentType segmentType;
        private double samplesPerBit;
        private boolean packetReady = false;
        /**
         * Two alternating buffers. Whichever one is not activeBuffer holds the completed packet
         * until takePacket copies it.
         */
        private byte[] bufferA = new byte[2048];
        private byte[] bufferB = new byte[2048];


    private byte[] activeBuffer = bufferA;
        private byte[] completeBuffer = null;
        private int byteIndex = 0;          //current write position in activeBuffer
        private int packetLength = 0;       //how much data was written to complete buffer
        /**
         * Added to expectedLength to find the LENGTH-mode end position. Only setState, reset and
         * appendBit set it, and always to 0.
         */
        private int preambleCount = 0;
        private int expectedLength = 0;

        /**
         * Selects the next bit to write within the current byte. It runs from 0x80 down to 0x01
         * and reaches 0 once a byte is full.
         */
        private byte bitMask = (byte)0x80;

        final DecodeState getState() {
            return state;
        }

        final SegmentType getSegmentType() {
            return segmentType;
        }

        final double getSamplesPerBit() {
            return samplesPerBit;
        }

        final boolean isPacketReady() {
            return packetReady;
        }

        private int sampleRate;
        /**
         * Only their null check and array length matter here; LENGTH mode does its length checks
         * only when this array is non-null.
         */
        private ReaderUtils[] detectors;
        private int baudRate;

        final int getBaudRate() {
            return baudRate;
        }

        /**
         * While byte 1 is being written, this holds the completed byte 0. It is 0 while byte 0 is
         * being written, and takePacket or entering DATA clears it.
         */
        private byte lastByte;
        private boolean hasLastByte;

        final byte getLastByte() {
            return lastByte;
        }

        final boolean hasLastByte() {
            return hasLastByte;
        }

        final double getQuarterBitWindow() { return quarterBitWindow; }
        final double getFortyPercentWindow() { return fortyPercentWindow; }
        final double getSixtyPercentWindow() { return sixtyPercentWindow; }
        final double getThreeQuarterWindow() { return threeQuarterWindow; }
        final double getOnePointTwoFiveWindow() { return onePointTwoFiveWindow; }
        final double getOnePointSevenFiveWindow() { return onePointSevenFiveWindow; }
        final double getTwoPointTwoFiveWindow() { return twoPointTwoFiveWindow; }
        final double getSixBitWindow() { return sixBitWindow; }

        /**
         * Each window is a fixed multiple of samplesPerBit. For example, at 36.75 samples per bit
         * the quarter window is 9.1875 and the six-bit window is 220.5.
         */
        private double quarterBitWindow;
        private double fortyPercentWindow;
        private double sixtyPercentWindow;
        private double threeQuarterWindow;
        private double onePointTwoFiveWindow;
        private double onePointSevenFiveWindow;
        private double twoPointTwoFiveWindow;
        private double sixBitWindow;

        /**
         * Any sampleRate other than 16000 is treated as 44100. For example, baud 1200 gives 36.75
         * samples per bit at 44100 and about 13.33 at 16000. A baudRate of 0 gives an infinite
         * samplesPerBit, because the division is done in double.
         */
        public ToneDecoder(final SegmentType type, int baudRate, int sampleRate, ReaderUtils[] detectors) {
            this.detectors = detectors;

            this.segmentType = type;

            //44100 Hz unless 16000 Hz is requested
            this.sampleRate = 44100;

            this.baudRate = baudRate;

            samplesPerBit = (double) this.sampleRate / this.baudRate;

            computeWindows();

            // The windows are computed for 44100 first, then recomputed only when 16000 is
            // requested.
            if(sampleRate == 16000) {
                this.sampleRate = sampleRate;

                samplesPerBit = (double) this.sampleRate / this.baudRate;

                computeWindows();
            }

            // reset replaces the buffers created by the field initialisers, so each new decoder
            // starts from fresh zeroed buffers.
            reset();
        }

        /**
         * Allocates new buffers instead of clearing the old ones, so an array returned earlier by
         * takePacket is never touched.
         */
        final void reset() {
            state = DecodeState.IDLE;
            bufferA = new byte[2048];
            bufferB = new byte[2048];

            activeBuffer = bufferA;
            completeBuffer = null;
            byteIndex = 0;
            packetLength = 0;
            bitMask = (byte)0x80;
            packetReady = false;
            preambleCount = 0;
            expectedLength = 0;

            lastByte = 0;
            hasLastByte = false;
        }

        final void appendBit(byte bitToAppend) {
            // A value other than 0 or 1 leaves the bit as it was, but it still uses up a bit
            // position.
            if(bitToAppend == 0) {
                activeBuffer[byteIndex] &= ~(bitMask);
            }
            else if(bitToAppend == 1) {
                activeBuffer[byteIndex] |= (bitMask);
            }

            // Without the mask, 0x80 would shift to 0xC0 through sign extension. With it, the
            // sequence is 0x80, 0x40 and so on down to 0x01, then 0.
            bitMask = (byte)((bitMask >> 1) & 0x7f);        //mask out the sign bit carried in by the shift

            // This runs after the bit is written but before byteIndex can advance. So lastByte
            // follows byte 0 only while byte 1 is being filled.
            if(byteIndex < 2) {
                if(byteIndex == 0) {
                    lastByte = 0;
                    hasLastByte = false;
                }
                else if(byteIndex == 1) {
                    lastByte = activeBuffer[0];
                    hasLastByte = true;
                }
            }

            if(bitMask == 0) {  //all eight bits of the current byte are written
                bitMask = (byte)0x80;

                // The index stops at 2047, so data beyond that keeps overwriting the last byte.
                if(byteIndex < 2047)
                    ++byteIndex;

                //in LENGTH mode, check the first byte and finish the packet once the expected length is reached
                if(segmentType != SegmentType.SILENCE) {
                    if(segmentType == SegmentType.LENGTH && detectors != null) {
                        // The first byte is read unsigned, so 0xFF gives a length of 255 rather
                        // than -1.
                        int lengthByte = activeBuffer[0] & 0xFF;

                        //as soon as we get the first byte, we check whether it is a valid length

                        if(byteIndex == 1) {
                            boolean validLength = false;
                            for(int index = 0; index < detectors.length; ++index) {
                                // Any nonzero length byte passes and gives the packet length; the
                                // test does not depend on index. An empty detectors array never passes.
                                if(lengthByte != 0) {
                                    expectedLength = lengthByte;
                                    validLength = true;
                                    break;
                                }
                            }

                            if(!validLength)
                                setState(DecodeState.IDLE);
                            return;
                        }
                        else if(byteIndex == 4) {
                            // A zero first byte would already have sent the decoder to IDLE at
                            // byte 1. Here a zero clears preambleCount instead.
                            for(int index = 0; index < detectors.length; ++index) {
                                if(lengthByte == 0) {
                                    preambleCount = 0;

                                    return;
                                }
                            }
                        }
                        else if(byteIndex > 4 && byteIndex >= (expectedLength + preambleCount)) {
                            // Example: a first byte of 16 ends the packet once byteIndex reaches
                            // 16, and packetLength is 16. A length below 5 still waits for
                            // byteIndex 5, but packetLength stays at the length value.
                            setState(DecodeState.IDLE);

                            // If the previous packet has not been taken, no swap happens. The new
                            // bytes are dropped, and setState has already rewound byteIndex to 0.
                            if (!packetReady) {
                                if (activeBuffer == bufferA) {
                                    activeBuffer = bufferB;
                                    completeBuffer = bufferA;
                                } else {
                                    activeBuffer = bufferA;
                                    completeBuffer = bufferB;
                                }

                                packetReady = true;
                                byteIndex = 0;
                                bitMask = (byte) 0x80;
                                packetLength = expectedLength + preambleCount;
                            }
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Calling it with the current state changes nothing, so the resets below happen only on a
         * real transition.
         */
        final void setState(DecodeState state) {
            DecodeState oldState = this.state;

            if(state != this.state) {
                this.state = state;

                if (this.state == DecodeState.IDLE) {
                    if(segmentType == SegmentType.SILENCE) {
                        //a packet is only complete when coming from the DATA state
                        if (oldState == DecodeState.DATA) {
                            // Only a DATA to IDLE move ends a packet. PREAMBLE to IDLE discards
                            // whatever was written.
                            if (!packetReady) {
                                //make the active buffer the complete packet buffer and
                                //continue writing into the other one
                                if (activeBuffer == bufferA) {
                                    activeBuffer = bufferB;
                                    completeBuffer = bufferA;
                                } else {
                                    activeBuffer = bufferA;
                                    completeBuffer = bufferB;
                                }

                                packetReady = true;
                                // Only whole bytes count. For example, 13 full bytes plus 3 extra
                                // bits gives a packetLength of 13, and the 3 bits are lost.
                                packetLength = byteIndex;
                                byteIndex = 0;
                                bitMask = (byte) 0x80;
                            }
                        }
                    }
                    else if(segmentType == SegmentType.LENGTH) {

                    }

                    // Any move into IDLE rewinds the write position, so the next packet starts at
                    // byte 0 of activeBuffer.
                    byteIndex = 0;
                    bitMask = (byte) 0x80;
                } else if (this.state == DecodeState.PREAMBLE) {
                    // Entering PREAMBLE clears packetReady, so a completed packet not yet taken
                    // can no longer be reported.
                    packetReady = false;
                    preambleCount = 0;
                    expectedLength = 0;
                    byteIndex = 0;
                    bitMask = (byte) 0x80;
                } else if (this.state == DecodeState.DATA) {
                    lastByte = 0;
                    hasLastByte = false;
                }
            }

            if(oldState == DecodeState.IDLE && this.state == DecodeState.PREAMBLE) {
                // IDLE -> PREAMBLE
            }
            else if(oldState == DecodeState.PREAMBLE && this.state == DecodeState.DATA) {
                // PREAMBLE -> DATA
            }
            else if(oldState == DecodeState.DATA && this.state == DecodeState.IDLE) {
                // DATA -> IDLE
            }
            else if(oldState == DecodeState.PREAMBLE) {
                // PREAMBLE -> IDLE
            }
        }

        /**
         * Call only after isPacketReady returns true. After reset, completeBuffer is null and
         * packetLength is 0.
         */
        final byte[] takePacket() {
            byte[] packet = new byte[packetLength];

            System.arraycopy(completeBuffer, 0, packet, 0, packetLength);

            // Clearing packetReady allows the next completed packet to swap buffers again.
            packetReady = false;
            hasLastByte = false;
            lastByte = 0;

            return packet;
        }

        /**
         * Must run after samplesPerBit is set; the constructor calls it again when it changes the
         * rate.
         */
        private void computeWindows() {
            quarterBitWindow = samplesPerBit * .25;
            fortyPercentWindow = samplesPerBit * .4;
            sixtyPercentWindow = samplesPerBit * .6;
            threeQuarterWindow = samplesPerBit * .75;
            onePointTwoFiveWindow = samplesPerBit * 1.25;
            onePointSevenFiveWindow = samplesPerBit * 1.75;
            twoPointTwoFiveWindow = samplesPerBit * 2.25;
            sixBitWindow = samplesPerBit * 6.0;
        }
    }
