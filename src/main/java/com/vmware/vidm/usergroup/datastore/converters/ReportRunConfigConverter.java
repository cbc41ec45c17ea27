/*
 * Converts ReportRunConfig to and from a database column through JsonConverter, passing a Jackson
 * TypeReference that names the target type.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportRunConfig;

public class ReportRunConfigConverter extends JsonConverter<ReportRunConfig>
{
    public ReportRunConfigConverter()
    {
        super(new TypeReference<ReportRunConfig>() {});
    }
}
