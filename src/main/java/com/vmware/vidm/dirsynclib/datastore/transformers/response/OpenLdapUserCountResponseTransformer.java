/*
 * Maps an OpenLDAP user record to an LdapUser carrying only its external id, read from the
 * configured external id attribute; canonical and distinguished names are left unset, unlike in
 * OpenLdapUserResponseTransformer.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class OpenLdapUserCountResponseTransformer extends AbstractOpenLdapResponseTransformer<LdapUser>
        implements DistinguishedNameConfigurer  {

    @Override
    protected LdapUser createBaseObject(Record record, LdapConfigurable ldapConfig) {
        return new LdapUser();
    }

    @Override
    protected void populateCustomFields(LdapUser ldapUser,
                                        DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // The cast requires OpenLdapDirectoryConfiguration even though only
        // getExternalIdAttributeName is used here; another configuration type throws
        // ClassCastException.
        OpenLdapDirectoryConfiguration ldapConfig =
                (OpenLdapDirectoryConfiguration) ldapDirectoryConfiguration;

        ldapUser.setExternalId(
                ldapUser.getOneAttributeValue(ldapConfig.getExternalIdAttributeName()));
    }
}
