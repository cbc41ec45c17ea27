/*
 * Carries the identity data for one token: its id, the user UUID, the auth contexts that produced
 * it and optional device, parent, workspace and client ids. Values are set only in the
 * constructor, and no setters exist.
 */
package com.vmware.vidm.federation.token;

import com.vmware.vidm.federation.login.context.AuthContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TokenContext {
    private String tokenId;
    private List<AuthContext> tokenAuthContext = new ArrayList<>();
    private UUID userUuid;
    private Optional<String> deviceId;
    private Optional<String> parentId;
    private Optional<String> workspaceId;
    private Optional<String> clientId;

    public TokenContext(String tokenId, UUID userUuid, List<AuthContext> tokenAuthContext, Optional<String> deviceId,
                        Optional<String> parentId, Optional<String> workspaceId, Optional<String> clientId) {
        this.tokenId = tokenId;
        this.userUuid = userUuid;
        // The list is copied, so later changes to the caller's list do not reach this context.
        this.tokenAuthContext.addAll(tokenAuthContext);
        this.deviceId = deviceId;
        this.parentId = parentId;
        this.workspaceId = workspaceId;
        this.clientId = clientId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public List<AuthContext> getTokenAuthContext() {
        // Read-only view of the internal copy; any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(tokenAuthContext);
    }

    public UUID getUserUuid() {
        return userUuid;
    }

    public Optional<String> getParentId() {
        return parentId;
    }

    public Optional<String> getDeviceId() {
        return deviceId;
    }

    public Optional<String> getWorkspaceId() {
        return workspaceId;
    }

    public Optional<String> getClientId() {
        return clientId;
    }
}
