/*
 * Contract for converting one batch of LDAP objects into canonical objects of a matching type,
 * with the directory configuration passed along for implementations that need it.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.List;

public interface CanonicalObjectTransformer<F extends LdapObject, T extends CanonicalObject> {
    List<T> transform(List<F> from, DirectoryConfiguration directoryConfiguration);
}
