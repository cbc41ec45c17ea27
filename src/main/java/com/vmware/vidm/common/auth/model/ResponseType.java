/*
 * Response type used by AuthenticatorOperationResponse; LoginResponse declares its own, separate
 * enum.
 */
package com.vmware.vidm.common.auth.model;

public enum ResponseType {

    VIEW,
    RAW_RESPONSE
}
