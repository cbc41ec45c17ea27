/*
 * Lists the transport security choices: SSL, START_TLS or UNSECURE.
 */
package com.vmware.vidm.usergroup.broker.connector;

public enum CommunicationMode {
        SSL,
        START_TLS,
        UNSECURE
}
