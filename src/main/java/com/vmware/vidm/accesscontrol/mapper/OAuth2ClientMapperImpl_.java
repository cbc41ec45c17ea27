/*
 * Converts OAuth2 client data between the stored OAuth2Client model and the media objects used at
 * the service boundary: a general shape, a system shape, an internal shape, a broker shape, plus
 * additional claims and secret-rotation requests. Each outbound method builds its media with new
 * and copies fields one by one, while each inbound method asks the injected OAuth2ClientService
 * for a fresh model or claim object and fills it. Nested metadata and claim lists pass through the
 * protected helpers near the end, and enum values cross through small switch helpers that accept
 * only ID_TOKEN. A null argument yields null at every level, from whole clients down to single
 * list elements and enum values.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ClientMetadataTO;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.AdditionalClaimDestinationTO;
import com.vmware.vidm.accesscontrol.auth.AdditionalClaimSourceTO;
import com.vmware.vidm.accesscontrol.auth.AdditionalClaimTO;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientStartSecretRotationMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2InternalClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2SystemClientMedia;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimDestinationType;
import com.vmware.vidm.accesscontrol.model.AdditionalClaimSourceType;
import com.vmware.vidm.accesscontrol.model.ClientMetadata;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientSecretRotationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the qualifier "delegate", so an injection point that asks for
 * OAuth2ClientMapper with that qualifier receives this class even when other OAuth2ClientMapper
 * beans exist.
 */
@Component
@Qualifier("delegate")
public class OAuth2ClientMapperImpl_ implements OAuth2ClientMapper {

    /**
     * Used only as a factory, through aOAuth2Client and anAdditionalClaim, so every from method
     * depends on it and no to method touches it. Because it is field-injected, an instance created
     * with new outside Spring leaves it null and the first inbound conversion fails with a
     * NullPointerException.
     */
    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    /**
     * Builds the general media view by copying the model field by field, renaming several fields
     * on the way: uuid becomes id, scopes becomes scope, grantTypes becomes authGrantTypes,
     * displayUserConsent becomes displayUserGrant. Description, clientType, rotateSecret, vcfApp,
     * isInternal and isInheritanceAllowed are not read here, so they never reach this media type.
     */
    @Override
    public OAuth2ClientMedia toMedia(OAuth2Client oAuth2Client) {
        if (oAuth2Client == null) {
            return null;
        }

        OAuth2ClientMedia oAuth2ClientMedia1 = new OAuth2ClientMedia();

        // The model's uuid is exposed under the media's id property, and every inverse method
        // reads it back from getId.
        oAuth2ClientMedia1.setId(oAuth2Client.getUuid());
        oAuth2ClientMedia1.setReturnFailureResponse(oAuth2Client.isReturnFailureResponseOnAccessDenied());
        oAuth2ClientMedia1.setDisplayUserGrant(oAuth2Client.isDisplayUserConsent());
        oAuth2ClientMedia1.setScope(oAuth2Client.getScopes());
        oAuth2ClientMedia1.setAuthGrantTypes(oAuth2Client.getGrantTypes());
        oAuth2ClientMedia1.setClientId(oAuth2Client.getClientId());
        // Both the primary secret and, further down, the secondary secret are copied into the
        // outbound media as they are.
        oAuth2ClientMedia1.setSecret(oAuth2Client.getSecret());
        oAuth2ClientMedia1.setAccessTokenTTL(oAuth2Client.getAccessTokenTTL());
        oAuth2ClientMedia1.setRefreshTokenTTL(oAuth2Client.getRefreshTokenTTL());
        oAuth2ClientMedia1.setRefreshTokenIdleTTL(oAuth2Client.getRefreshTokenIdleTTL());
        oAuth2ClientMedia1.setPrimarySecretAutoRetireDuration(oAuth2Client.getPrimarySecretAutoRetireDuration());
        oAuth2ClientMedia1.setDisplayName(oAuth2Client.getDisplayName());
        // Both timestamps go through the map method that the OAuth2ClientMapper interface
        // supplies, because this class declares no map of its own.
        oAuth2ClientMedia1.setLastSecretRotatedAt(map(oAuth2Client.getLastSecretRotatedAt()));
        oAuth2ClientMedia1.setCreatedDate(map(oAuth2Client.getCreatedDate()));
        oAuth2ClientMedia1.setSecretTTL(oAuth2Client.getSecretTTL());
        // The metadata list becomes an array of the same length with elements in iteration order.
        // A null list gives a null array, not an empty one.
        oAuth2ClientMedia1.setMetadata(clientMetadataListToClientMetadataTOArray(oAuth2Client.getMetadata()));
        oAuth2ClientMedia1.setTokenOverflowThreshold(oAuth2Client.getTokenOverflowThreshold());
        oAuth2ClientMedia1.setRedirectUri(oAuth2Client.getRedirectUri());
        oAuth2ClientMedia1.setIsOIDCClient(oAuth2Client.getIsOIDCClient());
        oAuth2ClientMedia1.setUserDeviceId(oAuth2Client.getUserDeviceId());
        oAuth2ClientMedia1.setSecondarySecret(oAuth2Client.getSecondarySecret());
        oAuth2ClientMedia1.setEnableAccessTokenFingerprint(oAuth2Client.isEnableAccessTokenFingerprint());
        oAuth2ClientMedia1.setFingerprintNetworkRange(oAuth2Client.getFingerprintNetworkRange());
        oAuth2ClientMedia1.setUsernameIncludesDomain(oAuth2Client.isUsernameIncludesDomain());
        oAuth2ClientMedia1.setPostLogoutRedirectUri(oAuth2Client.getPostLogoutRedirectUri());
        oAuth2ClientMedia1.setAdditionalClaims(
            additionalClaimListToAdditionalClaimTOList(oAuth2Client.getAdditionalClaims()));
        // Rule set ids are put into a new ArrayList, so the media list and the model list are
        // separate list objects afterwards. When the model has no list, the setter is skipped and
        // the media keeps whatever value it was constructed with.
        List<UUID> list = oAuth2Client.getRuleSetIds();
        if (list != null) {
            oAuth2ClientMedia1.setRuleSetIds(new ArrayList<>(list));
        }
        oAuth2ClientMedia1.setPkceEnforced(oAuth2Client.isPkceEnforced());
        oAuth2ClientMedia1.setPublicClient(oAuth2Client.isPublicClient());

        return oAuth2ClientMedia1;
    }

