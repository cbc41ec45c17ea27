/*
 * Checked exception for failed password changes. It adds nothing to the base beyond forwarding a
 * message, a cause or both.
 */
package com.vmware.vidm.dirsynclib.datastore.exceptions;

public class PasswordChangeFailureException extends BaseLdapDataException {

    public PasswordChangeFailureException(String message) {
        super(message);
    }

    public PasswordChangeFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordChangeFailureException(Throwable cause) {
        super(cause);
    }
}
