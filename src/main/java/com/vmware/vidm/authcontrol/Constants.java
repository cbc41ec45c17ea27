/*
 * Shared prefix from which the authcontrol media type strings are built.
 */
package com.vmware.vidm.authcontrol;

public class Constants {
    public static final String MICROSERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.authcontrol";

    private Constants() {
    }
}
