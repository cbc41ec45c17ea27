/*
 * Checks a provisioning config before it is accepted, returning a future that completes with the
 * same config or fails with ProvisioningConfigInvalidException. For a config that is not disabled,
 * validate first runs the connection checks: it rejects blank secrets and missing connection or
 * authentication details, then gets an authorization and runs the adapter's connection test on the
 * shared executor. Only after that future completes does it require a resource selection with
 * users enabled. A disabled config skips every check and comes back unchanged.
 */
package com.vmware.vidm.usergroup.service.provisioning;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.AbstractProvisioningAuthDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningAuthorizationToken;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningOAuth2ClientCredentials;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;
import com.vmware.vidm.usergroup.provisioning.auth.ProvisioningAuthProvider;
import com.vmware.vidm.usergroup.provisioning.connection.ConnectionTester;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProvisioningConfigValidator {

   private static final Logger log = LoggerFactory.getLogger(ProvisioningConfigValidator.class);

   /**
    * Runs the async continuations after the connection test, so later steps do not run on the
    * tester's own thread.
    */
   private final ContextPassingExecutor executor;
   private final AdapterFactoryProvider adapterFactoryProvider;
   private final ProvisioningAuthProvider provisioningAuthProvider;

   @Autowired
   public ProvisioningConfigValidator(AdapterFactoryProvider adapterFactoryProvider,
         ProvisioningAuthProvider provisioningAuthProvider,
         @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
      this.adapterFactoryProvider = adapterFactoryProvider;
      this.provisioningAuthProvider = provisioningAuthProvider;
      this.executor = executor;
   }

   /**
    * Validates provisioning config attributes
    * @param config
    * @return ProvisioningConfig
    */

   public CompletableFuture<ProvisioningConfig> validate(ProvisioningConfig config) {
      // Exceptions thrown before the connection test starts, such as missing details or blank
      // secrets, escape this call directly rather than failing the returned future. If
      // getAuthorization or testConnection fails, validateResourcesSelection is skipped and the
      // returned future fails too.
      return validateConnectionDetails(config)
            .thenRun(() -> validateResourcesSelection(config))
            .thenApplyAsync(none -> config, executor);
   }

   /**
    * Validates whether provisioning config contains required resources selection details
    * @param config
    */
   private void validateResourcesSelection(ProvisioningConfig config) {
      // Validations to be done to activate provisioning for the specified config.
      // Avoiding validation in case the request is going to disable provisioning.
      if (!config.isDisabled()) {
         // A selection object alone is not enough; the users part is checked separately below.
         if (config.getResourceSelection() == null) {
            log.warn("ResourcesSelection field doesn't exist.");
            throw ProvisioningConfigInvalidException.missingResourcesSelection();
         }

         // Rejects both a missing users entry and one that is present but not enabled, so users
         // must always be selected to activate provisioning.
         if ((config.getResourceSelection().getUsers() == null || !config.getResourceSelection().getUsers().isEnabled())) {
            log.warn("User selection should be enabled for provisioning config");
            throw ProvisioningConfigInvalidException.missingUserResourceSelection();
         }
      }
   }

   /**
    * Validates connection details present in the provisioning config
    * @param config
    * @return CompletableFuture<Void>
    */
   private CompletableFuture<Void> validateConnectionDetails(ProvisioningConfig config) {
      // Disabling needs no reachable target, so the connection test is skipped and an already
      // completed future is returned.
      if (config.isDisabled()) {
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }

      // Secret checks run before the null checks below, and this guard lets a null container fall
      // through to the more specific missingConnectionDetails or missingAuthenticationDetails
      // errors.
      if(config.getConnectionDetails() != null && config.getConnectionDetails().getAuthenticationDetails() != null) {
         log.info("validating required attributes");
         validateRequiredSensitiveAttrs(config.getConnectionDetails().getAuthenticationDetails());
      }

      log.info("Validating connection details for config with name: {}", config.getName());

      if (config.getConnectionDetails() == null) {
         throw ProvisioningConfigInvalidException.missingConnectionDetails();
      }

      if (config.getConnectionDetails().getAuthenticationDetails() == null) {
         throw ProvisioningConfigInvalidException.missingAuthenticationDetails();
      }

      // The tester comes from the factory for the config's adapter type, so each adapter type
      // tests its connection in its own way.
      ConnectionTester connectionTester = adapterFactoryProvider.getFactoryByType(config.getAdapterType())
            .getConnectionTester();

      // The authorization obtained from the config is passed to the tester as the token; the test
      // is composed on the executor, and its failure fails the whole validation.
      return provisioningAuthProvider.getAuthorization(config)
            .thenComposeAsync(token -> connectionTester.testConnection(config, token), executor);
   }

   /**
    * Validates for blank sensitive field in the auth details
    * @param authenticationDetails
    */
   private void validateRequiredSensitiveAttrs(
         AbstractProvisioningAuthDetails<? extends AbstractProvisioningAuthDetails> authenticationDetails) {
      // A token passes if either form is non-blank. For example, an empty plain-text token with a
      // non-blank encrypted token is accepted; only both blank (null, empty or whitespace) is
      // rejected.
      if(authenticationDetails instanceof ProvisioningAuthorizationToken
            && StringUtils.isBlank(((ProvisioningAuthorizationToken)authenticationDetails).getTokenPlainText())
            && StringUtils.isBlank(((ProvisioningAuthorizationToken)authenticationDetails).getTokenEncrypted())) {
         log.warn("Missing authorization token in config");
         throw ProvisioningConfigInvalidException.missingAuthorizationToken();
      }

      // The same either-form rule applies to the OAuth2 client secret. Any other auth details type
      // passes this method without a check.
      if(authenticationDetails instanceof ProvisioningOAuth2ClientCredentials
            && StringUtils.isBlank(((ProvisioningOAuth2ClientCredentials)authenticationDetails).getClientSecretPlainText())
            && StringUtils.isBlank(((ProvisioningOAuth2ClientCredentials)authenticationDetails).getClientSecretEncrypted())) {
         log.warn("Missing client secret in config");
         throw ProvisioningConfigInvalidException.missingClientSecret();
      }
   }
}
