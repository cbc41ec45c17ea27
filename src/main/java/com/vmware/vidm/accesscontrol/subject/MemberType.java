package com.vmware.vidm.accesscontrol.subject;

/**
 * The kind of subject named in a REST request. Each value is the name of the SubjectType of the
 * same kind, e.g. USER has the value "user".
 */
public enum MemberType {
    USER("user"),
    GROUP("group"),
    CLIENT("client");

    private final String value;

    MemberType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
