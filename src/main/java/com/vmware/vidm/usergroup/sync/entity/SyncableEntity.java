/*
 * Common type for sync records: each is serializable and supplies a string id.
 */
package com.vmware.vidm.usergroup.sync.entity;

import java.io.Serializable;

public interface SyncableEntity extends Serializable {

    String getId();
}
