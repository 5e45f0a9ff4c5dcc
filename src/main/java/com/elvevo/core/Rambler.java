/*
 * Drives an audio-jack swipe reader through ReaderController and relays its events to a
 * TerminalConnector. init posts creation of the controller to the main looper and asks for the
 * reader KSN. A non-empty KSN announces the device as connected; empty replies are retried. A sale
 * runs in this order: onRequestCard starts the reader, onDecodeCompleted fills the sale and asks
 * for a signature, onSignatureCompleted sends the sale online, and onSaleRetrieved finishes it.
 * Failed swipes restart the reader up to a limit. The fields inTxn, coreSale and the two attempt
 * counters are shared by the plugin methods and the nested listener, so both sides must keep them
 * consistent.
 */
package com.elvevo.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;

import net.galravan.reader.ReaderController;

class Rambler extends AndroidPlugin {

    private static final String LOG_TAG_RAMBLER = "Rambler";
    /**
     * Null until the runnable posted by init has run, and again after stop. stop, deviceInfo,
     * cancelTransaction and the delayed restart test it for null. onRequestCard does not, so a
     * sale can only begin after init's runnable has executed.
     */
    private ReaderController ramblerController;
    /**
     * Counts consecutive empty KSN replies. It is set back to 0 by init, by a successful reply,
     * and after WRONG_DEVICE is reported.
     */
    private int attempts = 0;
    /**
     * Set by onRequestCard and cleared when a sale is cancelled, finished or fails.
     * cancelTransaction and the delayed reader restart act only while it is true.
     */
    private boolean inTxn = false;
    private TerminalConnector terminal;
    private CoreSale coreSale;
    /**
     * The last non-empty KSN from the reader. It is cleared on unplug, and deviceInfo reports
     * nothing while it is null.
     */
    private String ksn;

    /**
     * Failed swipes within the current sale. onRequestCard resets it to 0, and countSwipeAttempts
     * compares it against the retry limit.
     */
    private int swipeAttempts;


    public Rambler(Context androidContext) {
        super(androidContext);
    }


    @Override
    public void stop() {
        // Detection is switched off before the reader is released and the reference is dropped.
        // Any later null check on ramblerController then treats the reader as gone.
        if (ramblerController != null) {
            ramblerController.setDetectDeviceChange(false);
            ramblerController.deleteReader();
            ramblerController = null;
        }

        // The disconnect messages below are sent whether or not a controller existed.
        inTxn = false;
        this.terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
        this.terminal.sendDeviceDisconnected(DeviceEnum.RAMBLER);
    }

    @Override
    public ArrayList<String> deviceInfo() {
        // Both a live controller and a known KSN are needed. For example, after onDeviceUnplugged
        // clears ksn, this returns null even though the controller still exists.
        if (ramblerController != null && ksn != null) {
            ArrayList<String> info = new ArrayList<>();
            info.add("API Version: " + ramblerController.getReaderAPIVersion());
            info.add("Ksn: " + this.ksn);
            return info;
        } else {
            return null;
        }
    }

    @Override
    public void init(final TerminalConnector terminal) {
        // The fields are set synchronously, but the controller itself is only built later, when
        // the posted runnable runs on the main thread.
        this.deviceType = DeviceEnum.RAMBLER;
        this.attempts = 0;
        this.terminal = terminal;
        this.terminal.setPluginCallBack(this);
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            public void run() {
                terminal.log(LOG_TAG_RAMBLER + "  Initialising controller Rambler ");
                // ramblerListener is a field initialiser, so it already exists when it is handed
                // to the controller here.
                ramblerController = new ReaderController(context, ramblerListener);
                ramblerController.setDetectDeviceChange(true);
                if (ramblerController.isDevicePresent()) {
                    terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
                    // getReaderKsn throws IllegalStateException unless the reader is IDLE. Its
                    // answer arrives in onGetKsnCompleted, which sends the connected event.
                    ramblerController.getReaderKsn();

                } else {
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                }
            }
        };

