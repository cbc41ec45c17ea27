/*
 * Marker interface extending ModelCreatorAction with no added methods or constants.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

public interface FspUserGroupAccumulatorAction extends ModelCreatorAction {
}
