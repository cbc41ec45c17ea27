/*
 * Converts OpenLDAP groups into canonical Group copies whose distinguished name attribute is
 * upper-cased, keeping the count and order of the input list.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class CanonicalOpenLdapGroupTransformer implements CanonicalObjectTransformer<LdapGroup, Group> {
    @Override
    public List<Group> transform(final List<LdapGroup> from,
                                 final DirectoryConfiguration directoryConfiguration) {
        return from
                .stream()
                .map(ldapGroup -> {
                    final Group newGroup = new Group(ldapGroup);
                    // Reads the DN straight from the attribute map, not through
                    // getDistinguishedName, so uid=x,ou=groups becomes UID=X,OU=GROUPS. A missing
                    // attribute makes toUpperCase throw a NullPointerException, which fails the
                    // batch.
                    newGroup.setOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name(),
                            newGroup.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()).toUpperCase());
                    return newGroup;
                })
                .collect(Collectors.toList());
    }
}
