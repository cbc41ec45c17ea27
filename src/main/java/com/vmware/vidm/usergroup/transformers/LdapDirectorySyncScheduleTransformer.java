/*
 * Parses the JSON schedule text of an LDAP sync schedule into a SyncSchedule and wraps it in a
 * schedule result, or returns null when no schedule object is given.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncScheduleResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.util.JsonParser;

import org.springframework.stereotype.Component;

@Component
public class LdapDirectorySyncScheduleTransformer {
    public LdapDirectorySyncScheduleResult transformToLdapDirectorySyncScheduleResult(
            LdapSyncSchedule ldapSyncSchedule) {
        // A missing schedule object gives a null result, not an empty result object.
        if (ldapSyncSchedule == null) {
            return null;
        }
        LdapDirectorySyncScheduleResult ldapDirectorySyncScheduleResult = new LdapDirectorySyncScheduleResult();
        // Unlike the profile transformer, no blank check runs here, so how the parser treats null
        // or blank text decides what schedule the result holds.
        ldapDirectorySyncScheduleResult.setSyncSchedule(JsonParser.parseMessageFromString(ldapSyncSchedule.getSyncSchedule(), SyncSchedule.class));


        return ldapDirectorySyncScheduleResult;
    }
}
