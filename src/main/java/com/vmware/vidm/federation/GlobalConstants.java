/*
 * Holds shared string constants, including the federation service name; not instantiable.
 */
package com.vmware.vidm.federation;

public class GlobalConstants {

    public static final String SERVICE_NAME = "federation";
    public static final String CLOUD_CSP = "CLOUD_CSP";

    private  GlobalConstants() {

    }
}
