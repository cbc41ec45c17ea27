/*
 * Signals a user search request that arrived without its search DNs, passing a fixed message key
 * to the FormattableRuntimeException base.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector.user;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapUserRequiredRequestParamException extends FormattableRuntimeException {

    public static final String SEARCH_DNS_REQUIRED_MESSAGE = "user.searchDns.required";

    public LdapUserRequiredRequestParamException(String key) {
        super(key);
    }

    /**
     * Takes no arguments and attaches no parameters to the key.
     */
    public static LdapUserRequiredRequestParamException getMessageWhenSearchDnMissing() {
        return new LdapUserRequiredRequestParamException(SEARCH_DNS_REQUIRED_MESSAGE);
    }
}
