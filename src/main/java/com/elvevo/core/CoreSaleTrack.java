package com.elvevo.core;

/**
 * A sale paid by a card swipe: the reader's KSN and the encrypted track data.
 */
public class CoreSaleTrack extends CoreSale {

    /**
     * Held in upper-case hex in the tested sales, while the reader's own decode data uses lower
     * case.
     */
    private String ksn;
    /**
     * Hex, two characters per byte.
     */
    private String encryptedTrackData;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }
}
