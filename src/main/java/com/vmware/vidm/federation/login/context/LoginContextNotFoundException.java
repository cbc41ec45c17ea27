/*
 * Signals that no login context exists for a UUID, passing the UUID's string form to
 * MissingLoginContextException and logging it whenever one is constructed.
 */
package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.federation.exception.MissingLoginContextException;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This exception represents missing login context in the system
 * @see MissingLoginContextException
 */
public class LoginContextNotFoundException extends MissingLoginContextException {

    private static final Logger log = LoggerFactory.getLogger(LoginContextNotFoundException.class);

    public LoginContextNotFoundException(final UUID loginContextUuid) {
        // A null UUID throws NullPointerException here before the superclass is built.
        super(loginContextUuid.toString());
        log.info("Login context not found for id: {}", loginContextUuid);
    }
}
