/*
 * Tells whether a user identifier came from a hint or from input.
 */
package com.vmware.vidm.federation.user;

public enum UserIdentifierSource {
    HINT,
    INPUT,
}