    /**
     * Rebuilds a model from the general media. This is not an exact inverse of toMedia. Metadata,
     * lastSecretRotatedAt and createdDate are never read back, while rotateSecret is read only in
     * this direction.
     */
    @Override
    public OAuth2Client fromMedia(OAuth2ClientMedia oAuth2ClientMedia) {
        if (oAuth2ClientMedia == null) {
            return null;
        }

        // The model comes from the service factory rather than new, so any defaults that
        // aOAuth2Client places on a fresh client survive for every field this method leaves
        // untouched.
        OAuth2Client oAuth2Client1 = oAuth2ClientService.aOAuth2Client();

        oAuth2Client1.setUuid(oAuth2ClientMedia.getId());
        // rotateSecret is copied only when the media carries a value. An omitted value leaves the
        // factory's initial setting in place instead of passing null to the setter.
        if (oAuth2ClientMedia.isRotateSecret() != null) {
            oAuth2Client1.setRotateSecret(oAuth2ClientMedia.isRotateSecret());
        }
        oAuth2Client1.setReturnFailureResponseOnAccessDenied(oAuth2ClientMedia.isReturnFailureResponse());
        oAuth2Client1.setDisplayUserConsent(oAuth2ClientMedia.isDisplayUserGrant());
        oAuth2Client1.setScopes(oAuth2ClientMedia.getScope());
        oAuth2Client1.setGrantTypes(oAuth2ClientMedia.getAuthGrantTypes());
        oAuth2Client1.setClientId(oAuth2ClientMedia.getClientId());
        oAuth2Client1.setDisplayName(oAuth2ClientMedia.getDisplayName());
        // Secret and secondary secret are written even when null, so a media object without them
        // produces a model with null secrets.
        oAuth2Client1.setSecret(oAuth2ClientMedia.getSecret());
        oAuth2Client1.setSecondarySecret(oAuth2ClientMedia.getSecondarySecret());
        oAuth2Client1.setUserDeviceId(oAuth2ClientMedia.getUserDeviceId());
        oAuth2Client1.setPostLogoutRedirectUri(oAuth2ClientMedia.getPostLogoutRedirectUri());
        oAuth2Client1.setRedirectUri(oAuth2ClientMedia.getRedirectUri());
        oAuth2Client1.setAccessTokenTTL(oAuth2ClientMedia.getAccessTokenTTL());
        oAuth2Client1.setRefreshTokenTTL(oAuth2ClientMedia.getRefreshTokenTTL());
        oAuth2Client1.setRefreshTokenIdleTTL(oAuth2ClientMedia.getRefreshTokenIdleTTL());
        // As with rotateSecret, an absent fingerprint flag keeps the factory's value.
        // isPkceEnforced, isPublicClient and isUsernameIncludesDomain further down are passed
        // through with no such check.
        if (oAuth2ClientMedia.getEnableAccessTokenFingerprint() != null) {
            oAuth2Client1.setEnableAccessTokenFingerprint(oAuth2ClientMedia.getEnableAccessTokenFingerprint());
        }
        oAuth2Client1.setFingerprintNetworkRange(oAuth2ClientMedia.getFingerprintNetworkRange());
        oAuth2Client1.setIsOIDCClient(oAuth2ClientMedia.getIsOIDCClient());
        oAuth2Client1.setPrimarySecretAutoRetireDuration(oAuth2ClientMedia.getPrimarySecretAutoRetireDuration());
        oAuth2Client1.setAdditionalClaims(
            additionalClaimTOListToAdditionalClaimList(oAuth2ClientMedia.getAdditionalClaims()));
        // Copied into a new list for the same reason as in toMedia. A null list leaves the
        // factory's ruleSetIds untouched.
        List<UUID> list = oAuth2ClientMedia.getRuleSetIds();
        if (list != null) {
            oAuth2Client1.setRuleSetIds(new ArrayList<>(list));
        }
        oAuth2Client1.setPkceEnforced(oAuth2ClientMedia.isPkceEnforced());
        oAuth2Client1.setPublicClient(oAuth2ClientMedia.isPublicClient());
        oAuth2Client1.setUsernameIncludesDomain(oAuth2ClientMedia.isUsernameIncludesDomain());
        oAuth2Client1.setSecretTTL(oAuth2ClientMedia.getSecretTTL());
        oAuth2Client1.setTokenOverflowThreshold(oAuth2ClientMedia.getTokenOverflowThreshold());

        return oAuth2Client1;
    }

