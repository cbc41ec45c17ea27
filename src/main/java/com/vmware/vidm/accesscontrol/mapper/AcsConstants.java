/*
 * Holds URI path constants, and BROKER_TOKEN joins them into "/acs/token". The private constructor
 * prevents instantiation.
 */
package com.vmware.vidm.accesscontrol.mapper;

public class AcsConstants {
    public static final String ACS_BASE_API = "/acs";
    public static final String TOKEN = "token";
    public static final String BROKER_TOKEN = ACS_BASE_API + "/" + TOKEN;

    private AcsConstants() {
    }
}
