package com.vmware.vidm.usergroup.calculator.migration.model.diff;

/**
 * Pairs a downstream SCIM attribute with the column name it gets in the diff report.
 */
public class DiffAttributeMapping
{
    // Downstream SCIM attribute name
    private final String scimAttributeName;

    // Name of column associated with the attribute in the diff report
    private final String diffReportName;

    /**
     * Uses the SCIM attribute name as the report column name as well.
     */
    public DiffAttributeMapping(final String scimAttributeName)
    {
        this(scimAttributeName, scimAttributeName);
    }

    public DiffAttributeMapping(
        final String scimAttributeName,
        final String diffReportName)
    {
        this.scimAttributeName = scimAttributeName;
        this.diffReportName = diffReportName;
    }

    public String getScimAttributeName()
    {
        return this.scimAttributeName;
    }

    public String getDiffReportName()
    {
        return this.diffReportName;
    }
}
