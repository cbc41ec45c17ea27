/*
 * Lists the password auth types, each holding a fixed UUID that
 * AuthControlIntegratedPasswordTokenGranter sends in its internal authentication request and
 * compares against when deciding on the fallback.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

import java.util.UUID;

public enum AuthType {
    LOCAL_PASSWORD_AUTH_TYPE_ID(UUID.fromString("00000000-0000-0000-0000-000000000014")),
    EAS_PASSWORD_AUTH_TYPE_ID(UUID.fromString("00000000-0000-0000-0000-000000000008")),
    ACC_PASSWORD_AUTH_TYPE_ID(UUID.fromString("00000000-0000-0000-0000-000000000005"));
    private UUID authTypeUUID;
    AuthType(UUID authTypeUUID) {
        this.authTypeUUID = authTypeUUID;
    }

    public UUID getAuthTypeUUID() {
        return authTypeUUID;
    }
}
