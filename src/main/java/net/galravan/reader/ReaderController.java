package net.galravan.reader;

import android.content.Context;

import java.util.HashMap;

/**
 * Facade over ReaderSession. Most calls check the session state and throw IllegalStateException
 * when it does not allow the call.
 */
public class ReaderController {

    private ReaderSession driver;

    /**
     * Callbacks from the reader session, passed to ReaderSession at construction.
     */
    public interface ReaderStateChangedListener {

        /***************************************
         * 插入设备
         * Device plugged
         ***************************************/
        void onDevicePlugged();

        /***************************************
         * 移除设备
         * Device Unplugged
         ***************************************/
        void onDeviceUnplugged();


        /**
         * Result of getReaderKsn. The value may be null or empty when the read fails.
         */
        void onGetKsnCompleted(String ksn);

        /***************************************
         * A swipe has been detected
         ***************************************/
        void onCardSwipeDetected();

        /***************************************
         * Decode is completed.
         ***************************************/
        void onDecodeCompleted(HashMap<String, String> decodeDataDecoded);

        /***************************************
         * Decode error
         ***************************************/
        void onDecodeError(DecodeResult decodeResult);

        /***************************************
         * No device detected
         ***************************************/
        void onNoDeviceDetected();

        /***************************************
         * Waiting for a device
         ***************************************/
        void onWaitingForDevice();

        /***************************************
         * Waiting for user to Swipe
         ***************************************/
        void onWaitingForCardSwipe();

        /***************************************
         * Timeout
         ***************************************/
        void onTimeout();

        /***************************************
         * Interrupted
         ***************************************/
        void onInterrupted();

        /***************************************
         * Error occurred,message is error message
         ***************************************/
        void onError(String message);
    }

    /***************************************
     * Decode result
     ***************************************/
    public enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_UNKNOWN_ERROR,
    }

    /**
     * Only STATE_IDLE allows getReaderKsn and startReader, and only a non-IDLE state allows
     * stopReader.
     */
    public enum ReaderControllerState {
        STATE_IDLE, //can call start
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING,
        STATE_DECODING,
    }

    /***************************************
     * Constructor
     *
     * @param context  Application context
     * @param listener receives the reader state callbacks
     ***************************************/
    public ReaderController(Context context, ReaderStateChangedListener listener) {
        driver = new ReaderSession(context, listener);
    }


    /***************************************
     * Request the reader KSN; the result arrives in onGetKsnCompleted.
     * Throws IllegalStateException if the reader is not IDLE.
     ***************************************/
    public void getReaderKsn() {
        // 如果 如果不是STATE_IDLE状态
        if (driver.getState() != ReaderControllerState.STATE_IDLE) {
            throw new IllegalStateException("readerController is not in IDLE state");
        }

        //得到读卡器Ksn值
        driver.requestKsn();
    }


    /***************************************
     * Start Recording and Decoding
     ***************************************/
    public void startReader() {

        if (driver.getState() != ReaderControllerState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not in IDLE state");
        }

        driver.enableSwipe();
    }


    /***************************************
     * Stop Recording
     ***************************************/
    public void stopReader() {

        // Callers must check the state first, because stopping an idle reader throws.
        if (driver.getState() == ReaderControllerState.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not running, still in IDLE state");
        }

        driver.stop();
    }

    /***************************************
     * Delete Reader
     ***************************************/
    public void deleteReader() {
        // After release the controller should not be used again. Rambler drops its reference for
        // this reason.
        driver.release();
    }

    /***************************************
     * Get the current Reader State
     ***************************************/
    public ReaderControllerState getReaderState() {
        return driver.getState();
    }

    /***************************************
     * 判断设备是否可用
     * whether the device is present
     ***************************************/
    public boolean isDevicePresent() {
        return driver.isHeadsetConnected();
    }

    /***************************************
     * Get current value for Detect Device Change
     ***************************************/
    public boolean detectDeviceChange() {
        // This returns the same session flag that setDetectDeviceChange writes.
        return driver.isDetectDeviceChange();
    }

    /***************************************
     * Enable or disable detection of device changes.
     *
     * @param detectDeviceChange true to detect device changes
     ***************************************/
    public void setDetectDeviceChange(boolean detectDeviceChange) {
        driver.setDetectDeviceChange(detectDeviceChange);
    }

    /***************************************
     * Get the reader API version
     ***************************************/
    public String getReaderAPIVersion() {
        // A fixed value. It is not queried from the device.
        return "3.0.4";
    }


    /***************************************
     * Set maximum volume
     * @param level volume level passed to the reader session
     ***************************************/
    public void setMaxVolume(int level) {
        driver.setMaxVolume(level);
    }

    /***************************************
     *  Set whether a low volume is needed
     *  @param needLowVolume flag passed to the reader session
     ***************************************/
    public void setNeedLowVolume(boolean needLowVolume) {
        driver.setNeedLowVolume(needLowVolume);
    }

    /********************************************
     Set the isTaxiPass flag
     @param isTaxiPass flag passed to the reader session
     *********************************************/
    public void setIsTaxiPass(boolean isTaxiPass) {
        driver.setAltPhase(isTaxiPass);
    }
}
