/*
 * Declares the MapStruct mapping between broker media and datastore identity providers, along with
 * list and status conversions. The @Mapping entries rename fields such as trustCertificates to
 * certificateChains. Inbound mappings ignore tenant id, idp id, directory ids and metadata, so
 * those are filled in elsewhere. Profile conversions use the mappers in the uses list. Default
 * methods wrap mapped lists in their container media.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPTypeTO;
import com.vmware.vidm.federation.broker.BrokerIdentityProvider;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderList;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderStatus;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderStatusMedia;
import com.vmware.vidm.federation.broker.BrokerShortIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatusResponse;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(uses = {
    BrokerOidcProfileMapper.class,
    BrokerSamlProfileMapper.class,
    IdentityProviderService.class
})
public interface BrokerIdentityProviderMapper {

    // idpType is ignored because the decorator parses and validates the string itself.
    @Mappings({
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "idpId", ignore = true),
            @Mapping(target = "directoryIds", ignore = true),
            @Mapping(target = "idpOidcProfile", source = "oidcProfile"),
            @Mapping(target = "idpSamlProfile", source = "samlProfile"),
            @Mapping(target = "idpEmbeddedProfile", source = "embeddedProfile"),
            @Mapping(target = "idpType", ignore = true),
            @Mapping(target = "certificateChains", source = "trustCertificates"),
            @Mapping(target = "jitEnabled", source = "jitEnabled"),
            @Mapping(target = "idpAuthTypes", source = "authTypeList"),
            @Mapping(target = "metadata", ignore = true)
    })
    IdentityProvider fromBrokerIdentityProviderMedia(BrokerIdentityProviderMedia brokerIdentityProviderMedia);

    // Differs from the full mapping only in not ignoring idpType, so a patch copies the type as
    // given.
    @Mappings({
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "idpId", ignore = true),
            @Mapping(target = "directoryIds", ignore = true),
            @Mapping(target = "idpOidcProfile", source = "oidcProfile"),
            @Mapping(target = "idpSamlProfile", source = "samlProfile"),
            @Mapping(target = "idpEmbeddedProfile", source = "embeddedProfile"),
            @Mapping(target = "certificateChains", source = "trustCertificates"),
            @Mapping(target = "jitEnabled", source = "jitEnabled"),
            @Mapping(target = "idpAuthTypes", source = "authTypeList"),
            @Mapping(target = "metadata", ignore = true)
    })
    IdentityProvider fromBrokerIdentityProviderMediaForPatching(BrokerIdentityProviderMedia brokerIdentityProviderMedia);

    // directoryList is ignored because the decorator builds the directory summaries. Every source
    // is read through brokerIdentityProvider.identityProvider; routingContext is not a source in
    // any of these mappings.
    @Mappings({
            @Mapping(target = "directoryList", ignore = true),
            @Mapping(target = "idpId", source = "brokerIdentityProvider.identityProvider.idpId"),
            @Mapping(target = "idpName", source = "brokerIdentityProvider.identityProvider.idpName"),
            @Mapping(target = "idpType", source = "brokerIdentityProvider.identityProvider.idpType"),
            @Mapping(target = "oidcProfile", source = "brokerIdentityProvider.identityProvider.idpOidcProfile"),
            @Mapping(target = "samlProfile", source = "brokerIdentityProvider.identityProvider.idpSamlProfile"),
            @Mapping(target = "embeddedProfile", source = "brokerIdentityProvider.identityProvider.idpEmbeddedProfile"),
            @Mapping(target = "trustCertificates", source = "brokerIdentityProvider.identityProvider.certificateChains"),
            @Mapping(target = "jitEnabled", source = "brokerIdentityProvider.identityProvider.jitEnabled"),
            @Mapping(target = "authTypeList", source = "brokerIdentityProvider.identityProvider.idpAuthTypes")
    })
    BrokerIdentityProviderMedia toBrokerIdentityProviderMedia(RoutingContext routingContext,
        BrokerIdentityProvider brokerIdentityProvider);

    BrokerShortIdentityProviderMedia toBrokerShortIdentityProviderMedia(IdentityProvider identityProvider);

    List<BrokerShortIdentityProviderMedia> toBrokerShortIdentityProvidersMedia(List<IdentityProvider> idps);

    // The cast is needed because withItems returns a wider type than BrokerIdentityProviderList.
    default BrokerIdentityProviderList toBrokerIdentityProviderList(List<IdentityProvider> idps) {
        List<BrokerShortIdentityProviderMedia> summarizedIdps = toBrokerShortIdentityProvidersMedia(idps);
        return (BrokerIdentityProviderList) new BrokerIdentityProviderList().withItems(summarizedIdps);
    }

    // A value equal to IdPTypeTO.LDAP's name is returned as the literal "LDAP"; any other value
    // passes through unchanged.
    @Named("transformIdPType")
    default String transformIdPType(String idpType) {
        return idpType.equals(IdPTypeTO.LDAP.name()) ? "LDAP" : idpType;
    }

    // Only idpType is routed through transformIdPType; the other fields map by name.
    @Mapping(target = "idpType", qualifiedByName = "transformIdPType")
    BrokerIdentityProviderStatus toBrokerIdentityProviderStatus(IdentityProviderStatusResponse
        identityProviderStatusResponse);

    List<BrokerIdentityProviderStatus> toBrokerIdentityProviderStatusList(List<IdentityProviderStatusResponse>
        identityProviderStatus);

    // Maps each status response, then wraps the resulting list in a single status media object.
    default BrokerIdentityProviderStatusMedia toBrokerIdentityProviderStatusMedia(List<IdentityProviderStatusResponse>
        identityProviderStatus) {
        List<BrokerIdentityProviderStatus> brokerIdentityProviderStatuses =
            toBrokerIdentityProviderStatusList(identityProviderStatus);
        return new BrokerIdentityProviderStatusMedia(brokerIdentityProviderStatuses);
    }
}
