/*
 * Turns a record from a mixed user and group search into either an LdapUser or an LdapGroup,
 * chosen by its objectClass values. Fields common to both are set first. Type-specific fields
 * follow: external id from the matching configured attribute, plus membership data for groups or
 * the primary group id for users.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapUserGroupResponseTransformer extends AbstractResponseTransformer<LdapObject> {

    @Override
    protected LdapObject createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        // "USER".toLowerCase() gives "user", and contains matches exactly. So only an objectClass
        // value of exactly "user" yields an LdapUser; every other record, including one with
        // "User", becomes an LdapGroup.
        if (rec.getAttributeValues("objectClass").contains("USER".toLowerCase())) {
            return new LdapUser();
        } else {
            return new LdapGroup();
        }
    }

    @Override
    protected void populateCustomFields(LdapObject ldapObject, DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // Throws ClassCastException if the configuration does not implement LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable) ldapDirectoryConfiguration;
        
        // Canonical name and DN are set the same way for both object kinds.
        ldapObject.setCanonicalName(ldapObject.getOneAttributeValue(LdapObject.DefaultFields.canonicalName.name()));
        ldapObject.setDistinguishedName(ldapObject.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()));

        if (ldapObject instanceof LdapGroup) {
            // Groups take their external id from the group attribute name, and also get the full
            // member attribute and a single primaryGroupToken value.
            ldapObject.setExternalId(ldapObject.getOneAttributeValue(ldapConfig.getGroupExternalIdAttributeName()));
            ((LdapGroup) ldapObject).setMember(ldapObject.getAttribute(LdapObject.DefaultFields.member.name()));
            ((LdapGroup) ldapObject).setPrimaryGroupToken(ldapObject.getOneAttributeValue(LdapObject.DefaultFields.primaryGroupToken.name()));

        } else if (ldapObject instanceof LdapUser) {
            // Users take their external id from the user attribute name and their primaryGroupID
            // from the attribute of that name.
            ldapObject.setExternalId(ldapObject.getOneAttributeValue(ldapConfig.getExternalIdAttributeName()));
            ((LdapUser) ldapObject).setPrimaryGroupID(ldapObject.getOneAttributeValue(LdapUser.DefaultFields.primaryGroupID.name()));
        }
    }
}
