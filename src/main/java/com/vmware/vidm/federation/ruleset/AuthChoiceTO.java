/*
 * Immutable value holding one authentication choice: the auth type UUID, its name and an optional
 * description.
 */
package com.vmware.vidm.federation.ruleset;

import jakarta.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AuthChoiceTO {
    private final String authTypeUuid;
    private final String name;
    private final String description;

    /**
     * Only description may be null; the other parameters fall under the class's non-null default.
     */
    public AuthChoiceTO(final String authTypeUuid, final String name,
                        @Nullable final String description) {
        this.authTypeUuid = authTypeUuid;
        this.name = name;
        this.description = description;
    }

    public String getAuthTypeUuid() {
        return authTypeUuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
