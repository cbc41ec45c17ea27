/*
 * Converts provisioning configurations between the business model and the TO/media objects, in
 * both directions, as a Spring bean that fills in the abstract methods of
 * ProvisioningConfigMapper. The two top-level methods copy scalar fields directly and hand each
 * nested part (adapter type, adapter config, resource selection, connection details) to a helper.
 * Each helper in this class returns null for a null input, so an absent part stays absent on the
 * other side. Credential objects are mapped by separate from/to overloads, and only the to
 * direction reads the secret or token text. Incoming configs are created through the injected
 * EntityFactory, while outgoing media and nested objects are built with plain constructors.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.model.business.AdapterConfig;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningAuthorizationToken;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningOAuth2ClientCredentials;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;
import com.vmware.vidm.usergroup.provisioning.AdapterConfigTO;
import com.vmware.vidm.usergroup.provisioning.AdapterType;
import com.vmware.vidm.usergroup.provisioning.AuthorizationTokenTO;
import com.vmware.vidm.usergroup.provisioning.OAuth2ClientCredentialsTO;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;
import com.vmware.vidm.usergroup.provisioning.ResourceConfiguration;
import com.vmware.vidm.usergroup.provisioning.ResourcesSelectionTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProvisioningConfigMapperImpl extends ProvisioningConfigMapper {

    /**
     * Supplies the ProvisioningConfig instance in fromProvisioningConfigMedia; it is only set once
     * Spring wires the bean, so an instance made with new has no factory.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public ProvisioningConfigInternalMedia toProvisioningConfigMedia(ProvisioningConfig provisioningConfig) {
        // A null config maps to null rather than to an empty media object.
        if ( provisioningConfig == null ) {
            return null;
        }

        ProvisioningConfigInternalMedia provisioningConfigInternalMedia = new ProvisioningConfigInternalMedia();

        // Id and name are copied as they are; the adapter type, adapter config and resource
        // selection each go through a helper below that returns null on null input.
        provisioningConfigInternalMedia.setId( provisioningConfig.getId() );
        provisioningConfigInternalMedia.setName( provisioningConfig.getName() );
        // Throws IllegalArgumentException when the business adapter type is any constant other
        // than SCIM20, so a new adapter type needs a new case in adapterTypeToAdapterType.
        provisioningConfigInternalMedia.setAdapterType( adapterTypeToAdapterType( provisioningConfig.getAdapterType() ) );
        // fromBusiness is inherited from ProvisioningConfigMapper, and its handling of null is
        // defined there.
        provisioningConfigInternalMedia.setConnectionDetails( fromBusiness( provisioningConfig.getConnectionDetails() ) );
        provisioningConfigInternalMedia.setAdapterConfig( adapterConfigToAdapterConfigTO( provisioningConfig.getAdapterConfig() ) );
        provisioningConfigInternalMedia.setDisabled( provisioningConfig.isDisabled() );
        provisioningConfigInternalMedia.setResourceSelection( resourcesSelectionToResourcesSelectionTO( provisioningConfig.getResourceSelection() ) );
        provisioningConfigInternalMedia.setInternal( provisioningConfig.isInternal() );

        return provisioningConfigInternalMedia;
    }

    @Override
    public ProvisioningConfig fromProvisioningConfigMedia(ProvisioningConfigInternalMedia provisioningConfigMedia) {
        if ( provisioningConfigMedia == null ) {
            return null;
        }

        // The target comes from EntityFactory instead of new. The media id is never read in this
        // method, so the result holds only what the factory sets plus the fields copied below.
        ProvisioningConfig provisioningConfig = entityFactory.createProvisioningConfig();

        provisioningConfig.setName( provisioningConfigMedia.getName() );
        // Reverse enum mapping through adapterTypeToAdapterType1, with the same SCIM20-only rule.
        provisioningConfig.setAdapterType( adapterTypeToAdapterType1( provisioningConfigMedia.getAdapterType() ) );
        provisioningConfig.setDisabled( provisioningConfigMedia.getDisabled() );
        provisioningConfig.setAdapterConfig( adapterConfigTOToAdapterConfig( provisioningConfigMedia.getAdapterConfig()) );
        provisioningConfig.setResourceSelection( resourcesSelectionTOToResourcesSelection( provisioningConfigMedia.getResourceSelection() ) );
        provisioningConfig.setInternal( provisioningConfigMedia.isInternal() );
        // toBusiness, from the parent class, converts the connection details back.
        provisioningConfig.setConnectionDetails( toBusiness( provisioningConfigMedia.getConnectionDetails() ) );

        return provisioningConfig;
    }

    /**
     * For any non-null token this returns an empty AuthorizationTokenTO, because no field,
     * including the token text, is copied across.
     */
    @Override
    public AuthorizationTokenTO from( ProvisioningAuthorizationToken authorizationToken) {
        if ( authorizationToken == null ) {
            return null;
        }

        AuthorizationTokenTO authorizationTokenTO = new AuthorizationTokenTO();

        return authorizationTokenTO;
    }

    @Override
    public OAuth2ClientCredentialsTO from( ProvisioningOAuth2ClientCredentials clientCredentials) {
        if ( clientCredentials == null ) {
            return null;
        }

        OAuth2ClientCredentialsTO oAuth2ClientCredentialsTO = new OAuth2ClientCredentialsTO();

        // Only the token server URL, the client id and the extra parameters are copied; the client
        // secret is not read in this direction.
        oAuth2ClientCredentialsTO.setTokenServerUrl( clientCredentials.getTokenServerUrl() );
        oAuth2ClientCredentialsTO.setClientId( clientCredentials.getClientId() );
        Map<String, String> additionalParameters = clientCredentials.getTokenRequestAdditionalParameters();
        // A null parameter map leaves the target's map unset. Otherwise the entries go into a new
        // LinkedHashMap, which keeps the source's iteration order and is a separate map, so later
        // changes to one are not seen in the other.
        if ( additionalParameters != null ) {
            oAuth2ClientCredentialsTO.setTokenRequestAdditionalParameters( new LinkedHashMap<String, String>( additionalParameters ) );
        }

        return oAuth2ClientCredentialsTO;
    }

    @Override
    public ProvisioningAuthorizationToken to(AuthorizationTokenTO authorizationTokenTO) {
        if ( authorizationTokenTO == null ) {
            return null;
        }

        ProvisioningAuthorizationToken provisioningAuthorizationToken = new ProvisioningAuthorizationToken();

        // The TO's token text is stored in the plain-text slot of the business token.
        provisioningAuthorizationToken.setTokenPlainText( authorizationTokenTO.getToken() );

        return provisioningAuthorizationToken;
    }

    @Override
    public ProvisioningOAuth2ClientCredentials to(OAuth2ClientCredentialsTO clientCredentialsTO) {
        if ( clientCredentialsTO == null ) {
            return null;
        }

        ProvisioningOAuth2ClientCredentials provisioningOAuth2ClientCredentials = new ProvisioningOAuth2ClientCredentials();

        // Unlike the from overload, this direction carries the client secret, as plain text.
        provisioningOAuth2ClientCredentials.setClientSecretPlainText( clientCredentialsTO.getClientSecret() );
        provisioningOAuth2ClientCredentials.setTokenServerUrl( clientCredentialsTO.getTokenServerUrl() );
        provisioningOAuth2ClientCredentials.setClientId( clientCredentialsTO.getClientId() );
        Map<String, String> additionalParameters = clientCredentialsTO.getTokenRequestAdditionalParameters();
        if ( additionalParameters != null ) {
            provisioningOAuth2ClientCredentials.setTokenRequestAdditionalParameters( new LinkedHashMap<String, String>( additionalParameters ) );
        }

        return provisioningOAuth2ClientCredentials;
    }

    /**
     * Matches on the enum constant itself rather than looking it up by name. Null gives null, and
     * any constant other than SCIM20 throws IllegalArgumentException with that constant in the
     * message.
     */
    protected AdapterType adapterTypeToAdapterType(com.vmware.vidm.usergroup.model.business.AdapterType adapterType) {
        if ( adapterType == null ) {
            return null;
        }

        AdapterType provisioningAdapterType;

        switch ( adapterType ) {
            case SCIM20: provisioningAdapterType = AdapterType.SCIM20;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + adapterType );
        }

        return provisioningAdapterType;
    }

    /**
     * Both match-attribute lists are copied into new ArrayLists so the TO and the business object
     * never share a list. A null list is skipped, and the target keeps its default. For example,
     * user match attributes [email, userName] arrive as a separate list with the same two entries
     * in the same order.
     */
    protected AdapterConfigTO adapterConfigToAdapterConfigTO(AdapterConfig adapterConfig) {
        if ( adapterConfig == null ) {
            return null;
        }

        AdapterConfigTO adapterConfigTO = new AdapterConfigTO();

        List<String> userMatchAttributes = adapterConfig.getUserMatchAttributes();
        if ( userMatchAttributes != null ) {
            adapterConfigTO.setUserMatchAttributes( new ArrayList<String>( userMatchAttributes ) );
        }
        List<String> groupMatchAttributes = adapterConfig.getGroupMatchAttributes();
        if ( groupMatchAttributes != null ) {
            adapterConfigTO.setGroupMatchAttributes( new ArrayList<String>( groupMatchAttributes ) );
        }
        // Concurrency and timeout are passed through unchanged, without range checks.
        adapterConfigTO.setMaxConcurrency( adapterConfig.getMaxConcurrency() );
        adapterConfigTO.setTimeoutInSeconds( adapterConfig.getTimeoutInSeconds() );

        return adapterConfigTO;
    }

    /**
     * Only the enabled flag is carried over for each resource kind.
     */
    protected ResourceConfiguration resourceConfigurationToResourceConfiguration(com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration resourceConfiguration) {
        if ( resourceConfiguration == null ) {
            return null;
        }

        ResourceConfiguration resourceConfigurationTO = new ResourceConfiguration();

        resourceConfigurationTO.setEnabled( resourceConfiguration.isEnabled() );

        return resourceConfigurationTO;
    }

    /**
     * Directories, users, groups and attributes are each converted on their own, so one null kind
     * stays null without affecting the other three.
     */
    protected ResourcesSelectionTO resourcesSelectionToResourcesSelectionTO(ResourcesSelection resourcesSelection) {
        if ( resourcesSelection == null ) {
            return null;
        }

        ResourcesSelectionTO resourcesSelectionTO = new ResourcesSelectionTO();

        resourcesSelectionTO.setDirectories( resourceConfigurationToResourceConfiguration( resourcesSelection.getDirectories() ) );
        resourcesSelectionTO.setUsers( resourceConfigurationToResourceConfiguration( resourcesSelection.getUsers() ) );
        resourcesSelectionTO.setGroups( resourceConfigurationToResourceConfiguration( resourcesSelection.getGroups() ) );
        resourcesSelectionTO.setAttributes( resourceConfigurationToResourceConfiguration( resourcesSelection.getAttributes() ) );

        return resourcesSelectionTO;
    }

    /**
     * Inverse of adapterTypeToAdapterType: it accepts only SCIM20, returns null for null and
     * throws for any other constant.
     */
    protected com.vmware.vidm.usergroup.model.business.AdapterType adapterTypeToAdapterType1(AdapterType adapterType) {
        if ( adapterType == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.model.business.AdapterType businessAdapterType;

        switch ( adapterType ) {
            case SCIM20: businessAdapterType = com.vmware.vidm.usergroup.model.business.AdapterType.SCIM20;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + adapterType );
        }

        return businessAdapterType;
    }

    /**
     * Mirrors adapterConfigToAdapterConfigTO: lists are copied, null lists are skipped and the
     * numbers pass through. The AdapterConfig is built with new rather than through the
     * EntityFactory.
     */
    protected AdapterConfig adapterConfigTOToAdapterConfig(AdapterConfigTO adapterConfigTO) {
        if ( adapterConfigTO == null ) {
            return null;
        }

        AdapterConfig adapterConfig = new AdapterConfig();

        List<String> userMatchAttributes = adapterConfigTO.getUserMatchAttributes();
        if ( userMatchAttributes != null ) {
            adapterConfig.setUserMatchAttributes( new ArrayList<String>( userMatchAttributes ) );
        }
        List<String> groupMatchAttributes = adapterConfigTO.getGroupMatchAttributes();
        if ( groupMatchAttributes != null ) {
            adapterConfig.setGroupMatchAttributes( new ArrayList<String>( groupMatchAttributes ) );
        }
        adapterConfig.setMaxConcurrency( adapterConfigTO.getMaxConcurrency() );
        adapterConfig.setTimeoutInSeconds( adapterConfigTO.getTimeoutInSeconds() );

        return adapterConfig;
    }

    /**
     * Inverse of resourceConfigurationToResourceConfiguration, again carrying only the enabled
     * flag.
     */
    protected com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration resourceConfigurationToResourceConfiguration1(ResourceConfiguration resourceConfiguration) {
        if ( resourceConfiguration == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration businessResourceConfiguration = new com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration();

        businessResourceConfiguration.setEnabled( resourceConfiguration.isEnabled() );

        return businessResourceConfiguration;
    }

    /**
     * Rebuilds the business selection one resource kind at a time, so a null kind in the TO stays
     * null here.
     */
    protected ResourcesSelection resourcesSelectionTOToResourcesSelection(ResourcesSelectionTO resourcesSelectionTO) {
        if ( resourcesSelectionTO == null ) {
            return null;
        }

        ResourcesSelection resourcesSelection = new ResourcesSelection();

        resourcesSelection.setDirectories( resourceConfigurationToResourceConfiguration1( resourcesSelectionTO.getDirectories() ) );
        resourcesSelection.setUsers( resourceConfigurationToResourceConfiguration1( resourcesSelectionTO.getUsers() ) );
        resourcesSelection.setGroups( resourceConfigurationToResourceConfiguration1( resourcesSelectionTO.getGroups() ) );
        resourcesSelection.setAttributes( resourceConfigurationToResourceConfiguration1( resourcesSelectionTO.getAttributes() ) );

        return resourcesSelection;
    }
}
