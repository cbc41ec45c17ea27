package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.federation.login.AbstractInfoRequiredException;

import java.util.UUID;

/**
 * An indication that device type detection is required in order to successfully resolve the authentication ruleset.
 */
public class DeviceTypeInfoRequiredException extends AbstractInfoRequiredException {

    private static final String MESSAGE =  "Device type detection required";

    /**
     * The message is fixed; only the login context id varies.
     */
    public DeviceTypeInfoRequiredException(UUID loginContextId) {
        super(loginContextId, MESSAGE);
    }
}
