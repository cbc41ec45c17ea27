package com.vmware.vidm.federation.user;

/**
 * Role of the user signing in. The lower-case name of a role is also the token scope that marks it
 * (e.g. "operator").
 */
public enum UserRole {
    USER,
    ADMINISTRATOR,
    OPERATOR
}
