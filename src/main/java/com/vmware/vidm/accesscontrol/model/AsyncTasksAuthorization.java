/*
 * Works out, once, what a caller's token permits for async tasks. fromAuthToken stores the token
 * and runs init, which sets admin access, admin scope, user access with the user id, and the
 * tenant id. The private constructor means instances come only from this factory, and a null token
 * throws NullPointerException in init.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.common.auth.token.AuthToken;

public class AsyncTasksAuthorization {

    /**
     * Kept only for init to read; the flags are computed once at creation and are not recomputed
     * if the token changes.
     */
    private AuthToken token;
    private boolean adminAccess = false;
    private boolean userAccess = false;
    private boolean adminScope = false;
    private String userId;
    private String tenantId;

    private AsyncTasksAuthorization() {
        // empty constructor
    }

    public boolean hasAdminAccess() {
        return adminAccess;
    }

    public boolean hasUserAccess() {
        return userAccess;
    }

    public boolean hasAdminScope() {
        return adminScope;
    }

    public String getUserId() {
        return userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public static AsyncTasksAuthorization fromAuthToken(AuthToken token){
        AsyncTasksAuthorization asyncTasksAuthorization = new AsyncTasksAuthorization();
        asyncTasksAuthorization.token = token;
        asyncTasksAuthorization.init();
        return asyncTasksAuthorization;
    }

    private void init() {
        // admin access: token with system scope or issued to the tenant admin client
        this.adminAccess = token.hasScope(Scope.SYSTEM.toString()) ||
                "tenant_admin_client".equals(token.getClaim("azp"));
        // Kept separate from adminAccess: an ADMIN-scoped token gives adminScope true but
        // adminAccess false, unless it also has SYSTEM scope or the tenant admin azp.
        this.adminScope = token.hasScope(Scope.ADMIN.toString());
        if ("USER".equals(token.getPrincipalType())) {
            this.userAccess = true;
            this.userId = token.getSubject();
        }
        this.tenantId = token.getTenantId();
    }
}
