/*
 * Values for SubjectRoleMedia's membership_type set, which may hold both.
 */
package com.vmware.vidm.accesscontrol.subject;

public enum MembershipType {
    DIRECT,
    GROUP
}
