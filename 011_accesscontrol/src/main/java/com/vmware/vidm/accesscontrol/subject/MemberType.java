package com.vmware.vidm.accesscontrol.subject;

/**
 * The kind of subject named in a REST request. Each constant matches a SubjectType of the same
 * name in lower case.
 */
public enum MemberType {
    USER,
    GROUP,
    CLIENT
}
