/*
 * Produces an LdapBaseDnObject whose only field set here is the distinguished name, taken from the
 * record metadata's unique name rather than from any attribute; neither the record nor the
 * configuration is read.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapBaseDnObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class OpenLdapBaseDnExistsResponseTransformer
        extends AbstractResponseTransformer<LdapBaseDnObject> {

    @Override
    protected LdapBaseDnObject createBaseObject(Record record, LdapConfigurable ldapConfig) {
        return new LdapBaseDnObject();
    }

    @Override
    protected void populateCustomFields(LdapBaseDnObject ldapObject,
            DirectoryConfiguration ldapDirectoryConfiguration,
            RecordMetadata recordMetaData) {
        // Because the name comes from the metadata, the DN is filled even when the entry returns
        // no attributes.
        ldapObject.setDistinguishedName(recordMetaData.getObjectUniqueNameByNamespace());
    }
}
