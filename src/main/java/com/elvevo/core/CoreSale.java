/*
 * Holds one sale's state as plain properties with no checks: device type, signature, fallback
 * flag, card holder name and card type. Each starts as null or false until set, and
 * CoreUtil.retrieveTrackFromCoreSale copies all five into a CoreSaleTrack.
 */
package com.elvevo.core;

/**
 * A sale as the terminal and a plug-in pass it between them.
 */
public class CoreSale {

    private String deviceType;
    private CoreSignature signature;
    private boolean fallback;
    private String cardHolderName;
    private String cardType;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public CoreSignature getSignature() {
        return signature;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
