/*
 * Lists the fields an audit report can be sorted on. toString returns each field's lowercase word,
 * such as objectName, instead of the constant name.
 */
package com.vmware.vidm.usergroup.audit;

public enum AuditReportsSortField {
    TIMESTAMP("timestamp"), OBJECT_NAME("objectName"), OBJECT_TYPE("objectType"), OBJECT_ACTION("objectAction");

    private final String name;

    private AuditReportsSortField(String s) {
        name = s;
    }

    @Override
    public String toString() {
        return name;
    }
}
