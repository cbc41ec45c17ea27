/*
 * Models a relying party: an issuer, a public key URL, a public key, a capability string and a
 * UUID, with a numeric id and version data from Versioned. The issuer, public key URL and public
 * key carry @NotBlank, so Bean Validation rejects null, empty or whitespace-only values and
 * reports the matching message key. The with* defaults set one field and return this, so an
 * instance can be built by chaining. Implementations supply cloneRelyingParty.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;

@NonNull
public interface RelyingParty extends Versioned {
  String MSG_RELYING_PARTY_ISSUER_REQUIRED =
      "relying.party.issuer.invalid";
  String MSG_RELYING_PARTY_PUBLIC_KEY_URL_REQUIRED =
      "relying.party.public.key.url.invalid";
  String MSG_RELYING_PARTY_PUBLIC_KEY_REQUIRED =
      "relying.party.public.key.invalid";


  // -----------------------------------------------------------------------------------------------
  // Common Data

  @NotBlank(
      message = MSG_RELYING_PARTY_ISSUER_REQUIRED
  )
  String getIssuer();
  void setIssuer(String issuer);

  /**
   * Audit treats the numeric id as the global primary key, separate from the UUID relying party id
   * below.
   */
  @Identifier(
      isPrimaryKey = true,
      unique = Identifier.Scope.GLOBAL
  )
  Integer getId();
  void setId(Integer id);

  UUID getRelyingPartyId();
  void setRelyingPartyId(final UUID relyingPartyId);

  String getCapability();
  void setCapability(final String capability);

  @NotBlank(
      message = MSG_RELYING_PARTY_PUBLIC_KEY_URL_REQUIRED
  )
  String getPublicKeyUrl();
  void setPublicKeyUrl(final String publicKeyUrl);

  @NotBlank(
      message = MSG_RELYING_PARTY_PUBLIC_KEY_REQUIRED
  )
  String getPublicKey();
  void setPublicKey(final String publicKey);

  default RelyingParty withIssuer(final String issuer) {
    setIssuer(issuer);
    return this;
  }

  default RelyingParty withCapability(final String capability) {
    setCapability(capability);
    return this;
  }

  default RelyingParty withRelyingPartyId(final UUID relyingPartyId) {
    setRelyingPartyId(relyingPartyId);
    return this;
  }

  default RelyingParty withPublicKeyUrl(final String publicKeyUrl) {
    setPublicKeyUrl(publicKeyUrl);
    return this;
  }

  default RelyingParty withPublicKey(final String publicKey) {
    setPublicKey(publicKey);
    return this;
  }

  /**
   * Declared without a default, so each implementation decides what the copy contains.
   */
  RelyingParty cloneRelyingParty();
}
