package com.vmware.vidm.usergroup.model.exceptions.broker.connector.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * This is the group counterpart of LdapUserRequiredRequestParamException. Its key starts with
 * group. rather than user., so the two exceptions carry distinct keys.
 */
public class LdapGroupRequiredRequestParamException extends FormattableRuntimeException {

    /**
     * The message key indicating that searchDns is required
     */
    public static final String SEARCH_DNS_REQUIRED_MESSAGE = "group.searchDns.required";

    public LdapGroupRequiredRequestParamException(String key) {
        super(key);
    }

    /**
     * Creates the exception for a missing searchDns
     *
     * @return the exception with the searchDns required message key
     */
    public static LdapGroupRequiredRequestParamException getMessageWhenSearchDnMissing() {
        return new LdapGroupRequiredRequestParamException(SEARCH_DNS_REQUIRED_MESSAGE);
    }
}