    /**
     * Produces the same fields as toMedia, in the same order and with the same null handling, and
     * adds the isInternal and isInheritanceAllowed flags at the end.
     */
    @Override
    public OAuth2SystemClientMedia toSystemClientMedia(OAuth2Client oAuth2Client) {
        if (oAuth2Client == null) {
            return null;
        }

        OAuth2SystemClientMedia oAuth2SystemClientMedia = new OAuth2SystemClientMedia();

        oAuth2SystemClientMedia.setId(oAuth2Client.getUuid());
        oAuth2SystemClientMedia.setReturnFailureResponse(oAuth2Client.isReturnFailureResponseOnAccessDenied());
        oAuth2SystemClientMedia.setDisplayUserGrant(oAuth2Client.isDisplayUserConsent());
        oAuth2SystemClientMedia.setScope(oAuth2Client.getScopes());
        oAuth2SystemClientMedia.setAuthGrantTypes(oAuth2Client.getGrantTypes());
        oAuth2SystemClientMedia.setClientId(oAuth2Client.getClientId());
        oAuth2SystemClientMedia.setSecret(oAuth2Client.getSecret());
        oAuth2SystemClientMedia.setAccessTokenTTL(oAuth2Client.getAccessTokenTTL());
        oAuth2SystemClientMedia.setRefreshTokenTTL(oAuth2Client.getRefreshTokenTTL());
        oAuth2SystemClientMedia.setRefreshTokenIdleTTL(oAuth2Client.getRefreshTokenIdleTTL());
        oAuth2SystemClientMedia.setPrimarySecretAutoRetireDuration(oAuth2Client.getPrimarySecretAutoRetireDuration());
        oAuth2SystemClientMedia.setDisplayName(oAuth2Client.getDisplayName());
        oAuth2SystemClientMedia.setLastSecretRotatedAt(map(oAuth2Client.getLastSecretRotatedAt()));
        oAuth2SystemClientMedia.setCreatedDate(map(oAuth2Client.getCreatedDate()));
        oAuth2SystemClientMedia.setSecretTTL(oAuth2Client.getSecretTTL());
        oAuth2SystemClientMedia.setMetadata(clientMetadataListToClientMetadataTOArray(oAuth2Client.getMetadata()));
        oAuth2SystemClientMedia.setTokenOverflowThreshold(oAuth2Client.getTokenOverflowThreshold());
        oAuth2SystemClientMedia.setRedirectUri(oAuth2Client.getRedirectUri());
        oAuth2SystemClientMedia.setIsOIDCClient(oAuth2Client.getIsOIDCClient());
        oAuth2SystemClientMedia.setUserDeviceId(oAuth2Client.getUserDeviceId());
        oAuth2SystemClientMedia.setSecondarySecret(oAuth2Client.getSecondarySecret());
        oAuth2SystemClientMedia.setEnableAccessTokenFingerprint(oAuth2Client.isEnableAccessTokenFingerprint());
        oAuth2SystemClientMedia.setFingerprintNetworkRange(oAuth2Client.getFingerprintNetworkRange());
        oAuth2SystemClientMedia.setUsernameIncludesDomain(oAuth2Client.isUsernameIncludesDomain());
        oAuth2SystemClientMedia.setPostLogoutRedirectUri(oAuth2Client.getPostLogoutRedirectUri());
        oAuth2SystemClientMedia.setAdditionalClaims(
            additionalClaimListToAdditionalClaimTOList(oAuth2Client.getAdditionalClaims()));
        List<UUID> list = oAuth2Client.getRuleSetIds();
        if (list != null) {
            oAuth2SystemClientMedia.setRuleSetIds(new ArrayList<>(list));
        }
        oAuth2SystemClientMedia.setPkceEnforced(oAuth2Client.isPkceEnforced());
        oAuth2SystemClientMedia.setPublicClient(oAuth2Client.isPublicClient());
        // These two flags are the only fields that set this shape apart from the general one. The
        // internal shape carries only the first of them.
        oAuth2SystemClientMedia.setIsInternal(oAuth2Client.getIsInternal());
        oAuth2SystemClientMedia.setIsInheritanceAllowed(oAuth2Client.getIsInheritanceAllowed());

        return oAuth2SystemClientMedia;
    }

    /**
     * Mirror of fromMedia that also reads isInheritanceAllowed and isInternal. Otherwise it has
     * the same guards for rotateSecret and the fingerprint flag and the same omissions of metadata
     * and timestamps.
     */
    @Override
    public OAuth2Client fromSystemClientMedia(OAuth2SystemClientMedia oAuth2ClientMedia) {
        if (oAuth2ClientMedia == null) {
            return null;
        }

        // The fresh model comes from the service factory, exactly as in fromMedia.
        OAuth2Client oAuth2Client = oAuth2ClientService.aOAuth2Client();

        // Both flags are copied straight through, null included. Unlike rotateSecret, they have no
        // guard.
        oAuth2Client.setIsInheritanceAllowed(oAuth2ClientMedia.getIsInheritanceAllowed());
        oAuth2Client.setIsInternal(oAuth2ClientMedia.getIsInternal());
        oAuth2Client.setUuid(oAuth2ClientMedia.getId());
        if (oAuth2ClientMedia.isRotateSecret() != null) {
            oAuth2Client.setRotateSecret(oAuth2ClientMedia.isRotateSecret());
        }
        oAuth2Client.setReturnFailureResponseOnAccessDenied(oAuth2ClientMedia.isReturnFailureResponse());
        oAuth2Client.setDisplayUserConsent(oAuth2ClientMedia.isDisplayUserGrant());
        oAuth2Client.setScopes(oAuth2ClientMedia.getScope());
        oAuth2Client.setGrantTypes(oAuth2ClientMedia.getAuthGrantTypes());
        oAuth2Client.setClientId(oAuth2ClientMedia.getClientId());
        oAuth2Client.setDisplayName(oAuth2ClientMedia.getDisplayName());
        oAuth2Client.setSecret(oAuth2ClientMedia.getSecret());
        oAuth2Client.setSecondarySecret(oAuth2ClientMedia.getSecondarySecret());
        oAuth2Client.setUserDeviceId(oAuth2ClientMedia.getUserDeviceId());
        oAuth2Client.setPostLogoutRedirectUri(oAuth2ClientMedia.getPostLogoutRedirectUri());
        oAuth2Client.setRedirectUri(oAuth2ClientMedia.getRedirectUri());
        oAuth2Client.setAccessTokenTTL(oAuth2ClientMedia.getAccessTokenTTL());
        oAuth2Client.setRefreshTokenTTL(oAuth2ClientMedia.getRefreshTokenTTL());
        oAuth2Client.setRefreshTokenIdleTTL(oAuth2ClientMedia.getRefreshTokenIdleTTL());
        if (oAuth2ClientMedia.getEnableAccessTokenFingerprint() != null) {
            oAuth2Client.setEnableAccessTokenFingerprint(oAuth2ClientMedia.getEnableAccessTokenFingerprint());
        }
        oAuth2Client.setFingerprintNetworkRange(oAuth2ClientMedia.getFingerprintNetworkRange());
        oAuth2Client.setIsOIDCClient(oAuth2ClientMedia.getIsOIDCClient());
        oAuth2Client.setPrimarySecretAutoRetireDuration(oAuth2ClientMedia.getPrimarySecretAutoRetireDuration());
        oAuth2Client.setAdditionalClaims(
            additionalClaimTOListToAdditionalClaimList(oAuth2ClientMedia.getAdditionalClaims()));
        // A null list leaves the factory's rule set ids in place; otherwise a new copy is stored.
        List<UUID> list = oAuth2ClientMedia.getRuleSetIds();
        if (list != null) {
            oAuth2Client.setRuleSetIds(new ArrayList<>(list));
        }
        oAuth2Client.setPkceEnforced(oAuth2ClientMedia.isPkceEnforced());
        oAuth2Client.setPublicClient(oAuth2ClientMedia.isPublicClient());
        oAuth2Client.setUsernameIncludesDomain(oAuth2ClientMedia.isUsernameIncludesDomain());
        oAuth2Client.setSecretTTL(oAuth2ClientMedia.getSecretTTL());
        oAuth2Client.setTokenOverflowThreshold(oAuth2ClientMedia.getTokenOverflowThreshold());

        return oAuth2Client;
    }

