package com.vmware.vidm.dirsynclib.filemanager.krb.utils;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's password prompt with a fixed password, so no user is asked. Any other
 * callback is unsupported.
 */
public class PasswordCallbackHandler implements CallbackHandler {

    private final char[] password;

    public PasswordCallbackHandler(char[] password) {
        this.password = password == null ? null : password.clone();
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                // PasswordCallback keeps its own copy of the array.
                ((PasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback, "Unsupported callback type");
            }
        }
    }
}
