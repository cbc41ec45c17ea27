package com.vmware.vidm.dirsynclib.datastore.configuration;

/**
 * Interface for a Configuration that uses DNS.
 */
public interface DnsConfigurable extends DirectoryConfiguration {
}
