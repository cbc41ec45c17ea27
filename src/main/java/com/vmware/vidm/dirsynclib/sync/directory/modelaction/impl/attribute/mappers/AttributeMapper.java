/*
 * Contract for mapping a collection of directory objects to a list of the same type.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;

import java.util.Collection;
import java.util.List;

public interface AttributeMapper<T extends CanonicalObject> {
   List<T> map(Collection<T> ldapObjects);
}
