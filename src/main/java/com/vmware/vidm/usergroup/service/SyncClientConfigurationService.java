/*
 * Stores and reads sync client configurations per tenant, and gives each client's allowed
 * directory UUIDs. With @Validated, Spring checks the @Valid and @NotBlank parameters on calls
 * made through the Spring proxy.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.validation.annotation.Validated;

@Validated
public interface SyncClientConfigurationService {
    CompletableFuture<SyncClientConfiguration> save(@Valid SyncClientConfiguration syncClientConfiguration);

    CompletableFuture<Void> delete(String tenantId, String clientId);

    CompletableFuture<SyncClientConfiguration> update(@Valid SyncClientConfiguration syncClientConfiguration);

    CompletableFuture<Optional<SyncClientConfiguration>> get(String tenantId, String clientName);

    CompletableFuture<List<SyncClientConfiguration>> getAll(@NotBlank(message = "tenantid.missing") String tenantId);

    /**
     * ScimBaseService reads an empty Optional as no restriction and a present list as the only
     * allowed directories, where an empty list allows none.
     */
    CompletableFuture<Optional<List<UUID>>> getAllDirectoryUuids(String tenantId, Optional<String> clientIdOpt);
}
