package com.vmware.vidm.dirsynclib.sync.directory.modelaction;

/**
 * Marker subtype of ModelCreatorAction that declares no extra members.
 */
public interface GroupMembersAccumulatorAction extends ModelCreatorAction {
}
