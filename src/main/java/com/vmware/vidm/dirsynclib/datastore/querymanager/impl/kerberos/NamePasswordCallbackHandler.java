/*
 * Hands a fixed name and password to a JAAS login, filling each NameCallback and PasswordCallback
 * in whatever order the login module passes them.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.kerberos;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login module's name and password prompts with the given user principal name
 * and password. Any other callback is unsupported.
 */
public class NamePasswordCallbackHandler implements CallbackHandler {

    private final String name;

    private final String password;

    public NamePasswordCallbackHandler(String name, String password) {
        this.name = name;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Callbacks are answered in array order. A null password sets a null array; otherwise
            // a new char array is made from the String on every call.
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                // Throwing here ends the loop, so callbacks after the first unknown one are left
                // unanswered.
                throw new UnsupportedCallbackException(callback, "Unsupported callback type");
            }
        }
    }
}
