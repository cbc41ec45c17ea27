package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.DirectoryDomainResolverService;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Service to process a JIT user.
 */

public interface JitUserService {
    /**
     * Process a User entry for JIT immediate.
     * @param tenantId
     * @param jitUserInfo
     * @return {@link CompletableFuture<UUID>} for user entry.
     */
    CompletableFuture<UUID> processJitUser(String tenantId, JitUserInfo jitUserInfo, List<AttributeAlias> schemaAttrAliases);

    /**
     * Process a User entry for JIT leveraging resolution computed from calling service.
     *
     * @param tenantId              tenantId
     * @param jitUserInfo           user info
     * @param schemaAttrAliases     user schema attributes aliases
     * @param resolution            dynamic domain resolution
     * @return User ID
     */
    CompletableFuture<UUID> processJitUserForMigration(String tenantId, JitUserInfo jitUserInfo, List<AttributeAlias> schemaAttrAliases, DirectoryDomainResolverService.Resolution resolution);
}