    /**
     * Same field set as toMedia plus isInternal. isInheritanceAllowed is not copied, which is the
     * difference from toSystemClientMedia.
     */
    @Override
    public OAuth2InternalClientMedia toInternalClientMedia(OAuth2Client oAuth2Client) {
        if (oAuth2Client == null) {
            return null;
        }

        OAuth2InternalClientMedia oAuth2InternalClientMedia = new OAuth2InternalClientMedia();

        oAuth2InternalClientMedia.setId(oAuth2Client.getUuid());
        oAuth2InternalClientMedia.setReturnFailureResponse(oAuth2Client.isReturnFailureResponseOnAccessDenied());
        oAuth2InternalClientMedia.setDisplayUserGrant(oAuth2Client.isDisplayUserConsent());
        oAuth2InternalClientMedia.setScope(oAuth2Client.getScopes());
        oAuth2InternalClientMedia.setAuthGrantTypes(oAuth2Client.getGrantTypes());
        oAuth2InternalClientMedia.setClientId(oAuth2Client.getClientId());
        oAuth2InternalClientMedia.setSecret(oAuth2Client.getSecret());
        oAuth2InternalClientMedia.setAccessTokenTTL(oAuth2Client.getAccessTokenTTL());
        oAuth2InternalClientMedia.setRefreshTokenTTL(oAuth2Client.getRefreshTokenTTL());
        oAuth2InternalClientMedia.setRefreshTokenIdleTTL(oAuth2Client.getRefreshTokenIdleTTL());
        oAuth2InternalClientMedia.setPrimarySecretAutoRetireDuration(oAuth2Client.getPrimarySecretAutoRetireDuration());
        oAuth2InternalClientMedia.setDisplayName(oAuth2Client.getDisplayName());
        oAuth2InternalClientMedia.setLastSecretRotatedAt(map(oAuth2Client.getLastSecretRotatedAt()));
        oAuth2InternalClientMedia.setCreatedDate(map(oAuth2Client.getCreatedDate()));
        oAuth2InternalClientMedia.setSecretTTL(oAuth2Client.getSecretTTL());
        oAuth2InternalClientMedia.setMetadata(clientMetadataListToClientMetadataTOArray(oAuth2Client.getMetadata()));
        oAuth2InternalClientMedia.setTokenOverflowThreshold(oAuth2Client.getTokenOverflowThreshold());
        oAuth2InternalClientMedia.setRedirectUri(oAuth2Client.getRedirectUri());
        oAuth2InternalClientMedia.setIsOIDCClient(oAuth2Client.getIsOIDCClient());
        oAuth2InternalClientMedia.setUserDeviceId(oAuth2Client.getUserDeviceId());
        oAuth2InternalClientMedia.setSecondarySecret(oAuth2Client.getSecondarySecret());
        oAuth2InternalClientMedia.setEnableAccessTokenFingerprint(oAuth2Client.isEnableAccessTokenFingerprint());
        oAuth2InternalClientMedia.setFingerprintNetworkRange(oAuth2Client.getFingerprintNetworkRange());
        oAuth2InternalClientMedia.setUsernameIncludesDomain(oAuth2Client.isUsernameIncludesDomain());
        oAuth2InternalClientMedia.setPostLogoutRedirectUri(oAuth2Client.getPostLogoutRedirectUri());
        oAuth2InternalClientMedia.setAdditionalClaims(
            additionalClaimListToAdditionalClaimTOList(oAuth2Client.getAdditionalClaims()));
        List<UUID> list = oAuth2Client.getRuleSetIds();
        if (list != null) {
            oAuth2InternalClientMedia.setRuleSetIds(new ArrayList<>(list));
        }
        oAuth2InternalClientMedia.setPkceEnforced(oAuth2Client.isPkceEnforced());
        oAuth2InternalClientMedia.setPublicClient(oAuth2Client.isPublicClient());
        // The one field this shape adds over the general media.
        oAuth2InternalClientMedia.setIsInternal(oAuth2Client.getIsInternal());

        return oAuth2InternalClientMedia;
    }

