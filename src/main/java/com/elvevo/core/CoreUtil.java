package com.elvevo.core;

/**
 * Helpers the plug-ins share.
 */
public class CoreUtil {

    /**
     * The sale in track form: a CoreSaleTrack as it is, null as null, else a new CoreSaleTrack
     * carrying the sale's fields.
     */
    public static CoreSale retrieveTrackFromCoreSale(CoreSale coreSale) {
        // A CoreSaleTrack comes back as the same object, so changes to the result reach the
        // caller's sale.
        if (coreSale == null || coreSale instanceof CoreSaleTrack) {
            return coreSale;
        }
        // The copy leaves ksn and encrypted track data null.
        CoreSaleTrack track = new CoreSaleTrack();
        track.setDeviceType(coreSale.getDeviceType());
        track.setSignature(coreSale.getSignature());
        track.setFallback(coreSale.isFallback());
        track.setCardHolderName(coreSale.getCardHolderName());
        track.setCardType(coreSale.getCardType());
        return track;
    }

    /**
     * The card scheme named by the leading digits of a (masked) PAN.
     */
    public static String cardTypeBasedOnBin(String maskedPan) {
        // Four leading digits are required because both the two- and four-digit prefixes are
        // parsed; anything shorter is UNKNOWN.
        if (maskedPan == null || !maskedPan.matches("\\d{4}.*")) {
            return "UNKNOWN";
        }
        int two = Integer.parseInt(maskedPan.substring(0, 2));
        int four = Integer.parseInt(maskedPan.substring(0, 4));
        // Checked first, so every PAN starting with 4 is VISA.
        if (maskedPan.startsWith("4")) {
            return "VISA";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        } else if (two == 34 || two == 37) {
            return "AMEX";
        } else if (four == 6011 || two == 65) {
            return "DISCOVER";
        } else if (two == 35) {
            return "JCB";
        }
        return "UNKNOWN";
    }
}
