package com.elvevo.core;

import java.util.HashMap;

/**
 * The terminal's settings; the host fills the features, such as "allowMsrFallback".
 */
public class CoreSettings {

    /**
     * Never null; the host puts its entries straight into the returned map.
     */
    private HashMap<String, Object> features = new HashMap<>();

    public HashMap<String, Object> getFeatures() {
        return features;
    }
}
