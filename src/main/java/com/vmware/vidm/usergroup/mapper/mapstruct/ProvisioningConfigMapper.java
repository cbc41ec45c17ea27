/*
 * Converts provisioning configurations between the business model and the internal media, and
 * converts authentication details between business and transfer objects. The public overloads that
 * take a RoutingContext or a tenantId wrap the abstract annotated methods. They fill in what those
 * methods skip: the self URI, the VCS-directory flag and the tenant. Authentication details are
 * dispatched by runtime class toward the transfer objects and by authentication type toward the
 * business model. The injected uriHelper must be present before any call that builds a URI.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.model.business.AbstractProvisioningAuthDetails;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningAuthorizationToken;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningConnection;
import com.vmware.vidm.usergroup.model.business.ProvisioningOAuth2ClientCredentials;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;
import com.vmware.vidm.usergroup.provisioning.AbstractAuthenticationDetailsTO;
import com.vmware.vidm.usergroup.provisioning.AuthorizationTokenTO;
import com.vmware.vidm.usergroup.provisioning.OAuth2ClientCredentialsTO;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalListMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConnectionTO;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingInheritanceStrategy;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Unmapped targets only warn, and the shared config's mapping rules are inherited automatically.
 */
@Mapper(uses = { EntityFactory.class }, unmappedTargetPolicy = ReportingPolicy.WARN, mappingInheritanceStrategy = MappingInheritanceStrategy.AUTO_INHERIT_FROM_CONFIG)
public abstract class ProvisioningConfigMapper {

    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    // =========================================================================
    // PUBLIC MAPPERS (MEDIA, From TO)
    // =========================================================================

    @Mapping(target="links", ignore = true)
    public ProvisioningConfigInternalMedia toProvisioningConfigMedia(ProvisioningConfig provisioningConfig, RoutingContext context) {
        // The abstract overload skips selfUri, links and includeVcsDirectory, and the next lines
        // fill in the first and last of these. provisioningConfig and its id must be non-null,
        // otherwise a NullPointerException is thrown here or on the getId call.
        ProvisioningConfigInternalMedia provisioningConfigMedia = toProvisioningConfigMedia(provisioningConfig);
        // A config with no resource selection reports the flag as false.
        provisioningConfigMedia.withIncludeVcsDirectory(provisioningConfig.getResourceSelection() != null && provisioningConfig.getResourceSelection().isIncludeVcsDirectory());
        // Only the path part of the built URI is kept, and the cast narrows what the fluent setter
        // returns.
        return (ProvisioningConfigInternalMedia) provisioningConfigMedia.withSelfUri(
                getUri(context, provisioningConfig.getId().toString()).getPath());
    }

    @Mappings({
        @Mapping(target="selfUri", ignore = true),
        @Mapping(target="links", ignore = true),
        @Mapping(target="includeVcsDirectory", ignore=true)
    })
    public abstract ProvisioningConfigInternalMedia toProvisioningConfigMedia(ProvisioningConfig provisioningConfig);
    
    // Every item gets the same context, so all self URIs share one base. An empty list yields
    // empty items, and a null list throws.
    public ProvisioningConfigInternalListMedia toListMedia(List<ProvisioningConfig> provisioningConfigList, RoutingContext context) {
        List<ProvisioningConfigInternalMedia> provisioningConfigMediaList = provisioningConfigList.stream()
                .map(provisioningConfig -> toProvisioningConfigMedia(provisioningConfig, context))
                .collect(Collectors.toList());
        return (ProvisioningConfigInternalListMedia) new ProvisioningConfigInternalListMedia().withItems(provisioningConfigMediaList);
    }

    public ProvisioningConfig fromProvisioningConfigMedia(ProvisioningConfigInternalMedia provisioningConfigMedia, String tenantId) {
        // The generated mapping ignores tenantId, so this is the only place it is set.
        final ProvisioningConfig provisioningConfig = fromProvisioningConfigMedia(provisioningConfigMedia).withTenantId(tenantId);
        // The mapped selection is reused when present; otherwise a new one is created so the flag
        // always has a holder.
        final ResourcesSelection resourcesSelection = provisioningConfig.getResourceSelection() != null ? provisioningConfig.getResourceSelection() : new ResourcesSelection();
        // The flag is copied by hand because the annotated mapping ignores
        // resourceSelection.includeVcsDirectory.
        resourcesSelection.setIncludeVcsDirectory(provisioningConfigMedia.isIncludeVcsDirectory());
        provisioningConfig.withResourceSelection(resourcesSelection);
        return provisioningConfig;
    }

