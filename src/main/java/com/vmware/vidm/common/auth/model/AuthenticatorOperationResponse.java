/*
 * Holds the result of an authenticator operation as a fluent builder. Each with* method sets one
 * field and returns this, so calls chain, and the getters read the fields back. The error code and
 * message are wrapped in Optional when they are set.
 */
package com.vmware.vidm.common.auth.model;

import java.util.List;
import java.util.Optional;

/**
 * AuthenticatorOperationResponse represent responses of various operations such as register authenticator,
 * list authenticators and get authenticator.
 */
public class AuthenticatorOperationResponse {

    private ResponseType responseType;
    private OperationStatus status;
    /**
     * The list is stored as given, without a copy, so later changes the caller makes to it show
     * through the getter.
     */
    private List<UIElementMetadata> uiElementMetadataList;
    private RawResponse rawResponse;
    /**
     * Neither Optional field is initialised, so getErrorCode and getErrorMessage return null, not
     * Optional.empty(), until the matching with* method has been called.
     */
    private Optional<String> errorCode;
    private Optional<String> errorMessage;

    public ResponseType getResponseType() {

        return this.responseType;
    }

    public AuthenticatorOperationResponse withResponseType(ResponseType responseType) {

        this.responseType = responseType;

        return this;
    }

    public OperationStatus getStatus() {

        return this.status;
    }

    public AuthenticatorOperationResponse withStatus(OperationStatus operationStatus) {

        this.status = operationStatus;

        return this;
    }

    public List<UIElementMetadata> getUiElementMetadataList() {

        return this.uiElementMetadataList;
    }

    public AuthenticatorOperationResponse withUiElementMetadataList(List<UIElementMetadata> uiElementMetadataList) {

        this.uiElementMetadataList = uiElementMetadataList;

        return this;
    }

    public RawResponse getRawResponse() {

        return this.rawResponse;
    }

    public AuthenticatorOperationResponse withRawResponse(RawResponse rawResponse) {

        this.rawResponse = rawResponse;

        return this;
    }

    public Optional<String> getErrorCode() {

        return this.errorCode;
    }

    /**
     * Optional.ofNullable turns a null argument into Optional.empty(), so once this has been
     * called the getter never returns null.
     */
    public AuthenticatorOperationResponse withErrorCode(String errorCode) {

        this.errorCode = Optional.ofNullable(errorCode);

        return this;
    }

    public Optional<String> getErrorMessage() {

        return this.errorMessage;
    }

    /**
     * As with the error code, a null message becomes Optional.empty().
     */
    public AuthenticatorOperationResponse withErrorMessage(String errorMessage) {

        this.errorMessage = Optional.ofNullable(errorMessage);

        return this;
    }

}