    /**
     * Inverse of toInternalClientMedia. It reads isInternal and applies the same rotateSecret and
     * fingerprint guards as fromMedia, and never touches isInheritanceAllowed.
     */
    @Override
    public OAuth2Client fromInternalClientMedia(OAuth2InternalClientMedia oAuth2ClientMedia) {
        if (oAuth2ClientMedia == null) {
            return null;
        }

        // As in the other inbound methods, the model comes from the service factory, not from new.
        OAuth2Client oAuth2Client1 = oAuth2ClientService.aOAuth2Client();

        oAuth2Client1.setIsInternal(oAuth2ClientMedia.getIsInternal());
        oAuth2Client1.setUuid(oAuth2ClientMedia.getId());
        if (oAuth2ClientMedia.isRotateSecret() != null) {
            oAuth2Client1.setRotateSecret(oAuth2ClientMedia.isRotateSecret());
        }
        oAuth2Client1.setReturnFailureResponseOnAccessDenied(oAuth2ClientMedia.isReturnFailureResponse());
        oAuth2Client1.setDisplayUserConsent(oAuth2ClientMedia.isDisplayUserGrant());
        oAuth2Client1.setScopes(oAuth2ClientMedia.getScope());
        oAuth2Client1.setGrantTypes(oAuth2ClientMedia.getAuthGrantTypes());
        oAuth2Client1.setClientId(oAuth2ClientMedia.getClientId());
        oAuth2Client1.setDisplayName(oAuth2ClientMedia.getDisplayName());
        oAuth2Client1.setSecret(oAuth2ClientMedia.getSecret());
        oAuth2Client1.setSecondarySecret(oAuth2ClientMedia.getSecondarySecret());
        oAuth2Client1.setUserDeviceId(oAuth2ClientMedia.getUserDeviceId());
        oAuth2Client1.setPostLogoutRedirectUri(oAuth2ClientMedia.getPostLogoutRedirectUri());
        oAuth2Client1.setRedirectUri(oAuth2ClientMedia.getRedirectUri());
        oAuth2Client1.setAccessTokenTTL(oAuth2ClientMedia.getAccessTokenTTL());
        oAuth2Client1.setRefreshTokenTTL(oAuth2ClientMedia.getRefreshTokenTTL());
        oAuth2Client1.setRefreshTokenIdleTTL(oAuth2ClientMedia.getRefreshTokenIdleTTL());
        if (oAuth2ClientMedia.getEnableAccessTokenFingerprint() != null) {
            oAuth2Client1.setEnableAccessTokenFingerprint(oAuth2ClientMedia.getEnableAccessTokenFingerprint());
        }
        oAuth2Client1.setFingerprintNetworkRange(oAuth2ClientMedia.getFingerprintNetworkRange());
        oAuth2Client1.setIsOIDCClient(oAuth2ClientMedia.getIsOIDCClient());
        oAuth2Client1.setPrimarySecretAutoRetireDuration(oAuth2ClientMedia.getPrimarySecretAutoRetireDuration());
        oAuth2Client1.setAdditionalClaims(
            additionalClaimTOListToAdditionalClaimList(oAuth2ClientMedia.getAdditionalClaims()));
        // A non-null list is copied into a fresh ArrayList. A null list keeps the factory's value.
        List<UUID> list = oAuth2ClientMedia.getRuleSetIds();
        if (list != null) {
            oAuth2Client1.setRuleSetIds(new ArrayList<>(list));
        }
        oAuth2Client1.setPkceEnforced(oAuth2ClientMedia.isPkceEnforced());
        oAuth2Client1.setPublicClient(oAuth2ClientMedia.isPublicClient());
        oAuth2Client1.setUsernameIncludesDomain(oAuth2ClientMedia.isUsernameIncludesDomain());
        oAuth2Client1.setSecretTTL(oAuth2ClientMedia.getSecretTTL());
        oAuth2Client1.setTokenOverflowThreshold(oAuth2ClientMedia.getTokenOverflowThreshold());

        return oAuth2Client1;
    }

    /**
     * Builds the narrower broker shape. Unlike the other outbound methods, it includes
     * description, clientType, rotateSecret and vcfApp. It leaves out scopes, grant types,
     * redirect URIs, the secondary secret, metadata, additional claims and rule set ids.
     */
    @Override
    public BrokerOAuth2ClientMedia toBrokerOauth2ClientMedia(OAuth2Client oAuth2Client) {
        if (oAuth2Client == null) {
            return null;
        }

        BrokerOAuth2ClientMedia brokerOAuth2ClientMedia = new BrokerOAuth2ClientMedia();

        brokerOAuth2ClientMedia.setId(oAuth2Client.getUuid());
        // The primary secret is included here. The ForPatch variant below is the one that leaves
        // it out.
        brokerOAuth2ClientMedia.setSecret(oAuth2Client.getSecret());
        brokerOAuth2ClientMedia.setDisplayName(oAuth2Client.getDisplayName());
        brokerOAuth2ClientMedia.setLastSecretRotatedAt(map(oAuth2Client.getLastSecretRotatedAt()));
        brokerOAuth2ClientMedia.setCreatedDate(map(oAuth2Client.getCreatedDate()));
        brokerOAuth2ClientMedia.setSecretTTL(oAuth2Client.getSecretTTL());
        brokerOAuth2ClientMedia.setTokenOverflowThreshold(oAuth2Client.getTokenOverflowThreshold());
        brokerOAuth2ClientMedia.setDescription(oAuth2Client.getDescription());
        brokerOAuth2ClientMedia.setClientType(oAuth2Client.getClientType());
        brokerOAuth2ClientMedia.setClientId(oAuth2Client.getClientId());
        brokerOAuth2ClientMedia.setAccessTokenTTL(oAuth2Client.getAccessTokenTTL());
        brokerOAuth2ClientMedia.setRefreshTokenTTL(oAuth2Client.getRefreshTokenTTL());
        brokerOAuth2ClientMedia.setRefreshTokenIdleTTL(oAuth2Client.getRefreshTokenIdleTTL());
        // rotateSecret is written out here, yet fromBrokerOauth2ClientMedia never reads it back.
        brokerOAuth2ClientMedia.setRotateSecret(oAuth2Client.isRotateSecret());
        brokerOAuth2ClientMedia.setPkceEnforced(oAuth2Client.isPkceEnforced());
        brokerOAuth2ClientMedia.setVcfApp(oAuth2Client.isVcfApp());
        brokerOAuth2ClientMedia.setPublicClient(oAuth2Client.isPublicClient());

        return brokerOAuth2ClientMedia;
    }

