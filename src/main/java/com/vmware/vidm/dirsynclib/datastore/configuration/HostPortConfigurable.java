package com.vmware.vidm.dirsynclib.datastore.configuration;

/**
 * Interface for a Configuration that uses host/port.
 */
public interface HostPortConfigurable extends DirectoryConfiguration {
    /**
     * Get the host/address.
     *
     * @return The host
     */
    String getHost();

    /**
     * Get the port.
     *
     * @return The port
     */
    Integer getPort();

    /**
     * Get the secondary host/address.
     *
     * @return The host
     */
    String getSecondaryHost();

    /**
     * Get the secondary port.
     *
     * @return The port
     */
    Integer getSecondaryPort();
}
