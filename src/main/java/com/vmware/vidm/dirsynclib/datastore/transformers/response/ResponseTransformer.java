package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;

/**
 * Transform values from a record to an ldap model object
 */
public interface ResponseTransformer<T extends LdapObject> {

    /**
     * Converts a single record into a model object of type T, reading attribute names from the
     * given configuration.
     */
    T transformTo(Record record,
                  DirectoryConfiguration directoryConfiguration);

}
