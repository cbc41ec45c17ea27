/*
 * Signals that a login needs a disclaimer to be accepted before it can go on. The login context id
 * goes to the parent type, and the disclaimer text is kept so a caller can show it to the user.
 */
package com.vmware.vidm.federation.exception;

import com.vmware.vidm.federation.login.AbstractInfoRequiredException;

import java.util.UUID;

public class LoginDisclaimerAcceptanceRequiredException extends AbstractInfoRequiredException {

    /**
     * The text returned to the caller unchanged.
     */
    private final String disclaimerContent;

    public LoginDisclaimerAcceptanceRequiredException(final UUID loginContextId,
                                                      final String disclaimerContent) {
        super(loginContextId, "Login disclaimer to be accepted");
        this.disclaimerContent = disclaimerContent;
    }

    public String getDisclaimerContent() {
        return disclaimerContent;
    }
}
