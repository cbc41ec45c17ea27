/*
 * Builds an LdapUser from a directory record: createBaseObject returns an empty user whatever the
 * record or configuration, and populateCustomFields then fills identity fields by reading single
 * values back from attributes already held on that user. The external id comes from the attribute
 * named in the configuration, while canonical name, distinguished name and primary group id come
 * from fixed default field names.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

/**
 * LDAP user response transformer
 */
public class LdapUserResponseTransformer extends AbstractResponseTransformer<LdapUser> {

    @Override
    protected LdapUser createBaseObject(Record record,LdapConfigurable ldapConfig) {
        return new LdapUser();
    }

    @Override
    protected void populateCustomFields(
            LdapUser ldapUser,
            DirectoryConfiguration ldapDirectoryConfiguration,
            RecordMetadata recordMetaData) {

        // The cast assumes the configuration also implements LdapConfigurable; any other
        // DirectoryConfiguration throws ClassCastException here.
        LdapConfigurable ldapConfig = (LdapConfigurable) ldapDirectoryConfiguration;

        ldapUser.setExternalId(ldapUser.getOneAttributeValue(ldapConfig.getExternalIdAttributeName()));

        ldapUser.setCanonicalName(ldapUser.getOneAttributeValue(LdapObject.DefaultFields.canonicalName.name()));
        ldapUser.setDistinguishedName(ldapUser.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()));

        ldapUser.setPrimaryGroupID(ldapUser.getOneAttributeValue(LdapUser.DefaultFields.primaryGroupID.name()));
    }
}
