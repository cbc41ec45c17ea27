/*
 * Maps a group record to an LdapGroup. Its external id, canonical name, DN and unique id are
 * filled from attributes the base class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapGroupResponseTransformer extends AbstractResponseTransformer<LdapGroup> {

    @Override
    protected LdapGroup createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        return new LdapGroup();
    }

    @Override
    protected void populateCustomFields(LdapGroup ldapGroup, DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // Throws ClassCastException if the configuration does not implement LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable) ldapDirectoryConfiguration;
        // The external id attribute name is read from configuration, so it can differ per
        // directory; the other three fields use fixed standard attribute names.
        ldapGroup.setExternalId(ldapGroup.getOneAttributeValue(ldapConfig.getGroupExternalIdAttributeName()));
        ldapGroup.setCanonicalName(ldapGroup.getOneAttributeValue(LdapObject.DefaultFields.canonicalName.name()));
        ldapGroup.setDistinguishedName(ldapGroup.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()));
        // The unique id comes from sAMAccountName, not from the configured external id attribute.
        ldapGroup.setUniqueId(ldapGroup.getOneAttributeValue(LdapObject.DefaultFields.sAMAccountName.name()));
    }
}
