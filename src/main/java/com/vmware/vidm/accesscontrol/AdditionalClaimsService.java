/*
 * Copies selected values out of a token's claims into a map keyed by configured destination claim
 * names. Only configuration entries whose destination and source match the arguments are used.
 * Names that are already supported ID token claims are skipped with a warning.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.auth.token.IdTokenClaimsMedia;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimDestinationType;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimSourceType;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class AdditionalClaimsService {

  private static final Logger log = LoggerFactory.getLogger(AdditionalClaimsService.class);

  public Map<String, Object> extractAdditionalClaimsFromTokenClaims(
      final List<AdditionalClaim> additionalClaimsConfiguration,
      final AdditionalClaimDestinationType destinationType,
      final AdditionalClaimSourceType sourceType,
      final Map<String, Object> tokenClaims) {

    final Map<String, Object> extractedClaims = new HashMap<>();

    // The reserved names are collected once per call into a set, so each configured entry is
    // checked with a single lookup.
    final Set<String> reservedClaims = new HashSet<>(IdTokenClaimsMedia.generateSupportedClaims());

    additionalClaimsConfiguration.stream()
        .filter(
            addClaim ->
                addClaim.getDestination().equals(destinationType)
                    && addClaim.getSource().equals(sourceType))
        .forEach(
            addClaim -> {
              final String claim = addClaim.getDestinationClaim();
              final String path = addClaim.getPath();
              // A configured claim that collides with a supported ID token claim is dropped rather
              // than allowed to override the standard one.
              if (reservedClaims.contains(claim)) {
                log.warn("Claim {} is being used as additional claim, but now is reserved!", claim);
              } else {
                // The path is used as a single top-level map key, not walked through nested
                // claims. A missing key stores null under the destination name. If two entries
                // share a destination claim, the later one in the list wins.
                final Object claimValue = tokenClaims.get(path);
                extractedClaims.put(claim, claimValue);
              }
            });

    return extractedClaims;
  }
}