    /**
     * Reads the broker shape into a fresh model. Identity, type, names, secret and TTLs are copied
     * unconditionally, so a null in the media becomes null in the model. Only the three boolean
     * flags below are guarded.
     */
    @Override
    public OAuth2Client fromBrokerOauth2ClientMedia(BrokerOAuth2ClientMedia brokerOAuth2ClientMedia) {
        if (brokerOAuth2ClientMedia == null) {
            return null;
        }

        OAuth2Client oAuth2Client = oAuth2ClientService.aOAuth2Client();

        oAuth2Client.setUuid(brokerOAuth2ClientMedia.getId());
        oAuth2Client.setClientType(brokerOAuth2ClientMedia.getClientType());
        oAuth2Client.setClientId(brokerOAuth2ClientMedia.getClientId());
        oAuth2Client.setDisplayName(brokerOAuth2ClientMedia.getDisplayName());
        oAuth2Client.setDescription(brokerOAuth2ClientMedia.getDescription());
        oAuth2Client.setSecret(brokerOAuth2ClientMedia.getSecret());
        oAuth2Client.setAccessTokenTTL(brokerOAuth2ClientMedia.getAccessTokenTTL());
        oAuth2Client.setRefreshTokenTTL(brokerOAuth2ClientMedia.getRefreshTokenTTL());
        oAuth2Client.setRefreshTokenIdleTTL(brokerOAuth2ClientMedia.getRefreshTokenIdleTTL());
        // Each of these three flags is applied only when present. For example, a request that
        // sends only publicClient=true changes publicClient and leaves pkceEnforced and vcfApp at
        // the factory's values.
        if (brokerOAuth2ClientMedia.isPkceEnforced() != null) {
            oAuth2Client.setPkceEnforced(brokerOAuth2ClientMedia.isPkceEnforced());
        }
        if (brokerOAuth2ClientMedia.isPublicClient() != null) {
            oAuth2Client.setPublicClient(brokerOAuth2ClientMedia.isPublicClient());
        }
        if (brokerOAuth2ClientMedia.isVcfApp() != null) {
            oAuth2Client.setVcfApp(brokerOAuth2ClientMedia.isVcfApp());
        }
        // secretTTL and tokenOverflowThreshold are copied even when null. lastSecretRotatedAt and
        // createdDate from the media are never read.
        oAuth2Client.setSecretTTL(brokerOAuth2ClientMedia.getSecretTTL());
        oAuth2Client.setTokenOverflowThreshold(brokerOAuth2ClientMedia.getTokenOverflowThreshold());

        return oAuth2Client;
    }

    /**
     * Reads the same fields, in the same order and with the same three null guards, as
     * fromBrokerOauth2ClientMedia. For any input both methods produce models with identical field
     * values.
     */
    @Override
    public OAuth2Client fromBrokerOauth2ClientMediaForPatch(BrokerOAuth2ClientMedia brokerOAuth2ClientMedia) {
        if (brokerOAuth2ClientMedia == null) {
            return null;
        }

        // Again a factory-made model, so unguarded fields overwrite factory defaults while guarded
        // ones may keep them.
        OAuth2Client oAuth2Client = oAuth2ClientService.aOAuth2Client();

        oAuth2Client.setUuid(brokerOAuth2ClientMedia.getId());
        oAuth2Client.setClientType(brokerOAuth2ClientMedia.getClientType());
        oAuth2Client.setClientId(brokerOAuth2ClientMedia.getClientId());
        oAuth2Client.setDisplayName(brokerOAuth2ClientMedia.getDisplayName());
        oAuth2Client.setDescription(brokerOAuth2ClientMedia.getDescription());
        oAuth2Client.setSecret(brokerOAuth2ClientMedia.getSecret());
        oAuth2Client.setAccessTokenTTL(brokerOAuth2ClientMedia.getAccessTokenTTL());
        oAuth2Client.setRefreshTokenTTL(brokerOAuth2ClientMedia.getRefreshTokenTTL());
        oAuth2Client.setRefreshTokenIdleTTL(brokerOAuth2ClientMedia.getRefreshTokenIdleTTL());
        // An absent flag keeps the factory value, exactly as in the non-patch method.
        if (brokerOAuth2ClientMedia.isPkceEnforced() != null) {
            oAuth2Client.setPkceEnforced(brokerOAuth2ClientMedia.isPkceEnforced());
        }
        if (brokerOAuth2ClientMedia.isPublicClient() != null) {
            oAuth2Client.setPublicClient(brokerOAuth2ClientMedia.isPublicClient());
        }
        if (brokerOAuth2ClientMedia.isVcfApp() != null) {
            oAuth2Client.setVcfApp(brokerOAuth2ClientMedia.isVcfApp());
        }
        oAuth2Client.setSecretTTL(brokerOAuth2ClientMedia.getSecretTTL());
        oAuth2Client.setTokenOverflowThreshold(brokerOAuth2ClientMedia.getTokenOverflowThreshold());

        return oAuth2Client;
    }

