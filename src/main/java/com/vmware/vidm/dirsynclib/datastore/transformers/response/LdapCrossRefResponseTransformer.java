/*
 * Maps a cross-reference record to an LdapCrossRef, taking its naming context DN, DNS root and
 * NetBIOS name from attributes the base class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapCrossRef;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapCrossRefResponseTransformer extends AbstractResponseTransformer<LdapCrossRef> {

    @Override
    protected LdapCrossRef createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        // A new object is created for each record; the base class fills its attributes before
        // populateCustomFields runs.
        return new LdapCrossRef();
    }

    @Override
    protected void populateCustomFields(LdapCrossRef ldapCrossRef,  DirectoryConfiguration ldapDirectoryConfiguration, RecordMetadata recordMetaData) {
        // Each value is passed on without a null check, so whatever getOneAttributeValue gives for
        // an absent attribute reaches the setter unchanged.
        ldapCrossRef.setDistinguishedNameOfNamingContext(ldapCrossRef.getOneAttributeValue(LdapCrossRef.DefaultFields.nCName.name()));
        ldapCrossRef.setDnsRoot(ldapCrossRef.getOneAttributeValue(LdapCrossRef.DefaultFields.dnsRoot.name()));
        ldapCrossRef.setNetBiosName(ldapCrossRef.getOneAttributeValue(LdapCrossRef.DefaultFields.nETBIOSName.name()));
    }
}
