package com.vmware.horizon.api.v2;

/**
 * An enum whose constants are sent and stored as a string of their own choosing.
 */
public interface StringEnum {

    String getStringValue();
}