    /**
     * Matches toBrokerOauth2ClientMedia field for field except that the secret is never set. The
     * returned media therefore carries whatever secret value a new BrokerOAuth2ClientMedia starts
     * with.
     */
    @Override
    public BrokerOAuth2ClientMedia toBrokerOauth2ClientMediaForPatch(OAuth2Client oAuth2Client) {
        if (oAuth2Client == null) {
            return null;
        }

        BrokerOAuth2ClientMedia brokerOAuth2ClientMedia = new BrokerOAuth2ClientMedia();

        brokerOAuth2ClientMedia.setId(oAuth2Client.getUuid());
        brokerOAuth2ClientMedia.setDisplayName(oAuth2Client.getDisplayName());
        // The timestamps pass through the interface's map method, as in the other outbound
        // methods.
        brokerOAuth2ClientMedia.setLastSecretRotatedAt(map(oAuth2Client.getLastSecretRotatedAt()));
        brokerOAuth2ClientMedia.setCreatedDate(map(oAuth2Client.getCreatedDate()));
        brokerOAuth2ClientMedia.setSecretTTL(oAuth2Client.getSecretTTL());
        brokerOAuth2ClientMedia.setTokenOverflowThreshold(oAuth2Client.getTokenOverflowThreshold());
        brokerOAuth2ClientMedia.setDescription(oAuth2Client.getDescription());
        brokerOAuth2ClientMedia.setClientType(oAuth2Client.getClientType());
        brokerOAuth2ClientMedia.setClientId(oAuth2Client.getClientId());
        brokerOAuth2ClientMedia.setAccessTokenTTL(oAuth2Client.getAccessTokenTTL());
        brokerOAuth2ClientMedia.setRefreshTokenTTL(oAuth2Client.getRefreshTokenTTL());
        brokerOAuth2ClientMedia.setRefreshTokenIdleTTL(oAuth2Client.getRefreshTokenIdleTTL());
        // rotateSecret and the three flags after it are copied as read from the model, with no
        // null check in this direction.
        brokerOAuth2ClientMedia.setRotateSecret(oAuth2Client.isRotateSecret());
        brokerOAuth2ClientMedia.setPkceEnforced(oAuth2Client.isPkceEnforced());
        brokerOAuth2ClientMedia.setVcfApp(oAuth2Client.isVcfApp());
        brokerOAuth2ClientMedia.setPublicClient(oAuth2Client.isPublicClient());

        return brokerOAuth2ClientMedia;
    }

    /**
     * Builds a rotation request holding only the primary-secret auto-retire duration and the
     * secondary secret. Unlike the inbound client methods, it creates the request with new rather
     * than through the service factory.
     */
    @Override
    public OAuth2ClientSecretRotationRequest fromBrokerOAuth2ClientStartSecretRotationMedia(BrokerOAuth2ClientStartSecretRotationMedia brokerOAuth2ClientStartSecretRotationMedia) {
        if (brokerOAuth2ClientStartSecretRotationMedia == null) {
            return null;
        }

        OAuth2ClientSecretRotationRequest oAuth2ClientSecretRotationRequest = new OAuth2ClientSecretRotationRequest();

        // The duration is copied as is, so a null in the media stays null in the request.
        oAuth2ClientSecretRotationRequest.setPrimarySecretAutoRetireDuration(
            brokerOAuth2ClientStartSecretRotationMedia.getPrimarySecretAutoRetireDuration());
        oAuth2ClientSecretRotationRequest.setSecondarySecret(
            brokerOAuth2ClientStartSecretRotationMedia.getSecondarySecret());

        return oAuth2ClientSecretRotationRequest;
    }

    /**
     * Converts one model claim into its transfer object by copying the destination claim name and
     * path, and translating source and destination through the enum helpers. Either helper throws
     * IllegalArgumentException for any constant other than ID_TOKEN, and that exception ends the
     * whole client conversion in progress.
     */
    @Override
    public AdditionalClaimTO toAdditionalClaimTO(AdditionalClaim additionalClaim) {
        if (additionalClaim == null) {
            return null;
        }

        AdditionalClaimTO additionalClaimTO = new AdditionalClaimTO();

        additionalClaimTO.setDestinationClaim(additionalClaim.getDestinationClaim());
        // A null source stays null. Only ID_TOKEN translates; any other constant throws.
        additionalClaimTO.setSource(additionalClaimSourceTypeToAdditionalClaimSourceTO(additionalClaim.getSource()));
        additionalClaimTO.setPath(additionalClaim.getPath());
        additionalClaimTO.setDestination(
            additionalClaimDestinationTypeToAdditionalClaimDestinationTO(additionalClaim.getDestination()));

        return additionalClaimTO;
    }

    /**
     * Builds a model claim through the service's anAdditionalClaim factory. Each claim in a
     * client's list therefore costs one factory call during fromMedia and the other inbound client
     * methods.
     */
    @Override
    public AdditionalClaim fromAdditionalClaimTO(AdditionalClaimTO additionalClaim) {
        if (additionalClaim == null) {
            return null;
        }

        AdditionalClaim additionalClaim1 = oAuth2ClientService.anAdditionalClaim();

        additionalClaim1.setDestinationClaim(additionalClaim.getDestinationClaim());
        // The enum helper returns null for null and throws for any constant it has no case for.
        additionalClaim1.setSource(
            additionalClaimSourceTOToAdditionalClaimSourceType(additionalClaim.getSource()));
        additionalClaim1.setPath(additionalClaim.getPath());
        additionalClaim1.setDestination(
            additionalClaimDestinationTOToAdditionalClaimDestinationType(additionalClaim.getDestination()));

        return additionalClaim1;
    }

