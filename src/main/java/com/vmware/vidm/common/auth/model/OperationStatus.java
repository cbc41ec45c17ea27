/*
 * Outcome states of an authenticator operation, stored as AuthenticatorOperationResponse's status.
 */
package com.vmware.vidm.common.auth.model;

public enum OperationStatus {

    SUCCESS, IN_PROGRESS, FAILURE

}
