package com.elvevo.core.common.enums;

/**
 * Messages a plug-in shows to the user through the terminal.
 */
public enum CoreMessage {
    DEVICE_INITIALISING,
    DEVICE_NOT_CONNECTED,
    CARD_SWIPE,
    CARD_SWIPE_DETECTED,
    /**
     * Precedes each retry of a bad swipe; by default it is sent twice.
     */
    SWIPE_AGAIN_PLEASE,
}
