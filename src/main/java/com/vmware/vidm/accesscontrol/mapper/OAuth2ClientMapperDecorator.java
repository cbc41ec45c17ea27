/*
 * Converts OAuth2 client models to and from their REST media forms (plain, system, internal and
 * broker) by wrapping a delegate mapper. Every public mapping first lets the delegate build the
 * result and then overwrites the fields that need conversion. Those fields are token lifetimes
 * (minutes on media, seconds on the client), the self URI, the secret retirement time, and
 * metadata arrays versus lists. Broker media also hold scopes, grant types and redirect URIs as
 * arrays where the client holds one space-separated string, and they name system rule sets where
 * the client holds UUIDs. Because these steps run after the delegate, any field set here wins over
 * the delegate's value.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.AbstractOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.ClientMetadataTO;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2InternalClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2SystemClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.model.ClientMetadata;
import com.vmware.vidm.accesscontrol.model.ClientMetadataBo;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.broker.BrokerSystemRuleSets;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Nonnull
public abstract class OAuth2ClientMapperDecorator implements OAuth2ClientMapper {
    /**
     * Written over the secret of broker patch media, replacing whatever the delegate put there.
     */
    private static final String EMPTY_STRING = "";

    /**
     * The mapper each public method calls first. Its result is then adjusted in place, so the
     * fields set here override the delegate's for the same property.
     */
    @Autowired
    @Qualifier("delegate")
    private OAuth2ClientMapper delegate;

    @Override
    public OAuth2ClientMedia toMedia(OAuth2Client oAuth2Client) {
        final OAuth2ClientMedia oAuth2ClientMedia = delegate.toMedia(oAuth2Client);

        // The self link is built from the client UUID, so UUID abc gives /acs/oauth2clients/abc.
        // Every outgoing mapping uses the same pattern.
        oAuth2ClientMedia.withSelfUri(String.format("/acs/oauth2clients/%s", oAuth2Client.getUuid()));
        // Overwrites the media lifetimes with minute values converted from the client's stored
        // seconds.
        setTokenTTLOnMedia(oAuth2Client.getAccessTokenTTL(), oAuth2Client.getRefreshTokenTTL(), oAuth2Client.getRefreshTokenIdleTTL(), oAuth2ClientMedia);
        // Written only when the client has a retirement time; otherwise the media keeps whatever
        // the delegate set.
        setPrimarySecretRetiresAt(oAuth2Client, oAuth2ClientMedia);

        // A null or empty metadata list is sent as null, not as an empty array.
        oAuth2ClientMedia.setMetadata(transformClientMetadataBo(oAuth2Client.getMetadata()));

        return oAuth2ClientMedia;
    }

    @Override
    public OAuth2SystemClientMedia toSystemClientMedia(OAuth2Client oAuth2Client) {
        // Same adjustments as toMedia, applied to the system-client media type.
        final OAuth2SystemClientMedia oAuth2ClientMedia = delegate.toSystemClientMedia(oAuth2Client);

        oAuth2ClientMedia.withSelfUri(String.format("/acs/oauth2clients/%s", oAuth2Client.getUuid()));
        setTokenTTLOnMedia(oAuth2Client.getAccessTokenTTL(), oAuth2Client.getRefreshTokenTTL(), oAuth2Client.getRefreshTokenIdleTTL(), oAuth2ClientMedia);
        setPrimarySecretRetiresAt(oAuth2Client, oAuth2ClientMedia);

        oAuth2ClientMedia.setMetadata(transformClientMetadataBo(oAuth2Client.getMetadata()));

        return oAuth2ClientMedia;
    }

    @Override
    public OAuth2InternalClientMedia toInternalClientMedia(OAuth2Client oAuth2Client) {
        final OAuth2InternalClientMedia oAuth2InternalClientMedia = delegate.toInternalClientMedia(oAuth2Client);

        oAuth2InternalClientMedia.withSelfUri(String.format("/acs/oauth2clients/%s", oAuth2Client.getUuid()));
        // For an identifier such as "42:abc", idUser becomes 42 and userUuid becomes "abc".
        // Integer.parseInt throws NumberFormatException when the first part is not a number.
        Pair<String, String> legacyUserIdentifier = extractLegacyIdentifier(oAuth2Client);
        if (legacyUserIdentifier != null) {
            oAuth2InternalClientMedia.setIdUser(Integer.parseInt(legacyUserIdentifier.getLeft()));
            oAuth2InternalClientMedia.setUserUuid(legacyUserIdentifier.getRight());
        }

        setTokenTTLOnMedia(oAuth2Client.getAccessTokenTTL(), oAuth2Client.getRefreshTokenTTL(), oAuth2Client.getRefreshTokenIdleTTL(), oAuth2InternalClientMedia);
        setPrimarySecretRetiresAt(oAuth2Client, oAuth2InternalClientMedia);
        // Only a null list is replaced with an empty one; a non-null list stays as the delegate
        // mapped it.
        if (oAuth2Client.getRuleSetIds() == null) {
            oAuth2InternalClientMedia.setRuleSetIds(Collections.emptyList());
        }

        oAuth2InternalClientMedia.setMetadata(transformClientMetadataBo(oAuth2Client.getMetadata()));

        return oAuth2InternalClientMedia;
    }

    @Override
    public OAuth2Client fromInternalClientMedia(OAuth2InternalClientMedia oAuth2ClientMedia) {
        OAuth2Client oAuth2Client = delegate.fromInternalClientMedia(oAuth2ClientMedia);
        // The legacy identifier is set only when a non-blank user UUID is sent. UUID.fromString
        // throws IllegalArgumentException for a malformed value, which fails the whole mapping.
        if (StringUtils.isNotBlank(oAuth2ClientMedia.getUserUuid())) {
            oAuth2Client.setLegacyUserIdentifier(oAuth2ClientMedia.getIdUser(), UUID.fromString(oAuth2ClientMedia.getUserUuid()));
        }

        setTokenTTLOnClient(oAuth2ClientMedia.getAccessTokenTTL(), oAuth2ClientMedia.getRefreshTokenTTL(), oAuth2ClientMedia.getRefreshTokenIdleTTL(), oAuth2Client);
        // The retirement time is always cleared on the incoming path, so a value supplied in the
        // media is never carried onto the client by this mapping.
        oAuth2Client.setPrimarySecretAutoRetiresAt(null);
        oAuth2Client.setMetadata(transformClientMetadataTo(oAuth2ClientMedia.getMetadata()));

        return oAuth2Client;
    }

    @Override
    public OAuth2Client fromMedia(OAuth2ClientMedia oAuth2ClientMedia) {
        // Same incoming steps as fromInternalClientMedia, without the legacy identifier.
        OAuth2Client oAuth2Client = delegate.fromMedia(oAuth2ClientMedia);
        setTokenTTLOnClient(oAuth2ClientMedia.getAccessTokenTTL(), oAuth2ClientMedia.getRefreshTokenTTL(), oAuth2ClientMedia.getRefreshTokenIdleTTL(), oAuth2Client);
        oAuth2Client.setPrimarySecretAutoRetiresAt(null);
        oAuth2Client.setMetadata(transformClientMetadataTo(oAuth2ClientMedia.getMetadata()));
        return oAuth2Client;
    }

    @Override
    public OAuth2Client fromSystemClientMedia(OAuth2SystemClientMedia oAuth2ClientMedia) {
        OAuth2Client oAuth2Client = delegate.fromSystemClientMedia(oAuth2ClientMedia);
        setTokenTTLOnClient(oAuth2ClientMedia.getAccessTokenTTL(), oAuth2ClientMedia.getRefreshTokenTTL(), oAuth2ClientMedia.getRefreshTokenIdleTTL(), oAuth2Client);
        oAuth2Client.setPrimarySecretAutoRetiresAt(null);
        oAuth2Client.setMetadata(transformClientMetadataTo(oAuth2ClientMedia.getMetadata()));
        return oAuth2Client;
    }

    @Override
    public OAuth2Client fromBrokerOauth2ClientMedia(BrokerOAuth2ClientMedia brokerMedia) {
        // Create path. Missing rule-set names give an empty id list, and any unknown name throws
        // RuleSetInvalidException.
        OAuth2Client oAuth2Client = delegate.fromBrokerOauth2ClientMedia(brokerMedia);
        setCommonFieldsForCreateAndPatchFrom(oAuth2Client, brokerMedia);
        oAuth2Client.setRuleSetIds(convertRuleSetNamesToIds(brokerMedia.getRuleSetNames()));
        oAuth2Client.setMetadata(transformClientMetadataTo(brokerMedia.getMetadata()));
        return oAuth2Client;
    }

    @Override
    public OAuth2Client fromBrokerOauth2ClientMediaForPatch(BrokerOAuth2ClientMedia brokerMedia) {
        // Unlike create, null rule-set names map to null ids, and metadata is not set here, so it
        // stays as the delegate produced it.
        final OAuth2Client oAuth2Client = delegate.fromBrokerOauth2ClientMedia(brokerMedia);
        setCommonFieldsForCreateAndPatchFrom(oAuth2Client, brokerMedia);
        oAuth2Client.setRuleSetIds(convertRuleSetNamesToIdsForPatching(brokerMedia.getRuleSetNames()));
        return oAuth2Client;
    }

    @Override
    public BrokerOAuth2ClientMedia toBrokerOauth2ClientMedia(OAuth2Client oAuth2Client) {
        final BrokerOAuth2ClientMedia brokerMedia = delegate.toBrokerOauth2ClientMedia(oAuth2Client);

        setCommonFieldsForCreateAndPatchTo(brokerMedia, oAuth2Client);
        brokerMedia.setMetadata(transformClientMetadataBo(oAuth2Client.getMetadata()));
        return brokerMedia;
    }

    @Override
    public BrokerOAuth2ClientMedia toBrokerOauth2ClientMediaForPatch(OAuth2Client oAuth2Client) {
        final BrokerOAuth2ClientMedia brokerMedia = delegate.toBrokerOauth2ClientMediaForPatch(oAuth2Client);

        setCommonFieldsForCreateAndPatchTo(brokerMedia, oAuth2Client);
        // The secret is always blanked in patch output, whatever the delegate mapped.
        brokerMedia.setSecret(EMPTY_STRING);
        brokerMedia.setMetadata(transformClientMetadataBo(oAuth2Client.getMetadata()));
        return brokerMedia;
    }

    /**
     * Shared incoming broker steps. TTLs are converted to seconds, the retirement time is cleared,
     * and each array is joined into one space-separated string, so [openid, profile] becomes
     * "openid profile". A null array stays null.
     */
    private void setCommonFieldsForCreateAndPatchFrom(OAuth2Client oAuth2Client, BrokerOAuth2ClientMedia brokerMedia) {
        oAuth2Client.setAccessTokenTTL(OAuth2Util.convertMinutesToSeconds(brokerMedia.getAccessTokenTTL()));
        oAuth2Client.setRefreshTokenTTL(OAuth2Util.convertMinutesToSeconds(brokerMedia.getRefreshTokenTTL()));
        oAuth2Client.setRefreshTokenIdleTTL(OAuth2Util.convertMinutesToSeconds(brokerMedia.getRefreshTokenIdleTTL()));
        oAuth2Client.setPrimarySecretAutoRetiresAt(null);

        oAuth2Client.setScopes(OAuth2ClientMapperDecoratorUtil.joinValues(brokerMedia.getScope()));
        oAuth2Client.setRedirectUri(OAuth2ClientMapperDecoratorUtil.joinValues(brokerMedia.getRedirectUris()));
        oAuth2Client.setPostLogoutRedirectUri(OAuth2ClientMapperDecoratorUtil.joinValues(brokerMedia.getPostLogoutRedirectUris()));
        oAuth2Client.setGrantTypes(OAuth2ClientMapperDecoratorUtil.joinValues(brokerMedia.getGrantTypes()));
    }

    /**
     * Outgoing counterpart of setCommonFieldsForCreateAndPatchFrom. Each stored string is split on
     * whitespace back into an array, and rule-set UUIDs are turned into system rule-set names.
     */
    private void setCommonFieldsForCreateAndPatchTo(BrokerOAuth2ClientMedia brokerMedia, OAuth2Client oAuth2Client) {
        brokerMedia.withSelfUri(String.format("/acs/oauth2clients/%s", oAuth2Client.getUuid()));
        setTokenTTLOnMedia(oAuth2Client.getAccessTokenTTL(), oAuth2Client.getRefreshTokenTTL(), oAuth2Client.getRefreshTokenIdleTTL(), brokerMedia);
        setPrimarySecretRetiresAt(oAuth2Client, brokerMedia);
        brokerMedia.setScope(OAuth2ClientMapperDecoratorUtil.splitValuesBySpace(oAuth2Client.getScopes()));
        brokerMedia.setGrantTypes(OAuth2ClientMapperDecoratorUtil.splitValuesBySpace(oAuth2Client.getGrantTypes()));
        brokerMedia.setRedirectUris(OAuth2ClientMapperDecoratorUtil.splitValuesBySpace(oAuth2Client.getRedirectUri()));
        brokerMedia.setPostLogoutRedirectUris(OAuth2ClientMapperDecoratorUtil.splitValuesBySpace(oAuth2Client.getPostLogoutRedirectUri()));
        brokerMedia.setRuleSetNames(convertRuleSetIdsToNames(oAuth2Client.getRuleSetIds()));
    }

    /**
     * Returns both parts of a "left:right" identifier, or null when the identifier is empty or
     * does not split into exactly two parts. Because String.split drops trailing empty strings,
     * "42:" yields null.
     */
    private Pair<String, String> extractLegacyIdentifier(OAuth2Client oAuth2Client) {
        String legacyUserIdentifier = oAuth2Client.getLegacyUserIdentifier();
        if (!StringUtils.isEmpty(legacyUserIdentifier) && legacyUserIdentifier.split(":").length == 2) {
            String[] legacyUserIdentifierParts = legacyUserIdentifier.split(":");
            return Pair.of(legacyUserIdentifierParts[0], legacyUserIdentifierParts[1]);
        }
        return null;
    }

    /**
     * Set token TTL on OAuth2ClientMedia entity. Convert OAuth2Client tokens TTL to minutes.
     */
    private void setTokenTTLOnMedia(int accessTokenTTL, Integer refreshTokenTTL, Integer refreshTokenIdle, AbstractOAuth2ClientMedia oAuth2ClientMedia) {
        oAuth2ClientMedia.setAccessTokenTTL(OAuth2Util.convertSecondsToMinutes(accessTokenTTL));
        oAuth2ClientMedia.setRefreshTokenTTL(OAuth2Util.convertSecondsToMinutes(refreshTokenTTL));
        oAuth2ClientMedia.setRefreshTokenIdleTTL(OAuth2Util.convertSecondsToMinutes(refreshTokenIdle));
    }

    /**
     * Set token TTL on OAuth2Client entity. Convert OAuth2ClientMedia tokens TTL to seconds.
     */
    private void setTokenTTLOnClient(int accessTokenTTL, Integer refreshTokenTTL, Integer refreshTokenIdle, OAuth2Client oAuth2Client) {
        oAuth2Client.setAccessTokenTTL(OAuth2Util.convertMinutesToSeconds(accessTokenTTL));
        oAuth2Client.setRefreshTokenTTL(OAuth2Util.convertMinutesToSeconds(refreshTokenTTL));
        oAuth2Client.setRefreshTokenIdleTTL(OAuth2Util.convertMinutesToSeconds(refreshTokenIdle));
    }

    /**
     * The stored time is read as UTC and sent as epoch seconds, so 1970-01-01T00:01 gives 60.
     */
    private void setPrimarySecretRetiresAt(OAuth2Client oAuth2Client, AbstractOAuth2ClientMedia oAuth2ClientMedia) {
        if (oAuth2Client.getPrimarySecretAutoRetiresAt() != null) {
            oAuth2ClientMedia.setPrimarySecretAutoRetiresAt(
                    oAuth2Client.getPrimarySecretAutoRetiresAt()
                            .toInstant(ZoneOffset.UTC)
                            .getEpochSecond());
        }
    }

    /**
     * Null names give a new empty list. Each name must match a system rule set, or the whole
     * conversion throws.
     */
    private List<UUID> convertRuleSetNamesToIds(String[] ruleSetNames) {
        return Optional.ofNullable(ruleSetNames)
                .map(ruleSetNamesArray -> Arrays.stream(ruleSetNamesArray)
                        .map(this::tryConvertToSystemRuleSetUuid).collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    private List<UUID> convertRuleSetNamesToIdsForPatching(@Nullable String[] ruleSetNames) {
        if (ruleSetNames == null) {
            return null;
        }
        return Arrays.stream(ruleSetNames)
                .map(this::tryConvertToSystemRuleSetUuid).collect(Collectors.toList());
    }

    /**
     * Compares the name with BrokerSystemRuleSets constant names, ignoring case. When nothing
     * matches, it throws RuleSetInvalidException carrying the name; a null name also matches
     * nothing.
     */
    private UUID tryConvertToSystemRuleSetUuid(String ruleSetName) {
        return Arrays.stream(BrokerSystemRuleSets.values())
                .filter(systemRule -> StringUtils.equalsIgnoreCase(systemRule.name(), ruleSetName))
                .map(BrokerSystemRuleSets::getUuid)
                .findAny()
                .orElseThrow(() -> new RuleSetInvalidException().withInvalidName(ruleSetName));
    }

    /**
     * Null ids stay null, and an empty list gives an empty array.
     */
    private String[] convertRuleSetIdsToNames(List<UUID> ruleSetsIds) {
        if (ruleSetsIds == null) {
            return null;
        }
        return ruleSetsIds.stream()
                .map(this::tryConvertToSystemRuleSetName)
                .toArray(String[]::new);
    }

    /**
     * Reverse lookup by UUID equality. An id that is not a system rule set throws
     * RuleSetInvalidException carrying that id.
     */
    private String tryConvertToSystemRuleSetName(UUID ruleSetId) {
        return Arrays.stream(BrokerSystemRuleSets.values())
                .filter(systemRule -> systemRule.getUuid().equals(ruleSetId))
                .map(BrokerSystemRuleSets::name)
                .findAny()
                .orElseThrow(() -> new RuleSetInvalidException().withInvalidId(ruleSetId));
    }

    /**
     * Null and empty arrays both become null, so a client with no metadata gets a null list rather
     * than an empty one.
     */
    private List<ClientMetadata> transformClientMetadataTo(final ClientMetadataTO[] metadata) {
        if (metadata == null || metadata.length == 0) {
            return null;
        }
        return Arrays.stream(metadata)
                .map(clientMetadataTO -> new ClientMetadataBo(clientMetadataTO.getKey(), clientMetadataTO.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Each key/value pair is copied into a new transfer object, and an empty or null list is
     * returned as null.
     */
    private ClientMetadataTO[] transformClientMetadataBo(final List<ClientMetadata> metadata) {
        if (CollectionUtils.isEmpty(metadata)) {
            return null;
        }
        return metadata.stream()
                .map(metadataBo -> new ClientMetadataTO(metadataBo.getKey(), metadataBo.getValue()))
                .toArray(ClientMetadataTO[]::new);
    }
}
