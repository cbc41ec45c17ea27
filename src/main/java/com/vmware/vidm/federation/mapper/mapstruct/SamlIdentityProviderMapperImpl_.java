/*
 * Converts SAML identity-provider data in both directions between the REST-side
 * SamlIdentityProviderMedia and the stored IdentityProvider entity. Entity objects come from
 * IdentityProviderService factory methods, while REST-side objects are built with new. Inbound,
 * SamlProfileMapper builds the nested SAML profile, and auth types and the IdP type are converted
 * here. Outbound, null-safe private readers lift the profile's fields onto the flat media, and
 * protected helpers in this class convert nested SAML values, enums and auth types. Collections
 * are copied into new ArrayList or HashMap instances rather than shared.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPAuthTypeTO;
import com.vmware.vidm.federation.IdPTypeTO;
import com.vmware.vidm.federation.ProvisionedTypeTO;
import com.vmware.vidm.federation.SamlIdentityAttributeTO;
import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.SamlSloConfigurationTO;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component with the qualifier "delegate", so an injection point that asks
 * for that qualifier can receive this SamlIdentityProviderMapper. Its two fields are filled by
 * field injection, so they stay unset if the class is built with new outside the container.
 */
@Component
@Qualifier("delegate")
public class SamlIdentityProviderMapperImpl_ implements SamlIdentityProviderMapper {

    /**
     * Only fromSamlIdentityProviderMedia uses this, to build the nested IdpSamlProfile; the
     * outbound direction reads profile fields directly instead.
     */
    @Autowired
    private SamlProfileMapper samlProfileMapper;
    /**
     * Factory for entity instances: it supplies the IdentityProvider and each IdpAuthType created
     * on the inbound path.
     */
    @Autowired
    private IdentityProviderService identityProviderService;

    /**
     * Builds a new entity from a REST media object, and a null argument gives null. The IdP id and
     * provisioned type are not read from the media, so the returned entity keeps whatever values
     * the factory-made instance starts with for them.
     */
    @Override
    public IdentityProvider fromSamlIdentityProviderMedia(SamlIdentityProviderMedia samlIdentityProviderMedia) {
        if ( samlIdentityProviderMedia == null ) {
            return null;
        }

        // The entity comes from the service rather than new, so any defaults the service applies
        // are in place before the media fields are copied over them.
        IdentityProvider identityProvider = identityProviderService.anIdentityprovider();

        // The auth-type setter is called even when the media list is null. For example, a media
        // with no auth types yields setIdpAuthTypes(null).
        identityProvider.setIdpAuthTypes( idPAuthTypeTOListToIdpAuthTypeList( samlIdentityProviderMedia.getAuthTypeList() ) );
        // Unlike auth types, the UUID lists are set only when present, so a null media list leaves
        // the entity's existing value untouched. A present list is copied, so later changes to the
        // media's list do not reach the entity.
        List<UUID> orgNetworkIds = samlIdentityProviderMedia.getOrgNetworkList();
        if ( orgNetworkIds != null ) {
            identityProvider.setOrgNetworkIds( new ArrayList<UUID>( orgNetworkIds ) );
        }
        List<UUID> directoryIds = samlIdentityProviderMedia.getDirectoryList();
        if ( directoryIds != null ) {
            identityProvider.setDirectoryIds( new ArrayList<UUID>( directoryIds ) );
        }
        // SamlProfileMapper builds the whole SAML profile, including SLO configuration and
        // identity info, from the same flat media object, which is non-null at this point.
        identityProvider.setIdpSamlProfile( samlProfileMapper.toIdpSamlProfile( samlIdentityProviderMedia ) );
        identityProvider.setIdpName( samlIdentityProviderMedia.getIdpName() );
        identityProvider.setIdpType( idPTypeTOToIdpType( samlIdentityProviderMedia.getIdpType() ) );
        identityProvider.setJitEnabled( samlIdentityProviderMedia.isJitEnabled() );
        identityProvider.setJitDefaultDomain( samlIdentityProviderMedia.getJitDefaultDomain() );
        identityProvider.setJitDynamicUserAttrsEnabled( samlIdentityProviderMedia.isJitDynamicUserAttrsEnabled() );
        identityProvider.setDisabled( samlIdentityProviderMedia.getDisabled() );
        identityProvider.setLabel( samlIdentityProviderMedia.getLabel() );
        identityProvider.setLegacyIdpId( samlIdentityProviderMedia.getLegacyIdpId() );

        return identityProvider;
    }

