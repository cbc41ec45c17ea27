/*
 * Completes the inherited authenticator flow by mapping the response string straight onto
 * InternalAuthenticationResponse with the shared mapper, with no token splitting or signature
 * check.
 */
package com.vmware.vidm.federation.authenticator.internal;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.internal.InternalAuthenticationResponse;
import com.vmware.vidm.federation.internal.MapperProvider;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Internal authenticator that reads the response payload as plain JSON.
 */
@Component
public class InternalAuthenticatorForLegacyConnector extends InternalAuthenticator {

   @Override
   protected CompletableFuture<InternalAuthenticationResponse> convertPayloadToResponse (String tenantId, String samlResponse) {
      try {
         // tenantId is not used, and mapping errors come back as a failed future wrapping the
         // cause in AuthenticatorException instead of being thrown.
         return CompletableFuture.completedFuture(MapperProvider.getMapper().readValue(samlResponse, InternalAuthenticationResponse.class));
      } catch (Exception ex) {
         return CompletableFutures.failed(new AuthenticatorException("Failed or de-serialize response", ex));
      }
   }
}
