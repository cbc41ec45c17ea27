/*
 * Marker interface with no methods; implementing types only carry it as a tag.
 */
package com.vmware.vidm.dirsynclib.model;

public interface DnsLookupConfigurable {
}
