package com.vmware.vidm.dirsynclib.gateway.models;

import java.io.Serializable;

/**
 * Interface of the entities, that can be synced into vidm.
 * 
 */
public interface SyncableEntity extends Serializable {
	/**
	 * In the implementations shown, the id is the class name plus external ids.
	 */
	public String getId();

}
