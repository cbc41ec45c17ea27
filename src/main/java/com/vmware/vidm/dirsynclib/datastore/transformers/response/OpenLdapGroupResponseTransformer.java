/*
 * Turns an OpenLDAP group record into an LdapGroup, reading the canonical name, group search value
 * and external id from attribute names supplied by OpenLdapDirectoryConfiguration. The
 * distinguished name is delegated to setDistinguishedName from DistinguishedNameConfigurer, with
 * the configured DN attribute and the metadata's unique name.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

import org.apache.commons.lang3.StringUtils;

public class OpenLdapGroupResponseTransformer extends AbstractOpenLdapResponseTransformer<LdapGroup>
        implements DistinguishedNameConfigurer {

    @Override
    protected LdapGroup createBaseObject(Record record, LdapConfigurable ldapConfig) {
        return new LdapGroup();
    }

    @Override
    protected void populateCustomFields(LdapGroup ldapObject,
                                        DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // The cast requires an OpenLdapDirectoryConfiguration; another configuration type throws
        // ClassCastException.
        OpenLdapDirectoryConfiguration ldapConfig =
                (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;

        ldapObject.setCanonicalName(
                ldapObject.getOneAttributeValue(ldapConfig.getCanonicalNameAttribute()));

        setDistinguishedName(ldapObject,
                ldapConfig.getDistinguishedNameAttribute(),
                recordMetaData.getObjectUniqueNameByNamespace());

        String uniqueId = ldapObject.getOneAttributeValue(ldapConfig.getGroupSearchAttribute());
        String objectGuid = ldapObject.getOneAttributeValue(ldapConfig.getExternalIdAttributeName());
        // StringUtils.isEmpty is true for both null and "", so a group that lacks the external id
        // attribute or has it empty takes the group search value instead. For example, no external
        // id value and a search value "admins" gives both uniqueId and externalId "admins".
        if (StringUtils.isEmpty(objectGuid)) {
            objectGuid = uniqueId;
        }

        ldapObject.setUniqueId(uniqueId);
        ldapObject.setExternalId(objectGuid);
    }
}
