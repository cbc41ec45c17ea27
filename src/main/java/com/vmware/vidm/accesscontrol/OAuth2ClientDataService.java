/*
 * Asynchronous data access for OAuth2 clients: create, update, lookup and delete, plus listings of
 * tenant ids. Results come as Optional, List or Page, and the Page ones take a PageInfo, usually
 * Optional. Most query calls take a tenantId, but getAllClients, the tenant id listings and the
 * UUID-only lookup take none.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface OAuth2ClientDataService {

    OAuth2Client anOAuth2Client();

    AdditionalClaim anAdditionalClaim();

    CompletableFuture<OAuth2Client> createOAuth2Client(OAuth2Client oAuth2Client);

    CompletableFuture<OAuth2Client> updateOAuth2Client(OAuth2Client oAuth2Client);

    CompletableFuture<Page<OAuth2Client>> getAllClients(Optional<PageInfo> pageInfo);

    /**
     * Counts by tenant and numeric template id, and the Long future carries the count.
     */
    CompletableFuture<Long> countDynamicClientsForTemplate(String tenantId, Integer appTemplateId);

    CompletableFuture<Page<OAuth2Client>> getAllClientsByTenantId(String tenantId, Optional<PageInfo> pageInfo);

    CompletableFuture<Page<OAuth2Client>> getClientsByClientTypeAndTenantId(String clientType, String tenantId, Optional<PageInfo> pageInfo);

    /**
     * Besides the tenant and optional paging, the filterInternal flag and searchTerm shape the
     * returned page of static clients.
     */
    CompletableFuture<Page<OAuth2Client>> getStaticClientsForOrg(String tenantId, boolean filterInternal, String searchTerm, Optional<PageInfo> pageInfo);

    CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByUUID(String tenantId, UUID uuid);

    /**
     * Overload without tenantId, so the UUID is the only key passed in.
     */
    CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByUUID(UUID uuid);

    CompletableFuture<List<String>> getOAuth2ClientIdsByUUIDs(String tenantId, List<UUID> uuids);

    CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByClientId(String tenantId, String clientId);

    /**
     * Returns a Page rather than an Optional, so one device id can yield several clients.
     */
    CompletableFuture<Page<OAuth2Client>> getOAuth2ClientByDeviceId(String tenantId, String userDeviceId, Optional<PageInfo> pageInfo);

    /**
     * PageInfo is required here, not Optional.
     */
    CompletableFuture<Page<OAuth2Client>> getOAuth2ClientsByFingerprintNetworkRange(String tenantId, UUID fingerprintNetworkRange, PageInfo pageInfo);

    CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByMigratedActivationTokenId(String tenantId, Integer activationTokenId);

    CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByUUIDs(String tenantId, List<UUID> uuids);

    /**
     * Two delete overloads: one takes the model object, the other a tenantId and UUID.
     */
    CompletableFuture<Void> deleteOAuth2Client(OAuth2Client oAuth2Client);

    CompletableFuture<Void> deleteOAuth2Client(String tenantId, UUID uuid);

    /**
     * Yields the updated client rather than Void, unlike the delete overloads.
     */
    CompletableFuture<OAuth2Client> updateOAuth2ClientRetirePrimarySecretAndDelete(OAuth2Client oAuth2Client);

    CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByUserDeviceIds(String tenantId, List<String> deviceIds);

    CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByClientIds(String tenantId, List<String> clientIds);

    CompletableFuture<List<String>> getAllTenantIds();

    /**
     * Paged variant of getAllTenantIds, narrowed by searchString.
     */
    CompletableFuture<Page<String>> getAllTenantIdsContainingSearchString(String searchString, Optional<PageInfo> pageInfo);

    CompletableFuture<List<UUID>> findUuidsByTenantIdAndClientIds(String tenantId, List<String> clientIds);

    /**
     * Same result shape as the exact client id lookup above, but takes patterns; both give client
     * UUIDs, not clients.
     */
    CompletableFuture<List<UUID>> findUuidsByTenantIdAndClientIdPatterns(String tenantId, List<String> clientIdPatterns);
    
    /**
     * Takes both sortBy and sortOrder as separate arguments. The PageInfo here is required,
     * not Optional.
     */
    CompletableFuture<Page<OAuth2ClientRoleAssignmentList>> getAllOAuth2ClientsAndItsRoles(FilterGroup filterGroup, String tenantId, String sortBy,
                                                                                   String sortOrder, PageInfo pageInfo);
}
