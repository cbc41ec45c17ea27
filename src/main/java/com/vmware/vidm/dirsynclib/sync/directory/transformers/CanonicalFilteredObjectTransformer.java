/*
 * Contract for turning a list of directory objects into canonical objects while dropping some of
 * them. The sync query config supplies the filters, and the directory configuration is passed
 * along to the conversion.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;

import java.util.List;

public interface CanonicalFilteredObjectTransformer<F extends LdapObject, T extends CanonicalObject> {
    List<T> filterAndTransform(List<F> from,
                               DirectorySyncQueryConfig queryConfig,
                               DirectoryConfiguration directoryConfiguration);
}
