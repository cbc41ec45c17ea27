package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * Reordering these constants changes their ordinal() values, and renaming them changes their
 * name() values.
 */
public enum CommunicationMode {
    SSL,            //Secure (SSL)
    START_TLS,      //Secure (StartTLS)
    UNSECURE,       //insecure
}
