package com.vmware.vidm.common.accesscontrol.information.exception;

/**
 * This exception is thrown when the provider being added to the rule
 * already has an provider with the same id registered.
 */
public class RuleInformationProviderAlreadyExistsException extends Exception {

    private static final String MESSAGE_FORMAT = "Provider with Id %s is already registered";

    /**
     * The conflicting id is kept in a field, so callers can read it without parsing the message
     * text.
     */
    private String providerId;

    public RuleInformationProviderAlreadyExistsException(String providerId) {
        super(String.format(MESSAGE_FORMAT, providerId));
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }
}
