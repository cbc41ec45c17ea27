/*
 * Connection-test failure, a kind of ProvisioningConfigInvalidException, that keeps the HTTP
 * status alongside a message key and its parameters. Each of the three factories picks the key and
 * status. forFailureStatus keeps the returned status and records it with the payload.
 * forFailureAcquiringToken copies the status and message from a
 * ClientCredentialAuthFailedException. forConnectionFailure uses -1 and the cause's message.
 */
package com.vmware.vidm.usergroup.provisioning.exceptions;

import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;

import jakarta.annotation.Nullable;

public class ProvisioningConnectionFailedException extends ProvisioningConfigInvalidException {

    public static final String MESSAGE_KEY_SITE_UNREACHABLE = "provisioning.config.connection.site.unreachable";
    public static final String MESSAGE_KEY_FAILURE_STATUS = "provisioning.config.connection.failure.status.returned";
    public static final String MESSAGE_KEY_COULD_NOT_ACQUIRE_TOKEN = "provisioning.config.connection.cannot.acquire.token";
    public static final String PARAM_STATUS_CODE = "statusCode";
    public static final String PARAM_ERROR_RECEIVED = "errorReceived";

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * -1 when no HTTP response was obtained, as in forConnectionFailure.
     */
    private final int httpStatusCode;

    private ProvisioningConnectionFailedException(String messageKey, int httpStatusCode, Throwable ex) {
        super(messageKey, ex);
        this.httpStatusCode = httpStatusCode;
    }

    public static ProvisioningConnectionFailedException forFailureStatus(HttpServerException ex, int statusCode, @Nullable String errorPayload) {
        // A null payload becomes "", so PARAM_ERROR_RECEIVED is never null here; the status is
        // added both as a field and as a parameter.
        return (ProvisioningConnectionFailedException)new ProvisioningConnectionFailedException(MESSAGE_KEY_FAILURE_STATUS, statusCode, ex).addParameter(PARAM_STATUS_CODE, statusCode).addParameter(PARAM_ERROR_RECEIVED, errorPayload == null ? "" : errorPayload);
    }

    public static ProvisioningConnectionFailedException forFailureAcquiringToken(ClientCredentialAuthFailedException clientCredentialAuthFailedException) {
        // The status may be -1 when the token failure had none; the recorded error text is that
        // exception's formatted "{ statusCode = ... }" message.
        return (ProvisioningConnectionFailedException)new ProvisioningConnectionFailedException(MESSAGE_KEY_COULD_NOT_ACQUIRE_TOKEN, clientCredentialAuthFailedException.getHttpStatusCode(), clientCredentialAuthFailedException).addParameter(PARAM_ERROR_RECEIVED, clientCredentialAuthFailedException.getMessage());
    }

    public static ProvisioningConnectionFailedException forConnectionFailure(Throwable throwable) {
        // The throwable's message may be null, and it is passed on unchanged.
        return (ProvisioningConnectionFailedException)new ProvisioningConnectionFailedException(MESSAGE_KEY_SITE_UNREACHABLE, -1, throwable).addParameter(PARAM_ERROR_RECEIVED, throwable.getMessage());
    }
}
