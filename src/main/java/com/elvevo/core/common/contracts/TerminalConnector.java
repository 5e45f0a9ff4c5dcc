/*
 * Lists the calls a plug-in uses to reach the host: logging, user prompts, connect, disconnect and
 * error reports, the signature and online steps of a sale, and the end of the transaction.
 * getSettings is the one call that returns data to the plug-in.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.admin.AndroidPlugin;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.HashMap;

/**
 * The terminal side of a plug-in: implemented by the host app and handed to AndroidPlugin.init.
 */
public interface TerminalConnector {

    void setPluginCallBack(AndroidPlugin plugin);

    void log(String message);

    void sendUserMessages(CoreMessage message);

    void sendDeviceConnected(HashMap<String, Object> extras);

    void sendDeviceDisconnected(DeviceEnum device);

    void sendDeviceError(CoreDeviceError error);

    void sendSignatureRequired(CoreSale coreSale);

    void sendSaleOnline(CoreSale coreSale);

    void sendTransactionFinished(CoreSaleResponse saleResponse);

    CoreSettings getSettings();
}
