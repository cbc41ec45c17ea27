/*
 * Supplies OAuth client credentials by reading two keys from a ServiceConfigDataService. Each
 * getter does a fresh lookup on every call, and an absent key is returned as an empty string.
 */
package com.vmware.vidm.common.interservice;

import com.vmware.vidm.common.interservice.datastore.ServiceConfigDataService;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class SharedDatastoreClientCredentialProvider implements ClientCredentialsProvider {

    final static String SERVICE_OAUTH_CLIENT_ID = "client_id";
    /**
     * The secret is read from this key and returned exactly as stored; nothing here decrypts it.
     */
    final static String SERVICE_OAUTH_CLIENT_SECRET = "client_secret_encrypted";
    private static final Logger logger = LoggerFactory.getLogger(SharedDatastoreClientCredentialProvider.class);
    private static final String EMPTY_STRING = "";
    private final String serviceName;
    private final ServiceConfigDataService serviceConfigDataService;

    /**
     * A blank or whitespace-only service name is rejected before any field is set.
     */
    public SharedDatastoreClientCredentialProvider(final ServiceConfigDataService serviceConfigDataService,
                                                   final String serviceName) {
        if (StringUtils.isBlank(serviceName)) {
            throw new IllegalArgumentException("Service name must not be blank");
        }
        this.serviceName = serviceName;
        this.serviceConfigDataService = serviceConfigDataService;
        logger.info("Instantiated SharedTableClientCredentialProvider for service {}", serviceName);
    }

    /**
     * No caching here, so a value changed in the data service is returned on the next call.
     */
    @Override
    public String getClientId() {
        // An absent value yields an empty string, never null.
        return serviceConfigDataService.getConfigValue(SERVICE_OAUTH_CLIENT_ID).orElse(EMPTY_STRING);
    }

    @Override
    public String getClientSecret() {
        // Same empty-string default as the client id.
        return serviceConfigDataService.getConfigValue(SERVICE_OAUTH_CLIENT_SECRET).orElse(EMPTY_STRING);
    }

}
