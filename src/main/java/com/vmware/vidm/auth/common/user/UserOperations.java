package com.vmware.vidm.auth.common.user;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Tenant-scoped user lookups that return futures. The SCIM implementation caps searches at 100
 * users and turns a missing user or failed attribute lookup into an empty Optional. It converts
 * SCIM resources so callers never see raw SCIM types.
 */
public interface UserOperations {

    /**
     * Returns a list of users searched by the given filter attribute name and value.
     * @param tenantId The tenant for which the user operation is carried out.
     * @param userAttributeName Attribute name on which the query is performed.
     * @param userAttributeValue Value for the attribute on which the query is performed.
     * @param filterInDomains Restrict the results to those of the given domain(s). Optional. May be {@code null}.
     * @param includeGroups Populate the groups for each user.
     * @return A future list of users which match the query criteria.
     */
    CompletableFuture<List<FetchedUser>> findUsers(
            String tenantId,
            String userAttributeName,
            String userAttributeValue,
            List<String> filterInDomains,
            boolean includeGroups);

    /**
     * Gets a user by its Id.
     * @param tenantId The tenant for which to get the user in.
     * @param userId The id of the user.
     * @param includeGroups Populate the user's groups.
     * @return A future of the user.
     */
    CompletableFuture<FetchedUser> getUser(String tenantId, String userId, boolean includeGroups);

    /**
     * Gets a user's single attribute value by userId and attributeName
     * @param tenantId UUID of the tenant
     * @param userId UUID of the user
     * @param userAttribute User attribute to be retrieved
     * @return String value of the attribute mapped to the given user and tenant.
     */
    CompletableFuture<Optional<String>> getUserAttributeByUserIdAndAttributeName(String tenantId, UUID userId,
                                                                                 String userAttribute);
    
}
