/*
 * Lets entities read and assign a Long internal id through one shared contract.
 */
package com.vmware.vidm.usergroup.datastore.entity;

public interface InternallyIdentifiable {
    Long getInternalId();
    void setInternalId(Long id);
}
