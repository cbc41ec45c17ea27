package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

/**
 * Empty extension of ModelCreatorAction; its single operation is the inherited doAction.
 */
public interface GroupMembershipPopulatorAction extends ModelCreatorAction {
}
