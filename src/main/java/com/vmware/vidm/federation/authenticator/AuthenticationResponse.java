/*
 * Result of processing an identity provider response. Exactly one of the failed or successful auth
 * context is present, depending on which constructor was used; Optional.of rejects null. JIT
 * flags, directory ids and domain data are added through chainable with-methods. The getters guard
 * shared state: directory ids come back as an unmodifiable view, JitSettings as a copy, and the
 * nullable domains as Optionals. jitAdminRulesetIds is returned as it is and may be null.
 */
package com.vmware.vidm.federation.authenticator;

import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AuthenticationResponse {
    private Optional<FailedAuthContext> failedAuthContext = Optional.empty();
    private Optional<SuccessAuthContext> successfulAuthContext = Optional.empty();
    /**
     * Starts with all three JIT flags false; the with-methods below change this same instance.
     */
    private JitSettings jitSettings = new JitSettings();
    /**
     * Defaults to an empty list, so getDirectoryIds never returns null.
     */
    private List<UUID> directoryIds = Collections.emptyList();
    private String domainReceivedInResponse;
    private String defaultDomain;
    private Set<UUID> jitAdminRulesetIds;

    public AuthenticationResponse(FailedAuthContext failedAuthContext) {
        this.failedAuthContext  = Optional.of(failedAuthContext);
    }

    public AuthenticationResponse(SuccessAuthContext successfulAuthContext) {
        this.successfulAuthContext  = Optional.of(successfulAuthContext);
    }

    public Optional<FailedAuthContext> getFailedAuthContext() {
        return failedAuthContext;
    }

    public Optional<SuccessAuthContext> getSuccessfulAuthContext() {
        return successfulAuthContext;
    }

    /**
     * Success depends only on whether the success context is present; the JIT flags and domains
     * play no part.
     */
    public boolean isSuccessful() {
        return successfulAuthContext.isPresent();
    }

    public boolean isJitEnabled() {
        return jitSettings.isJitEnabled();
    }

    public List<UUID> getDirectoryIds() {
        return Collections.unmodifiableList(directoryIds);
    }

    public Optional<String> getDomainReceivedInResponse() {
        return Optional.ofNullable(domainReceivedInResponse);
    }

    public Optional<String> getDefaultDomain() {
        return Optional.ofNullable(defaultDomain);
    }

    public boolean isJitGroupMembershipEnabled() {
        return jitSettings.isGroupMembershipEnabled();
    }

    public boolean isJitDynamicUserAttrsEnabled() {
        return jitSettings.isDynamicUserAttrsEnabled();
    }

    public JitSettings getJitSettings() {
        // Returns a copy, so callers cannot change this response's flags through the returned
        // object.
        return jitSettings.copy();
    }

    @Nullable
    public Set<UUID> getJitAdminRulesetIds() {
        return jitAdminRulesetIds;
    }

    public AuthenticationResponse withJitEnabled(boolean jitEnabled) {
        jitSettings.withJitEnabled(jitEnabled);
        return this;
    }

    public AuthenticationResponse withDirectoryIds(@Nullable final List<UUID> directoryIds) {
        // Null becomes an empty list. A non-null list is kept as given, not copied, so the
        // caller's later changes to it still show through getDirectoryIds.
        this.directoryIds = Optional.ofNullable(directoryIds).orElse(Collections.emptyList());
        return this;
    }

    public AuthenticationResponse withDomainReceivedInResponse(final Optional<String> domainReceivedInResponse) {
        // An empty Optional is stored as null, and getDomainReceivedInResponse wraps it back into
        // an Optional.
        this.domainReceivedInResponse = domainReceivedInResponse.orElse(null);
        return this;
    }

    public AuthenticationResponse withJitGroupMembershipEnabled(boolean jitGroupMembershipEnabled) {
        jitSettings.withGroupMembershipEnabled(jitGroupMembershipEnabled);
        return this;
    }

    public AuthenticationResponse withJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled) {
        jitSettings.withDynamicUserAttrsEnabled(jitDynamicUserAttrsEnabled);
        return this;
    }

    public AuthenticationResponse withDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
        return this;
    }

    public AuthenticationResponse withJitAdminRulesetIds(@Nullable Set<UUID> jitAdminRulesetIds) {
        this.jitAdminRulesetIds = jitAdminRulesetIds;
        return this;
    }
}
