/*
 * Pairs an AuthProvider with an HttpClient, each available through its own getter.
 */
package com.vmware.vidm.enterprise.gateway;

import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;

public interface GatewayComponents {
    AuthProvider getAuthProvider();

    HttpClient getHttpClient();
}
