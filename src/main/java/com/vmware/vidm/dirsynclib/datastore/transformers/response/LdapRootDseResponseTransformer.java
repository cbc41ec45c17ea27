/*
 * Maps the root DSE record to an LdapRootDse, storing the configuration, default and root domain
 * naming contexts from attributes the base class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapRootDse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapRootDseResponseTransformer extends AbstractResponseTransformer<LdapRootDse> {

    @Override
    protected LdapRootDse createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        // A new object is created for each record; all attribute copying happens in the base
        // class.
        return new LdapRootDse();
    }

    @Override
    protected void populateCustomFields(LdapRootDse ldapRootDse, DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // Each naming context is read from the attribute of the same name, and only one value is
        // taken even if the attribute holds several.
        ldapRootDse.setConfigurationNamingContext(ldapRootDse.getOneAttributeValue(LdapRootDse.DefaultFields.configurationNamingContext.name()));
        ldapRootDse.setDefaultNamingContext(ldapRootDse.getOneAttributeValue(LdapRootDse.DefaultFields.defaultNamingContext.name()));
        ldapRootDse.setRootDomainNamingContext(ldapRootDse.getOneAttributeValue(LdapRootDse.DefaultFields.rootDomainNamingContext.name()));
    }
}
