package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

/**
 * Marker interface extending ModelCreatorAction, adding nothing beyond doAction.
 */
public interface GroupAccumulatorAction extends ModelCreatorAction {
}
