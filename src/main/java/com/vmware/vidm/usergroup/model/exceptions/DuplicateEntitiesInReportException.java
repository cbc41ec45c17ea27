/*
 * Reports duplicates found in migration reports, with one message key each for users, for groups,
 * or for entities in general. The constructor is private, so callers pick the case through one of
 * the three static factories, none of which adds parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DuplicateEntitiesInReportException extends FormattableRuntimeException {

    public static final String MSG_KEY_DUPLICATE_USERS_FOUND = "migration.reports.duplicate.users.found";
    public static final String MSG_KEY_DUPLICATE_GROUPS_FOUND = "migration.reports.duplicate.groups.found";
    public static final String MSG_KEY_DUPLICATE_ENTITIES_FOUND = "migration.reports.duplicate.entities.found";

    private DuplicateEntitiesInReportException(String key){
        super(key);
    }

    /**
     * Carries the generic entities key rather than the user- or group-specific one.
     */
    public static DuplicateEntitiesInReportException forGenericDuplicateEntities() {
        return new DuplicateEntitiesInReportException(MSG_KEY_DUPLICATE_ENTITIES_FOUND);
    }

    public static DuplicateEntitiesInReportException withDuplicateUsers() {
        return new DuplicateEntitiesInReportException(MSG_KEY_DUPLICATE_USERS_FOUND);

    }

    public static DuplicateEntitiesInReportException withDuplicateGroups(){
        return new DuplicateEntitiesInReportException(MSG_KEY_DUPLICATE_GROUPS_FOUND);
    }

}
