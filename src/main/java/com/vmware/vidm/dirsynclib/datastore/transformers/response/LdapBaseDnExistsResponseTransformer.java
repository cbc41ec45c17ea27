/*
 * Maps the record returned for a base DN lookup into an LdapBaseDnObject. Its DN is taken from the
 * distinguishedName attribute that the base class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapBaseDnObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

import java.util.Objects;

public class LdapBaseDnExistsResponseTransformer extends AbstractResponseTransformer<LdapBaseDnObject> {

    @Override
    protected LdapBaseDnObject createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        // A new object is created for each record; copying the attributes is left to the base
        // class.
        return new LdapBaseDnObject();
    }

    @Override
    protected void populateCustomFields(LdapBaseDnObject ldapObject, DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // requireNonNull throws NullPointerException when no distinguishedName value was found, so
        // transformTo fails rather than returning an object with no DN.
        ldapObject.setDistinguishedName(Objects.requireNonNull(ldapObject.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name())));
    }
}
