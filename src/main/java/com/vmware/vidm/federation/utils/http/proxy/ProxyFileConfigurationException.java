package com.vmware.vidm.federation.utils.http.proxy;

import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * This exception is thrown when proxy settings file cannot be read.
 */
public class ProxyFileConfigurationException extends RuntimeException {

    /**
     * This is package-private, so it is raised only from this package, when an existing proxy file
     * cannot be read.
     */
    ProxyFileConfigurationException(ConfigurationException configurationException) {
        super(configurationException);
    }
}
