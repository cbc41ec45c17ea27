/*
 * Wraps a failure cause as a PersistenceException; unlike most siblings here it lacks the
 * data-integrity marker.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class DirectorySwitchProvisioningDbException extends PersistenceException
{
    public DirectorySwitchProvisioningDbException(Throwable cause) {
        super(cause);
    }
}
