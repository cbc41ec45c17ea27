package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface OAuth2AppTemplateDataService {

    OAuth2AppTemplate anOAuth2AppTemplate();

    /**
     * Reads app templates of one tenant. The includeBuiltInTemplates flag is passed straight to the
     * implementation, and an empty pageInfo requests no explicit paging.
     */
    CompletableFuture<Page<OAuth2AppTemplate>> getAllOAuth2AppTemplates(String tenantId,
            boolean includeBuiltInTemplates,
            Optional<PageInfo> pageInfo);

    CompletableFuture<Optional<OAuth2AppTemplate>> getOAuth2AppTemplateByUuid(String tenantId, UUID appTemplateUuid);

    /**
     * Matches on the app product id within a tenant. The flag chooses whether built-in templates are
     * considered.
     */
    CompletableFuture<Optional<OAuth2AppTemplate>> getOAuth2AppTemplateByAppProductId(String tenantId,
            String appProductId, boolean includeBuiltInTemplates);

    CompletableFuture<OAuth2AppTemplate> createOAuth2AppTemplate(OAuth2AppTemplate oAuth2AppTemplate);

    CompletableFuture<OAuth2AppTemplate> updateOAuth2AppTemplate(OAuth2AppTemplate oAuth2AppTemplate);

    /**
     * Lookups and deletes are keyed by tenant id together with the template UUID, never by the
     * UUID alone.
     */
    CompletableFuture<Void> deleteOAuth2AppTemplate(String tenantId, UUID appTemplateUuid);
}
