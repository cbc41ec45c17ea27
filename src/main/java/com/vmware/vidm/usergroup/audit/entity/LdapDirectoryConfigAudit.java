/*
 * Builds an audit snapshot of an LDAP directory config: it reuses the properties of the database
 * entity, fills them by copying from the broker model, and adds two sync execution fields.
 */
package com.vmware.vidm.usergroup.audit.entity;

import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;

import org.springframework.beans.BeanUtils;

public class LdapDirectoryConfigAudit extends LdapDirectoryConfigDb {

    private boolean ignoreSafeGuards;
    private SyncExecutionMethod overrideSyncMethod;

    public LdapDirectoryConfigAudit(final LdapDirectoryConfig ldapDirectoryConfig) {
        // copyProperties copies only properties whose names match and whose types are compatible,
        // so ignoreSafeGuards and overrideSyncMethod stay false and null unless the source has
        // matching properties or they are set afterwards.
        BeanUtils.copyProperties(ldapDirectoryConfig, this);
    }

    public boolean isIgnoreSafeGuards() {
        return this.ignoreSafeGuards;
    }

    public void setIgnoreSafeGuards(final boolean ignoreSafeGuards) {
        this.ignoreSafeGuards = ignoreSafeGuards;
    }

    public SyncExecutionMethod getOverrideSyncMethod() {
        return overrideSyncMethod;
    }

    public void setOverrideSyncMethod(final SyncExecutionMethod overrideSyncMethod) {
        this.overrideSyncMethod = overrideSyncMethod;
    }
}
