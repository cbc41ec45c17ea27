package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2TemplateAlreadyExistsException;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.accesscontrol.validation.OAuth2TemplateValidator;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Service that performs CRUD operations on OAuth2 Application Templates.
 * <p>
 * Performs validations and audits the operations.
 * When retrieving operations multiple pages will be supported.
 */
@Nonnull
@Service
@Validated
public class OAuth2AppTemplateService {
   private static final Logger log = LoggerFactory.getLogger(OAuth2AppTemplateService.class);
   private static final boolean INCLUDE_BUILT_IN_TEMPLATES = true;

   private OAuth2AppTemplateDataService oAuth2AppTemplateDataService;
   private ContextPassingExecutor executor;
   private AuditService auditService;
   private TenantSettingsOperations tenantSettingsOperations;

   @Autowired
   public OAuth2AppTemplateService(OAuth2AppTemplateDataService oAuth2AppTemplateDataService,
                                   @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                   AuditService auditService,
                                   TenantSettingsOperations tenantSettingsOperations) {
      this.oAuth2AppTemplateDataService = oAuth2AppTemplateDataService;
      this.executor = executor;
      this.auditService = auditService;
      this.tenantSettingsOperations = tenantSettingsOperations;
   }

   public OAuth2AppTemplate anOauth2AppTemplate() {
      return oAuth2AppTemplateDataService.anOAuth2AppTemplate();
   }

   /**
    * Gets a Paginated list of OAuth2AppTemplates for a tenant.
    * @param tenantId Tenant id to get the list from.
    * @param includeBuiltInTemplates if true, will fetch built in templates to the returned page.
    * @param pageInfoOptional optionally determines the size of the Page to be returned.
    * @return The Future of a returned page with the OAuth2AppTemplates.
    */
   public CompletableFuture<Page<OAuth2AppTemplate>> getOAuth2AppTemplates(String tenantId, boolean includeBuiltInTemplates,
                                                                            Optional<PageInfo> pageInfoOptional) {
      return oAuth2AppTemplateDataService.getAllOAuth2AppTemplates(tenantId, includeBuiltInTemplates, pageInfoOptional);
   }

   /**
    * Get an OAuth2AppTemplate for a tenant by appProductId
    * @param tenantId tenant id to fetch from
    * @param appProductId appProductId with which the Template will be fetched
    * @param includeBuiltInTemplates if true, will fetch built in templates
    * @return the a future of OAuth2AppTemplate or exception.
    */
   public CompletableFuture<OAuth2AppTemplate> getOAuth2AppTemplate(String tenantId, String appProductId,
                                                                    boolean includeBuiltInTemplates) {
      return oAuth2AppTemplateDataService.getOAuth2AppTemplateByAppProductId(tenantId, appProductId, includeBuiltInTemplates)
         .thenApply(oAuth2AppTemplateOptional ->
            oAuth2AppTemplateOptional.orElseThrow(() -> OAuth2AppTemplateNotFoundException.withAppProductId(appProductId)));
   }

   /**
    * Get an OAuth2AppTemplate for a tenant by uuid.
    * @param tenantId tenant id to fetch from
    * @param uuid UUID with which the Template will be fetched.
    * @return the a future of OAuth2AppTemplate or exception.
    */
    public CompletableFuture<OAuth2AppTemplate> getOAuth2AppTemplate(String tenantId, UUID uuid) {
      return oAuth2AppTemplateDataService.getOAuth2AppTemplateByUuid(tenantId, uuid)
         .thenApply(oAuth2AppTemplateOptional ->
            oAuth2AppTemplateOptional.orElseThrow(() -> OAuth2AppTemplateNotFoundException.withUuid(uuid)));
   }

   /**
    * Add an OAuth2 Application Template
    * Will validate the template and throw if invalid.
    * @param oAuth2AppTemplateToCreate OAuth2 Application Template to be created.
    * @return a future of a fully fetched and updated OAuth2AppTemplate
    * @throws com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException           if the Template is invalid.
    * @throws com.vmware.vidm.accesscontrol.exceptions.OAuth2TemplateAlreadyExistsException    if the Template already exists by appProductId
    * @throws com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable if the Template is in the built-In tenant and cannot be edited.
    */
   public CompletableFuture<OAuth2AppTemplate> addOAuth2AppTemplate(@Valid OAuth2AppTemplate oAuth2AppTemplateToCreate) {

      return CompletableFuture.supplyAsync(() -> checkTemplateIsNotBuiltIn(oAuth2AppTemplateToCreate.getTenantId()), executor)

         .thenComposeAsync(unused -> oAuth2AppTemplateDataService.getOAuth2AppTemplateByAppProductId(
            oAuth2AppTemplateToCreate.getTenantId(), oAuth2AppTemplateToCreate.getAppProductId(), true), executor)

         .thenApply(optionalExistingOAuth2Template -> {
            if (optionalExistingOAuth2Template.isPresent()) {
               throw OAuth2TemplateAlreadyExistsException.withName(oAuth2AppTemplateToCreate.getAppProductId());
            }
            return oAuth2AppTemplateToCreate;
         })

         .thenCompose(oAuth2AppTemplate -> {
            // Set the default value only on creation
            if(oAuth2AppTemplate.getTokenOverflowThreshold() == null) {
                oAuth2AppTemplate.setTokenOverflowThreshold(OAuth2Util.DEFAULT_TOKEN_OVERFLOW_THRESHOLD);
            }
            return CompletableFuture.completedFuture(oAuth2AppTemplate);
         })

         .thenComposeAsync(oAuth2AppTemplate ->
            new OAuth2TemplateValidator(executor, oAuth2AppTemplate, tenantSettingsOperations)
               .validateAndThrow(), executor)

          .thenComposeAsync(this::parseTemplatesScopesAndGrantTypes, executor)

          .thenComposeAsync(oAuth2AppTemplateDataService::createOAuth2AppTemplate, executor)

          .thenComposeAsync(createdOAuth2Template ->
            auditOAuth2Template(createdOAuth2Template, Audit.Type.CREATE), executor);
   }

