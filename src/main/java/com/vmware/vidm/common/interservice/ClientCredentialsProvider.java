/*
 * Contract for anything that supplies an OAuth client id and secret.
 */
package com.vmware.vidm.common.interservice;

public interface ClientCredentialsProvider {

    String getClientId();

    String getClientSecret();

}
