/*
 * Exception for relying party failures that takes its formattable messages through withFormatable,
 * which accepts any number of them. The class has only the implicit no-argument constructor. Each
 * of its instance methods attaches one message key with one parameter and returns the exception
 * for throwing.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Relying Party Exception class.
 */
public class RelyingPartyException extends MultiFormattableRuntimeException {

    public static final String KEY_RELYING_PARTY_NOT_FOUND = "relying.party.with.issuer.not.found";
    public static final String KEY_RELYING_PARTY_ALREADY_EXISTS = "relying.party.with.issuer.already.exists";

    /**
     * These MESSAGE_ constants are message keys just like the KEY_ constants above; the prefix
     * does not change how they are used.
     */
    public static final String MESSAGE_FAILED_TO_CREATE_RELYING_PARTY = "relying.party.creation.failed";
    public static final String MESSAGE_FAILED_TO_DELETE_RELYING_PARTY = "relying.party.delete.failed";
    public static final String MESSAGE_FAILED_TO_UPDATE_RELYING_PARTY = "relying.party.update.failed";

    public static final String MESSAGE_TENANT_INVALID_RELYING_PARTY = "relying.party.tenant.invalid";
    public static final String MESSAGE_RELYING_PARTY_INVALID_ISSUER = "relying.party.issuer.invalid";


    public static final String PARAM_ISSUER             = "issuer";
    public static final String ERROR_PARAM              = "error";
    public static final String TENANT                   = "tenant";

    /**
     * Narrows the parent's return type by cast so the factory methods below can return
     * RelyingPartyException; the cast succeeds only if the parent returns an instance of this
     * class.
     */
    @Override
    public RelyingPartyException withFormatable(Formattable... formattables) {
        return (RelyingPartyException) super.withFormatable(formattables);
    }

    /**
     * These are instance methods, so a caller first creates the exception, for example new
     * RelyingPartyException().relyingPartyNotFoundForIssuer(issuer), and throws what is returned.
     */
    public RelyingPartyException relyingPartyExistForIssuer(final String issuer) {
        return withFormatable(new FormattableImpl(KEY_RELYING_PARTY_ALREADY_EXISTS).addParameter(PARAM_ISSUER, issuer));
    }

    public RelyingPartyException relyingPartyNotFoundForIssuer(String issuer) {
        return withFormatable(new FormattableImpl(KEY_RELYING_PARTY_NOT_FOUND).addParameter(PARAM_ISSUER, issuer));
    }

    /**
     * The three failure factories share the parameter name held in ERROR_PARAM and differ only in
     * key, so one error string can be reported for create, delete or update.
     */
    public RelyingPartyException relyingPartyCreationFailed(String error) {
        return withFormatable(new FormattableImpl(MESSAGE_FAILED_TO_CREATE_RELYING_PARTY).addParameter(ERROR_PARAM, error));
    }

    public RelyingPartyException relyingPartyDeleteFailed(String error) {
        return withFormatable(new FormattableImpl(MESSAGE_FAILED_TO_DELETE_RELYING_PARTY).addParameter(ERROR_PARAM, error));
    }

    public RelyingPartyException relyingPartyUpdateFailed(String error) {
        return withFormatable(new FormattableImpl(MESSAGE_FAILED_TO_UPDATE_RELYING_PARTY).addParameter(ERROR_PARAM, error));
    }

    public RelyingPartyException relyingPartyIssuerInvalid(String issuer) {
        return withFormatable(new FormattableImpl(MESSAGE_RELYING_PARTY_INVALID_ISSUER).addParameter(PARAM_ISSUER, issuer));
    }

    public RelyingPartyException invalidTenant(String tenant) {
        return withFormatable(new FormattableImpl(MESSAGE_TENANT_INVALID_RELYING_PARTY).addParameter(TENANT, tenant));
    }
}
