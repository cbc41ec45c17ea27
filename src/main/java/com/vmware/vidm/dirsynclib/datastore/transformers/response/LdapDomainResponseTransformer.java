/*
 * Maps a domain record to an LdapDomain, reading the SID from the objectSid attribute the base
 * class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapDomain;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapDomainResponseTransformer extends AbstractResponseTransformer<LdapDomain> {

    @Override
    protected LdapDomain createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        return new LdapDomain();
    }

    @Override
    protected void populateCustomFields(LdapDomain ldapDomainObject, DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // The SID is taken as the string produced by the configured attribute mapper. If the raw
        // first value was not a String, the base class also kept it as a binary attribute.
        ldapDomainObject.setSid(ldapDomainObject.getOneAttributeValue(LdapDomain.DefaultFields.objectSid.name()));
    }
}
