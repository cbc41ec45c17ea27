/*
 * Handles OpenLDAP records that may be either users or groups. createBaseObject picks LdapUser or
 * LdapGroup by comparing the record's objectClass values with the configured user object filter.
 * populateCustomFields then fills the shared fields, followed by the one field specific to the
 * chosen type. Both hooks cast the configuration to OpenLdapDirectoryConfiguration, so only that
 * configuration type works with this transformer.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class OpenLdapUserGroupResponseTransformer extends AbstractOpenLdapResponseTransformer<LdapObject>
        implements DistinguishedNameConfigurer {

    @Override
    protected LdapObject createBaseObject(Record record,LdapConfigurable ldapConfigurable) {
        LdapObject baseObject;
        OpenLdapDirectoryConfiguration openLdapDirectoryConfiguration =
                (OpenLdapDirectoryConfiguration) ldapConfigurable;

        if (isUserObject(openLdapDirectoryConfiguration.getUserObjectQueryFilter(),
                record)) {
            // The object type (user or group) is determined by the configured user object filter
            baseObject = new LdapUser();
        } else {
            baseObject = new LdapGroup();
        }
        return baseObject;

    }

    /***
     * Check whether the ldap object is a user by the user object filter
     * @param userObjectQueryFilter the configured user object filter
     * @param record
     * @return true, if the object is a user. Otherwise, return false
     */
    private boolean isUserObject(String userObjectQueryFilter, Record record) {
        // Matching is case-sensitive substring containment against the filter text, so the first
        // objectClass value found anywhere in the filter string returns true. For example, with
        // filter "(objectClass=inetOrgPerson)" a record with classes top and inetOrgPerson is a
        // user, while one with top and groupOfNames is a group. An empty objectClass list falls
        // through to false.
        for (Object recordObjectClass : record.getAttributeValues("objectClass")) {
            if (userObjectQueryFilter.contains(recordObjectClass.toString())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void populateCustomFields(LdapObject ldapObject, DirectoryConfiguration ldapDirectoryConfiguration,
            RecordMetadata recordMetaData) {
		OpenLdapDirectoryConfiguration ldapConfig = (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;
        final String externalId = ldapObject.getOneAttributeValue(ldapConfig.getExternalIdAttributeName());
        ldapObject.setExternalId(externalId);

		ldapObject.setCanonicalName(ldapObject.getOneAttributeValue(ldapConfig.getCanonicalNameAttribute()));
        setDistinguishedName(ldapObject,
                ldapConfig.getDistinguishedNameAttribute(),
                recordMetaData.getObjectUniqueNameByNamespace());

        // The branch follows the type chosen in createBaseObject: groups receive the whole
        // membership attribute, while users receive only a single primary group id value.
        if (ldapObject instanceof LdapGroup) {
            ((LdapGroup)ldapObject).setMember(ldapObject.getAttribute(ldapConfig.getMembershipAttribute()));
        } else if (ldapObject instanceof LdapUser ) {
            ((LdapUser)ldapObject).setPrimaryGroupID(ldapObject.getOneAttributeValue(LdapUser.DefaultFields.primaryGroupID.name()));
        }
    }
}
