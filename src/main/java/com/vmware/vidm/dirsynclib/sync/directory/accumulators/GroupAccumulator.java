/*
 * List-backed accumulator for Group objects, used inside SyncDataAccumulator.
 */
package com.vmware.vidm.dirsynclib.sync.directory.accumulators;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;

class GroupAccumulator extends ListAccumulator<Group> {
}
