/*
 * Holds three JIT flags: JIT itself, group membership and dynamic user attributes, all false by
 * default. The getters are public, but the with-methods are package-private, so only code in this
 * package, such as AuthenticationResponse, can change an instance. copy gives callers a separate
 * instance. equals and hashCode compare all three flags, so two instances with the same flags are
 * equal and hash alike.
 */
package com.vmware.vidm.federation.authenticator;

import java.util.Objects;

public final class JitSettings {
    private boolean jitEnabled;
    private boolean groupMembershipEnabled;
    private boolean dynamicUserAttrsEnabled;

    public JitSettings() {
    }

    public JitSettings(boolean jitEnabled, boolean groupMembershipEnabled, boolean dynamicUserAttrsEnabled) {
        this.jitEnabled = jitEnabled;
        this.groupMembershipEnabled = groupMembershipEnabled;
        this.dynamicUserAttrsEnabled = dynamicUserAttrsEnabled;
    }

    public boolean isJitEnabled() {
        return jitEnabled;
    }

    /**
     * Changes this instance and returns it for chaining, rather than building a new one.
     */
    JitSettings withJitEnabled(boolean jitEnabled) {
        this.jitEnabled = jitEnabled;
        return this;
    }

    public boolean isGroupMembershipEnabled() {
        return groupMembershipEnabled;
    }

    JitSettings withGroupMembershipEnabled(boolean groupMembershipEnabled) {
        this.groupMembershipEnabled = groupMembershipEnabled;
        return this;
    }

    public boolean isDynamicUserAttrsEnabled() {
        return dynamicUserAttrsEnabled;
    }

    JitSettings withDynamicUserAttrsEnabled(boolean dynamicUserAttrsEnabled) {
        this.dynamicUserAttrsEnabled = dynamicUserAttrsEnabled;
        return this;
    }

    /**
     * A new instance with the same three flags; later changes to either instance do not affect the
     * other.
     */
    public JitSettings copy() {
        return new JitSettings(jitEnabled, groupMembershipEnabled, dynamicUserAttrsEnabled);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes exactly rather than with instanceof; JitSettings is final, so no
        // subclass can break symmetry.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final JitSettings that = (JitSettings) o;
        return jitEnabled == that.jitEnabled
                && groupMembershipEnabled == that.groupMembershipEnabled
                && dynamicUserAttrsEnabled == that.dynamicUserAttrsEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(jitEnabled, groupMembershipEnabled, dynamicUserAttrsEnabled);
    }
}
