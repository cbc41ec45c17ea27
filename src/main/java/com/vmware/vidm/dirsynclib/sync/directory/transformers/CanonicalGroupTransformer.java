/*
 * Converts each LDAP group into a canonical Group copy whose distinguished name is upper-cased,
 * one output per input in input order, with no filtering.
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
public class CanonicalGroupTransformer implements CanonicalObjectTransformer<LdapGroup, Group> {
    @Override
    public List<Group> transform(final List<LdapGroup> from,
                                 final DirectoryConfiguration directoryConfiguration) {
        return from
                .stream()
                .map(ldapGroup -> {
                    final Group newGroup = new Group(ldapGroup);
                    // The DN is read from the new copy through getDistinguishedName and written
                    // back upper-cased, so cn=Admins,dc=corp becomes CN=ADMINS,DC=CORP. If the DN
                    // comes back null, toUpperCase throws a NullPointerException and the whole
                    // batch fails.
                    newGroup.setOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name(),
                            newGroup.getDistinguishedName().toUpperCase());
                    return newGroup;
                }).collect(Collectors.toList());
    }
}
