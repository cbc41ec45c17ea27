/*
 * Carries the settings a caller may override when a new OAuth 2.0 client is generated from a
 * client template: redirect URIs, scope, device id, device name and whether to show the user-grant
 * page. The string fields can be set through plain setters or through chained with-methods that
 * return this, while displayUserGrant has only a setter. Equality and hashing cover the inherited
 * media-type state and all five fields through the commons-lang builders. Both methods use the
 * same set of fields, so equal objects hash alike.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The oauth2client fields to override in the client template
 * to generate new client out of it.
 *
 */

@Schema(name = "OAuth2ClientFromTemplate", description = "OAuth 2.0 Client Settings")
public class OAuth2ClientFromTemplateMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.oauth2clientFromTemplate+json";
    
   /**
    * Holds one string with a space- or comma-separated list of redirect URIs, which may contain
    * wildcards; no splitting or matching happens here.
    */
   private String redirectUri;
   /**
    * Scope is a single space-delimited string here, for example "admin user openid profile email",
    * whereas the client summary holds scopes as an array.
    */
   private String scope;
   private String userDeviceId;
   private String deviceName;
   /**
    * This field is a primitive, so an instance that never had it set, or a parsed request that
    * omits it, reads as false.
    */
   private boolean displayUserGrant;
    
   public OAuth2ClientFromTemplateMedia() { }

   @Schema(
         description = "space/comma separated list of absolute URIs of application endpoints"
               + " that are allowed to receive the authorization code and access token."
               + " The redirect_uri sent by the application as part of the Authorization Code Grant"
               + " Oauth 2.0 flow is verified against this list. A Wildcard can be substituted for"
               + " any string to skip the check for a particular URL section",
         example = "\"https://*.hostname1.com/auth/* https://*.hostname2.com/auth/*\"")
   public String getRedirectUri() {
      return this.redirectUri;
   }

   public void setRedirectUri(final String redirectUri) {
      this.redirectUri = redirectUri;
   }

   @Schema(description = "list of space-delimited access request scopes"
            + " that are allowed by this OAuth 2.0 Client."
            + " Available scope options are: admin - Admin Level Access, user - User Level Access,"
            + " profile - Access to User's profile (FirstName//LastName//Display Name//Image),"
            + " email - Access to User's Email",
         example = "\"admin user openid profile email\"", requiredMode = Schema.RequiredMode.REQUIRED )
   public String getScope() {
      return this.scope;
   }

   public void setScope(final String scope) {
      this.scope = scope;
   }

   @Schema (description = "User device Id of the device for creation of this client",
         example = "\"local-vidm-42c67111-5cf9-1111-9f25-8795381e3b48\"")
   public String getUserDeviceId() {
      return this.userDeviceId;
   }

   public void setUserDeviceId(final String userDeviceId) {
      this.userDeviceId = userDeviceId;
   }

   @Schema(description = "Name of the device which will be used as display name of the client",
      example = "\"my iphone\"")
   public String getDeviceName() {
      return this.deviceName;
   }

   public void setDeviceName(final String deviceName) {
      this.deviceName = deviceName;
   }

   /**
    * The is-prefixed getter makes Jackson name this boolean property displayUserGrant.
    */
   @Schema(description = "\"Indicates whether to display grant page to user or not."
           + " If the value is set to false, then access is granted to clients"
           + " according to org policy without asking user\"",
           example = "false")
   public boolean isDisplayUserGrant() {
      return displayUserGrant;
   }

   public void setDisplayUserGrant(final boolean displayUserGrant) {
      this.displayUserGrant = displayUserGrant;
   }

   /**
    * The with-methods assign fields directly instead of calling the setters, so a change made to a
    * setter does not reach the chained form.
    */
   public OAuth2ClientFromTemplateMedia withRedirectUri(final String _redirectUri) {
      this.redirectUri = _redirectUri;
      return this;
   }

   public OAuth2ClientFromTemplateMedia withScope(final String _scope) {
      this.scope = _scope;
      return this;
   }

   public OAuth2ClientFromTemplateMedia withUserDeviceId(final String _userDeviceId) {
      this.userDeviceId = _userDeviceId;
      return this;
   }

   public OAuth2ClientFromTemplateMedia withDeviceName(final String _deviceName) {
      this.deviceName = _deviceName;
      return this;
   }

   @Override
   public boolean equals(final Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || o.getClass() != this.getClass()) {
            return false;
         }
      OAuth2ClientFromTemplateMedia that = (OAuth2ClientFromTemplateMedia) o;
      // Compares the inherited state first, then all five fields. The field order differs from
      // hashCode, but only the set of fields matters for the two to stay consistent.
      return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(displayUserGrant, that.displayUserGrant)
            .append(redirectUri, that.redirectUri)
            .append(scope, that.scope)
            .append(userDeviceId, that.userDeviceId)
            .append(deviceName, that.deviceName)
            .isEquals();
   }

   @Override
   public int hashCode() {
      // Hashes the same five fields plus inherited state that equals compares; 17 and 37 are the
      // builder's odd seed and multiplier.
      return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(redirectUri)
            .append(scope)
            .append(userDeviceId)
            .append(deviceName)
            .append(displayUserGrant)
            .toHashCode();
   }
}
