/*
 * Names the audit document kinds, with toString giving the capitalised word, Audit or
 * Provisioning, rather than the constant name.
 */
package com.vmware.vidm.usergroup.audit;

/**
 * Audit event document types.
 */
public enum DocumentType {
    AUDIT("Audit"), PROVISIONING("Provisioning");
    private final String name;

    private DocumentType(String s) {
        name = s;
    }

    @Override
    public String toString() {
        return name;
    }
}
