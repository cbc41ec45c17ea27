/*
 * Formattable exception for rejected request parameters and delete requests. Static factories pair
 * a fixed message key with at most two named parameters. Those parameters hold the offending task
 * type, parameter name, value, token id or client list. The public two-argument constructor
 * instead uses the generic invalid.param key, with a parameter name the caller chooses.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.Collection;

public class InvalidParamException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "invalid.param";
    public static final String MSG_KEY_CANNOT_RESET_ALL_CLIENTS_WITH_GIVEN_TASK_TYPE = "cannot.reset.all.clients.with.given.task.type";
    public static final String MSG_KEY_PARAMETER_CANNOT_BE_EMPTY = "parameter.cannot.be.empty.for.given.task.type";
    public static final String MSG_KEY_PARAMETER_NOT_IN_UUID_FORMAT = "parameter.not.in.uuid.format";
    public static final String MSG_KEY_EMPTY_REQUEST = "request.cannot.be.empty";
    public static final String MSG_KEY_CANNOT_DELETE_SYSTEM_CLIENTS = "cannot.delete.system.clients";
    public static final String MSG_KEY_CANNOT_DELETE_NON_API_CLIENTS = "cannot.delete.non.api.clients";
    public static final String MSG_KEY_CANNOT_DELETE_NON_EMERGENCY_CLIENTS = "cannot.delete.non.emergency.clients";
    public static final String MSG_KEY_CANNOT_DELETE_NON_API_TOKENS = "cannot.delete.non.api.tokens";
    public static final String MSG_KEY_USER_CANNOT_DELETE_NON_OWNED_TOKEN = "user.cannot.delete.non.owned.token";

    /**
     * These parameter names are shared across factories; values, for example, is used by all three
     * client-deletion factories.
     */
    public static final String PARAM_TASK_TYPE = "taskType";
    public static final String PARAM_NAME = "parameterName";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_VALUES = "values";


    /**
     * Private, so outside code cannot build an instance from an arbitrary key; the factories
     * supply it.
     */
    private InvalidParamException(String key) {
        super(key);
    }

    /**
     * Builds the generic key with one parameter named by field; for example, ("limit", "-1") gives
     * invalid.param with limit=-1.
     */
    public InvalidParamException(final String field, final String value) {
        super(MESSAGE_KEY);
        addParameter(field, value);
    }

    public static InvalidParamException cannotResetAllClientsWithGivenTaskType(String taskType) {
        // The cast is needed because the declared return type of addParameter is wider than this
        // class.
        return (InvalidParamException) new InvalidParamException(MSG_KEY_CANNOT_RESET_ALL_CLIENTS_WITH_GIVEN_TASK_TYPE)
                .addParameter(PARAM_TASK_TYPE, taskType);
    }

    public static InvalidParamException emptyRequiredParameter(String parameter) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_PARAMETER_CANNOT_BE_EMPTY)
                .addParameter(PARAM_NAME, parameter);
    }

    public static InvalidParamException emptyRequest() {
        return new InvalidParamException(MSG_KEY_EMPTY_REQUEST);
    }

    /**
     * Stores two parameters; for example, ("clientId", "abc") gives parameterName=clientId and
     * value=abc.
     */
    public static InvalidParamException parameterNotInUUIDFormat(String parameter, String problemValue) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_PARAMETER_NOT_IN_UUID_FORMAT)
                .addParameter(PARAM_NAME, parameter)
                .addParameter(PARAM_VALUE, problemValue);
    }

    /**
     * clients must not be null, since toString() is called on it. With a JDK list of a and b, the
     * values parameter becomes the text "[a, b]", and an empty list gives "[]".
     */
    public static InvalidParamException cannotDeleteSystemClients(Collection<String> clients) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_CANNOT_DELETE_SYSTEM_CLIENTS)
                .addParameter(PARAM_VALUES, clients.toString());
    }

    public static InvalidParamException cannotDeleteNonAPIClients(Collection<String> clients) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_CANNOT_DELETE_NON_API_CLIENTS)
                .addParameter(PARAM_VALUES, clients.toString());
    }

    public static InvalidParamException cannotDeleteNonEmergencyClients(Collection<String> clients) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_CANNOT_DELETE_NON_EMERGENCY_CLIENTS)
                .addParameter(PARAM_VALUES, clients.toString());
    }
    /**
     * The token id goes under value, the same name that parameterNotInUUIDFormat uses for the bad
     * value.
     */
    public static InvalidParamException cannotDeleteNonAPITokens(String tokenId) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_CANNOT_DELETE_NON_API_TOKENS)
                .addParameter(PARAM_VALUE, tokenId);
    }

    public static InvalidParamException cannotDeleteNonOwnedToken(String tokenId) {
        return (InvalidParamException) new InvalidParamException(MSG_KEY_USER_CANNOT_DELETE_NON_OWNED_TOKEN)
                .addParameter(PARAM_VALUE, tokenId);
    }
}