    @Mappings({
        // Identity, version and both timestamps are not taken from the media, so callers must set
        // them elsewhere.
        @Mapping(target="tenantId", ignore=true),
        @Mapping(target="id", ignore=true),
        @Mapping(target="version", ignore=true),
        @Mapping(target="createdDate", ignore=true),
        @Mapping(target="lastModifiedDate", ignore=true),
        @Mapping(target="resourceSelection.includeVcsDirectory", ignore=true)
    })
    public abstract ProvisioningConfig fromProvisioningConfigMedia(ProvisioningConfigInternalMedia provisioningConfigMedia);

    // The token is never copied out to the transfer object.
    @Mapping(target="token", ignore=true)
    public abstract AuthorizationTokenTO from(ProvisioningAuthorizationToken model);

    // The client secret is likewise left out of the transfer object.
    @Mapping(target="clientSecret", ignore=true)
    public abstract OAuth2ClientCredentialsTO from(ProvisioningOAuth2ClientCredentials model);

    @Mappings({
        // Incoming secrets land only in the plain-text field, and the encrypted field is left
        // unset.
        @Mapping(target="tokenPlainText", source="token"),
        @Mapping(target = "tokenEncrypted", ignore=true)
    })
    public abstract ProvisioningAuthorizationToken to(AuthorizationTokenTO to);

    @Mappings({
        @Mapping(target="clientSecretPlainText", source="clientSecret"),
        @Mapping(target="clientSecretEncrypted", ignore=true)
    })
    public abstract ProvisioningOAuth2ClientCredentials to(OAuth2ClientCredentialsTO to);

    // Returns null for a null connection. The base URI is copied, and the details go through the
    // class-dispatching overload, so unsupported detail types end up as null details. T is fixed
    // by the caller's target type.
    public <C extends AbstractProvisioningAuthDetails<C>, T extends AbstractAuthenticationDetailsTO> ProvisioningConnectionTO<T> fromBusiness(
            final ProvisioningConnection<C> model) {
        if (model == null) {
            return null;
        }

        return new ProvisioningConnectionTO<T>()
                .withBaseUri(model.getBaseUri())
                .withAuthenticationDetails(fromBusiness(model.getAuthenticationDetails()));
    }

    public <C extends AbstractProvisioningAuthDetails<C>, T extends AbstractAuthenticationDetailsTO> T fromBusiness(
            final C model) {
        // Dispatch is by instanceof, so a null model or any other subtype returns null.
        if (model instanceof ProvisioningAuthorizationToken) {
            return (T) from((ProvisioningAuthorizationToken) model);
        } else if (model instanceof ProvisioningOAuth2ClientCredentials) {
            return (T) from((ProvisioningOAuth2ClientCredentials) model);
        }
        return null;
    }

    public <C extends AbstractProvisioningAuthDetails<C>, T extends AbstractAuthenticationDetailsTO> C toBusiness(
            final T to) {
        if (to == null) {
            return null;
        }
        // A null authentication type makes the switch throw a NullPointerException. If the type
        // disagrees with the object's class, the cast throws a ClassCastException, and any other
        // type value returns null.
        switch (to.getAuthenticationType()) {
            case AUTHORIZATION_TOKEN:
                return (C) to((AuthorizationTokenTO) to);
            case OAUTH2_CLIENT_CREDENTIALS:
                return (C) to((OAuth2ClientCredentialsTO) to);
        }
        return null;
    }

    // Mirrors fromBusiness, with the same null handling and per-type dispatch.
    public <C extends AbstractProvisioningAuthDetails<C>, T extends AbstractAuthenticationDetailsTO> ProvisioningConnection<C> toBusiness(
            final ProvisioningConnectionTO<T> model) {
        if (model == null) {
            return null;
        }

        return new ProvisioningConnection<C>()
                .withBaseUri(model.getBaseUri())
                .withAuthenticationDetails(toBusiness(model.getAuthenticationDetails()));
    }

    // Appends the id to the fixed config collection path, starting from the base that uriHelper
    // derives from the request context.
    protected URI getUri(RoutingContext context, String id) {
        return uriHelper.createVidmUriBuilder(context)
                .withPath("/usergroup/provisioning/config")
                .append(id)
                .build();
    }
}
