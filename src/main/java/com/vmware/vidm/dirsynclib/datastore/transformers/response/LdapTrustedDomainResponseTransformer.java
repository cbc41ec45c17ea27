/*
 * Maps a trusted domain record to an LdapTrustedDomain, filling its SID, trust direction and trust
 * partner from attributes the base class copied.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapTrustedDomain;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

public class LdapTrustedDomainResponseTransformer extends AbstractResponseTransformer<LdapTrustedDomain> {

    @Override
    protected LdapTrustedDomain createBaseObject(Record rec, LdapConfigurable ldapConfig) {
        return new LdapTrustedDomain();
    }

    @Override
    protected void populateCustomFields(LdapTrustedDomain ldapTrustedDomain,
                                        DirectoryConfiguration ldapDirectoryConfiguration,
                                        RecordMetadata recordMetaData) {
        // The SID comes from the securityIdentifier attribute as the string the configured mapper
        // produced.
        ldapTrustedDomain.setSid(ldapTrustedDomain.getOneAttributeValue(LdapTrustedDomain.DefaultFields.securityIdentifier.name()));
        // trustDirection must hold an integer string. Integer.parseInt throws
        // NumberFormatException otherwise, including on null, which aborts transformTo for this
        // record.
        ldapTrustedDomain.setTrustDirectionByDirectoryValue(Integer.parseInt(
                ldapTrustedDomain.getOneAttributeValue(LdapTrustedDomain.DefaultFields.trustDirection.name())));
        ldapTrustedDomain.setTrustPartner(ldapTrustedDomain.getOneAttributeValue(LdapTrustedDomain.DefaultFields.trustPartner.name()));
    }
}
