package com.vmware.vidm.amms;

/**
 * Every AMMS media type string is built by appending a suffix to this base.
 */
public class Constants {

    // Media type base root name.
    public static final String AMMS_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.amms";

    // Private constructor to avoid accidental instantiation.
    private Constants() {
    }
}
