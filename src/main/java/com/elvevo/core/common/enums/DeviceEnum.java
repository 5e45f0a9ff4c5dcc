package com.elvevo.core.common.enums;

/**
 * Card readers known to the payment core.
 */
public enum DeviceEnum {
    /**
     * Its name is the sale's deviceType string.
     */
    RAMBLER,
}
