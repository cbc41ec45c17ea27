/*
 * Converts identity provider data in both directions between the broker's media and transfer
 * objects and the datastore model. The inbound methods fill entities that come from factory
 * methods on identityProviderService. They map the OIDC, embedded and auth-type parts with the
 * helpers below and pass SAML profiles to brokerSamlProfileMapper. The outbound methods build
 * plain media objects and pass the OIDC and SAML profiles to brokerOidcProfileMapper and
 * brokerSamlProfileMapper. Each mapper returns null for a null source;
 * toBrokerIdentityProviderMedia does so only when both arguments are null. Arrays, lists, sets and
 * maps are copied into new containers rather than shared.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.BrokerIdentityProvider;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderStatus;
import com.vmware.vidm.federation.broker.BrokerShortIdentityProviderMedia;
import com.vmware.vidm.federation.broker.EmbeddedProfileTO;
import com.vmware.vidm.federation.broker.IdPAuthTypeTO;
import com.vmware.vidm.federation.broker.OidcProfileTO;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatusResponse;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class BrokerIdentityProviderMapperImpl_ implements BrokerIdentityProviderMapper {

    @Autowired
    private BrokerOidcProfileMapper brokerOidcProfileMapper;
    @Autowired
    private BrokerSamlProfileMapper brokerSamlProfileMapper;
    /**
     * Supplies the fresh identity provider, OIDC profile, embedded profile and auth type instances
     * that the inbound mappers fill in, instead of constructing them here.
     */
    @Autowired
    private IdentityProviderService identityProviderService;

    /**
     * Builds a new entity from request media but reads neither the IdP id nor the IdP type. Null
     * sub-profiles and a null auth-type list stay null on the entity. The certificates and the JIT
     * flag are written only when present.
     */
    @Override
    public IdentityProvider fromBrokerIdentityProviderMedia(BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        if ( brokerIdentityProviderMedia == null ) {
            return null;
        }

        IdentityProvider identityProvider = identityProviderService.anIdentityprovider();

        identityProvider.setIdpOidcProfile( oidcProfileTOToIdpOidcProfile( brokerIdentityProviderMedia.getOidcProfile() ) );
        identityProvider.setIdpSamlProfile( brokerSamlProfileMapper.toIdpSamlProfile( brokerIdentityProviderMedia.getSamlProfile() ) );
        identityProvider.setIdpEmbeddedProfile( embeddedProfileTOToIdpEmbeddedProfile( brokerIdentityProviderMedia.getEmbeddedProfile() ) );
        String[] trustCertificates = brokerIdentityProviderMedia.getTrustCertificates();
        if ( trustCertificates != null ) {
            // The copy keeps later changes to the media's certificate array from reaching the
            // entity.
            identityProvider.setCertificateChains( Arrays.copyOf( trustCertificates, trustCertificates.length ) );
        }
        // A null flag skips the setter, so the entity keeps whatever value it had when
        // anIdentityprovider() returned it.
        if ( brokerIdentityProviderMedia.getJitEnabled() != null ) {
            identityProvider.setJitEnabled( brokerIdentityProviderMedia.getJitEnabled() );
        }
        identityProvider.setIdpAuthTypes( idPAuthTypeTOListToIdpAuthTypeList( brokerIdentityProviderMedia.getAuthTypeList() ) );
        identityProvider.setIdpName( brokerIdentityProviderMedia.getIdpName() );

        return identityProvider;
    }

    /**
     * Same mapping as fromBrokerIdentityProviderMedia, with one addition: the IdP type is also
     * read from the media when it is present.
     */
    @Override
    public IdentityProvider fromBrokerIdentityProviderMediaForPatching( BrokerIdentityProviderMedia brokerIdentityProviderMedia ) {
        if ( brokerIdentityProviderMedia == null ) {
            return null;
        }

        IdentityProvider identityProvider = identityProviderService.anIdentityprovider();

        identityProvider.setIdpOidcProfile( oidcProfileTOToIdpOidcProfile( brokerIdentityProviderMedia.getOidcProfile() ) );
        identityProvider.setIdpSamlProfile( brokerSamlProfileMapper.toIdpSamlProfile( brokerIdentityProviderMedia.getSamlProfile() ) );
        identityProvider.setIdpEmbeddedProfile( embeddedProfileTOToIdpEmbeddedProfile( brokerIdentityProviderMedia.getEmbeddedProfile() ) );
        String[] trustCertificates = brokerIdentityProviderMedia.getTrustCertificates();
        if ( trustCertificates != null ) {
            identityProvider.setCertificateChains( Arrays.copyOf( trustCertificates, trustCertificates.length ) );
        }
        if ( brokerIdentityProviderMedia.getJitEnabled() != null ) {
            identityProvider.setJitEnabled( brokerIdentityProviderMedia.getJitEnabled() );
        }
        identityProvider.setIdpAuthTypes( idPAuthTypeTOListToIdpAuthTypeList( brokerIdentityProviderMedia.getAuthTypeList() ) );
        identityProvider.setIdpName( brokerIdentityProviderMedia.getIdpName() );
        if ( brokerIdentityProviderMedia.getIdpType() != null ) {
            // Enum.valueOf needs the exact constant name, case included. Any other string, such as
            // a lower-case spelling of a valid constant, throws IllegalArgumentException.
            identityProvider.setIdpType( Enum.valueOf( IdpType.class, brokerIdentityProviderMedia.getIdpType() ) );
        }

        return identityProvider;
    }

    /**
     * Every value is read through the null-safe helpers below. A null identityProvider with a
     * non-null rctx therefore returns an empty media object. A wrapper holding no IdentityProvider
     * passes nulls down every helper and mapper.
     */
    @Override
    public BrokerIdentityProviderMedia toBrokerIdentityProviderMedia(RoutingContext rctx, BrokerIdentityProvider identityProvider) {
        if ( rctx == null && identityProvider == null ) {
            return null;
        }

        BrokerIdentityProviderMedia brokerIdentityProviderMedia = new BrokerIdentityProviderMedia();

        if ( identityProvider != null ) {
            brokerIdentityProviderMedia.setIdpId( brokerIdentityProviderIdentityProviderIdpId( identityProvider ) );
            brokerIdentityProviderMedia.setIdpName( brokerIdentityProviderIdentityProviderIdpName( identityProvider ) );
            IdpType idpType = brokerIdentityProviderIdentityProviderIdpType( identityProvider );
            if ( idpType != null ) {
                brokerIdentityProviderMedia.setIdpType( idpType.name() );
            }
            // BrokerOidcProfileMapperImpl does not copy the client secret, so the outbound media
            // carries none.
            brokerIdentityProviderMedia.setOidcProfile( brokerOidcProfileMapper.toOidcProfileTO( brokerIdentityProviderIdentityProviderIdpOidcProfile( identityProvider ) ) );
            brokerIdentityProviderMedia.setSamlProfile( brokerSamlProfileMapper.toSamlProfileTO( brokerIdentityProviderIdentityProviderIdpSamlProfile( identityProvider ) ) );
            brokerIdentityProviderMedia.setEmbeddedProfile( idpEmbeddedProfileToEmbeddedProfileTO( brokerIdentityProviderIdentityProviderIdpEmbeddedProfile( identityProvider ) ) );
            String[] trustCertificates = brokerIdentityProviderIdentityProviderCertificateChains( identityProvider );
            if ( trustCertificates != null ) {
                brokerIdentityProviderMedia.setTrustCertificates( Arrays.copyOf( trustCertificates, trustCertificates.length ) );
            }
            // The helper boxes a primitive boolean, so this value is non-null whenever the wrapped
            // IdentityProvider exists.
            brokerIdentityProviderMedia.setJitEnabled( brokerIdentityProviderIdentityProviderJitEnabled( identityProvider ) );
            List<IdpAuthType> idpAuthTypes = brokerIdentityProviderIdentityProviderIdpAuthTypes( identityProvider );
            // A null auth-type list on the entity stays null here rather than becoming an empty
            // list.
            brokerIdentityProviderMedia.setAuthTypeList(idpAuthTypeListToIdPAuthTypeTOList(idpAuthTypes));
        }

        return brokerIdentityProviderMedia;
    }

    /**
     * Builds the summary view: id, name, the type as its enum name, and a new list holding the
     * directory ids.
     */
    @Override
    public BrokerShortIdentityProviderMedia toBrokerShortIdentityProviderMedia(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }

        BrokerShortIdentityProviderMedia brokerShortIdentityProviderMedia = new BrokerShortIdentityProviderMedia();

        brokerShortIdentityProviderMedia.setIdpId( identityProvider.getIdpId() );
        brokerShortIdentityProviderMedia.setIdpName( identityProvider.getIdpName() );
        if ( identityProvider.getIdpType() != null ) {
            brokerShortIdentityProviderMedia.setIdpType( identityProvider.getIdpType().name() );
        }
        List<UUID> list = identityProvider.getDirectoryIds();
        if ( list != null ) {
            brokerShortIdentityProviderMedia.setDirectoryIds( new ArrayList<>( list ) );
        }

        return brokerShortIdentityProviderMedia;
    }

    /**
     * Maps element by element in source order. A null element becomes a null entry, so the result
     * has the same size as the input.
     */
    @Override
    public List<BrokerShortIdentityProviderMedia> toBrokerShortIdentityProvidersMedia(List<IdentityProvider> identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }

        List<BrokerShortIdentityProviderMedia> list = new ArrayList<BrokerShortIdentityProviderMedia>( identityProvider.size() );
        for ( IdentityProvider identityProvider1 : identityProvider ) {
            list.add( toBrokerShortIdentityProviderMedia( identityProvider1 ) );
        }

        return list;
    }

    /**
     * idpType is passed through transformIdPType before it is stored, while idpStatus keeps its
     * plain enum name. The domains set is copied into a new HashSet.
     */
    @Override
    public BrokerIdentityProviderStatus toBrokerIdentityProviderStatus(IdentityProviderStatusResponse identityProviderStatusResponse) {
        if ( identityProviderStatusResponse == null ) {
            return null;
        }

        BrokerIdentityProviderStatus brokerIdentityProviderStatus = new BrokerIdentityProviderStatus();

        if ( identityProviderStatusResponse.getIdpType() != null ) {
            brokerIdentityProviderStatus.setIdpType(transformIdPType(identityProviderStatusResponse.getIdpType().name()));
        }
        brokerIdentityProviderStatus.setIdpName( identityProviderStatusResponse.getIdpName() );
        if ( identityProviderStatusResponse.getIdpStatus() != null ) {
            brokerIdentityProviderStatus.setIdpStatus( identityProviderStatusResponse.getIdpStatus().name() );
        }
        brokerIdentityProviderStatus.setLastSuccessfulLogin( identityProviderStatusResponse.getLastSuccessfulLogin() );
        Set<String> set = identityProviderStatusResponse.getDomains();
        if ( set != null ) {
            brokerIdentityProviderStatus.setDomains( new HashSet<String>( set ) );
        }

        return brokerIdentityProviderStatus;
    }

    /**
     * Same element-wise pattern as toBrokerShortIdentityProvidersMedia: order and size are kept,
     * and null elements map to null entries.
     */
    @Override
    public List<BrokerIdentityProviderStatus> toBrokerIdentityProviderStatusList(List<IdentityProviderStatusResponse> identityProviderStatus) {
        if ( identityProviderStatus == null ) {
            return null;
        }

        List<BrokerIdentityProviderStatus> list = new ArrayList<BrokerIdentityProviderStatus>( identityProviderStatus.size() );
        for ( IdentityProviderStatusResponse identityProviderStatusResponse : identityProviderStatus ) {
            list.add( toBrokerIdentityProviderStatus( identityProviderStatusResponse ) );
        }

        return list;
    }

    /**
     * Copies every OIDC field into a profile from anIdpOidcProfile(), client secret included. The
     * three maps are copied shallowly, so later edits to the transfer object's maps do not show in
     * the entity. A null map skips its setter.
     */
    protected IdpOidcProfile oidcProfileTOToIdpOidcProfile(OidcProfileTO oidcProfileTO) {
        if ( oidcProfileTO == null ) {
            return null;
        }

        IdpOidcProfile idpOidcProfile = identityProviderService.anIdpOidcProfile();

        idpOidcProfile.setOpenIdUserIdentifierAttribute( oidcProfileTO.getOpenIdUserIdentifierAttribute() );
        idpOidcProfile.setInternalUserIdentifierAttribute( oidcProfileTO.getInternalUserIdentifierAttribute() );
        idpOidcProfile.setConfigurationUrl( oidcProfileTO.getConfigurationUrl() );
        idpOidcProfile.setClientId( oidcProfileTO.getClientId() );
        idpOidcProfile.setClientSecret( oidcProfileTO.getClientSecret() );
        Map<String, String> map = oidcProfileTO.getOidcUserAttributeMapping();
        if ( map != null ) {
            idpOidcProfile.setOidcUserAttributeMapping( new HashMap<String, String>( map ) );
        }
        idpOidcProfile.setPassThroughClaims( oidcProfileTO.isPassThroughClaims() );
        Map<String, String> map1 = oidcProfileTO.getAuthorizeParams();
        if ( map1 != null ) {
            idpOidcProfile.setAuthorizeParams( new HashMap<String, String>( map1 ) );
        }
        Map<String, String> map2 = oidcProfileTO.getTokenParams();
        if ( map2 != null ) {
            idpOidcProfile.setTokenParams( new HashMap<String, String>( map2 ) );
        }

        return idpOidcProfile;
    }

    /**
     * The inbound direction carries both the internal user identifier attribute and the
     * authentication URL.
     */
    protected IdpEmbeddedProfile embeddedProfileTOToIdpEmbeddedProfile(EmbeddedProfileTO embeddedProfileTO) {
        if ( embeddedProfileTO == null ) {
            return null;
        }

        IdpEmbeddedProfile idpEmbeddedProfile = identityProviderService.anIdpEmbeddedProfile();

        idpEmbeddedProfile.setInternalUserIdentifierAttribute( embeddedProfileTO.getInternalUserIdentifierAttribute() );
        idpEmbeddedProfile.setAuthenticationUrl( embeddedProfileTO.getAuthenticationUrl() );

        return idpEmbeddedProfile;
    }

    protected IdpAuthType idPAuthTypeTOToIdpAuthType(IdPAuthTypeTO iPAuthTypeTO) {
        if ( iPAuthTypeTO == null ) {
            return null;
        }

        IdpAuthType idpAuthType = identityProviderService.anIdpAuthType();

        idpAuthType.setAuthTypeUuid( iPAuthTypeTO.getAuthTypeUuid() );
        idpAuthType.setAuthTypeName( iPAuthTypeTO.getAuthTypeName() );
        idpAuthType.setSamlAuthNContext( iPAuthTypeTO.getSamlAuthNContext() );

        return idpAuthType;
    }

    /**
     * A null list gives null, not an empty list. Each element goes through
     * idPAuthTypeTOToIdpAuthType, so null elements stay null in the same positions.
     */
    protected List<IdpAuthType> idPAuthTypeTOListToIdpAuthTypeList(List<IdPAuthTypeTO> list) {
        if ( list == null ) {
            return null;
        }

        List<IdpAuthType> list1 = new ArrayList<IdpAuthType>( list.size() );
        for ( IdPAuthTypeTO iPAuthTypeTO : list ) {
            list1.add( idPAuthTypeTOToIdpAuthType( iPAuthTypeTO ) );
        }

        return list1;
    }

    /**
     * Follows the wrapper to getIdentityProvider() and then to the field, returning null at the
     * first null link. The helpers below repeat this shape for the name, type, profiles,
     * certificates, JIT flag and auth types.
     */
    private UUID brokerIdentityProviderIdentityProviderIdpId(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        UUID idpId = identityProvider.getIdpId();
        if ( idpId == null ) {
            return null;
        }
        return idpId;
    }

    private String brokerIdentityProviderIdentityProviderIdpName(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        String idpName = identityProvider.getIdpName();
        if ( idpName == null ) {
            return null;
        }
        return idpName;
    }

    private IdpType brokerIdentityProviderIdentityProviderIdpType(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        IdpType idpType = identityProvider.getIdpType();
        if ( idpType == null ) {
            return null;
        }
        return idpType;
    }

    private IdpOidcProfile brokerIdentityProviderIdentityProviderIdpOidcProfile(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        return idpOidcProfile;
    }

    private IdpSamlProfile brokerIdentityProviderIdentityProviderIdpSamlProfile(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        return idpSamlProfile;
    }

    private IdpEmbeddedProfile brokerIdentityProviderIdentityProviderIdpEmbeddedProfile(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        IdpEmbeddedProfile idpEmbeddedProfile = identityProvider.getIdpEmbeddedProfile();
        if ( idpEmbeddedProfile == null ) {
            return null;
        }
        return idpEmbeddedProfile;
    }

    /**
     * The outbound direction copies only the internal user identifier attribute. The
     * authentication URL, which the inbound direction reads, is not written here.
     */
    protected EmbeddedProfileTO idpEmbeddedProfileToEmbeddedProfileTO(IdpEmbeddedProfile idpEmbeddedProfile) {
        if ( idpEmbeddedProfile == null ) {
            return null;
        }

        EmbeddedProfileTO embeddedProfileTO = new EmbeddedProfileTO();

        embeddedProfileTO.setInternalUserIdentifierAttribute( idpEmbeddedProfile.getInternalUserIdentifierAttribute() );

        return embeddedProfileTO;
    }

    /**
     * Returns the entity's own array; toBrokerIdentityProviderMedia copies it before setting it on
     * the media.
     */
    private String[] brokerIdentityProviderIdentityProviderCertificateChains(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        String[] certificateChains = identityProvider.getCertificateChains();
        if ( certificateChains == null ) {
            return null;
        }
        return certificateChains;
    }

    /**
     * The flag is read into a primitive boolean and boxed on return. So a present IdentityProvider
     * always gives TRUE or FALSE, never null.
     */
    private Boolean brokerIdentityProviderIdentityProviderJitEnabled(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        boolean jitEnabled = identityProvider.getJitEnabled();
        return jitEnabled;
    }

    private List<IdpAuthType> brokerIdentityProviderIdentityProviderIdpAuthTypes(BrokerIdentityProvider brokerIdentityProvider) {
        if ( brokerIdentityProvider == null ) {
            return null;
        }
        IdentityProvider identityProvider = brokerIdentityProvider.getIdentityProvider();
        if ( identityProvider == null ) {
            return null;
        }
        List<IdpAuthType> idpAuthTypes = identityProvider.getIdpAuthTypes();
        if ( idpAuthTypes == null ) {
            return null;
        }
        return idpAuthTypes;
    }

    /**
     * Reverse of idPAuthTypeTOToIdpAuthType: copies the uuid, name and SAML AuthN context into a
     * new transfer object.
     */
    protected IdPAuthTypeTO idpAuthTypeToIdPAuthTypeTO(IdpAuthType idpAuthType) {
        if ( idpAuthType == null ) {
            return null;
        }

        IdPAuthTypeTO iPAuthTypeTO = new IdPAuthTypeTO();

        iPAuthTypeTO.setAuthTypeUuid( idpAuthType.getAuthTypeUuid() );
        iPAuthTypeTO.setAuthTypeName( idpAuthType.getAuthTypeName() );
        iPAuthTypeTO.setSamlAuthNContext( idpAuthType.getSamlAuthNContext() );

        return iPAuthTypeTO;
    }

    /**
     * A null list gives null. Otherwise the result is a new list with the same size and order, and
     * null elements are kept as null.
     */
    protected List<IdPAuthTypeTO> idpAuthTypeListToIdPAuthTypeTOList(List<IdpAuthType> list) {
        if ( list == null ) {
            return null;
        }

        List<IdPAuthTypeTO> list1 = new ArrayList<IdPAuthTypeTO>( list.size() );
        for ( IdpAuthType idpAuthType : list ) {
            list1.add( idpAuthTypeToIdPAuthTypeTO( idpAuthType ) );
        }

        return list1;
    }
}
