/*
 * Contract for mapping a batch of directory objects, given one domain name for the whole batch.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;

import java.util.Collection;
import java.util.List;

public interface OpenLdapAttributeMapper<T extends CanonicalObject> {
   List<T> map(Collection<T> ldapObjects, String domainName);
}
