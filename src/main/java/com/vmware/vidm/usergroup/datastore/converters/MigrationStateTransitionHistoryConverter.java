/*
 * Converts MigrationStateTransitionHistory to and from a database column through JsonConverter.
 * Its constructor is protected, so only subclasses, same-package code or reflection can create it.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStateTransitionHistory;

public class MigrationStateTransitionHistoryConverter extends JsonConverter<MigrationStateTransitionHistory>
{
    protected MigrationStateTransitionHistoryConverter()
    {
        super(new TypeReference<MigrationStateTransitionHistory>(){});
    }
}
