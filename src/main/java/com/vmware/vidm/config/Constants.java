/*
 * Holds the content-type prefix shared by the media types; cannot be instantiated.
 */
package com.vmware.vidm.config;

public class Constants {
    public static final String MICROSERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.cds";

    private Constants(){}


}
