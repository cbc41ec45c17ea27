/*
 * Supplies the client id and secret this service presents on service-to-service calls, read from
 * configuration whenever the authz profile is not active. The secret is configured in encrypted
 * form and decrypted once in the constructor, after which BasicCredentials holds both values. The
 * client id and secret getters map onto the parent's user name and password.
 */
package com.vmware.vidm.accesscontrol.gateway;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.interservice.ClientCredentialsProvider;

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 *  Service cred provider, active when the authz profile is not, that supplies the client
 *  credentials for service to service communications from configuration
 */
@Component
@Nonnull
@Profile("!authz")
public class AcsServiceAuthCredProvider extends BasicCredentials
                                        implements ClientCredentialsProvider {

   private static final Logger log = LoggerFactory.getLogger(AcsServiceAuthCredProvider.class);

   @Autowired
   public AcsServiceAuthCredProvider(
         @Value("${accesscontrol.auth.client.id:}") String clientId,
         @Value("${accesscontrol.auth.client.secret.encrypted:}") String clientSecretEncrypted,
         ConfigEncrypter configEncrypter) {
      // Decrypting here means the secret is decrypted once per bean, and an exception from decrypt
      // fails bean creation rather than a later request.
      super(clientId, configEncrypter.decrypt(clientSecretEncrypted));
      log.info("Using AcsServiceAuthCredProviderb wireup");
   }

   @Override
   public String getClientId() {
      // The client id was passed to the parent as its user name, so it is read back through
      // getUserName.
      return getUserName();
   }

   @Override
   public String getClientSecret() {
      // The decrypted secret was stored as the parent's password.
      return getPassword();
   }
}
