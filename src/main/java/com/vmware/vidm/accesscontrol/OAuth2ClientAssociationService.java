/*
 * Thin pass-through over OAuth2ClientDataService for looking up clients by UUID within a tenant.
 * Each method forwards its arguments unchanged and returns the data service's future as is,
 * whether that future yields client ids, full clients or an optional single client.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2Client;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Service responsible for finding OAuth2Client associations with related resources.
 */
@Nonnull
@Service
@Validated
public class OAuth2ClientAssociationService {

    private final OAuth2ClientDataService oAuth2ClientDataService;

    public OAuth2ClientAssociationService(OAuth2ClientDataService oAuth2ClientDataService) {
        this.oAuth2ClientDataService = oAuth2ClientDataService;
    }

    /**
     * Ordering, and what happens to UUIDs with no client, are whatever the data service returns;
     * nothing is filtered or reordered here.
     */
    public CompletableFuture<List<String>> getOAuth2ClientIdsByUuids(String tenantId, List<UUID> clientUuids) {
        return oAuth2ClientDataService.getOAuth2ClientIdsByUUIDs(tenantId, clientUuids);
    }

    public CompletableFuture<List<OAuth2Client>> getOAuth2ClientsByUuids(String tenantId, List<UUID> clientUuids) {
        return oAuth2ClientDataService.getOAuth2ClientsByUUIDs(tenantId, clientUuids);
    }

    public CompletableFuture<Optional<OAuth2Client>> getOAuth2ClientByUUID(String tenantId, UUID uuid) {
        return oAuth2ClientDataService.getOAuth2ClientByUUID(tenantId, uuid);
    }
}
