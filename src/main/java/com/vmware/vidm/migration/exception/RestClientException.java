/*
 * Failures of outbound REST calls, split by stage: the call itself, building the request, parsing
 * the response, and setting up the SSL context. Every factory except the SSL one records the
 * endpoint as the apiPath parameter. The call failure has two forms, one with a status and message
 * and one with a cause, each under its own key.
 */
package com.vmware.vidm.migration.exception;

public class RestClientException extends MigrationException {
    public static final String API_INVOCATION_FAILED = "api.invocation.failed";
    public static final String API_INVOCATION_FAILED_CAUSE = "api.invocation.failed.cause";
    public static final String API_REQUEST_PARSING_FAILED = "api.request.parsing.failed";
    public static final String API_RESPONSE_PARSING_FAILED = "api.response.parsing.failed";
    public static final String SSL_CONTEXT_INITIALIZATION_FAILED = "ssl.context.initialization.failed";

    private static final String API_PATH_PARAM = "apiPath";
    private static final String STATUS_CODE = "statusCode";
    private static final String MESSAGE = "message";

    public RestClientException(String messageKey) {
        super(messageKey);
    }

    public RestClientException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    /**
     * This form has no cause: the status code is stored as an int parameter beside the path and
     * the message text.
     */
    public static RestClientException apiInvocationFailed(String apiPath, int statusCode, String message) {
        return (RestClientException) new RestClientException(API_INVOCATION_FAILED)
                .addParameter(API_PATH_PARAM, apiPath)
                .addParameter(STATUS_CODE, statusCode).addParameter(MESSAGE, message);
    }

    /**
     * The cause-based form uses API_INVOCATION_FAILED_CAUSE, so it does not share a key with the
     * status form above.
     */
    public static RestClientException apiInvocationFailed(String apiPath, Throwable cause) {
        return (RestClientException) new RestClientException(API_INVOCATION_FAILED_CAUSE, cause)
                .addParameter(API_PATH_PARAM, apiPath);
    }

    public static RestClientException apiRequestParsingFailed(String apiPath, Throwable cause) {
        return (RestClientException) new RestClientException(API_REQUEST_PARSING_FAILED, cause)
                .addParameter(API_PATH_PARAM, apiPath);
    }

    public static RestClientException apiResponseParsingFailed(String apiPath, Throwable cause) {
        return (RestClientException) new RestClientException(API_RESPONSE_PARSING_FAILED, cause)
                .addParameter(API_PATH_PARAM, apiPath);
    }

    /**
     * This factory takes only the cause and records no apiPath.
     */
    public static RestClientException sslContextInitializationFailed(Throwable cause) {
        return new RestClientException(SSL_CONTEXT_INITIALIZATION_FAILED, cause);
    }
}
