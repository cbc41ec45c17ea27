/*
 * Maps a user count result to an LdapUser, filling only its external id and distinguished name
 * from attributes the base class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapUserCountResponseTransformer extends AbstractResponseTransformer<LdapUser> {

    @Override
    protected LdapUser createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        // A new object is created for each record; the base class copies every returned attribute
        // into it.
        return new LdapUser();
    }

    @Override
    protected void populateCustomFields(LdapUser ldapUser, DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // Throws ClassCastException if the configuration does not implement LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable) ldapDirectoryConfiguration;

        // Uses the user external id attribute name from configuration, not the group one.
        ldapUser.setExternalId(ldapUser.getOneAttributeValue(ldapConfig.getExternalIdAttributeName()));
        ldapUser.setDistinguishedName(ldapUser.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()));
    }
}
