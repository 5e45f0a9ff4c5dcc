/*
 * Drives one swipe sale against the Rambler plug-in from the host side under Robolectric and
 * prints each terminal callback. The connector chains the sale: a connected device starts
 * onRequestCard, and the CARD_SWIPE prompt makes the plugged-in ReaderDevice swipe the two tracks.
 * A signature request is answered with onSignatureCompleted and the online sale with
 * onSaleRetrieved. A shared one-element flag ends the polling loop on a device error or a finished
 * transaction, and the plug-in is then stopped.
 */
package com.elvevo.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import net.galravan.reader.ReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

/**
 * The host's part for one sale by swipe, with the stand-in reader plugged into the jack:
 * mvn -q test -Dtest=RamblerExample [-Dksn=...] [-Dtrack1=...] [-Dtrack2=...]
 * Every call the plug-in makes to the terminal is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RamblerExample {

    @Test
    public void sale() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Each track falls back to its default only when its system property is unset, so
        // -Dtrack1=... replaces just that track.
        String track1 = System.getProperty("track1", "%B4111111111111111^DOE/JOHN^2512101000000000000000?");
        String track2 = System.getProperty("track2", "4111111111111111=25121010000000000000");
        ReaderDevice reader = new ReaderDevice(System.getProperty("ksn", "ffff9876543210e00001"));
        reader.plug(context);

        Rambler rambler = new Rambler(context);
        // A one-element array, because the anonymous connector can capture only effectively final
        // locals yet must set the flag.
        boolean[] saleEnded = {false};
        rambler.init(new TerminalConnector() {
            public void setPluginCallBack(AndroidPlugin plugin) {
                System.out.println("terminal: plug-in " + plugin.getClass().getSimpleName());
            }

            public void log(String message) {
                System.out.println("log: " + message);
            }

            public void sendUserMessages(CoreMessage message) {
                System.out.println("terminal: message " + message);
                // The swipe is made only when the plug-in asks for it, so the reader is listening
                // when the tracks arrive.
                if (message == CoreMessage.CARD_SWIPE) {
                    reader.swipe(track1, track2);
                }
            }

            public void sendDeviceConnected(HashMap<String, Object> extras) {
                System.out.println("terminal: device connected " + extras);
                // Starting the sale here means the card is requested only after the plug-in
                // reports the device as connected.
                rambler.onRequestCard(new CoreSale(), new HashMap<>());
            }

            public void sendDeviceDisconnected(DeviceEnum device) {
                System.out.println("terminal: device disconnected " + device);
            }

            public void sendDeviceError(CoreDeviceError error) {
                System.out.println("terminal: device error " + error);
                saleEnded[0] = true;
            }

            public void sendSignatureRequired(CoreSale coreSale) {
                // The cast relies on the plug-in passing a CoreSaleTrack here, which RamblerTest
                // also expects.
                CoreSaleTrack sale = (CoreSaleTrack) coreSale;
                System.out.println("terminal: signature required, ksn " + sale.getKsn()
                        + ", encrypted track data " + sale.getEncryptedTrackData()
                        + ", card holder " + sale.getCardHolderName() + ", card type " + sale.getCardType());
                // Answering within the callback lets the sale move on to sendSaleOnline.
                rambler.onSignatureCompleted(new CoreSignature());
            }

            public void sendSaleOnline(CoreSale coreSale) {
                System.out.println("terminal: sale online");
                rambler.onSaleRetrieved(new CoreSaleResponse());
            }

            public void sendTransactionFinished(CoreSaleResponse saleResponse) {
                System.out.println("terminal: transaction finished");
                saleEnded[0] = true;
            }

            public CoreSettings getSettings() {
                return new CoreSettings();
            }
        });

        // The plug-in works on the main looper; the reader answers from its worker thread.
        for (int i = 0; i < 6000 && !saleEnded[0]; i++) {
            // Up to 6000 rounds of 10 ms looper time plus 10 ms of real sleep give the reader
            // thread time to answer while the main looper delivers the plug-in's messages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Runs whether the sale ended or the rounds ran out.
        rambler.stop();
    }
}