   /**
    * Updates an OAuth2 Application Template.
    * <p>
    * Will validate the template and throw if invalid.
    * UUID cannot be changed.
    * Changing appProductId will validate for existence.
    *
    * @param appProductId           the current appProductId of the OAuth2 Template to update.
    * @param oAuth2AppTemplateToUpdate OAuth2 Application Template to be updated.
    * @return a future of a fully fetched and updated OAuth2AppTemplate
    * @throws com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException           if the Template is invalid.
    * @throws com.vmware.vidm.accesscontrol.exceptions.OAuth2TemplateAlreadyExistsException    if the Template already exists by appProductId
    * @throws com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException      if the Template cannot found by appProductId
    * @throws com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable if the Template is in the built-In tenant and cannot be edited.
    */
   public CompletableFuture<OAuth2AppTemplate> updateOAuth2AppTemplate(String appProductId,
                                                                       @Valid OAuth2AppTemplate oAuth2AppTemplateToUpdate) {

      return getOAuth2AppTemplate(oAuth2AppTemplateToUpdate.getTenantId(), appProductId, INCLUDE_BUILT_IN_TEMPLATES)
         .thenApplyAsync(fetchedTemplate -> {
            checkTemplateIsNotBuiltIn(fetchedTemplate.getTenantId());
            return fetchedTemplate;
         }, executor)

         .thenApplyAsync(fetchedTemplate -> {
            if(fetchedTemplate.getUuid()!=null && oAuth2AppTemplateToUpdate.getUuid()!=null
                    &&  ! fetchedTemplate.getUuid().equals(oAuth2AppTemplateToUpdate.getUuid())) {
               log.error("Cannot update the uuid of an OAuth2AppTemplate.");
               throw new InvalidOAuth2TemplateException().forInvalidUuid(appProductId);
            }
            return fetchedTemplate;
         }, executor)

         .thenApplyAsync(existingTemplate -> {
            AuditContext.getOrCreate().withObject(existingTemplate.cloneOAuth2AppTemplate());
            return existingTemplate;
         }, executor)

         .thenApplyAsync(existingOAuth2Template -> updateOAuth2AppTemplateFromExisting(oAuth2AppTemplateToUpdate,
            existingOAuth2Template), executor)

         .thenComposeAsync(templateFromExisting -> validateUpdate(appProductId, templateFromExisting), executor)

          .thenComposeAsync(this::parseTemplatesScopesAndGrantTypes, executor)

          .thenComposeAsync(oAuth2AppTemplateDataService::updateOAuth2AppTemplate, executor)

         .thenComposeAsync(updatedOAuth2Template ->
            auditOAuth2Template(updatedOAuth2Template, Audit.Type.UPDATE), executor);
   }

    /**
     * Will parse the scopes and grant types input fields so that they become valid entries in the DB
     * @return a valid Oauth2AppTemplates
     */
   private CompletableFuture<OAuth2AppTemplate> parseTemplatesScopesAndGrantTypes(OAuth2AppTemplate oauth2AppTemplate) {
      oauth2AppTemplate.setScopes(OAuth2Util.parseInputString(oauth2AppTemplate.getScopes()));
      oauth2AppTemplate.setGrantTypes(OAuth2Util.parseInputString(oauth2AppTemplate.getGrantTypes()));
      return CompletableFuture.completedFuture(oauth2AppTemplate);
   }

