/*
 * Stores OAuth2 app templates per tenant. Tenant templates and built-in templates share one
 * repository, so getTenantIdsForQuery builds the set of tenant ids that each listing and
 * product-id lookup filters on. Creation derives a deterministic UUID from the tenant and product
 * id. Update and delete first load the template by tenant and UUID and fail with
 * OAuth2AppTemplateNotFoundException when it is absent, and delete also detaches the template from
 * OAuth2 clients before removing it. Repository calls run on the dbOperationsExecutor, and
 * failures pass through convertAndThrow.
 */
package com.vmware.vidm.accesscontrol.db;

import static com.google.common.collect.Sets.newHashSet;
import static org.springframework.data.domain.Sort.Direction.ASC;

import com.vmware.vidm.accesscontrol.OAuth2AppTemplateDataService;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2AppTemplateDb;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2AppTemplateRepository;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientRepository;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@Nonnull
@TraceSubsegment
public class OAuth2AppAppTemplateDataServiceImpl
    extends AbstractDataServiceImpl
    implements OAuth2AppTemplateDataService{

    private static final Logger log = LoggerFactory.getLogger(OAuth2AppAppTemplateDataServiceImpl.class);

    @Autowired
    private OAuth2AppTemplateRepository oauth2AppTemplateRepository;

    @Autowired
    private OAuth2ClientRepository oAuth2ClientRepository;

    @Autowired
    @Qualifier(value = "dbOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Paged listings sort by appProductId ascending, ignoring case, so "abc" and "ABC" sort next
     * to each other.
     */
    private static Sort.Order order = new Sort.Order(ASC, "appProductId").ignoreCase();

    private static final Sort SORT_BY_APP_PRODUCT_ID_ASC = Sort.by(order);

    /**
     * A single shared converter from Spring Data pages to the service's Page type, used by the
     * listing.
     */
    private static final PageUtils<OAuth2AppTemplate> OAUTH2TEMPLATE_PAGE_UTILS = new PageUtils<>();

    /**
     * Model object conversion for use with ORM layer
     */
    private OAuth2AppTemplateDb asOAuth2AppTemplateDb(Object obj) {
        // Accepts only OAuth2AppTemplateDb instances, such as those from anOAuth2AppTemplate.
        // Anything else throws IllegalArgumentException naming its class.
        if (obj instanceof OAuth2AppTemplateDb) {
            return (OAuth2AppTemplateDb)obj;
        }
        throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
    }

    public OAuth2AppTemplate anOAuth2AppTemplate() {
        return new OAuth2AppTemplateDb();
    }

    /**
     * <p>
     * Gets all OAuth2AppTemplates created under the given tenantID.
     * If includeBuiltInTemplates is true the Built-in templates apart from the Tenant created templates are also fetched
     * </p>
     */
    public CompletableFuture<Page<OAuth2AppTemplate>> getAllOAuth2AppTemplates(final String tenantId,
                                                                               final boolean includeBuiltInTemplates,
                                                                               final Optional<PageInfo> pageInfoOptional) {
        // The listing runs in three stages: build the page request, build the tenant-id set, then
        // query and convert the page. With an empty PageInfo, createPageRequest yields null and
        // that null is passed to findByTenantIdIn unchanged.
        return CompletableFuture.supplyAsync(() -> {
            return createPageRequest(pageInfoOptional);
        }, executor).thenComposeAsync(pageRequest -> {
            return getTenantIdsForQuery(tenantId, includeBuiltInTemplates).thenApplyAsync(tenantIds -> {
                return oauth2AppTemplateRepository.findByTenantIdIn(tenantIds, pageRequest);
            }, executor).thenApply(page -> OAUTH2TEMPLATE_PAGE_UTILS.convertToPage(page));
        }, executor).exceptionally(this::convertAndThrow);
    }

    /**
     * <p>
     *     Get a OAuth2AppTemplate given the uuid.
     * </p>
     */
    public CompletableFuture<Optional<OAuth2AppTemplate>> getOAuth2AppTemplateByUuid(String tenantId,
                                                                                     UUID uuid) {
        // A null repository result, meaning no template with this UUID under this tenant, becomes
        // an empty Optional.
        return CompletableFuture.supplyAsync(() -> {
            return oauth2AppTemplateRepository.findByTenantIdAndUuid(tenantId, uuid);
        }, executor).thenApply(Optional::ofNullable)
                .exceptionally(this::convertAndThrow);
    }

    /**
     *
     * @param tenantId - Tenant Id in context
     * @param appProductId - Application Product Id in context
     * @param includeBuiltInTemplates - Includes Built-in templates from Hzn Server
     */
    public CompletableFuture<Optional<OAuth2AppTemplate>> getOAuth2AppTemplateByAppProductId(String tenantId,
                                                                                             String appProductId,
                                                                                             boolean includeBuiltInTemplates) {
        // With includeBuiltInTemplates set, the product id is matched across both the tenant's own
        // templates and the built-in ones. A null result becomes an empty Optional.
        return getTenantIdsForQuery(tenantId, includeBuiltInTemplates).thenApplyAsync(tenantIds -> {
            return oauth2AppTemplateRepository.findByTenantIdInAndAppProductId(tenantIds, appProductId);
        }, executor).thenApply(Optional::ofNullable)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * <p>
     * Creates a new row with this OAuth2AppTemplate model . UUID for this model is determined as a function
     * of tenantId and appProductId. So it might throw
     * a {@link DataIntegrityViolationException} while trying to insert duplicates. This is handled by the Parent
     * exception handler.
     * </p>
     */
    public CompletableFuture<OAuth2AppTemplate> createOAuth2AppTemplate(final OAuth2AppTemplate oauth2AppTemplate) {
        // The UUID is the MD5 name-based UUID of the upper-cased "tenantId:appProductId" in UTF-8.
        // For example, tenant "t1" with product "App" hashes the text "T1:APP", so every
        // letter-case variant of the same pair maps to one id and a repeated create collides on
        // it.
        return CompletableFuture.supplyAsync(() -> {
//            Assign DB id as 'name based'. MD5(tenantId:appProductId)
            final UUID uuid = UUID.nameUUIDFromBytes((oauth2AppTemplate.getTenantId().toUpperCase() + ":" +
                    oauth2AppTemplate.getAppProductId().toUpperCase()).getBytes(StandardCharsets.UTF_8));
            // The derived UUID and the creation date are stamped on the caller's object before the
            // cast and save. A non-entity template therefore fails with IllegalArgumentException
            // inside the future.
            return oauth2AppTemplateRepository.save(asOAuth2AppTemplateDb(oauth2AppTemplate.withUuid(uuid)
                    .withCreatedDate()));
        }, executor).exceptionally(this::convertAndThrow)
                .thenApply(savedTemplate -> savedTemplate);
    }

    /**
     * <p>
     *     Updates the OAuth2AppTemplate with the given Object
     * </p>
     * @param oauth2AppTemplateToUpdate template holding the new values
     */
    public CompletableFuture<OAuth2AppTemplate>
    updateOAuth2AppTemplate(OAuth2AppTemplate oauth2AppTemplateToUpdate) {
        // The lookup is only an existence check within the template's own tenant. The fetched row
        // is not merged: the incoming object is saved as a whole with a new modified date. A
        // missing template raises OAuth2AppTemplateNotFoundException, which is passed through
        // convertAndThrow.
        return getOAuth2AppTemplateByUuid(oauth2AppTemplateToUpdate.getTenantId(), oauth2AppTemplateToUpdate.getUuid())
                .thenApply(oauth2TemplateFetchedOptional ->
                        oauth2TemplateFetchedOptional.orElseThrow(() ->
                                OAuth2AppTemplateNotFoundException.withUuid(oauth2AppTemplateToUpdate.getUuid())))
                .thenApplyAsync(fetchedTemplate -> {
                // The input is cast to the entity and stamped with withModifiedDate, whose result
                // is cast back to OAuth2AppTemplateDb before the save.
                return (OAuth2AppTemplate) oauth2AppTemplateRepository
                        .save((OAuth2AppTemplateDb) asOAuth2AppTemplateDb(oauth2AppTemplateToUpdate).withModifiedDate());
             }, executor).exceptionally(this::convertAndThrow);
    }

    /**
     * Deletes the OAuth2AppTemplate for the given Tenant Id and UUID
     */
    public CompletableFuture<Void> deleteOAuth2AppTemplate(final String tenantId,
                                                           final UUID uuid) {
        // The steps run in this order: load, fail if missing, clear client associations, then
        // delete. The client clearing runs in thenApply on whichever thread completed the lookup,
        // and only the delete itself is scheduled on the executor.
        return getOAuth2AppTemplateByUuid(tenantId, uuid)
                .thenApply(oauth2TemplateToDeleteOpt -> oauth2TemplateToDeleteOpt
                .orElseThrow(() -> OAuth2AppTemplateNotFoundException.withUuid(uuid)))
                .thenApply(template -> setTemplateToNullForClients(tenantId, template))
                .thenAcceptAsync(oauth2TemplateToDelete -> oauth2AppTemplateRepository.delete(
                (OAuth2AppTemplateDb) oauth2TemplateToDelete), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Clients are matched by the template's getId() value, not the UUID used for the lookup. The
     * returned count of affected clients is only logged, and the same template is passed on for
     * deletion.
     */
    public OAuth2AppTemplate setTemplateToNullForClients(final String tenantId, final OAuth2AppTemplate template) {
        final int count =
                oAuth2ClientRepository.clearOauth2AppTemplateAssociationFromClients(tenantId, template.getId());
        log.info("Removed template:[{}] association for clients. Affected clients count:[{}]. Tenant: [{}]",
                template.getAppProductId(), count, tenantId);
        return template;
    }

    @Nullable
    private PageRequest createPageRequest(final Optional<PageInfo> pageInfoOptional) {
        // startIndex is treated as a 1-based page number and PageRequest as a 0-based one. For
        // example, startIndex 3 with pageSize 10 gives page 2, which is rows 20 to 29. A
        // startIndex below 1 makes PageRequest.of throw.
        return pageInfoOptional
                .map(pageInfo -> PageRequest.of(pageInfo.getStartIndex()-1,
                        pageInfo.getPageSize(), SORT_BY_APP_PRODUCT_ID_ASC))
                .orElse(null);
    }

    private CompletableFuture<Set<String>> getTenantIdsForQuery(String tenantId, boolean includeBuiltInTemplates) {
        // The set is returned as a future on the executor so that it chains with the repository
        // stages. Being a HashSet, it holds each id only once.
        return CompletableFuture.supplyAsync(() -> {
            // built-in templates are stored under the all-zero tenant id
            return includeBuiltInTemplates ?
                    newHashSet(tenantId, "00000000-0000-0000-0000-000000000000") :
                    newHashSet(tenantId);
        }, executor);
    }
}
