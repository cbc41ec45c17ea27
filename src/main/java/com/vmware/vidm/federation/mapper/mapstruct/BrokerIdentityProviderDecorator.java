/*
 * Converts identity providers between the broker REST media and the datastore model, correcting
 * the plain field copy done by an injected delegate mapper. On create, the delegate's result gets
 * directory ids pulled out and checked, SAML metadata Base64-decoded, the type string parsed and
 * metadata transformed, and an explicitly disabled SLO configuration is removed. The patch path
 * skips type and metadata handling and instead clears OIDC parameter maps the request left out.
 * Outbound, the delegate's media gets directory summaries, a self path, empty maps and lists
 * turned into null, SAML metadata Base64-encoded and, for SAML, an absolute link to
 * service-provider metadata built from the request.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.BrokerIdentityProvider;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderDirectory;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia;
import com.vmware.vidm.federation.broker.DirectoryTO;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.resource.util.UriHelper;
import com.vmware.vidm.federation.utils.IdentityProviderMetadataUtils;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class BrokerIdentityProviderDecorator implements BrokerIdentityProviderMapper {

    /**
     * Does the plain property copying; every public method here calls it first and then adjusts
     * the result it returns.
     */
    @Autowired
    @Qualifier("delegate")
    private BrokerIdentityProviderMapper delegate;

    /**
     * Builds absolute URIs from the incoming request; used only for the SAML service-provider
     * metadata link.
     */
    @Autowired
    protected UriHelper uriHelper;

    @Override
    public IdentityProvider fromBrokerIdentityProviderMedia(BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        // Directory ids are checked inside the delegate step, before the type is parsed, so a
        // request with both a null directory id and a missing type reports the directory problem.
        IdentityProvider identityProvider = getIdentityProviderFromDelegate(brokerIdentityProviderMedia)
            .withIdpType(convertToIdpType(brokerIdentityProviderMedia));
        // drop an SLO configuration that is explicitly disabled
        if (identityProvider.getIdpSamlProfile() != null
            && identityProvider.getIdpSamlProfile().getSamlSloConfiguration() != null
            && BooleanUtils.isFalse(identityProvider.getIdpSamlProfile().getSamlSloConfiguration().isEnabled())) {
            // BooleanUtils.isFalse is false for a null flag, so a configuration whose enabled
            // value is unset is kept; only an explicit false removes it.
            identityProvider.getIdpSamlProfile().withSamlSloConfiguration(null);
        }
        return identityProvider;
    }

    @Override
    public IdentityProvider fromBrokerIdentityProviderMediaForPatching(
        BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        // The patch path does no type validation and no metadata transform, unlike the full
        // mapping.
        IdentityProvider identityProvider = getIdentityProviderFromDelegateForPatching(brokerIdentityProviderMedia);
        // for patch, if oidcProfile is not part of the request, don't update it
        if (null == brokerIdentityProviderMedia.getOidcProfile()) {
            return identityProvider;
        }

        // params missing from the request are reset to null
        if (brokerIdentityProviderMedia.getOidcProfile().getOidcUserAttributeMapping() == null) {
            // These setters dereference getIdpOidcProfile() with no null check, so they need the
            // delegate to have built an OIDC profile whenever the request carries one.
            identityProvider.getIdpOidcProfile().setOidcUserAttributeMapping(null);
        }
        if (brokerIdentityProviderMedia.getOidcProfile().getTokenParams() == null) {
            identityProvider.getIdpOidcProfile().setTokenParams(null);
        }
        if (brokerIdentityProviderMedia.getOidcProfile().getAuthorizeParams() == null) {
            identityProvider.getIdpOidcProfile().setAuthorizeParams(null);
        }

        return identityProvider;
    }

    @Override
    public BrokerIdentityProviderMedia toBrokerIdentityProviderMedia(RoutingContext routingContext,
        BrokerIdentityProvider brokerIdentityProvider) {
        // The cast is needed because the fluent with-methods return a wider type. The self URI is
        // a relative path, e.g. idpId 42 gives "/federation/broker/identity-providers/42".
        BrokerIdentityProviderMedia brokerIdentityProviderMedia = (BrokerIdentityProviderMedia)
            delegate.toBrokerIdentityProviderMedia(routingContext, brokerIdentityProvider)
            .withDirectoryList(directoryIdsToDirectoryTOList(brokerIdentityProvider.getDirectoryList()))
            .withSelfUri("/federation/broker/identity-providers/" + brokerIdentityProvider.getIdentityProvider().getIdpId());

        // Empty maps become null, so a client sees an empty mapping and an absent one the same
        // way.
        if (null != brokerIdentityProvider.getIdentityProvider().getIdpOidcProfile()) {
            brokerIdentityProviderMedia.getOidcProfile()
                .withOidcUserAttributeMapping(convertEmptyMapToNullValue(brokerIdentityProvider.getIdentityProvider()
                    .getIdpOidcProfile().getOidcUserAttributeMapping()))
                .withTokenParams(convertEmptyMapToNullValue(brokerIdentityProvider.getIdentityProvider()
                    .getIdpOidcProfile().getTokenParams()))
                .withAuthorizeParams(convertEmptyMapToNullValue(brokerIdentityProvider.getIdentityProvider()
                    .getIdpOidcProfile().getAuthorizeParams()));
        }

        // Stored SAML metadata is plain text; it is Base64-encoded here, mirroring the decode
        // applied on input.
        if (null != brokerIdentityProvider.getIdentityProvider().getIdpSamlProfile()) {
            brokerIdentityProviderMedia.getSamlProfile()
                .withSamlNameIdUserAttributeMapping(convertEmptyMapToNullValue(brokerIdentityProvider.getIdentityProvider()
                    .getIdpSamlProfile().getSamlNameIdUserAttributeMapping()))
                .withSamlPassThroughClaimNames(convertEmptyListToNullValue(brokerIdentityProvider.getIdentityProvider()
                    .getIdpSamlProfile().getSamlPassThroughClaimNames()))
                .withSamlMetaData(base64Encode(brokerIdentityProvider.getIdentityProvider().getIdpSamlProfile().getSamlMetadata()));
        }

        // Compares the media's type string, already copied by the delegate, against the enum name
        // "SAML".
        if (IdpType.SAML.name().equals(brokerIdentityProviderMedia.getIdpType())) {
            brokerIdentityProviderMedia.withUriAdded("saml_sp_metadata",
                getUri(routingContext, "/federation/broker/saml-sp-metadata/xml").toString());
        }

        // setMetadata replaces whatever metadata the delegate may have copied with the transformed
        // form.
        brokerIdentityProviderMedia.setMetadata(IdentityProviderMetadataUtils.transformIdpMetadataBo(
            brokerIdentityProvider.getIdentityProvider().getMetadata()));
        return brokerIdentityProviderMedia;
    }

    /**
     * Full create path: the delegate's mapping ignores metadata, so it is filled here after
     * directories and SAML metadata.
     */
    private IdentityProvider getIdentityProviderFromDelegate(
        BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        IdentityProvider identityProvider = delegate.fromBrokerIdentityProviderMedia(brokerIdentityProviderMedia);
        identityProvider = getIdentityProviderWithDetails(identityProvider, brokerIdentityProviderMedia);
        identityProvider.setMetadata(IdentityProviderMetadataUtils.transformIdpMetadataTo(brokerIdentityProviderMedia.getMetadata()));
        return identityProvider;
    }

    private IdentityProvider getIdentityProviderFromDelegateForPatching(BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        IdentityProvider identityProvider = delegate.fromBrokerIdentityProviderMediaForPatching(brokerIdentityProviderMedia);
        return getIdentityProviderWithDetails(identityProvider, brokerIdentityProviderMedia);
    }

    /**
     * Mutates and returns the same instance. Directory ids are set even when the request has no
     * list, which leaves them null. SAML metadata is decoded only when both the mapped model and
     * the request have a SAML profile.
     */
    private IdentityProvider getIdentityProviderWithDetails(IdentityProvider identityProvider, BrokerIdentityProviderMedia brokerIdentityProviderMedia) {

        identityProvider.withDirectoryIds(directoryListToDirectoryIds(brokerIdentityProviderMedia.getDirectoryList()));

        if (null != identityProvider.getIdpSamlProfile() && null != brokerIdentityProviderMedia.getSamlProfile()) {
            identityProvider.getIdpSamlProfile().setSamlMetadata(base64Decode(brokerIdentityProviderMedia.getSamlProfile()
                .getSamlMetadata()));
        }

        return identityProvider;
    }

    /**
     * Null or empty input is returned unchanged; otherwise the decoded bytes are read as UTF-8.
     */
    private String base64Decode(String base64) {
        if (StringUtils.isEmpty(base64)) {
            return base64;
        }
        return new String(Base64.decodeBase64(base64.getBytes(StandardCharsets.UTF_8)),
            StandardCharsets.UTF_8);
    }

    /**
     * Null or empty input is returned unchanged; otherwise, e.g., "hi" becomes "aGk=".
     */
    private String base64Encode(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        return new String(Base64.encodeBase64(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    @Nullable
    private Map<String, String> convertEmptyMapToNullValue(Map<String, String> map) {
        if (MapUtils.isEmpty(map)) {
            return null;
        }

        return map;
    }

    @Nullable
    private List<String> convertEmptyListToNullValue(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        return list;
    }

    /**
     * Copies only id and name of each directory; a null or empty list gives null rather than an
     * empty list.
     */
    @Nullable
    private List<DirectoryTO> directoryIdsToDirectoryTOList(List<BrokerIdentityProviderDirectory> directoryList) {
        if (CollectionUtils.isEmpty(directoryList)) {
            return null;
        }
        return directoryList.stream()
            .map(directory -> new DirectoryTO()
                .withId(directory.getId())
                .withName(directory.getName()))
            .collect(Collectors.toList());
    }

    /**
     * A null list stays null, while an empty list gives an empty id list. One entry with a null id
     * rejects the whole list, e.g. ids [A, null] throws.
     */
    private List<UUID> directoryListToDirectoryIds(List<DirectoryTO> directoryList) {
        if (null == directoryList) {
            return null;
        }
        if (directoryList.stream().anyMatch(directory -> directory.getId() == null)) {
            throw new InvalidIdentityProviderException().withMissingDirectoryUuid();
        }
        return directoryList.stream()
            .map(DirectoryTO::getId)
            .collect(Collectors.toList());
    }

    /**
     * The match is exact and case-sensitive against enum names, so "saml" is reported as unknown;
     * a null or empty value is reported as missing.
     */
    private IdpType convertToIdpType(BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        String idpType = brokerIdentityProviderMedia.getIdpType();
        if (StringUtils.isEmpty(idpType)) {
            throw new InvalidIdentityProviderException().withMissingIdpType();
        }

        if (IdpType.OIDC.name().equals(idpType)) {
            return IdpType.OIDC;
        } else if (IdpType.SAML.name().equals(idpType)) {
            return IdpType.SAML;
        } else if (IdpType.LDAP.name().equals(idpType)) {
            return IdpType.LDAP;
        }

        throw new InvalidIdentityProviderException().withUnknownIdpType(idpType);
    }

    private URI getUri(RoutingContext routingContext, String path) {
        return uriHelper.createVidmUriBuilder(routingContext)
            .withPath(path)
            .build();
    }
}
