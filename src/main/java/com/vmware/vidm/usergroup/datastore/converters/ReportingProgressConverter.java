/*
 * Converts ReportingProgress to and from a database column through JsonConverter, passing a
 * Jackson TypeReference that names the target type.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingProgress;

public class ReportingProgressConverter extends JsonConverter<ReportingProgress>
{
    public ReportingProgressConverter()
    {
        super(new TypeReference<ReportingProgress>() {});
    }
}
