package com.elvevo.core.common.enums;

/**
 * Errors a plug-in reports to the terminal; each ends the sale or the connection attempt.
 */
public enum CoreDeviceError {
    /**
     * Sent when a plugged headset never answers the KSN request.
     */
    WRONG_DEVICE,
    /**
     * Sent once the bad-swipe retries are used up.
     */
    SWIPE_FAILED,
    TRANSACTION_CANCELLED,
    TRANSACTION_ERROR,
    INTERRUPTED,
    TIMEOUT,
}
