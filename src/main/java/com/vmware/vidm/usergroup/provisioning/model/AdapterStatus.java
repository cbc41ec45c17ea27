/*
 * Outcome kinds for AdapterResponse; errorResponse always uses ERROR.
 */
package com.vmware.vidm.usergroup.provisioning.model;

public enum AdapterStatus {
	CREATED, DELETED, UPDATED, ERROR, CREATED_ON_UPDATE, UPDATED_ON_CREATE
}
