/*
 * Reports a failed service registration for a named tenant. Instances can only be built through
 * forTenant because the constructor is private.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class EnterpriseServiceRegistrationException
        extends FormattableRuntimeException {

    private static final String MESSAGE_KEY = "dirsynclib.service.registration.failure";

    private static final String PARAM_NAME = "name";

    private EnterpriseServiceRegistrationException(String messageKey) {
        super(messageKey);
    }

    public static EnterpriseServiceRegistrationException forTenant(String name) {
        // The cast is needed because addParameter yields the base type. It relies on that call
        // returning the instance created here.
        return (EnterpriseServiceRegistrationException)
                new EnterpriseServiceRegistrationException(MESSAGE_KEY)
                        .addParameter(PARAM_NAME, name);
    }
}