   /**
    * Delete OAuth2 Application Template from the datastore.
    *
    * @param tenantId tenantId to delete it from
    * @param uuid     the uuid of the OAuth2 Application Template to delete.
    * @return an empty Future.
    * @throws com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable if the tenantId is the built-in tenant.
    * @throws com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException if the tenantId.uuid is not found.
    */
   public CompletableFuture<Void> deleteOAuth2Template(String tenantId, UUID uuid) {

      return CompletableFuture.supplyAsync(() -> checkTemplateIsNotBuiltIn(tenantId), executor)

         .thenComposeAsync(unused ->
            oAuth2AppTemplateDataService.getOAuth2AppTemplateByUuid(tenantId, uuid), executor)

         .thenApply(optionalOAuth2Template -> optionalOAuth2Template
            .orElseThrow(() -> OAuth2AppTemplateNotFoundException.withUuid(uuid)))

         .thenComposeAsync(oAuth2AppTemplate ->
            oAuth2AppTemplateDataService.deleteOAuth2AppTemplate(tenantId, oAuth2AppTemplate.getUuid())

               .thenComposeAsync(unused -> auditOAuth2Template(oAuth2AppTemplate, Audit.Type.DELETE), executor)

               .thenAccept(oAuth2AppTemplate1 -> {
                  // Discard the audited template, the caller only needs completion
               }), executor);
   }

   /**
    * Will validate the update of the OAuth2 Application Template.
    * Will check appProductId availability and throw if already taken by another Template.
    *
    * @return the validated oAuth2Template to update
    * @throws com.vmware.vidm.accesscontrol.exceptions.InvalidOAuth2TemplateException if the update template is invalid.
    */
   private CompletableFuture<OAuth2AppTemplate> validateUpdate(String existingAppProductId,
                                                               OAuth2AppTemplate oAuth2AppTemplateToUpdate) {
      return new OAuth2TemplateValidator(executor, oAuth2AppTemplateToUpdate, tenantSettingsOperations)
         .validateAndThrow()

         .thenComposeAsync(unused -> validateAppProductIdNotPresentIfUpdated(
            existingAppProductId, oAuth2AppTemplateToUpdate), executor);
   }

   /**
    * Will validate if AppProductId is updated.
    * If updated will check if it already exist as part to the tenant.
    * @param existingAppProductId existing appProductId that is to be verified if it is changed
    * @param oAuth2AppTemplateToUpdate the OAuth2 Template to update with relevant details.
    */
   private CompletableFuture<OAuth2AppTemplate> validateAppProductIdNotPresentIfUpdated(
      String existingAppProductId, OAuth2AppTemplate oAuth2AppTemplateToUpdate) {

      if (!existingAppProductId.equals(oAuth2AppTemplateToUpdate.getAppProductId())) {
         return oAuth2AppTemplateDataService.getOAuth2AppTemplateByAppProductId(
            oAuth2AppTemplateToUpdate.getTenantId(), oAuth2AppTemplateToUpdate.getAppProductId(), true)

            .thenApplyAsync(existingOAuth2Template -> {
               if (existingOAuth2Template.isPresent()) {
                  throw OAuth2TemplateAlreadyExistsException.withName(oAuth2AppTemplateToUpdate.getAppProductId());
               }
               return oAuth2AppTemplateToUpdate;
            }, executor);
      }
      return CompletableFuture.completedFuture(oAuth2AppTemplateToUpdate);
   }

   /**
    * Will add to Audit the current operation performed on an OAuth2 Application Template
    * This method will assume that the oAuth2 used for the parameter is formatted and validated.
    * No Clean up will be done.
    *
    * @param oAuth2Template the OAuth2 Application Template to add to audit.
    * @param auditType      the type of the audit action.
    */
   private CompletableFuture<OAuth2AppTemplate> auditOAuth2Template(OAuth2AppTemplate oAuth2Template,
                                                                    Audit.Type auditType) {

      return CompletableFuture.supplyAsync(() -> {
         // Will add to Audit the current operation performed on a Template. Asynchronously
         executor.execute(() -> auditService.audit(oAuth2Template, auditType));

         return oAuth2Template;
      }, executor);
   }

   /**
    * Will check if a template is in the built-in tenant and if so, will throw an exception.
    * @param tenantId tenantId from the requested operation.
    * @return Void.
    * @throws com.vmware.vidm.accesscontrol.exceptions.BuiltInOAuth2TemplateTenantNotEditable if the tenantId is built-in.
    */
   private Void checkTemplateIsNotBuiltIn(String tenantId) {
      if ("00000000-0000-0000-0000-000000000000".equals(tenantId)) {
         log.error("Trying to change a built-In OAuth2 Template is not allowed.");
         throw new BuiltInOAuth2TemplateTenantNotEditable();
      }
      return null;
   }

   /**
    * Will modify and transfer specific fields from the existingTemplate as they should not be modifiable.
    * @param templateToUpdate the user provided update request model.
    * @param existingTemplate the existing and fetched from datastore template.
    * @return a updated OAuth2AppTemplate.
    */
   private OAuth2AppTemplate updateOAuth2AppTemplateFromExisting(OAuth2AppTemplate templateToUpdate,
                                                                 OAuth2AppTemplate existingTemplate) {
      templateToUpdate.setId(existingTemplate.getId());
      templateToUpdate.setUuid(existingTemplate.getUuid());
      templateToUpdate.setVersion(existingTemplate.getVersion());
      templateToUpdate.setCreatedDate(existingTemplate.getCreatedDate());
      return templateToUpdate;
   }
}
