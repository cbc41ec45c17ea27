/*
 * Maps an OpenLDAP user record to an LdapUser, with the external id and canonical name read from
 * attribute names configured in OpenLdapDirectoryConfiguration. The distinguished name is handed
 * to setDistinguishedName from DistinguishedNameConfigurer, along with the configured DN attribute
 * and the metadata's unique name. Unlike the user-or-group transformer, this one sets no primary
 * group id.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class OpenLdapUserResponseTransformer extends AbstractOpenLdapResponseTransformer<LdapUser>
        implements DistinguishedNameConfigurer {

    @Override
    protected LdapUser createBaseObject(Record record,LdapConfigurable ldapConfig) {
        return new LdapUser();
    }
    @Override
    protected void populateCustomFields(LdapUser ldapObject, DirectoryConfiguration ldapDirectoryConfiguration,
            RecordMetadata recordMetaData) {
        // Another configuration type throws ClassCastException at this cast.
        OpenLdapDirectoryConfiguration ldapConfig =
                (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;

        ldapObject.setExternalId(ldapObject.getOneAttributeValue(ldapConfig.getExternalIdAttributeName()));
        ldapObject.setCanonicalName(ldapObject.getOneAttributeValue(ldapConfig.getCanonicalNameAttribute()));
        setDistinguishedName(ldapObject,
                             ldapConfig.getDistinguishedNameAttribute(),
                             recordMetaData.getObjectUniqueNameByNamespace());
    }

}