    /**
     * Copies key and value one to one. A null element maps to null, which leaves a null slot in
     * the array built below.
     */
    protected ClientMetadataTO clientMetadataToClientMetadataTO(ClientMetadata clientMetadata) {
        if (clientMetadata == null) {
            return null;
        }

        ClientMetadataTO clientMetadataTO = new ClientMetadataTO();

        clientMetadataTO.setKey(clientMetadata.getKey());
        clientMetadataTO.setValue(clientMetadata.getValue());

        return clientMetadataTO;
    }

    /**
     * Allocates the array at the list's size and fills it by a running index in iteration order.
     * For example, a three-entry list whose second entry is null gives an array of length 3 with
     * null at index 1. A null list yields null.
     */
    protected ClientMetadataTO[] clientMetadataListToClientMetadataTOArray(List<ClientMetadata> list) {
        if (list == null) {
            return null;
        }

        // Sizing from list.size() assumes the list keeps that size while it is being iterated.
        // Otherwise the index would outrun the array or leave trailing nulls.
        ClientMetadataTO[] clientMetadataTOs = new ClientMetadataTO[list.size()];
        int index = 0;
        for (ClientMetadata clientMetadata : list) {
            clientMetadataTOs[index] = clientMetadataToClientMetadataTO(clientMetadata);
            index++;
        }

        return clientMetadataTOs;
    }

    /**
     * Keeps order and length. Each element goes through toAdditionalClaimTO, so a null claim
     * becomes a null entry at the same position. A null list yields null rather than an empty
     * list.
     */
    protected List<AdditionalClaimTO> additionalClaimListToAdditionalClaimTOList(List<AdditionalClaim> list) {
        if (list == null) {
            return null;
        }

        // The capacity is preset to the source size. The result is always a new list, never the
        // caller's list.
        List<AdditionalClaimTO> list1 = new ArrayList<>(list.size());
        for (AdditionalClaim additionalClaim : list) {
            list1.add(toAdditionalClaimTO(additionalClaim));
        }

        return list1;
    }

    /**
     * Each transfer object is turned into a model claim through fromAdditionalClaimTO, and so
     * through the service factory. Nulls carry over position by position, and a null input list
     * returns null.
     */
    protected List<AdditionalClaim> additionalClaimTOListToAdditionalClaimList(List<AdditionalClaimTO> list) {
        if (list == null) {
            return null;
        }

        List<AdditionalClaim> list1 = new ArrayList<>(list.size());
        for (AdditionalClaimTO additionalClaimTO : list) {
            list1.add(fromAdditionalClaimTO(additionalClaimTO));
        }

        return list1;
    }

    /**
     * Translates the model source enum to its transfer counterpart. ID_TOKEN is the only case, so
     * adding a constant to AdditionalClaimSourceType without a case here makes that value throw
     * during toMedia and the other outbound conversions.
     */
    protected AdditionalClaimSourceTO additionalClaimSourceTypeToAdditionalClaimSourceTO(AdditionalClaimSourceType additionalClaimSourceType) {
        if (additionalClaimSourceType == null) {
            return null;
        }

        switch (additionalClaimSourceType) {
            case ID_TOKEN:
                return AdditionalClaimSourceTO.ID_TOKEN;

            // Reached by any constant other than ID_TOKEN. The message includes the constant's
            // name.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + additionalClaimSourceType);
        }
    }

    /**
     * Translates the destination enum in the same way: null gives null, ID_TOKEN maps across, and
     * anything else throws.
     */
    protected AdditionalClaimDestinationTO additionalClaimDestinationTypeToAdditionalClaimDestinationTO(AdditionalClaimDestinationType additionalClaimDestinationType) {
        if (additionalClaimDestinationType == null) {
            return null;
        }

        switch (additionalClaimDestinationType) {
            case ID_TOKEN:
                return AdditionalClaimDestinationTO.ID_TOKEN;

            // Any destination constant without its own case ends up here and aborts the enclosing
            // client conversion.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + additionalClaimDestinationType);
        }
    }

    /**
     * The inbound counterpart of the source mapping, used by fromAdditionalClaimTO. A new
     * transfer-side constant needs a case here before requests carrying it can be converted.
     */
    protected AdditionalClaimSourceType additionalClaimSourceTOToAdditionalClaimSourceType(AdditionalClaimSourceTO additionalClaimSourceTO) {
        if (additionalClaimSourceTO == null) {
            return null;
        }

        switch (additionalClaimSourceTO) {
            case ID_TOKEN:
                return AdditionalClaimSourceType.ID_TOKEN;

            // Throws instead of returning null, so an unmatched value is never silently dropped
            // from the claim.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + additionalClaimSourceTO);
        }
    }

    /**
     * The inbound destination mapping has the same shape. ID_TOKEN is the only accepted value and
     * null passes through.
     */
    protected AdditionalClaimDestinationType additionalClaimDestinationTOToAdditionalClaimDestinationType(AdditionalClaimDestinationTO additionalClaimDestinationTO) {
        if (additionalClaimDestinationTO == null) {
            return null;
        }

        switch (additionalClaimDestinationTO) {
            case ID_TOKEN:
                return AdditionalClaimDestinationType.ID_TOKEN;

            // Any destination constant other than ID_TOKEN throws IllegalArgumentException here,
            // naming the constant, and that aborts the enclosing client conversion.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + additionalClaimDestinationTO);
        }
    }
}
