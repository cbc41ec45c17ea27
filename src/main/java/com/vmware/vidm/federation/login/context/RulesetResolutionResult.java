/*
 * Describes what a ruleset resolution decided for a login request: the action, plus only the
 * details that action needs. Each static factory starts from one ResolutionAction and fills its
 * fields through the protected with-methods, which mutate and return this instance. Unset optional
 * fields stay empty and requiredAuthType stays null. The list of all auth types is added
 * separately through the public withAllAuthTypes.
 */
package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Used as the result of login request when done against the LoginContext
 * Access to the RulesetResolutionContext would yield deeper details.
 */
@ParametersAreNonnullByDefault
public class RulesetResolutionResult {

    private AuthType requiredAuthType;
    /**
     * Kept as this object's own list; readers get an unmodifiable view that still reflects later
     * withAllAuthTypes calls.
     */
    private List<AuthType> allAuthTypes = new ArrayList<>();
    private ResolutionAction resolutionAction;
    private Optional<LocalDateTime> lastAuthTime = Optional.empty();
    private Optional<LocalDateTime> resolutionExpiryDate = Optional.empty();
    private Optional<DenyReasonCode> denyReasonCode = Optional.empty();
    private Optional<UUID> customErrorUuid = Optional.empty();

    /**
     * Protected, so outside the package and subclasses results come only from the static
     * factories.
     */
    protected RulesetResolutionResult(ResolutionAction resolutionAction) {
        this.resolutionAction = resolutionAction;
    }

    /**
     * For example, denyResult(code, Optional.empty()) yields action DENY, that deny code, an empty
     * custom error id and empty times.
     */
    public static RulesetResolutionResult denyResult(DenyReasonCode denyReasonCode, Optional<UUID> customErrorUuid) {
        return new RulesetResolutionResult(ResolutionAction.DENY)
                .withDenyReasonCode(denyReasonCode)
                .withCustomErrorUuid(customErrorUuid);
    }

    /**
     * Uses the AUTH_CONTINUE_ON_FAILURE action but still records AUTH_FAILED as the deny reason,
     * so callers checking getDenyReasonCode see a reason for this result too.
     */
    public static RulesetResolutionResult authContinueOnFailureResult(Optional<UUID> customErrorUuid) {
        return new RulesetResolutionResult(ResolutionAction.AUTH_CONTINUE_ON_FAILURE)
                .withDenyReasonCode(DenyReasonCode.AUTH_FAILED)
                .withCustomErrorUuid(customErrorUuid);
    }

    /**
     * Both times are wrapped with Optional.of, so neither may be null.
     */
    public static RulesetResolutionResult allowResult(LocalDateTime lastAuthTime, LocalDateTime resolutionExpiryDate) {
        return new RulesetResolutionResult(ResolutionAction.ALLOW)
                .withLastAuthTime(lastAuthTime)
                .withResolutionExpiryDate(resolutionExpiryDate);
    }

    public static RulesetResolutionResult requiresAuthResult(@Nullable AuthType requiredAuthType) {
        return new RulesetResolutionResult(ResolutionAction.AUTH).withRequiredAuthType(requiredAuthType);
    }

    /**
     * Null unless a required auth type was given for an AUTH resolution
     */
    @Nullable
    public AuthType getRequiredAuthType() {
        return requiredAuthType;
    }

    public List<AuthType> getAllAuthTypes() {
        return Collections.unmodifiableList(allAuthTypes);
    }

    /**
     * Action indicated by the latest Resolution result
     */
    public ResolutionAction getResolutionAction() {
        return resolutionAction;
    }

    public Optional<LocalDateTime> getLastAuthTime() {
        return lastAuthTime;
    }

    public Optional<LocalDateTime> getResolutionExpiryDate() {
        return resolutionExpiryDate;
    }

    public Optional<DenyReasonCode> getDenyReasonCode() {
        return denyReasonCode;
    }

    public Optional<UUID> getCustomErrorUuid() {
        return customErrorUuid;
    }

    public RulesetResolutionResult withAllAuthTypes(final List<AuthType> authTypes) {
        // Clears and copies instead of keeping the argument, so later changes to the caller's list
        // do not leak in; duplicates and order are kept.
        this.allAuthTypes.clear();
        this.allAuthTypes.addAll(authTypes);
        return this;
    }

    protected RulesetResolutionResult withRequiredAuthType(@Nullable final AuthType requiredAuthType) {
        this.requiredAuthType = requiredAuthType;
        return this;
    }

    protected RulesetResolutionResult withLastAuthTime(final LocalDateTime lastAuthTime) {
        this.lastAuthTime = Optional.of(lastAuthTime);
        return this;
    }

    protected RulesetResolutionResult withResolutionExpiryDate(LocalDateTime resolutionExpiryDate) {
        this.resolutionExpiryDate = Optional.of(resolutionExpiryDate);
        return this;
    }

    protected RulesetResolutionResult withDenyReasonCode(DenyReasonCode denyReasonCode) {
        this.denyReasonCode = Optional.of(denyReasonCode);
        return this;
    }

    /**
     * Takes the Optional as given, so an empty Optional leaves no custom error id.
     */
    protected RulesetResolutionResult withCustomErrorUuid(Optional<UUID> customErrorUuid) {
        this.customErrorUuid = customErrorUuid;
        return this;
    }
}
