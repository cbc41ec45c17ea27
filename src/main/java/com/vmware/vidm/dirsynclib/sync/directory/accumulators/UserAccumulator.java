/*
 * List-backed accumulator for User objects, used inside SyncDataAccumulator.
 */
package com.vmware.vidm.dirsynclib.sync.directory.accumulators;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;

class UserAccumulator extends ListAccumulator<User> {
}
