/*
 * A marker interface with no methods, used for the metadata attached to an LdapQueryResponse.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

public interface LdapResponseMetaData {}