    /**
     * Builds a new media object from an entity for the REST side, and a null argument gives null.
     * Fields of the nested IdpSamlProfile are lifted onto the flat media, so a missing profile
     * shows up as null strings and false flags rather than as an absent nested object.
     */
    @Override
    public SamlIdentityProviderMedia toSamlIdentityProviderMedia(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }

        SamlIdentityProviderMedia samlIdentityProviderMedia = new SamlIdentityProviderMedia();

        // Auth types are converted element by element, and a null entity list passes through as
        // null.
        samlIdentityProviderMedia.setAuthTypeList( idpAuthTypeListToIdPAuthTypeTOList( identityProvider.getIdpAuthTypes() ) );
        List<UUID> orgNetworkIds = identityProvider.getOrgNetworkIds();
        if ( orgNetworkIds != null ) {
            samlIdentityProviderMedia.setOrgNetworkList( new ArrayList<UUID>( orgNetworkIds ) );
        }
        List<UUID> directoryIds = identityProvider.getDirectoryIds();
        if ( directoryIds != null ) {
            samlIdentityProviderMedia.setDirectoryList( new ArrayList<UUID>( directoryIds ) );
        }
        // Each profile field is read through its own helper. The helper returns null, or false for
        // the two flags, when the profile is absent, so no step here needs its own null check on
        // the profile.
        samlIdentityProviderMedia.setSamlMetadata( identityProviderIdpSamlProfileSamlMetadata( identityProvider ) );
        samlIdentityProviderMedia.setSamlMetadataUrl( identityProviderIdpSamlProfileSamlMetadataUrl( identityProvider ) );
        // The name-id mapping is copied into a new HashMap only when present; a null mapping
        // leaves the media's default in place.
        Map<String, String> samlNameIdUserAttributeMapping = identityProviderIdpSamlProfileSamlNameIdUserAttributeMapping( identityProvider );
        if ( samlNameIdUserAttributeMapping != null ) {
            samlIdentityProviderMedia.setSamlNameIdUserAttributeMapping( new HashMap<String, String>( samlNameIdUserAttributeMapping ) );
        }
        // Identity info is read from the profile and then converted to its REST form; a null at
        // either step leaves the media field null.
        samlIdentityProviderMedia.setSamlIdentityUserAttributeMapping( samlIdentityInfoToSamlIdentityAttributeTO( identityProviderIdpSamlProfileSamlIdentityInfo( identityProvider ) ) );
        samlIdentityProviderMedia.setRequestNameIdFormatType( identityProviderIdpSamlProfileRequestNameIdFormatType( identityProvider ) );
        samlIdentityProviderMedia.setRequestPreferredBinding( identityProviderIdpSamlProfileRequestPreferredBinding( identityProvider ) );
        // The SLO configuration is converted by the local helper rather than by
        // SamlSloConfigurationMapper; both copy the same two fields.
        samlIdentityProviderMedia.setSamlSloConfiguration( samlSloConfigurationToSamlSloConfigurationTO( identityProviderIdpSamlProfileSamlSloConfiguration( identityProvider ) ) );
        samlIdentityProviderMedia.setSendSubjectInRequest( identityProviderIdpSamlProfileSendSubjectInRequest( identityProvider ) );
        samlIdentityProviderMedia.setSendSubjectWithMapping( identityProviderIdpSamlProfileSendSubjectWithMapping( identityProvider ) );
        samlIdentityProviderMedia.setJitGroupMembershipAttrName( identityProviderIdpSamlProfileJitGroupMembershipAttrName( identityProvider ) );
        List<String> samlPassThroughClaimNames = identityProviderIdpSamlProfileSamlPassThroughClaimNames( identityProvider );
        if ( samlPassThroughClaimNames != null ) {
            samlIdentityProviderMedia.setSamlPassThroughClaimNames( new ArrayList<String>( samlPassThroughClaimNames ) );
        }
        // The top-level fields follow, including the IdP id and provisioned type, which the
        // inbound method does not copy back.
        samlIdentityProviderMedia.setIdpId( identityProvider.getIdpId() );
        samlIdentityProviderMedia.setIdpName( identityProvider.getIdpName() );
        // The enum helpers throw IllegalArgumentException for a constant they do not handle, which
        // aborts the whole conversion.
        samlIdentityProviderMedia.setIdpType( idpTypeToIdPTypeTO( identityProvider.getIdpType() ) );
        samlIdentityProviderMedia.setDisabled( identityProvider.getDisabled() );
        samlIdentityProviderMedia.setJitEnabled( identityProvider.getJitEnabled() );
        samlIdentityProviderMedia.setJitDefaultDomain( identityProvider.getJitDefaultDomain() );
        samlIdentityProviderMedia.setJitDynamicUserAttrsEnabled( identityProvider.isJitDynamicUserAttrsEnabled() );
        samlIdentityProviderMedia.setLegacyIdpId( identityProvider.getLegacyIdpId() );
        samlIdentityProviderMedia.setProvisionedType( provisionedTypeToProvisionedTypeTO( identityProvider.getProvisionedType() ) );
        samlIdentityProviderMedia.setLabel(identityProvider.getLabel());
        return samlIdentityProviderMedia;
    }

    /**
     * Converts one REST auth type to an entity instance from the service factory, copying its
     * uuid, name, description and SAML AuthN context. A null element gives null.
     */
    protected IdpAuthType idPAuthTypeTOToIdpAuthType(IdPAuthTypeTO idPAuthTypeTO) {
        if ( idPAuthTypeTO == null ) {
            return null;
        }

        IdpAuthType idpAuthType = identityProviderService.anIdpAuthType();

        idpAuthType.setAuthTypeUuid( idPAuthTypeTO.getAuthTypeUuid() );
        idpAuthType.setAuthTypeName( idPAuthTypeTO.getAuthTypeName() );
        idpAuthType.setAuthTypeDescription( idPAuthTypeTO.getAuthTypeDescription() );
        idpAuthType.setSamlAuthNContext( idPAuthTypeTO.getSamlAuthNContext() );

        return idpAuthType;
    }

    /**
     * Keeps order, size and null entries, and the result list is presized to the input's size. For
     * example, the two-element list [a, null] becomes [A, null], where A is the converted entity.
     */
    protected List<IdpAuthType> idPAuthTypeTOListToIdpAuthTypeList(List<IdPAuthTypeTO> list) {
        if ( list == null ) {
            return null;
        }

        List<IdpAuthType> list1 = new ArrayList<IdpAuthType>( list.size() );
        for ( IdPAuthTypeTO idPAuthTypeTO : list ) {
            list1.add( idPAuthTypeTOToIdpAuthType( idPAuthTypeTO ) );
        }

        return list1;
    }

    /**
     * Maps by matching constant name: SAML, OIDC and LDAP each go to the same-named entity
     * constant. Any other constant reaches the default branch and throws.
     */
    protected IdpType idPTypeTOToIdpType(IdPTypeTO idPTypeTO) {
        if ( idPTypeTO == null ) {
            return null;
        }

        IdpType idpType;
        switch ( idPTypeTO ) {
            case SAML: idpType = IdpType.SAML;
            break;
            case OIDC: idpType = IdpType.OIDC;
            break;
            case LDAP: idpType = IdpType.LDAP;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idPTypeTO );
        }

        return idpType;
    }

    /**
     * Builds a REST auth type with new, copying the same four fields as the inbound converter.
     */
    protected IdPAuthTypeTO idpAuthTypeToIdPAuthTypeTO(IdpAuthType idpAuthType) {
        if ( idpAuthType == null ) {
            return null;
        }

        IdPAuthTypeTO iDPAuthTypeTO = new IdPAuthTypeTO();

        iDPAuthTypeTO.setAuthTypeUuid( idpAuthType.getAuthTypeUuid() );
        iDPAuthTypeTO.setAuthTypeName( idpAuthType.getAuthTypeName() );
        iDPAuthTypeTO.setAuthTypeDescription( idpAuthType.getAuthTypeDescription() );
        iDPAuthTypeTO.setSamlAuthNContext( idpAuthType.getSamlAuthNContext() );

        return iDPAuthTypeTO;
    }

    /**
     * Mirrors the inbound list converter: order, size and null entries are kept, and a null list
     * gives null.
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

    /**
     * Each null-safe reader like this one walks from the entity to the profile to the field, and
     * returns null as soon as any link is null. Otherwise it returns the field value itself, not a
     * copy.
     */
    private String identityProviderIdpSamlProfileSamlMetadata(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        String samlMetadata = idpSamlProfile.getSamlMetadata();
        if ( samlMetadata == null ) {
            return null;
        }
        return samlMetadata;
    }

    private String identityProviderIdpSamlProfileSamlMetadataUrl(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        String samlMetadataUrl = idpSamlProfile.getSamlMetadataUrl();
        if ( samlMetadataUrl == null ) {
            return null;
        }
        return samlMetadataUrl;
    }

    /**
     * Returns the profile's own map; the caller makes the HashMap copy.
     */
    private Map<String, String> identityProviderIdpSamlProfileSamlNameIdUserAttributeMapping(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        Map<String, String> samlNameIdUserAttributeMapping = idpSamlProfile.getSamlNameIdUserAttributeMapping();
        if ( samlNameIdUserAttributeMapping == null ) {
            return null;
        }
        return samlNameIdUserAttributeMapping;
    }

    private SamlIdentityInfo identityProviderIdpSamlProfileSamlIdentityInfo(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        SamlIdentityInfo samlIdentityInfo = idpSamlProfile.getSamlIdentityInfo();
        if ( samlIdentityInfo == null ) {
            return null;
        }
        return samlIdentityInfo;
    }

    /**
     * Copies the attribute format, attribute name and IdM attribute into a new REST object; null
     * in gives null.
     */
    protected SamlIdentityAttributeTO samlIdentityInfoToSamlIdentityAttributeTO(SamlIdentityInfo samlIdentityInfo) {
        if ( samlIdentityInfo == null ) {
            return null;
        }

        SamlIdentityAttributeTO samlIdentityAttributeTO = new SamlIdentityAttributeTO();

        samlIdentityAttributeTO.setSamlAttributeFormat( samlIdentityInfo.getSamlAttributeFormat() );
        samlIdentityAttributeTO.setSamlAttributeName( samlIdentityInfo.getSamlAttributeName() );
        samlIdentityAttributeTO.setIdmAttribute( samlIdentityInfo.getIdmAttribute() );

        return samlIdentityAttributeTO;
    }

    private String identityProviderIdpSamlProfileRequestNameIdFormatType(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        String requestNameIdFormatType = idpSamlProfile.getRequestNameIdFormatType();
        if ( requestNameIdFormatType == null ) {
            return null;
        }
        return requestNameIdFormatType;
    }

    private String identityProviderIdpSamlProfileRequestPreferredBinding(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        String requestPreferredBinding = idpSamlProfile.getRequestPreferredBinding();
        if ( requestPreferredBinding == null ) {
            return null;
        }
        return requestPreferredBinding;
    }

    private SamlSloConfiguration identityProviderIdpSamlProfileSamlSloConfiguration(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        SamlSloConfiguration samlSloConfiguration = idpSamlProfile.getSamlSloConfiguration();
        if ( samlSloConfiguration == null ) {
            return null;
        }
        return samlSloConfiguration;
    }

    /**
     * Copies the SLO URL and relay-state parameter into a new REST object; null in gives null.
     */
    protected SamlSloConfigurationTO samlSloConfigurationToSamlSloConfigurationTO(SamlSloConfiguration samlSloConfiguration) {
        if ( samlSloConfiguration == null ) {
            return null;
        }

        SamlSloConfigurationTO samlSloConfigurationTO = new SamlSloConfigurationTO();

        samlSloConfigurationTO.setSloUrl( samlSloConfiguration.getSloUrl() );
        samlSloConfigurationTO.setRelayStateParam( samlSloConfiguration.getRelayStateParam() );

        return samlSloConfigurationTO;
    }

    /**
     * Unlike the object readers, this one returns false for a missing entity or profile, because
     * its return type is a primitive boolean.
     */
    private boolean identityProviderIdpSamlProfileSendSubjectInRequest(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return false;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return false;
        }
        boolean sendSubjectInRequest = idpSamlProfile.getSendSubjectInRequest();
        return sendSubjectInRequest;
    }

    private boolean identityProviderIdpSamlProfileSendSubjectWithMapping(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return false;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return false;
        }
        boolean sendSubjectWithMapping = idpSamlProfile.getSendSubjectWithMapping();
        return sendSubjectWithMapping;
    }

    private String identityProviderIdpSamlProfileJitGroupMembershipAttrName(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        String jitGroupMembershipAttrName = idpSamlProfile.getJitGroupMembershipAttrName();
        if ( jitGroupMembershipAttrName == null ) {
            return null;
        }
        return jitGroupMembershipAttrName;
    }

    /**
     * Returns the profile's own list; the caller copies it into a new ArrayList.
     */
    private List<String> identityProviderIdpSamlProfileSamlPassThroughClaimNames(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpSamlProfile idpSamlProfile = identityProvider.getIdpSamlProfile();
        if ( idpSamlProfile == null ) {
            return null;
        }
        List<String> samlPassThroughClaimNames = idpSamlProfile.getSamlPassThroughClaimNames();
        if ( samlPassThroughClaimNames == null ) {
            return null;
        }
        return samlPassThroughClaimNames;
    }

    /**
     * Reverses idPTypeTOToIdpType: SAML, OIDC and LDAP map to their same-named REST constants, and
     * any other constant throws IllegalArgumentException.
     */
    protected IdPTypeTO idpTypeToIdPTypeTO(IdpType idpType) {
        if ( idpType == null ) {
            return null;
        }

        IdPTypeTO iDPTypeTO;
        switch ( idpType ) {
            case SAML: iDPTypeTO = IdPTypeTO.SAML;
            break;
            case OIDC: iDPTypeTO = IdPTypeTO.OIDC;
            break;
            case LDAP: iDPTypeTO = IdPTypeTO.LDAP;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idpType );
        }

        return iDPTypeTO;
    }

    /**
     * Used only in the outbound direction. PROVISIONED and MANUAL map by name, and any other
     * constant throws IllegalArgumentException.
     */
    protected ProvisionedTypeTO provisionedTypeToProvisionedTypeTO(ProvisionedType provisionedType) {
        if ( provisionedType == null ) {
            return null;
        }

        ProvisionedTypeTO provisionedTypeTO;
        switch ( provisionedType ) {
            case PROVISIONED: provisionedTypeTO = ProvisionedTypeTO.PROVISIONED;
            break;
            case MANUAL: provisionedTypeTO = ProvisionedTypeTO.MANUAL;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + provisionedType );
        }

        return provisionedTypeTO;
    }
}
