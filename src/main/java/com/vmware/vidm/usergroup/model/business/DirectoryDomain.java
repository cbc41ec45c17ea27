/*
 * Ties a named domain to a directory by its integer directory id, with identity and tenant fields
 * coming from the extended interfaces.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.TenantEntity;

public interface DirectoryDomain extends Identifiable<DirectoryDomain>, TenantEntity<DirectoryDomain> {

    int getDirectoryId();

    void setDirectoryId(int directoryId);

    String getName();

    void setName(String name);

}
