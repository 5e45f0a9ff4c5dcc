/*
 * Tests the Rambler plug-in end to end through a recording TerminalConnector and a ReaderDevice
 * plugged into the Robolectric context. Each terminal callback appends a short string to
 * terminalCalls, so tests can assert the exact order of calls. A CARD_SWIPE prompt swipes
 * swipedTrack2, which lets a test choose a good, unreadable or absent swipe. waitFor runs the main
 * looper and sleeps until a call appears, because the plug-in works on the looper while the reader
 * answers from its own thread. The last test calls CoreUtil.cardTypeBasedOnBin directly.
 */
package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import net.galravan.reader.ReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RamblerTest {
    private static final String KSN = "ffff9876543210e00001";
    private static final String TRACK1 = "%B5412345678901234^DOE/JANE^2512101000000000000000?";
    private static final String TRACK2 = "5412345678901234=25121010000000000000";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> terminalCalls = new ArrayList<>();
    /**
     * The plug-in gets this object through getSettings, so a test can change its features between
     * sales.
     */
    private final CoreSettings settings = new CoreSettings();
    private CoreSale signedSale;
    /** The track 2 swiped whenever the terminal is told CARD_SWIPE; null swipes nothing. */
    private String swipedTrack2;
    private ReaderDevice device;
    private Rambler rambler;

    private final TerminalConnector terminal = new TerminalConnector() {
        public void setPluginCallBack(AndroidPlugin plugin) { }
        public void log(String message) { }
        public void sendUserMessages(CoreMessage message) {
            terminalCalls.add(message.name());
            // An empty track 2 gives an unreadable swipe, and a null one leaves the reader waiting
            // with nothing swiped.
            if (message == CoreMessage.CARD_SWIPE && swipedTrack2 != null) {
                device.swipe(TRACK1, swipedTrack2);
            }
        }
        public void sendDeviceConnected(HashMap<String, Object> extras) { terminalCalls.add("connected " + extras); }
        public void sendDeviceDisconnected(DeviceEnum device) { terminalCalls.add("disconnected " + device); }
        public void sendDeviceError(CoreDeviceError error) { terminalCalls.add(error.name()); }
        public void sendSignatureRequired(CoreSale coreSale) { signedSale = coreSale; terminalCalls.add("signature"); }
        public void sendSaleOnline(CoreSale coreSale) { terminalCalls.add("online"); }
        public void sendTransactionFinished(CoreSaleResponse response) { terminalCalls.add("finished"); }
        public CoreSettings getSettings() { return settings; }
    };

    @Before
    public void setUp() {
        rambler = new Rambler(context);
    }

    /** Runs the main looper, as the host does, until the terminal gets the call. */
    private void waitFor(String call) throws InterruptedException {
        // Gives up after 3000 rounds, about 30 s of real sleep, and the assert then shows the
        // calls seen so far.
        for (int i = 0; i < 3000 && !terminalCalls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(call + " in " + terminalCalls, terminalCalls.contains(call));
    }

    private void connect(String ksn) throws InterruptedException {
        // Kept in a field because the terminal's CARD_SWIPE callback swipes on this device.
        device = new ReaderDevice(ksn);
        device.plug(context);
        rambler.init(terminal);
        // Returns once the plug-in has read the KSN and reported the jack connection.
        waitFor("connected {device=RAMBLER, deviceInfo={connectionType=jack}}");
    }

    @Test
    public void initReadsTheKsnAndConnects() throws Exception {
        connect(KSN);
        // Connecting makes exactly two calls, so later tests skip them with subList(2, ...).
        assertEquals(List.of("DEVICE_INITIALISING", "connected {device=RAMBLER, deviceInfo={connectionType=jack}}"), terminalCalls);
        assertEquals(List.of("API Version: 3.0.4", "Ksn: " + KSN), rambler.deviceInfo());
    }

    @Test
    public void aSwipedSaleIsSignedSentOnlineAndFinished() throws Exception {
        connect(KSN);
        swipedTrack2 = TRACK2;
        rambler.onRequestCard(new CoreSale(), new HashMap<>());
        waitFor("signature");
        CoreSaleTrack sale = (CoreSaleTrack) signedSale;
        // The sale carries the KSN in upper case, while the reader reports it in lower-case hex.
        assertEquals(KSN.toUpperCase(), sale.getKsn());
        // The encrypted data is hex with two characters per byte, so 37 track 2 characters (16
        // digits, '=', 20 digits) give 74.
        assertEquals(TRACK2.length() * 2, sale.getEncryptedTrackData().length());
        assertEquals("DOE/JANE", sale.getCardHolderName());
        // The PAN starts with 54, which lies in 51 to 55, so cardTypeBasedOnBin names it
        // MASTERCARD.
        assertEquals("MASTERCARD", sale.getCardType());
        assertEquals("RAMBLER", sale.getDeviceType());
        rambler.onSignatureCompleted(new CoreSignature());
        rambler.onSaleRetrieved(new CoreSaleResponse());
        // The expected list holds CARD_SWIPE_DETECTED twice for the single swipe.
        assertEquals(List.of("CARD_SWIPE", "CARD_SWIPE_DETECTED", "CARD_SWIPE_DETECTED", "signature", "online", "finished"),
                terminalCalls.subList(2, terminalCalls.size()));

        rambler.stop();
        // Index 8 skips the two connect calls and the six sale calls, leaving only what stop
        // sends.
        assertEquals(List.of("DEVICE_NOT_CONNECTED", "disconnected RAMBLER"), terminalCalls.subList(8, terminalCalls.size()));
    }

    @Test
    public void badSwipesAreRetriedTwiceUnlessMsrFallbackIsOff() throws Exception {
        connect(KSN);
        // Every CARD_SWIPE prompt swipes this empty track again, so each retry fails as well.
        swipedTrack2 = "";
        rambler.onRequestCard(new CoreSale(), new HashMap<>());
        waitFor("SWIPE_FAILED");
        // With allowMsrFallback unset, the plug-in asks for two more swipes before it reports
        // SWIPE_FAILED.
        assertEquals(2, terminalCalls.stream().filter("SWIPE_AGAIN_PLEASE"::equals).count());

        terminalCalls.clear();
        // With the feature set to false, the first bad swipe ends the sale without a retry prompt.
        settings.getFeatures().put("allowMsrFallback", false);
        rambler.onRequestCard(new CoreSale(), new HashMap<>());
        waitFor("SWIPE_FAILED");
        assertFalse(terminalCalls.contains("SWIPE_AGAIN_PLEASE"));
    }

    @Test
    public void cancelStopsTheReaderAlsoAfterAFailedSwipe() throws Exception {
        connect(KSN);
        swipedTrack2 = "";
        rambler.onRequestCard(new CoreSale(), new HashMap<>());
        waitFor("SWIPE_AGAIN_PLEASE");
        // From here no swipe follows the prompt, so the reader is still listening when
        // cancelTransaction is called.
        swipedTrack2 = null;
        terminalCalls.clear();
        waitFor("CARD_SWIPE");
        rambler.cancelTransaction();
        waitFor("TRANSACTION_CANCELLED");

        // A swipe after the cancel must reach nobody; the sleep and idle give any late event time
        // to appear before the assert.
        device.swipe(TRACK1, TRACK2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CARD_SWIPE", "TRANSACTION_CANCELLED"), terminalCalls);
    }

    @Test
    public void cancelOrStopDuringTheRetryWaitKeepsTheReaderStopped() throws Exception {
        connect(KSN);
        swipedTrack2 = "";
        rambler.onRequestCard(new CoreSale(), new HashMap<>());
        waitFor("SWIPE_AGAIN_PLEASE");
        terminalCalls.clear();
        // The cancel falls in the wait before the next prompt, and two looper seconds show that no
        // retry prompt follows.
        rambler.cancelTransaction();
        idleTwoSeconds();
        assertEquals(List.of("TRANSACTION_CANCELLED"), terminalCalls);

        rambler.onRequestCard(new CoreSale(), new HashMap<>());
        waitFor("SWIPE_AGAIN_PLEASE");
        // stop in the same wait; the test passes only if idling afterwards throws nothing.
        rambler.stop();
        idleTwoSeconds();
    }

    private void idleTwoSeconds() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // 100 rounds of 20 ms looper time, two looper seconds in all, each with 10 ms of real
            // sleep for the reader thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void aHeadsetThatNeverAnswersIsTheWrongDevice() throws Exception {
        // A device with no KSN never answers the KSN request, so init ends in WRONG_DEVICE and
        // deviceInfo stays null.
        device = new ReaderDevice(null);
        device.plug(context);
        rambler.init(terminal);
        waitFor("WRONG_DEVICE");
        assertEquals(List.of("DEVICE_INITIALISING", "WRONG_DEVICE"), terminalCalls);
        assertNull(rambler.deviceInfo());
    }

    @Test
    public void pluggingConnectsAndUnpluggingDisconnects() throws Exception {
        device = new ReaderDevice(KSN);
        // init comes before plug here, so DEVICE_NOT_CONNECTED is expected first and the
        // connection follows the plug.
        rambler.init(terminal);
        waitFor("DEVICE_NOT_CONNECTED");
        device.plug(context);
        waitFor("connected {device=RAMBLER, deviceInfo={connectionType=jack}}");
        device.unplug(context);
        waitFor("disconnected RAMBLER");
        assertNull(rambler.deviceInfo());
    }

    @Test
    public void cardTypesAreNamedByBin() {
        assertEquals("VISA", CoreUtil.cardTypeBasedOnBin("411111XXXXXX1111"));
        assertEquals("MASTERCARD", CoreUtil.cardTypeBasedOnBin("222100XXXXXX0000"));
        assertEquals("AMEX", CoreUtil.cardTypeBasedOnBin("371449XXXXX8431"));
        // 6011 names DISCOVER even though the prefix 60 alone names nothing.
        assertEquals("DISCOVER", CoreUtil.cardTypeBasedOnBin("601111XXXXXX1117"));
        assertEquals("JCB", CoreUtil.cardTypeBasedOnBin("353011XXXXXX0000"));
        // 2721 is one past the 2221 to 2720 range and 27 matches no two-digit prefix, so the
        // result is UNKNOWN.
        assertEquals("UNKNOWN", CoreUtil.cardTypeBasedOnBin("272100XXXXXX0000"));
    }
}
