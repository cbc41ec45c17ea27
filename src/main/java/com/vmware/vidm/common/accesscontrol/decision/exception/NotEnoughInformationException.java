/*
 * Unchecked exception raised when an access request cannot be evaluated for lack of data. Callers
 * build it only through the static factories, each of which pairs one fixed message constant with
 * the request. The request stays available through getProtectedRequest for handlers.
 */
package com.vmware.vidm.common.accesscontrol.decision.exception;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderIdInvalidException;

public class NotEnoughInformationException extends RuntimeException {

    /**
     * The message constants are public so callers can compare against them. The constructor
     * appends the request text after a single space, so every final message starts with one of
     * these strings.
     */
    public static final String INVALID_PROVIDER_ID = "Resource information provider Id is invalid";
    public static final String NO_RESOURCE_NAME_MESSAGE =
            "Resource name not provided.";
    public static final String EMPTY_ACTION_LIST_MESSAGE =
            "Action names not provided.";
    public static final String EMPTY_RESOURCE_INFO_LIST_MESSAGE =
            "Resource information list from provider is empty";
    public static final String MULTIPLE_RESOURCE_INFORMATION_NOT_SUPPORTED =
            "Multiple Resource Information are not supported for Resource Request";

    private ResourceRequest protectedRequest;
    /**
     * Private, so every instance comes from a factory. protectedRequest must be non-null because
     * its toString is called while the message is built. For example, noResourceName(r) gives
     * "Resource name not provided. " followed by r's text.
     */
    private NotEnoughInformationException(String message, ResourceRequest protectedRequest, Throwable e) {
        super(message + " " + protectedRequest.toString(), e);
        this.protectedRequest = protectedRequest;
    }

    /**
     * This is the only factory that records a cause, which keeps the provider-id failure in the
     * chain. The other factories pass a null cause.
     */
    public static NotEnoughInformationException invalidProviderId(ResourceRequest protectedRequest,
                                                                  RuleInformationProviderIdInvalidException e) {
        return new NotEnoughInformationException(INVALID_PROVIDER_ID, protectedRequest, e);
    }
    public static NotEnoughInformationException noResourceName(ResourceRequest protectedRequest) {
        return new NotEnoughInformationException(NO_RESOURCE_NAME_MESSAGE, protectedRequest, null);
    }

    public static NotEnoughInformationException emptyActionList(ResourceRequest protectedRequest) {
        return new NotEnoughInformationException(EMPTY_ACTION_LIST_MESSAGE, protectedRequest, null);
    }

    public static NotEnoughInformationException emptyResourceInfo(ResourceRequest protectedRequest) {
        return new NotEnoughInformationException(EMPTY_RESOURCE_INFO_LIST_MESSAGE, protectedRequest, null);
    }

    /**
     * Reuses the multiple-resource-information message, so the text reports that several resource
     * information entries are not supported.
     */
    public static NotEnoughInformationException cannotDetermineFromResourceInformation(ResourceRequest protectedRequest) {
        return new NotEnoughInformationException(MULTIPLE_RESOURCE_INFORMATION_NOT_SUPPORTED, protectedRequest, null);
    }

    public ResourceRequest getProtectedRequest() {
        return protectedRequest;
    }
}