        handler.post(runnable);
    }

    @Override
    public void cancelTransaction() {
        if (ramblerController != null && inTxn) {
            // stopReader throws IllegalStateException in IDLE, so it is called only while the
            // reader is recording or decoding.
            if (ramblerController.getReaderState() != ReaderController.ReaderControllerState.STATE_IDLE) {
                ramblerController.stopReader();
            }
            coreSale = null;
            inTxn = false;

            // The cancellation error is posted to the main looper, so the terminal receives it
            // after coreSale and inTxn have already been cleared.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                public void run() {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    terminal.log(LOG_TAG_RAMBLER + " Transaction cancelled rambler ");
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onRequestCard(CoreSale coreSale, HashMap<String, Object> extraData) {
        terminal.log(LOG_TAG_RAMBLER + " onRequestCard");
        // Each new sale starts with a fresh swipe-retry budget.
        swipeAttempts = 0;
        this.coreSale = coreSale;
        this.coreSale.setDeviceType("RAMBLER");
        inTxn = true;
        //after this complete the signature path and go to online response
        if (ramblerController.getReaderState() == ReaderController.ReaderControllerState.STATE_IDLE) {
            // startReader throws unless the reader is IDLE, so the reader is started only from
            // that state. A reader in any other state is left running as it is.
            terminal.log(LOG_TAG_RAMBLER + " Reader started.");
            ramblerController.startReader();
        }
    }

    @Override
    public void onSignatureCompleted(CoreSignature sigData) {
        terminal.log(LOG_TAG_RAMBLER + " onSignatureCompleted");
        // coreSale must still be the sale that onDecodeCompleted passed to sendSignatureRequired.
        // A cancel in between leaves it null.
        this.coreSale.setSignature(sigData);
        this.terminal.sendSaleOnline(this.coreSale);

    }

    @Override
    public void onReversalCompleted(CoreResponse coreResponse) {
        //Not used with Rambler
    }

    @Override
    public void onSelectApplicationCompleted(int selectedIndex) {
        terminal.log(LOG_TAG_RAMBLER + " onSelectApplicationCompleted");
        //Not required, do nothing
    }

    @Override
    public void onSaleRetrieved(CoreSaleResponse paymentResponse) {
        //Once you have the sale response, pass it on to the terminal.
        terminal.log(LOG_TAG_RAMBLER + " onSaleRetrieved");
        // Ends the sale: once inTxn is false, cancelTransaction and delayed restarts no longer act
        // on it.
        this.terminal.sendTransactionFinished(paymentResponse);
        this.inTxn = false;
        this.coreSale = null;

    }

    @Override
    public void onSelectedBluetoothCompleted(int selectedIndex) {
        terminal.log(LOG_TAG_RAMBLER + " onSelectedBluetoothCompleted");
        //intentionally do nothing
    }

    @Override
    public void startAutoConfig() {
        terminal.log(LOG_TAG_RAMBLER + " startAutoConfig");
    }

    @Override
    public void onErrorPerm() {
        terminal.log(LOG_TAG_RAMBLER + " onErrorPerm");
        // cancelTransaction does nothing unless a controller exists and a sale is running.
        this.cancelTransaction();
    }

    private void sendDeviceConnected() {
        HashMap<String, Object> deviceInfo = new HashMap<>();
        // The connection details go in a nested map under "deviceInfo", next to the device enum
        // under "device".
        deviceInfo.put("connectionType", "jack");

        HashMap<String, Object> extras = new HashMap<>();
        extras.put("deviceInfo", deviceInfo);
        extras.put("device", DeviceEnum.RAMBLER);
        this.terminal.sendDeviceConnected(extras);
    }

    /**
     * The callbacks run outside the plugin methods and read and write the outer fields directly,
     * so they can change inTxn and coreSale between plugin calls.
     */
    private ReaderController.ReaderStateChangedListener ramblerListener = new ReaderController.ReaderStateChangedListener() {

        @Override
        public void onDevicePlugged() {
            terminal.log(LOG_TAG_RAMBLER + " onDevicePlugged");
            terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
            // The same KSN request as in init. Its reply, handled in onGetKsnCompleted, decides
            // whether the device is reported as connected.
            ramblerController.getReaderKsn();

        }

        @Override
        public void onDeviceUnplugged() {
            terminal.log(LOG_TAG_RAMBLER + " onDeviceUnplugged");
            ksn = null; //Because no ksn available at this stage
            terminal.sendDeviceDisconnected(DeviceEnum.RAMBLER);
        }

        @Override
        public void onGetKsnCompleted(String ksn) {

            // For an empty reply, attempts counts 1 through 4 and each count re-requests the KSN.
            // The fifth empty reply reaches 5, reports WRONG_DEVICE and sets attempts back to 0.
            // That makes five requests in all.
            terminal.log(LOG_TAG_RAMBLER + " onGetKsnCompleted " + ksn);

            if (ksn != null && !ksn.isEmpty()) {
                Rambler.this.ksn = ksn;
                Rambler.this.sendDeviceConnected();
                //reset the attempt to zero
                Rambler.this.attempts = 0;
            } else {    //retry up to 5 times, then report a wrong device
                Rambler.this.attempts++;
                if (Rambler.this.attempts < 5) {
                    Rambler.this.ramblerController.getReaderKsn();
                } else {
                    terminal.sendDeviceError(CoreDeviceError.WRONG_DEVICE);
                    Rambler.this.attempts = 0;
                }
            }
        }

        @Override
        public void onCardSwipeDetected() {
            Rambler.this.terminal.log(LOG_TAG_RAMBLER + " onCardSwipeDetected ");
            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

        }

        @Override
        public void onDecodeCompleted(HashMap<String, String> decodeData) {
            // CoreUtil.retrieveTrackFromCoreSale replaces coreSale before it is used. A null
            // result, null decode data, a missing track2Length or a length of 10 or less each
            // count as a failed swipe.
            terminal.log(LOG_TAG_RAMBLER + " onDecodeCompleted controller state " + ramblerController.getReaderState().name());
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
            if (decodeData != null && coreSale != null) {
                if (decodeData.get("track2Length") != null) {
                    // For example, a track2Length of "37" is accepted, while "8" goes to
                    // countSwipeAttempts. A non-numeric value makes parseInt throw
                    // NumberFormatException out of this callback.
                    if (Integer.parseInt(decodeData.get("track2Length")) > 10) {

                        terminal.log(LOG_TAG_RAMBLER + " decodeData is not empty ");

                        // The casts below need coreSale to be a CoreSaleTrack; any other type
                        // throws ClassCastException.
                        terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
                        ((CoreSaleTrack) coreSale).setKsn(decodeData.get("ksn").toUpperCase());
                        coreSale.setFallback(false);
                        ((CoreSaleTrack) coreSale).setEncryptedTrackData(decodeData.get("encTracks"));

                        coreSale.setCardHolderName(decodeData.get("cardholderName"));
                        coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(decodeData.get("maskedPAN")));
                        // The sale now waits for onSignatureCompleted before it goes online.
                        terminal.sendSignatureRequired(coreSale);
                    } else {
                        countSwipeAttempts();
                    }

                } else {
                    countSwipeAttempts();
                }
            } else {
                countSwipeAttempts();

            }

        }

        private void countSwipeAttempts() {
            // With fallback allowed, the first and second failures restart the reader. The third
            // makes swipeAttempts 3, which fails the test and ends the sale. With allowMsrFallback
            // set to false, the very first failure ends it.
            swipeAttempts++;
            if (swipeAttempts < 3 && (terminal.getSettings().getFeatures().get("allowMsrFallback") ==null
                || (Boolean)terminal.getSettings().getFeatures().get("allowMsrFallback"))) {            //3 swipe attempts unless MSR fallback is disabled
                // The reader restarts after 1 s unless the sale was cancelled or stopped by then.
                // startReader throws if the reader has not returned to IDLE by then.
                restartTransaction(1000);
                // The prompt is sent right away, before the delayed restart runs.
                terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
            } else {
                // Clearing inTxn here also stops any restart still pending from acting.
                inTxn = false;
                coreSale = null;
                terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
            }
        }

        // The no-argument form waits 2500 ms.
        private void restartTransaction() {
            restartTransaction(2500);
        }

        private void restartTransaction(int timeInMillis) {
            // Handler() binds to the Looper of the calling thread, so the delayed start runs on
            // the thread that reported the failure.
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            // Checking again at run time lets a cancel, stop or final failure
                            // inside the delay suppress the restart.
                            if (ramblerController != null && inTxn) {
                                ramblerController.startReader();
                            }
                        }
                    }
                    , timeInMillis);
        }

        @Override
        public void onDecodeError(ReaderController.DecodeResult decodeResult) {
            terminal.log(LOG_TAG_RAMBLER + " onDecodeError ");
            // Only a swipe failure counts toward retries. CRC, communication and any other decode
            // result each report TRANSACTION_ERROR at once.
            if (decodeResult == ReaderController.DecodeResult.DECODE_SWIPE_FAIL) {
                countSwipeAttempts();
            } else if (decodeResult == ReaderController.DecodeResult.DECODE_CRC_ERROR) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            } else if (decodeResult == ReaderController.DecodeResult.DECODE_COMM_ERROR) {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            }
            // A retried swipe keeps the sale open; countSwipeAttempts ends it on the last failure.
            if (decodeResult != ReaderController.DecodeResult.DECODE_SWIPE_FAIL) {
                inTxn = false;
            }

        }

        @Override
        public void onError(String errorMessage) {
            terminal.log(LOG_TAG_RAMBLER + " onError " + errorMessage);
            // onError, onInterrupted and onTimeout each end the sale flag and report their own
            // error. coreSale is left as it is.
            inTxn = false;
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
        }

        @Override
        public void onInterrupted() {
            terminal.log(LOG_TAG_RAMBLER + " onInterrupted ");
            inTxn = false;
            terminal.sendDeviceError(CoreDeviceError.INTERRUPTED);
        }

        @Override
        public void onTimeout() {
            terminal.log(LOG_TAG_RAMBLER + " onTimeout ");
            inTxn = false;
            terminal.sendDeviceError(CoreDeviceError.TIMEOUT);
        }

        @Override
        public void onWaitingForCardSwipe() {
            terminal.log(LOG_TAG_RAMBLER + " onWaitingForCardSwipe ");
            // Tells the user to swipe. It is shown at each start, including restarts after failed
            // swipes.
            terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
        }

        @Override
        public void onWaitingForDevice() {
            terminal.log(LOG_TAG_RAMBLER + " onWaitingForDevice ");
        }

        @Override
        public void onNoDeviceDetected() {
            terminal.log(LOG_TAG_RAMBLER + " onNoDeviceDetected ");

        }
    };

}
