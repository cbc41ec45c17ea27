/*
 * Checks and sanitizes federation login inputs by handing them to FederationValidationRunner,
 * whose constraint-annotated methods throw ConstraintViolationException on bad input. Each public
 * method turns that exception into a result that suits its input. Optional hints and destinations
 * are dropped or encoded, while bad credentials become an InvalidLoginRequestException. Only the
 * static tenant check works without the injected runner.
 */
package com.vmware.vidm.federation.resource.util;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.destination.DestinationInfo;
import com.vmware.vidm.federation.login.InvalidUserTokenStateException;
import com.vmware.vidm.federation.utils.FederationUtils;
import com.vmware.vidm.federation.validations.FederationValidationRunner;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintViolationException;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ValidationUtil {

    /**
     * When true, which is the default, credentials with a blank domain must also carry a user
     * identifier that names a domain itself.
     */
    @Value("${federation.use.new.validation.for.username:true}")
    private boolean useNewValidationForUsername;

    @Autowired
    FederationValidationRunner validationRunner;

    private static final Logger log = LoggerFactory.getLogger(ValidationUtil.class);

    private ValidationUtil() {
    }

    /**
     * tenantId must not be null, since it is the receiver of the comparison. The match ignores
     * case, so "Acme" and "acme" pass.
     */
    public static void validateTenantFromToken(String tenantId, AuthToken authToken) {
        if (!tenantId.equalsIgnoreCase(authToken.getTenantId())) {
            log.warn("Tenant ID in the user token {} doesn't match with tenant Id of the request {} ",
                    tenantId, authToken.getTenantId());
            throw new InvalidUserTokenStateException();
        }
    }

    @Nullable
    public String filterLegacyUsernameHint(String legacyUsernameHint) {
        // An invalid hint yields null instead of an error, so the caller simply drops it. The
        // email and domain hint filters below follow the same pattern.
        try {
            return validationRunner.validateLegacyUsernameHint(legacyUsernameHint);
        }catch (ConstraintViolationException ex) {
            log.warn("Removing invalid Legacy User Name Hint");
            return null;
        }
    }

    @Nullable
    public String filterLegacyEmailHint(String legacyEmailHint) {
        try {
            return validationRunner.validateLegacyEmailHint(legacyEmailHint);
        }catch (ConstraintViolationException ex) {
            log.warn("Removing invalid Legacy Email Hint");
            return null;
        }
    }

    @Nullable
    public String filterDomainHint(String domainHint) {
        try {
            return validationRunner.validateDomainHint(domainHint);
        }catch (ConstraintViolationException ex) {
            log.warn("Removing invalid Domain Hint");
            return null;
        }
    }

    public CompletableFuture<Void> validatedActiveDirectoryCredentialsMedia(ActiveDirectoryCredentials activeDirectoryCredentials){
        try {
            validationRunner.validate(activeDirectoryCredentials);

            if (useNewValidationForUsername && StringUtils.isBlank(activeDirectoryCredentials.getDomain())) {
                validationRunner.validateUserIdentifier(activeDirectoryCredentials.getUserIdentifier());
            }

        } catch (ConstraintViolationException ex) {
            // A violation from either check becomes this single login error. On success an already
            // completed future is returned, so failure is thrown rather than returned as a failed
            // future.
            throw new InvalidLoginRequestException("Invalid credentials");
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * There are three outcomes. Blank input gives both fields null, a valid URL goes in the first
     * field, and an invalid one is kept only Base64-encoded in the second field.
     */
    public DestinationInfo getDestinationAndEncodedInvalidDestination(String destination)  {
        if (StringUtils.isBlank(destination)) {
            return new DestinationInfo(null, null);
        }
        if (isDestinationValid(destination)) {
            return new DestinationInfo(destination, null);
        }
        return new DestinationInfo(null, FederationUtils.getBase64EncodedString(destination));
    }

    private boolean isDestinationValid(String destination) {
        try {
            String validatedDestination = validationRunner.validateDestination(destination);
            // The runner returns its argument unchanged, so this is true for any non-blank
            // destination that raises no violation.
            return StringUtils.isNotBlank(validatedDestination);
        }catch (ConstraintViolationException ex) {
            log.info("Destination is not a valid url");
            return false;
        }
    }

}
