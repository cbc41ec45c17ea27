/*
 * Wraps the single activation token string returned when an activation token is generated for an
 * OAuth 2.0 client. An instance can be built empty, built from the token, or filled by chaining
 * setActivationToken. Equality and hashing combine the inherited media-type state with the token
 * using the commons-lang builders.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * the activation token returned by client activation token API call.
 * MIME type:application/vnd.vmware.horizon.manager.oauth2activationToken+json
 */
@Schema(name = "OAuth2ActivationToken", description = "The response of the generating activation token for a oAuth2Client")
public class OAuth2ActivationTokenMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME =
      "application/vnd.vmware.horizon.manager.oauth2activationToken+json";

   private String activationToken;

   public OAuth2ActivationTokenMedia() { }

   public OAuth2ActivationTokenMedia(final String activationToken) {
      this.activationToken = activationToken;
   }

   @Schema(description = "activation token generated for the oAuth2Client")
   public String getActivationToken() {
      return activationToken;
   }

   /**
    * Sets the activation token and returns this instance.
    */
   public OAuth2ActivationTokenMedia setActivationToken(final String _activationToken) {
      // Returning this lets a caller write new OAuth2ActivationTokenMedia().setActivationToken(t)
      // in one expression.
      activationToken = _activationToken;
      return this;
   }

   @Override
   public boolean equals(final Object o) {
         if (this == o) {
            return true;
         }
         // Requires an exact class match, so a subclass never compares equal to this type.
         if (o == null || o.getClass() != this.getClass()) {
            return false;
         }
      OAuth2ActivationTokenMedia that = (OAuth2ActivationTokenMedia) o;
      // appendSuper folds in the inherited equals result first; once any step is false, the
      // builder skips the remaining comparisons.
      return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(activationToken, that.activationToken)
            .isEquals();
   }

   @Override
   public int hashCode() {
      // 17 and 37 are the odd seed and multiplier the builder requires; hashing the same parts
      // that equals compares keeps the two methods consistent.
      return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(activationToken)
            .toHashCode();
   }

}
