/*
 * Declares MapStruct mappings between the OAuth2 client entity and its media forms: standard,
 * system, internal and broker, plus secret-rotation requests and additional claims. MapStruct
 * generates the implementation, OAuth2ClientMapperDecorator wraps it, and the generated code may
 * call OAuth2ClientService as a listed helper. The toMedia rules are the base: the system and
 * internal variants inherit them (or fromMedia's inverse of them) and then reopen or close a few
 * fields. Broker mappings carry their own full lists. toMedia leaves the activation token unset,
 * and two default methods add it with TokenUtil after the plain mapping.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.AdditionalClaimTO;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientStartSecretRotationMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2InternalClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2SystemClientMedia;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientSecretRotationRequest;
import com.vmware.vidm.accesscontrol.util.TokenUtil;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Maps OAuth2 clients to and from their media representations.
 */
@Nonnull
@Mapper(uses = OAuth2ClientService.class)
@DecoratedWith(OAuth2ClientMapperDecorator.class)
public interface OAuth2ClientMapper {
    /**
     * @param client
     * @return OAuth2ClientMedia
     */
    @Mappings({
            // These rules rename entity uuid, returnFailureResponseOnAccessDenied,
            // displayUserConsent, scopes and grantTypes into media id, returnFailureResponse,
            // displayUserGrant, scope and authGrantTypes. The ignored targets, activationToken
            // among them, are left unset by this method.
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true),
            @Mapping(target = "id", source = "uuid"),
            @Mapping(target = "returnFailureResponse", source = "returnFailureResponseOnAccessDenied"),
            @Mapping(target = "displayUserGrant", source = "displayUserConsent"),
            @Mapping(target = "scope", source ="scopes"),
            @Mapping(target = "authGrantTypes", source ="grantTypes"),
            @Mapping(target = "activationToken", ignore = true),
            @Mapping(target = "tokenType", ignore = true),
            @Mapping(target = "primarySecretAutoRetiresAt", ignore = true),
            @Mapping(target = "rotateSecret", ignore = true)
    })
    OAuth2ClientMedia toMedia(OAuth2Client client);

    /**
     * @param oAuth2Client
     * @return OAuth2ClientMedia with activation token
     */
    @InheritInverseConfiguration(name = "toMedia")
    default OAuth2ClientMedia toMediaWithActivationToken(OAuth2Client oAuth2Client, String activationUrl) {
        // Runs the plain mapping first, which leaves activationToken unset, and then fills the
        // token in.
        OAuth2ClientMedia oAuth2ClientMedia = toMedia(oAuth2Client);
        // The token is built from the client's activation secret, migrated token id, uuid and
        // tenant id, plus the activation URL the caller passes in.
        oAuth2ClientMedia.setActivationToken(TokenUtil.buildActivationToken(oAuth2Client.getActivationSecret(),
                oAuth2Client.getMigratedActivationTokenId(),
                oAuth2Client.getUuid(), oAuth2Client.getTenantId(), activationUrl));
        return oAuth2ClientMedia;
    }

    /**
     * @param media
     * @return OAuth2Client
     */
    @InheritInverseConfiguration(name = "toMedia")
    @Mappings({
            // The inherited inverse turns toMedia's renames around, so for example media scope
            // goes back into scopes. The entity's own id is never taken from media; media id fills
            // uuid instead. Tenant, version, dates, secrets and the other ignored fields keep the
            // new entity's starting values, while rotateSecret is mapped here even though toMedia
            // ignores it.
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "uuid", source = "id"),
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "isInheritanceAllowed", ignore = true),
            @Mapping(target = "isInternal", ignore = true),
            @Mapping(target = "oauth2AppTemplateId", ignore = true),
            @Mapping(target = "migratedActivationTokenId", ignore = true),
            @Mapping(target = "activationSecret", ignore = true),
            @Mapping(target = "legacyUserIdentifier", ignore = true),
            @Mapping(target = "primarySecretAutoRetiresAt", ignore = true),
            @Mapping(target = "rotateSecret", ignore = false),
            @Mapping(target = "lastSecretRotatedAt", ignore = true),
            @Mapping(target = "metadata", ignore = true)
    })
    OAuth2Client fromMedia(OAuth2ClientMedia media);

    /**
     * @param client
     * @return OAuth2SystemClientMedia
     */
    @InheritConfiguration(name = "toMedia")
    OAuth2SystemClientMedia toSystemClientMedia(OAuth2Client client);

    /**
     * @param systemClientMedia
     * @return OAuth2Client
     */
    @InheritConfiguration(name = "fromMedia")
    @Mappings({
            // Starts from fromMedia's rules but reopens isInheritanceAllowed and isInternal, so
            // system media can set both flags; the other ignores restate inherited ones.
            @Mapping(target = "isInheritanceAllowed", ignore = false),
            @Mapping(target = "isInternal", ignore = false),
            @Mapping(target = "lastSecretRotatedAt", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "metadata", ignore = true)
    })
    OAuth2Client fromSystemClientMedia(OAuth2SystemClientMedia systemClientMedia);

    /**
     * @param client
     * @return OAuth2InternalClientMedia
     */
    @InheritConfiguration(name = "toMedia")
    @Mappings({
            // Inherits toMedia's rules. userUuid and idUser have no entity source and are left
            // unset.
            @Mapping(target = "userUuid", ignore = true),
            @Mapping(target = "idUser", ignore = true)
    })
    OAuth2InternalClientMedia toInternalClientMedia(OAuth2Client client);

    /**
     * @param oAuth2Client
     * @return OAuth2InternalClientMedia with activation token
     */
    @InheritInverseConfiguration(name = "toMedia")
    default OAuth2ClientMedia toInternalClientMediaWithActivationToken(OAuth2Client oAuth2Client, String activationUrl) {
        // The internal media is assignable to the declared OAuth2ClientMedia, so the caller
        // receives the internal subtype, with the token added, behind the wider type.
        OAuth2ClientMedia oAuth2ClientMedia = toInternalClientMedia(oAuth2Client);
        oAuth2ClientMedia.setActivationToken(
                TokenUtil.buildActivationToken(oAuth2Client.getActivationSecret(),
                        oAuth2Client.getMigratedActivationTokenId(),
                oAuth2Client.getUuid(), oAuth2Client.getTenantId(),
                activationUrl));
        return oAuth2ClientMedia;
    }

    /**
     * @param internalClientMedia
     * @return OAuth2Client
     */
    @InheritConfiguration(name = "fromMedia")
    @Mappings({
            // Reopens only isInternal, so isInheritanceAllowed stays ignored as it is in
            // fromMedia.
            @Mapping(target = "isInternal", ignore = false),
            @Mapping(target = "lastSecretRotatedAt", ignore = true),
            @Mapping(target = "metadata", ignore = true)
    })
    OAuth2Client fromInternalClientMedia(OAuth2InternalClientMedia internalClientMedia);

    /**
     * @param client
     * @return BrokerOAuth2ClientMedia
     */
    @Mappings(
            {
                    // This method does not inherit toMedia, so same-named fields copy directly and
                    // only uuid is renamed to id. grantTypes, metadata and the two secret
                    // auto-retire fields are left unset on the broker media.
                    @Mapping(target = "selfUri", ignore = true),
                    @Mapping(target = "links", ignore = true),
                    @Mapping(target = "id", source = "uuid"),
                    @Mapping(target = "primarySecretAutoRetiresAt", ignore = true),
                    @Mapping(target = "grantTypes", ignore = true),
                    @Mapping(target = "primarySecretAutoRetireDuration", ignore = true),
                    @Mapping(target = "metadata", ignore = true)
            }
    )
    BrokerOAuth2ClientMedia toBrokerOauth2ClientMedia(OAuth2Client client);

    /**
     * @param brokerClientMedia
     * @return OAuth2Client
     */
    @Mappings({
            // Media id fills uuid. grantTypes, rotateSecret, the auto-retire fields and the
            // entity-side bookkeeping fields are all left at the new entity's starting values.
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "uuid", source = "id"),
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "isInheritanceAllowed", ignore = true),
            @Mapping(target = "isInternal", ignore = true),
            @Mapping(target = "oauth2AppTemplateId", ignore = true),
            @Mapping(target = "migratedActivationTokenId", ignore = true),
            @Mapping(target = "activationSecret", ignore = true),
            @Mapping(target = "legacyUserIdentifier", ignore = true),
            @Mapping(target = "primarySecretAutoRetiresAt", ignore = true),
            @Mapping(target = "grantTypes", ignore = true),
            @Mapping(target = "rotateSecret", ignore = true),
            @Mapping(target = "primarySecretAutoRetireDuration", ignore = true),
            @Mapping(target = "lastSecretRotatedAt", ignore = true),
            @Mapping(target = "metadata", ignore = true)
    })
    OAuth2Client fromBrokerOauth2ClientMedia(BrokerOAuth2ClientMedia brokerClientMedia);

    /**
     * @param brokerClientMedia
     * @return OAuth2Client
     */
    @Mappings({
            // Carries the same mapping list as fromBrokerOauth2ClientMedia, so the generated
            // copies match; both lists must change together for the two to stay alike.
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "uuid", source = "id"),
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "isInheritanceAllowed", ignore = true),
            @Mapping(target = "isInternal", ignore = true),
            @Mapping(target = "oauth2AppTemplateId", ignore = true),
            @Mapping(target = "migratedActivationTokenId", ignore = true),
            @Mapping(target = "activationSecret", ignore = true),
            @Mapping(target = "legacyUserIdentifier", ignore = true),
            @Mapping(target = "primarySecretAutoRetiresAt", ignore = true),
            @Mapping(target = "grantTypes", ignore = true),
            @Mapping(target = "rotateSecret", ignore = true),
            @Mapping(target = "primarySecretAutoRetireDuration", ignore = true),
            @Mapping(target = "lastSecretRotatedAt", ignore = true),
            @Mapping(target = "metadata", ignore = true)
    })
    OAuth2Client fromBrokerOauth2ClientMediaForPatch(BrokerOAuth2ClientMedia brokerClientMedia);

    /**
     * Matches toBrokerOauth2ClientMedia except that secret is also ignored, so media built by this
     * method carries no secret value.
     */
    @Mappings(
            {
                    @Mapping(target = "selfUri", ignore = true),
                    @Mapping(target = "links", ignore = true),
                    @Mapping(target = "id", source = "uuid"),
                    @Mapping(target = "primarySecretAutoRetiresAt", ignore = true),
                    @Mapping(target = "grantTypes", ignore = true),
                    @Mapping(target = "primarySecretAutoRetireDuration", ignore = true),
                    @Mapping(target = "secret", ignore = true),
                    @Mapping(target = "metadata", ignore = true)
            }
    )
    BrokerOAuth2ClientMedia toBrokerOauth2ClientMediaForPatch(OAuth2Client client);


    /**
     * @param startSecretRotationMedia
     * @return OAuth2ClientSecretRotationRequest
     */
    OAuth2ClientSecretRotationRequest fromBrokerOAuth2ClientStartSecretRotationMedia(BrokerOAuth2ClientStartSecretRotationMedia startSecretRotationMedia);

    /**
     * With no explicit rules, fields copy across by matching names.
     */
    AdditionalClaimTO toAdditionalClaimTO(AdditionalClaim additionalClaim);

    /**
     * requiredScope is not filled from the transfer object and stays at the new claim's starting
     * value.
     */
    @Mapping(target = "requiredScope", ignore = true)
    AdditionalClaim fromAdditionalClaimTO(AdditionalClaimTO additionalClaimTO);

    /**
     * MapStruct picks this method wherever a LocalDateTime source feeds a long target in the
     * mappings above.
     */
    default long map(LocalDateTime localDateTime) {
        // The local time is read as UTC, so one minute past the epoch gives 60. Null gives 0, the
        // same value as the epoch itself.
        return (localDateTime != null)? localDateTime.toInstant(ZoneOffset.UTC).getEpochSecond() : 0;
    }

}
