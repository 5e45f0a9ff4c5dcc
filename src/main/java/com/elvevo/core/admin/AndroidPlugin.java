/*
 * Declares the contract a card-reader plug-in fills: a constructor that keeps the Android context,
 * a lifecycle of init and stop, and callbacks the host calls when the terminal answers. These
 * answers include a signature, an application or Bluetooth choice, a reversal and the online sale
 * result. The deviceType field is never set in this class and is left to subclasses.
 */
package com.elvevo.core.admin;

import android.content.Context;

import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of a card-reader plug-in. The host creates the plug-in, hands it a TerminalConnector in
 * init and forwards the terminal's answers to the other calls.
 */
public abstract class AndroidPlugin {

    protected Context context;
    protected DeviceEnum deviceType;

    /**
     * Only keeps the context; this class starts no reader work here.
     */
    public AndroidPlugin(Context context) {
        this.context = context;
    }

    public abstract void init(TerminalConnector terminal);

    public abstract void stop();

    public abstract ArrayList<String> deviceInfo();

    public abstract void cancelTransaction();

    public abstract void onRequestCard(CoreSale coreSale, HashMap<String, Object> extraData);

    public abstract void onSignatureCompleted(CoreSignature sigData);

    public abstract void onReversalCompleted(CoreResponse coreResponse);

    public abstract void onSelectApplicationCompleted(int selectedIndex);

    public abstract void onSaleRetrieved(CoreSaleResponse paymentResponse);

    public abstract void onSelectedBluetoothCompleted(int selectedIndex);

    public abstract void startAutoConfig();

    public abstract void onErrorPerm();
}
