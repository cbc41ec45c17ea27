/*
 * Signals that no post-logout redirect URI was given. Its plain RuntimeException message is the
 * key string itself, not formatted text.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class OpenIdPostLogoutRedirectUrlException extends RuntimeException {

    public static final String POST_LOGOUT_REDIRECT_URI_ABSENT = "post.logout.redirect.uri.absent";

    public OpenIdPostLogoutRedirectUrlException() {
        super(POST_LOGOUT_REDIRECT_URI_ABSENT);
    }
}
