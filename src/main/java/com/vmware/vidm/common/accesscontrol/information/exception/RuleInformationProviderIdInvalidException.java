package com.vmware.vidm.common.accesscontrol.information.exception;

/**
 * This exception is thrown when the provider being searched by id cannot be found
 * in the rule information providers list.
 */
public class RuleInformationProviderIdInvalidException extends Exception {

    private static final String MESSAGE_FORMAT = "Rule information provider with Id %s was not registered";

    /**
     * Holds the id that was looked up, so callers can report it without parsing the message.
     */
    private String providerId;

    public RuleInformationProviderIdInvalidException(String providerId) {
        super(String.format(MESSAGE_FORMAT, providerId));
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

}
