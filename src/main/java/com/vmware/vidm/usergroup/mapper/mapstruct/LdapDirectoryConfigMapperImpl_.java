/*
 * Converts LDAP directory configuration between the stored model types and the broker connector
 * media types, in both directions. Outbound methods build full, extended, short and UI media from
 * an LdapDirectoryConfig plus an optional broker directory id, sync profile and provisioning
 * result, handing nested objects to protected per-type mappers for sync schedules, identity
 * collections, mapped groups, users and provisioning results. Inbound methods create an
 * LdapDirectoryConfig through the injected EntityFactory, fill it from full or patch media, and
 * derive the SSL and StartTLS flags from the host and communication mode that were sent. The patch
 * variant also carries identity, version, audit, retention and migration fields over from the
 * existing config. Private helpers walk nested getter chains and return null as soon as any link
 * is null, and almost every string value passes through removeHostUrlPrefix on its way across.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.CommunicationMode;
import com.vmware.vidm.usergroup.broker.connector.DirectorySwitchProvisioningResult;
import com.vmware.vidm.usergroup.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.broker.connector.LdapCertificate;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySyncProfileMedia;
import com.vmware.vidm.usergroup.broker.connector.OpenLdapConfigurations;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.ShortLdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.ShortLdapDirectoryConfigUIMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.broker.connector.ValidationResult;
import com.vmware.vidm.usergroup.broker.connector.group.LdapDirectorySyncSource;
import com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.broker.connector.group.LdapMappedGroupData;
import com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUserData;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.DirectorySwitchProvisioningResultTO;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigExtendedData;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapDirectorySyncSourceType;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetryMigratingStatusResponse;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the qualifier "delegate", so an injection point that asks for
 * that qualifier receives this implementation of LdapDirectoryConfigMapper. Each public method
 * builds a fresh target object. No state is kept between calls apart from the injected factory.
 */
@Component
@Qualifier("delegate")
public class LdapDirectoryConfigMapperImpl_ implements LdapDirectoryConfigMapper {

    /**
     * Supplies every LdapDirectoryConfig this mapper returns. All three inbound methods call
     * createDirectoryConfig() instead of using a constructor, so whatever initial state the
     * factory applies is present before any field is copied from media.
     */
    @Autowired
    private EntityFactory entityFactory;

    /**
     * Builds the full media for one directory config. The fields read through plain getters are
     * copied only when the config is non-null. The broker directory id, the sync profile and the
     * provisioning result are always set from their own arguments, so any of them may be null
     * independently. Host, password, certificate, communication mode and domain-changed values are
     * then derived from the config in a second block.
     */
    @Override
    public LdapDirectoryConfigMedia toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult(LdapDirectoryConfig ldapDirectoryConfig,
                                                                                                     UUID brokerDirectoryUuid, LdapDirectorySyncProfileResult syncProfileConfig,
                                                                                                     DirectorySwitchProvisioningResultTO provisioningResult) {
        // The method returns null only when all four arguments are null. As soon as any one of
        // them is present, a media object is created.
        if ( ldapDirectoryConfig == null && brokerDirectoryUuid == null && syncProfileConfig == null && provisioningResult == null ) {
            return null;
        }

        LdapDirectoryConfigMedia ldapDirectoryConfigMedia = new LdapDirectoryConfigMedia();

        // String fields copied in this block pass through removeHostUrlPrefix, whereas ports, the
        // id and the authentication flag are copied unchanged.
        if ( ldapDirectoryConfig != null ) {
            ldapDirectoryConfigMedia.setOpenLdapConfigurations( ldapDirectoryConfigToOpenLdapConfigurations( ldapDirectoryConfig ) );
            ldapDirectoryConfigMedia.setDomainControllerPort( ldapDirectoryConfig.getPort() );
            ldapDirectoryConfigMedia.setDomainControllerSecondaryPort( ldapDirectoryConfig.getSecondaryPort() );
            ldapDirectoryConfigMedia.setBaseDn( removeHostUrlPrefix(ldapDirectoryConfig.getBaseDN() ));
            ldapDirectoryConfigMedia.setBindDn( removeHostUrlPrefix(ldapDirectoryConfig.getBindDN() ));
            ldapDirectoryConfigMedia.setUsersFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getUserObjectQuery() ));
            ldapDirectoryConfigMedia.setGroupsFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getGroupObjectQuery() ));
            ldapDirectoryConfigMedia.setId( ldapDirectoryConfig.getUuid() );
            ldapDirectoryConfigMedia.setBindUserFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getBindUserObjectQuery() ));
            ldapDirectoryConfigMedia.setUseForAuthentication( ldapDirectoryConfig.getUseForAuthentication() );
            ldapDirectoryConfigMedia.setName( removeHostUrlPrefix(ldapDirectoryConfig.getName() ));
            // The enum type is sent as its constant name, so the inbound methods can turn it back
            // with Enum.valueOf. A null type leaves the media's type unset.
            if ( ldapDirectoryConfig.getType() != null ) {
                ldapDirectoryConfigMedia.setType( ldapDirectoryConfig.getType().name() );
            }
            ldapDirectoryConfigMedia.setDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getDirectorySearchAttribute() ));
            ldapDirectoryConfigMedia.setObjectUuidAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getObjectUuidAttribute() ));
        }
        // These three fields come from separate arguments, so they are set whether or not the
        // config itself was supplied.
        ldapDirectoryConfigMedia.setBrokerDirectoryId( brokerDirectoryUuid );
        // Sync profile conversion builds a new schedule and identity collection tree. A null
        // profile yields a null media field.
        ldapDirectoryConfigMedia.setSyncProfileConfig( ldapDirectorySyncProfileResultToLdapDirectorySyncProfileMedia( syncProfileConfig ) );
        ldapDirectoryConfigMedia.setProvisioningResult( directorySwitchProvisioningResultTOToDirectorySwitchProvisioningResult( provisioningResult ) );
        // Each host is paired with its own SSL flag: the primary host with getUseSsl and the
        // secondary host with getUseSecondarySsl. The stored SSL choice therefore reaches the
        // caller through the host value produced by addHostUrlPrefix.
        ldapDirectoryConfigMedia.setDomainControllerHost( addHostUrlPrefix(ldapDirectoryConfig.getHost(), ldapDirectoryConfig.getUseSsl()));
        ldapDirectoryConfigMedia.setDomainControllerSecondaryHost( addHostUrlPrefix(ldapDirectoryConfig.getSecondaryHost(), ldapDirectoryConfig.getUseSecondarySsl()));
        // The bind password is cleared explicitly, so the outgoing media never carries the stored
        // password, whatever the media object held before.
        ldapDirectoryConfigMedia.setBindDnPassword( null );
        // Certificate filename and body are stored as two separate fields on the config, and
        // toLdapCertificate joins them into one LdapCertificate per server. The secondary server
        // uses its own pair.
        ldapDirectoryConfigMedia.setCertificate( toLdapCertificate( ldapDirectoryConfig.getSslCertificateFileName(), ldapDirectoryConfig.getSslCertificate() ) );
        ldapDirectoryConfigMedia.setSecondaryServerCertificate( toLdapCertificate( ldapDirectoryConfig.getSecondarySslCertificateFileName(), ldapDirectoryConfig.getSecondarySslCertificate() ) );
        // The communication mode is computed from the whole config, not from a single field,
        // because the config stores it only as separate SSL and StartTLS flags.
        ldapDirectoryConfigMedia.setCommunicationMode( toCommunicationMode(ldapDirectoryConfig) );
        ldapDirectoryConfigMedia.setIsDomainChanged( ldapDirectoryConfig.fetchDomainChanged() );

        return ldapDirectoryConfigMedia;
    }

    /**
     * Same mapping as the full media method, but it fills the extended media type and uses the
     * numbered copies of the nested mappers. A change to one field mapping has to be made in both
     * methods to keep the two media shapes in step.
     */
    @Override
    public LdapDirectoryConfigExtendedMedia toLdapDirectoryConfigExtendedMedia(LdapDirectoryConfig ldapDirectoryConfig,
                                                                               UUID brokerDirectoryUuid, LdapDirectorySyncProfileResult syncProfileConfig,
                                                                               DirectorySwitchProvisioningResultTO provisioningResult) {
        // As with the full media, null is returned only when all four inputs are null.
        if ( ldapDirectoryConfig == null && brokerDirectoryUuid == null && syncProfileConfig == null && provisioningResult == null) {
            return null;
        }

        LdapDirectoryConfigExtendedMedia ldapDirectoryConfigExtendedMedia = new LdapDirectoryConfigExtendedMedia();

        if ( ldapDirectoryConfig != null ) {
            // Uses ldapDirectoryConfigToOpenLdapConfigurations1, which copies the same six custom
            // attributes as the unnumbered helper.
            ldapDirectoryConfigExtendedMedia.setOpenLdapConfigurations( ldapDirectoryConfigToOpenLdapConfigurations1( ldapDirectoryConfig ) );
            ldapDirectoryConfigExtendedMedia.setDomainControllerPort( ldapDirectoryConfig.getPort() );
            ldapDirectoryConfigExtendedMedia.setDomainControllerSecondaryPort( ldapDirectoryConfig.getSecondaryPort() );
            ldapDirectoryConfigExtendedMedia.setBaseDn( removeHostUrlPrefix(ldapDirectoryConfig.getBaseDN() ));
            ldapDirectoryConfigExtendedMedia.setBindDn( removeHostUrlPrefix(ldapDirectoryConfig.getBindDN() ));
            ldapDirectoryConfigExtendedMedia.setUsersFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getUserObjectQuery() ));
            ldapDirectoryConfigExtendedMedia.setGroupsFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getGroupObjectQuery() ));
            ldapDirectoryConfigExtendedMedia.setId( ldapDirectoryConfig.getUuid() );
            ldapDirectoryConfigExtendedMedia.setBindUserFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getBindUserObjectQuery() ));
            ldapDirectoryConfigExtendedMedia.setUseForAuthentication( ldapDirectoryConfig.getUseForAuthentication() );
            ldapDirectoryConfigExtendedMedia.setName( removeHostUrlPrefix(ldapDirectoryConfig.getName() ));
            if ( ldapDirectoryConfig.getType() != null ) {
                ldapDirectoryConfigExtendedMedia.setType( ldapDirectoryConfig.getType().name() );
            }
            ldapDirectoryConfigExtendedMedia.setDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getDirectorySearchAttribute() ));
            ldapDirectoryConfigExtendedMedia.setObjectUuidAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getObjectUuidAttribute() ));
        }
        ldapDirectoryConfigExtendedMedia.setBrokerDirectoryId( brokerDirectoryUuid );
        // Uses the numbered sync profile and provisioning result converters. Their field mapping
        // is the same as the unnumbered ones used by the full media method.
        ldapDirectoryConfigExtendedMedia.setSyncProfileConfig( ldapDirectorySyncProfileResultToLdapDirectorySyncProfileMedia1( syncProfileConfig ) );
        ldapDirectoryConfigExtendedMedia.setProvisioningResult( directorySwitchProvisioningResultTOToDirectorySwitchProvisioningResult1( provisioningResult ) );
        // Host and SSL flag are combined exactly as in the full media, so both media types show
        // the same host string for the same config.
        ldapDirectoryConfigExtendedMedia.setDomainControllerHost( addHostUrlPrefix(ldapDirectoryConfig.getHost(), ldapDirectoryConfig.getUseSsl()));
        ldapDirectoryConfigExtendedMedia.setDomainControllerSecondaryHost( addHostUrlPrefix(ldapDirectoryConfig.getSecondaryHost(), ldapDirectoryConfig.getUseSecondarySsl()));
        // The password is cleared here as well, so the extended media also never exposes the
        // stored bind password.
        ldapDirectoryConfigExtendedMedia.setBindDnPassword( null );
        ldapDirectoryConfigExtendedMedia.setCertificate( toLdapCertificate( ldapDirectoryConfig.getSslCertificateFileName(), ldapDirectoryConfig.getSslCertificate() ) );
        ldapDirectoryConfigExtendedMedia.setSecondaryServerCertificate( toLdapCertificate( ldapDirectoryConfig.getSecondarySslCertificateFileName(), ldapDirectoryConfig.getSecondarySslCertificate() ) );
        ldapDirectoryConfigExtendedMedia.setCommunicationMode( toCommunicationMode(ldapDirectoryConfig) );
        ldapDirectoryConfigExtendedMedia.setIsDomainChanged( ldapDirectoryConfig.fetchDomainChanged() );

        return ldapDirectoryConfigExtendedMedia;
    }

    /**
     * Creates a new config from full media and links it to a broker directory through its internal
     * integer id. The uuid is taken from the media id, so the caller decides the identity of the
     * new record.
     */
    @Override
    public LdapDirectoryConfig toLdapDirectoryConfigWithScimDirectory(String tenantId, LdapDirectoryConfigMedia ldapDirectoryConfigMedia, int brokerDirectoryId) {
        // Null is returned only when both the tenant id and the media are null. The int broker
        // directory id can never be null, so it plays no part in this check.
        if ( tenantId == null && ldapDirectoryConfigMedia == null ) {
            return null;
        }

        // The config is created by the entity factory before any field is set, so defaults applied
        // by the factory stay in place for every field the media does not supply.
        LdapDirectoryConfig ldapDirectoryConfig = entityFactory.createDirectoryConfig();
        if ( ldapDirectoryConfigMedia != null ) {
            ldapDirectoryConfig.setUuid( ldapDirectoryConfigMedia.getId() );
            ldapDirectoryConfig.setPort( ldapDirectoryConfigMedia.getDomainControllerPort() );
            ldapDirectoryConfig.setSecondaryPort( ldapDirectoryConfigMedia.getDomainControllerSecondaryPort() );
            // Unlike the outbound methods, this path does copy the bind password from the media,
            // so a password sent on create is stored.
            ldapDirectoryConfig.setBaseDN( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBaseDn()) );
            ldapDirectoryConfig.setBindDN( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBindDn()) );
            ldapDirectoryConfig.setBindDNPassword( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBindDnPassword()) );
            // The certificate values are read through null-safe helpers. A missing certificate
            // object or a missing filename results in null instead of an exception.
            ldapDirectoryConfig.setSslCertificateFileName( removeHostUrlPrefix(ldapDirectoryConfigMediaCertificateFilename(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setSslCertificate( removeHostUrlPrefix(ldapDirectoryConfigMediaCertificateCertificate(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setSecondarySslCertificateFileName( removeHostUrlPrefix(ldapDirectoryConfigMediaSecondaryServerCertificateFilename(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setSecondarySslCertificate( removeHostUrlPrefix(ldapDirectoryConfigMediaSecondaryServerCertificateCertificate(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setUserObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigMedia.getUsersFilterQuery()) );
            ldapDirectoryConfig.setGroupObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigMedia.getGroupsFilterQuery()) );
            // The custom attribute fields on the config are filled from the media's nested
            // OpenLdapConfigurations. When that object is absent, all six custom fields become
            // null.
            ldapDirectoryConfig.setCustomUserFilter( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForUser(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomGroupFilter( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForGroup(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomGroupDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsDirectorySearchGroupAttribute(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsDirectorySearchUserAttribute(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomUserMembershipFilter( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsUserMembershipsFilterQuery(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setMembershipAttribute( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsMembershipAttribute(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setBindUserObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBindUserFilterQuery()) );
            ldapDirectoryConfig.setName( removeHostUrlPrefix(ldapDirectoryConfigMedia.getName()) );
            // Enum.valueOf needs an exact, case-sensitive constant name. For example, a type
            // string that matches no LdapDirectoryConfigType constant throws
            // IllegalArgumentException and no config is returned.
            if ( ldapDirectoryConfigMedia.getType() != null ) {
                ldapDirectoryConfig.setType( Enum.valueOf( LdapDirectoryConfigType.class, ldapDirectoryConfigMedia.getType() ) );
            }
            ldapDirectoryConfig.setDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigMedia.getDirectorySearchAttribute()) );
            ldapDirectoryConfig.setObjectUuidAttribute( removeHostUrlPrefix(ldapDirectoryConfigMedia.getObjectUuidAttribute()) );
            ldapDirectoryConfig.setUseForAuthentication( ldapDirectoryConfigMedia.getUseForAuthentication() );
        }
        // The tenant id is set outside the media block, so it is stored even when no media was
        // given.
        ldapDirectoryConfig.setTenantId( removeHostUrlPrefix(tenantId) );
        // The internal broker directory id comes straight from the int argument. Unlike the patch
        // method, it is not read from any existing config.
        ldapDirectoryConfig.setBrokerDirectoryInternalId( brokerDirectoryId );
        // The SSL flags are not part of the media. isHostUrlSecured derives each one from the
        // type, the host string as it was sent and the communication mode, once for the primary
        // host and once for the secondary host.
        ldapDirectoryConfig.setUseSsl(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerHost(),ldapDirectoryConfigMedia.getCommunicationMode()));
        ldapDirectoryConfig.setUseSecondarySsl(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerSecondaryHost(),ldapDirectoryConfigMedia.getCommunicationMode()));
        // The comparison is called on the constant's name, so a null communication mode yields
        // false instead of an exception. For example, only the exact string START_TLS sets the
        // flag.
        ldapDirectoryConfig.setUseStartTls(CommunicationMode.START_TLS.name().equals(ldapDirectoryConfigMedia.getCommunicationMode()));
        // The host is stored after removeHostUrlPrefix. isHostUrlSecured above still received the
        // host exactly as it was sent.
        ldapDirectoryConfig.setHost(removeHostUrlPrefix(ldapDirectoryConfigMedia.getDomainControllerHost()));
        ldapDirectoryConfig.setSecondaryHost(removeHostUrlPrefix(ldapDirectoryConfigMedia.getDomainControllerSecondaryHost()));
        return ldapDirectoryConfig;
    }

    /**
     * Builds a new config that merges a patch with the existing config. Connection and query
     * fields come from the patch, while identity, version, audit, retention and migration fields
     * come from the existing config. The result is a separate entity created by the factory, and
     * the existing config is read but never written to.
     */
    @Override
    public LdapDirectoryConfig toLdapDirectoryConfig(String tenantId, LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia, LdapDirectoryConfig ldapDirectoryConfig) {
        // Null is returned only when all three arguments are null.
        if ( tenantId == null && ldapDirectoryConfigPatchMedia == null && ldapDirectoryConfig == null ) {
            return null;
        }

        // A fresh entity is built and not the existing one, so every field that neither the patch
        // nor the existing config supplies keeps the factory default. A patch that omits a field
        // therefore leaves it null here instead of keeping the old value, with the bind password
        // as the one exception below.
        LdapDirectoryConfig ldapDirectoryConfigResult = entityFactory.createDirectoryConfig();
        if (ldapDirectoryConfigPatchMedia!=null) {
            ldapDirectoryConfigResult.setPort( ldapDirectoryConfigPatchMedia.getDomainControllerPort() );
            ldapDirectoryConfigResult.setSecondaryPort( ldapDirectoryConfigPatchMedia.getDomainControllerSecondaryPort() );
            ldapDirectoryConfigResult.setBaseDN( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getBaseDn() ));
            ldapDirectoryConfigResult.setBindDN( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getBindDn() ));
            ldapDirectoryConfigResult.setSslCertificateFileName( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaCertificateFilename(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setSslCertificate( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaCertificateCertificate(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setSecondarySslCertificateFileName( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaSecondaryServerCertificateFilename(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setSecondarySslCertificate( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaSecondaryServerCertificateCertificate(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setUserObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getUsersFilterQuery() ));
            ldapDirectoryConfigResult.setGroupObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getGroupsFilterQuery() ));
            ldapDirectoryConfigResult.setCustomUserFilter( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForUser(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setCustomGroupFilter( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForGroup(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setCustomGroupDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaOpenLdapConfigurationsDirectorySearchGroupAttribute(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setCustomDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaOpenLdapConfigurationsDirectorySearchUserAttribute(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setCustomUserMembershipFilter( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaOpenLdapConfigurationsUserMembershipsFilterQuery(ldapDirectoryConfigPatchMedia) ));
            ldapDirectoryConfigResult.setMembershipAttribute( removeHostUrlPrefix(ldapDirectoryConfigPatchMediaOpenLdapConfigurationsMembershipAttribute(ldapDirectoryConfigPatchMedia)) );
            ldapDirectoryConfigResult.setBindUserObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getBindUserFilterQuery() ));
            ldapDirectoryConfigResult.setDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getDirectorySearchAttribute() ));
            ldapDirectoryConfigResult.setObjectUuidAttribute( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getObjectUuidAttribute() ));

            // The type is changed only when the patch names one. A null type in the patch leaves
            // the result's type at the factory default, not at the existing type.
            if ( ldapDirectoryConfigPatchMedia.getType() != null ) {
                ldapDirectoryConfigResult.setType( Enum.valueOf( LdapDirectoryConfigType.class, ldapDirectoryConfigPatchMedia.getType() ) );
            }

            ldapDirectoryConfigResult.setName( removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getName() ));
            ldapDirectoryConfigResult.setUseForAuthentication( ldapDirectoryConfigPatchMedia.getUseForAuthentication() );
        }

        // These fields carry over so the merged entity keeps the same database id, uuid, version
        // and timestamps. A persistence layer can then treat it as an update of the existing row.
        if (ldapDirectoryConfig != null) {
            ldapDirectoryConfigResult.setBrokerDirectoryInternalId( ldapDirectoryConfig.getBrokerDirectoryInternalId() );
            ldapDirectoryConfigResult.setUuid( ldapDirectoryConfig.getUuid() );
            ldapDirectoryConfigResult.setId( ldapDirectoryConfig.getId() );
            ldapDirectoryConfigResult.setVersion( ldapDirectoryConfig.getVersion() );
            ldapDirectoryConfigResult.setCreatedDate( ldapDirectoryConfig.getCreatedDate() );
            ldapDirectoryConfigResult.setLastModifiedDate( ldapDirectoryConfig.getLastModifiedDate() );
            ldapDirectoryConfigResult.setTimestamp( ldapDirectoryConfig.getTimestamp() );
            // The retention period is a string passed through removeHostUrlPrefix, and the
            // migration status is copied unchanged.
            ldapDirectoryConfigResult.setRetentionPeriod( removeHostUrlPrefix(ldapDirectoryConfig.getRetentionPeriod()) );
            ldapDirectoryConfigResult.setMigrationStatus( ldapDirectoryConfig.getMigrationStatus() );
        }

        // As in the create path, the tenant id is set outside any null check.
        ldapDirectoryConfigResult.setTenantId( removeHostUrlPrefix(tenantId) );
        // A non-empty password in the patch replaces the stored one. Otherwise the existing
        // password is kept. For example, a patch with a null or empty password ("") keeps the old
        // password, while "secret2" replaces it.
        ldapDirectoryConfigResult.setBindDNPassword(
                ((ldapDirectoryConfigPatchMedia.getBindDnPassword() != null) && (!ldapDirectoryConfigPatchMedia.getBindDnPassword().isEmpty()))
                        ? ldapDirectoryConfigPatchMedia.getBindDnPassword()
                        : ldapDirectoryConfig.getBindDNPassword() );
        // Both SSL flags are derived from the patch's type, hosts and communication mode. They are
        // never carried over from the existing config.
        ldapDirectoryConfigResult.setUseSsl(isHostUrlSecured(ldapDirectoryConfigPatchMedia.getType(),ldapDirectoryConfigPatchMedia.getDomainControllerHost(),ldapDirectoryConfigPatchMedia.getCommunicationMode()));
        ldapDirectoryConfigResult.setUseSecondarySsl(isHostUrlSecured(ldapDirectoryConfigPatchMedia.getType(),ldapDirectoryConfigPatchMedia.getDomainControllerSecondaryHost(),ldapDirectoryConfigPatchMedia.getCommunicationMode()));
        // StartTLS is on only when the patch's mode is exactly START_TLS. A null or different mode
        // switches it off.
        ldapDirectoryConfigResult.setUseStartTls(CommunicationMode.START_TLS.name().equals(ldapDirectoryConfigPatchMedia.getCommunicationMode()));
        // Hosts come only from the patch, after removeHostUrlPrefix. The existing config's hosts
        // are not consulted.
        ldapDirectoryConfigResult.setHost(removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getDomainControllerHost()));
        ldapDirectoryConfigResult.setSecondaryHost(removeHostUrlPrefix(ldapDirectoryConfigPatchMedia.getDomainControllerSecondaryHost()));

        return ldapDirectoryConfigResult;
    }

    /**
     * Creates a new config from full media for a tenant without linking a broker directory. The
     * field mapping otherwise matches toLdapDirectoryConfigWithScimDirectory.
     */
    @Override
    public LdapDirectoryConfig toLdapDirectoryConfig(String tenantId, LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        // Null is returned only when both the tenant id and the media are null.
        if ( tenantId == null && ldapDirectoryConfigMedia == null ) {
            return null;
        }

        // The entity factory supplies the new instance, so unmapped fields keep the factory
        // defaults.
        LdapDirectoryConfig ldapDirectoryConfig = entityFactory.createDirectoryConfig();

        if ( ldapDirectoryConfigMedia != null ) {
            ldapDirectoryConfig.setUuid( ldapDirectoryConfigMedia.getId() );
            ldapDirectoryConfig.setPort( ldapDirectoryConfigMedia.getDomainControllerPort() );
            ldapDirectoryConfig.setSecondaryPort( ldapDirectoryConfigMedia.getDomainControllerSecondaryPort() );
            ldapDirectoryConfig.setBaseDN( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBaseDn() ));
            ldapDirectoryConfig.setBindDN( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBindDn() ));
            // On this create path the password sent in the media is stored after passing through
            // removeHostUrlPrefix.
            ldapDirectoryConfig.setBindDNPassword( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBindDnPassword() ));
            ldapDirectoryConfig.setSslCertificateFileName( removeHostUrlPrefix(ldapDirectoryConfigMediaCertificateFilename(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setSslCertificate( removeHostUrlPrefix(ldapDirectoryConfigMediaCertificateCertificate(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setSecondarySslCertificateFileName( removeHostUrlPrefix(ldapDirectoryConfigMediaSecondaryServerCertificateFilename(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setSecondarySslCertificate( removeHostUrlPrefix(ldapDirectoryConfigMediaSecondaryServerCertificateCertificate(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setUserObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigMedia.getUsersFilterQuery() ));
            ldapDirectoryConfig.setGroupObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigMedia.getGroupsFilterQuery() ));
            ldapDirectoryConfig.setCustomUserFilter( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForUser(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomGroupFilter( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForGroup(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomGroupDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsDirectorySearchGroupAttribute(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsDirectorySearchUserAttribute(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setCustomUserMembershipFilter( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsUserMembershipsFilterQuery(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setMembershipAttribute( removeHostUrlPrefix(ldapDirectoryConfigMediaOpenLdapConfigurationsMembershipAttribute(ldapDirectoryConfigMedia)) );
            ldapDirectoryConfig.setBindUserObjectQuery( removeHostUrlPrefix(ldapDirectoryConfigMedia.getBindUserFilterQuery() ));
            ldapDirectoryConfig.setUseForAuthentication( ldapDirectoryConfigMedia.getUseForAuthentication() );
            ldapDirectoryConfig.setName( removeHostUrlPrefix(ldapDirectoryConfigMedia.getName() ));
            // An unknown type name makes Enum.valueOf throw IllegalArgumentException. A null type
            // leaves the factory default.
            if ( ldapDirectoryConfigMedia.getType() != null ) {
                ldapDirectoryConfig.setType( Enum.valueOf( LdapDirectoryConfigType.class, ldapDirectoryConfigMedia.getType() ) );
            }
            ldapDirectoryConfig.setDirectorySearchAttribute( removeHostUrlPrefix(ldapDirectoryConfigMedia.getDirectorySearchAttribute() ));
            ldapDirectoryConfig.setObjectUuidAttribute( removeHostUrlPrefix(ldapDirectoryConfigMedia.getObjectUuidAttribute() ));
        }
        // The tenant id is applied regardless of whether media was supplied.
        ldapDirectoryConfig.setTenantId( removeHostUrlPrefix(tenantId) );
        // Each SSL flag is derived by isHostUrlSecured from the type, the raw host and the
        // communication mode, for the primary and the secondary server separately.
        ldapDirectoryConfig.setUseSsl(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerHost(),ldapDirectoryConfigMedia.getCommunicationMode()));
        ldapDirectoryConfig.setUseSecondarySsl(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerSecondaryHost(),ldapDirectoryConfigMedia.getCommunicationMode()));
        // The flag is true only for an exact START_TLS mode name. A null mode gives false.
        ldapDirectoryConfig.setUseStartTls(CommunicationMode.START_TLS.name().equals(ldapDirectoryConfigMedia.getCommunicationMode()));
        // The hosts are stored after removeHostUrlPrefix, which differs from the raw strings given
        // to isHostUrlSecured.
        ldapDirectoryConfig.setHost(removeHostUrlPrefix(ldapDirectoryConfigMedia.getDomainControllerHost()));
        ldapDirectoryConfig.setSecondaryHost(removeHostUrlPrefix(ldapDirectoryConfigMedia.getDomainControllerSecondaryHost()));

        return ldapDirectoryConfig;
    }

    /**
     * Produces a compact summary with host, port, id, base DN and name. Unlike the full media, the
     * host here goes through removeHostUrlPrefix and not addHostUrlPrefix, so the SSL choice is
     * not folded into the host.
     */
    @Override
    public ShortLdapDirectoryConfigMedia toShortLdapDirectoryConfigMedia(LdapDirectoryConfig config) {
        if ( config == null ) {
            return null;
        }

        ShortLdapDirectoryConfigMedia shortLdapDirectoryConfigMedia = new ShortLdapDirectoryConfigMedia();

        shortLdapDirectoryConfigMedia.setDomainControllerHost( removeHostUrlPrefix(config.getHost() ));
        shortLdapDirectoryConfigMedia.setDomainControllerPort( config.getPort() );
        shortLdapDirectoryConfigMedia.setId( config.getUuid() );
        shortLdapDirectoryConfigMedia.setBaseDn( removeHostUrlPrefix(config.getBaseDN() ));
        shortLdapDirectoryConfigMedia.setName( removeHostUrlPrefix(config.getName() ));

        return shortLdapDirectoryConfigMedia;
    }

    /**
     * Builds the list-view media from the extended data that bundles a config with its broker
     * directory, counts and provisioning result. Most nested values are read through null-safe
     * helpers, so a missing config or directory yields null fields instead of exceptions. The
     * exception is the host line, which calls getLdapDirectoryConfig() directly.
     */
    @Override
    public ShortLdapDirectoryConfigUIMedia toShortLdapDirectoryConfigUIMedia(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }

        ShortLdapDirectoryConfigUIMedia shortLdapDirectoryConfigUIMedia = new ShortLdapDirectoryConfigUIMedia();

        // Uses the third copy of the provisioning result converter, with the same field mapping as
        // the other two.
        shortLdapDirectoryConfigUIMedia.setProvisioningResult( directorySwitchProvisioningResultTOToDirectorySwitchProvisioningResult2( ldapDirectoryConfigExtendedData.getProvisioningResultTO() ) );
        // The id, name, port and base DN are read through helpers that return null when the
        // extended data has no config.
        shortLdapDirectoryConfigUIMedia.setId( ldapDirectoryConfigExtendedDataLdapDirectoryConfigUuid( ldapDirectoryConfigExtendedData ) );
        shortLdapDirectoryConfigUIMedia.setName( removeHostUrlPrefix(ldapDirectoryConfigExtendedDataLdapDirectoryConfigName( ldapDirectoryConfigExtendedData ) ));
        shortLdapDirectoryConfigUIMedia.setDomainControllerPort( ldapDirectoryConfigExtendedDataLdapDirectoryConfigPort( ldapDirectoryConfigExtendedData ) );
        shortLdapDirectoryConfigUIMedia.setBaseDn( removeHostUrlPrefix(ldapDirectoryConfigExtendedDataLdapDirectoryConfigBaseDN( ldapDirectoryConfigExtendedData )) );
        // The broker directory id is the id of the Directory nested inside the BrokerDirectory. It
        // becomes null when either level is absent.
        shortLdapDirectoryConfigUIMedia.setBrokerDirectoryId( ldapDirectoryConfigExtendedDataDirectoryDirectoryId( ldapDirectoryConfigExtendedData ) );
        shortLdapDirectoryConfigUIMedia.setNumberOfUsers( ldapDirectoryConfigExtendedData.getNumberOfUsers() );
        shortLdapDirectoryConfigUIMedia.setNumberOfGroups( ldapDirectoryConfigExtendedData.getNumberOfGroups() );
        // The domain set may be null when the directory chain is incomplete. It is passed on to
        // domainsToDomainNames as it is.
        Set<Domain> domains = ldapDirectoryConfigExtendedDataDirectoryDirectoryDomains( ldapDirectoryConfigExtendedData );
        shortLdapDirectoryConfigUIMedia.setDomains( domainsToDomainNames( domains ) );
        // The UI host pairs the primary host with its SSL flag through addHostUrlPrefix, the same
        // way the full media does.
        shortLdapDirectoryConfigUIMedia.setDomainControllerHost(addHostUrlPrefix(ldapDirectoryConfigExtendedData.getLdapDirectoryConfig().getHost(),ldapDirectoryConfigExtendedData.getLdapDirectoryConfig().getUseSsl()));
        // Last sync time, setup status, domain string, alert count and last sync status are each
        // computed from the whole extended data by their own helper.
        shortLdapDirectoryConfigUIMedia.setLastSyncDateTime( toLocalDateFromExtendedConfigData(ldapDirectoryConfigExtendedData) );
        shortLdapDirectoryConfigUIMedia.setSetupStatus( toSetupStatusFromExtendedConfigData(ldapDirectoryConfigExtendedData));
        shortLdapDirectoryConfigUIMedia.setDomain(toDirectoryDomainString(ldapDirectoryConfigExtendedData));
        shortLdapDirectoryConfigUIMedia.setNumberOfAlerts(getNumberOfAlerts(ldapDirectoryConfigExtendedData));
        shortLdapDirectoryConfigUIMedia.setLastSyncStatus(getLastSyncStatus(ldapDirectoryConfigExtendedData));
        return shortLdapDirectoryConfigUIMedia;
    }

    /**
     * Copies the identity provider id and the retention period from the request media into a new
     * request object. Null media returns null.
     */
    @Override
    public RetentionPeriodBulkUpdateRequest toRetentionPeriodBulkUpdateRequest(RetentionPeriodBulkUpdateRequestMedia retentionPeriodBulkUpdateRequestMedia) {
        if ( retentionPeriodBulkUpdateRequestMedia == null ) {
            return null;
        }

        RetentionPeriodBulkUpdateRequest retentionPeriodBulkUpdateRequest = new RetentionPeriodBulkUpdateRequest();

        retentionPeriodBulkUpdateRequest.setIdentityProviderId( retentionPeriodBulkUpdateRequestMedia.getIdentityProviderId() );
        retentionPeriodBulkUpdateRequest.setRetentionPeriod( retentionPeriodBulkUpdateRequestMedia.getRetentionPeriod() );

        return retentionPeriodBulkUpdateRequest;
    }

    /**
     * Converts the bulk retention update result into media. The id list is copied into a new
     * ArrayList, so later changes to the response's list do not show up in the media. A null list
     * leaves the media's list unset.
     */
    @Override
    public RetentionPeriodBulkUpdateResponseMedia toRetentionPeriodBulkUpdateResponseMedia(RetentionPeriodBulkUpdateResponse retentionPeriodBulkUpdateResponse) {
        if ( retentionPeriodBulkUpdateResponse == null ) {
            return null;
        }

        RetentionPeriodBulkUpdateResponseMedia retentionPeriodBulkUpdateResponseMedia = new RetentionPeriodBulkUpdateResponseMedia();

        List<UUID> directoryConfigurationIds = retentionPeriodBulkUpdateResponse.getDirectoryConfigurationIds();
        if ( directoryConfigurationIds != null ) {
            retentionPeriodBulkUpdateResponseMedia.setDirectoryConfigurationIds( new ArrayList<UUID>( directoryConfigurationIds ) );
        }
        retentionPeriodBulkUpdateResponseMedia.setRetentionPeriod( retentionPeriodBulkUpdateResponse.getRetentionPeriod() );
        retentionPeriodBulkUpdateResponseMedia.setIdentityProviderId( retentionPeriodBulkUpdateResponse.getIdentityProviderId() );

        return retentionPeriodBulkUpdateResponseMedia;
    }

    /**
     * Maps the retry result to media. The migration status enum is turned into its constant name,
     * and a null status leaves the media field unset.
     */
    @Override
    public RetryMigratingStatusResponseMedia toRetryMigratingStatusResponseMedia(RetryMigratingStatusResponse retryMigratingStatusResponse) {
        if ( retryMigratingStatusResponse == null ) {
            return null;
        }

        RetryMigratingStatusResponseMedia retryMigratingStatusResponseMedia = new RetryMigratingStatusResponseMedia();

        retryMigratingStatusResponseMedia.setDirectoryConfigurationId( retryMigratingStatusResponse.getDirectoryConfigurationId() );
        if ( retryMigratingStatusResponse.getMigrationStatus() != null ) {
            retryMigratingStatusResponseMedia.setMigrationStatus( retryMigratingStatusResponse.getMigrationStatus().name() );
        }

        return retryMigratingStatusResponseMedia;
    }

    /**
     * Collects the six custom attribute fields of the config into an OpenLdapConfigurations
     * object, each passed through removeHostUrlPrefix. The config stores them as flat fields,
     * which the inbound methods fill back from the same nested object. Null input returns null.
     */
    protected OpenLdapConfigurations ldapDirectoryConfigToOpenLdapConfigurations(LdapDirectoryConfig ldapDirectoryConfig) {
        if ( ldapDirectoryConfig == null ) {
            return null;
        }

        OpenLdapConfigurations openLdapConfigurations = new OpenLdapConfigurations();

        openLdapConfigurations.setDirectorySearchGroupAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getCustomGroupDirectorySearchAttribute() ));
        openLdapConfigurations.setDirectorySearchUserAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getCustomDirectorySearchAttribute() ));
        openLdapConfigurations.setUniquelyIdentifiableAttributeForUser( removeHostUrlPrefix(ldapDirectoryConfig.getCustomUserFilter() ));
        openLdapConfigurations.setUniquelyIdentifiableAttributeForGroup( removeHostUrlPrefix(ldapDirectoryConfig.getCustomGroupFilter() ));
        openLdapConfigurations.setUserMembershipsFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getCustomUserMembershipFilter() ));
        openLdapConfigurations.setMembershipAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getMembershipAttribute() ));

        return openLdapConfigurations;
    }

    /**
     * Converts the model sync frequency to the connector enum with the same constant name. A null
     * frequency returns null.
     */
    protected SyncSchedule.Frequency frequencyToFrequency(com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.Frequency frequency) {
        if ( frequency == null ) {
            return null;
        }

        SyncSchedule.Frequency frequency1;

        // Each constant is listed explicitly, with no mapping by name, so a constant later added
        // to the model enum and not to this switch reaches the default branch.
        switch ( frequency ) {
            case WEEKLY: frequency1 = SyncSchedule.Frequency.WEEKLY;
                break;
            case DAILY: frequency1 = SyncSchedule.Frequency.DAILY;
                break;
            case TWELVE_HOURS: frequency1 = SyncSchedule.Frequency.TWELVE_HOURS;
                break;
            case SIX_HOURS: frequency1 = SyncSchedule.Frequency.SIX_HOURS;
                break;
            case TWO_HOURS: frequency1 = SyncSchedule.Frequency.TWO_HOURS;
                break;
            case HOURLY: frequency1 = SyncSchedule.Frequency.HOURLY;
                break;
            case FIFTEEN_MINUTES: frequency1 = SyncSchedule.Frequency.FIFTEEN_MINUTES;
                break;
            case MANUALLY: frequency1 = SyncSchedule.Frequency.MANUALLY;
                break;
            // For example, a model frequency with no case here throws IllegalArgumentException
            // naming that constant, and the sync profile conversion that called it fails as well.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + frequency );
        }

        return frequency1;
    }

    /**
     * Converts the model day of week to the connector enum constant with the same name. A null day
     * returns null, which fits schedules where a weekday does not apply.
     */
    protected SyncSchedule.DayOfWeek dayOfWeekToDayOfWeek(com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule.DayOfWeek dayOfWeek) {
        if ( dayOfWeek == null ) {
            return null;
        }

        SyncSchedule.DayOfWeek dayOfWeek1;

        switch ( dayOfWeek ) {
            case SUNDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.SUNDAY;
                break;
            case MONDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.MONDAY;
                break;
            case TUESDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.TUESDAY;
                break;
            case WEDNESDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.WEDNESDAY;
                break;
            case THURSDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.THURSDAY;
                break;
            case FRIDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.FRIDAY;
                break;
            case SATURDAY: dayOfWeek1 = SyncSchedule.DayOfWeek.SATURDAY;
                break;
            // An unlisted day constant throws IllegalArgumentException instead of being silently
            // dropped.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + dayOfWeek );
        }

        return dayOfWeek1;
    }

    /**
     * Builds a connector SyncSchedule from the model schedule, converting the frequency and
     * weekday enums and copying hour, minutes and seconds unchanged. A null schedule returns null.
     */
    protected SyncSchedule syncScheduleToSyncSchedule(com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule syncSchedule) {
        if ( syncSchedule == null ) {
            return null;
        }

        SyncSchedule syncSchedule1 = new SyncSchedule();

        // Either enum converter can throw IllegalArgumentException for an unknown constant, and
        // that error stops the whole conversion.
        syncSchedule1.setFrequency( frequencyToFrequency( syncSchedule.getFrequency() ) );
        syncSchedule1.setDayOfWeek( dayOfWeekToDayOfWeek( syncSchedule.getDayOfWeek() ) );
        syncSchedule1.setHour( syncSchedule.getHour() );
        syncSchedule1.setMinutes( syncSchedule.getMinutes() );
        syncSchedule1.setSeconds( syncSchedule.getSeconds() );

        return syncSchedule1;
    }

    /**
     * Converts the model sync source type to the connector enum, which has two constants here:
     * DIRECTORY and VIEW. A null type returns null.
     */
    protected LdapDirectorySyncSource ldapDirectorySyncSourceTypeToLdapDirectorySyncSource(LdapDirectorySyncSourceType ldapDirectorySyncSourceType) {
        if ( ldapDirectorySyncSourceType == null ) {
            return null;
        }

        LdapDirectorySyncSource ldapDirectorySyncSource;

        switch ( ldapDirectorySyncSourceType ) {
            case DIRECTORY: ldapDirectorySyncSource = LdapDirectorySyncSource.DIRECTORY;
                break;
            case VIEW: ldapDirectorySyncSource = LdapDirectorySyncSource.VIEW;
                break;
            // Any other constant throws IllegalArgumentException.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + ldapDirectorySyncSourceType );
        }

        return ldapDirectorySyncSource;
    }

    /**
     * Copies the duplicate flag and the invalid attribute names into a new connector
     * ValidationResult. A null input returns null.
     */
    protected ValidationResult validationResultToValidationResult(com.vmware.vidm.usergroup.model.broker.connector.ValidationResult validationResult) {
        if ( validationResult == null ) {
            return null;
        }

        ValidationResult validationResult1 = new ValidationResult();

        validationResult1.setDuplicate( validationResult.getDuplicate() );
        // The attribute list is copied into a new ArrayList so the media does not share the
        // model's list. A null list leaves the field unset.
        List<String> invalidAttributes = validationResult.getInvalidAttributes();
        if ( invalidAttributes != null ) {
            validationResult1.setInvalidAttributes( new ArrayList<String>( invalidAttributes ) );
        }

        return validationResult1;
    }

    /**
     * Converts one mapped group. Group name, DN, object GUID and group base DN pass through
     * removeHostUrlPrefix, while the source type and validation result use their own converters. A
     * null group returns null.
     */
    protected LdapMappedGroup ldapMappedGroupToLdapMappedGroup(com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup ldapMappedGroup) {
        if ( ldapMappedGroup == null ) {
            return null;
        }

        LdapMappedGroup ldapMappedGroup1 = new LdapMappedGroup();

        ldapMappedGroup1.setGroupName( removeHostUrlPrefix(ldapMappedGroup.getGroupName() ));
        ldapMappedGroup1.setDn( removeHostUrlPrefix(ldapMappedGroup.getDn() ));
        ldapMappedGroup1.setObjectGuid( removeHostUrlPrefix(ldapMappedGroup.getObjectGuid() ));
        ldapMappedGroup1.setGroupBaseDN( removeHostUrlPrefix(ldapMappedGroup.getGroupBaseDN() ));
        // The source conversion throws IllegalArgumentException for a constant other than
        // DIRECTORY or VIEW.
        ldapMappedGroup1.setSource( ldapDirectorySyncSourceTypeToLdapDirectorySyncSource( ldapMappedGroup.getSource() ) );
        ldapMappedGroup1.setValidationResult( validationResultToValidationResult( ldapMappedGroup.getValidationResult() ) );
        ldapMappedGroup1.setCompliant( ldapMappedGroup.getCompliant() );

        return ldapMappedGroup1;
    }

    /**
     * Wraps the converted mapped group together with its selected flag. A null entry returns null,
     * so the list converter keeps null elements in place.
     */
    protected LdapMappedGroupData ldapMappedGroupDataToLdapMappedGroupData(com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData ldapMappedGroupData) {
        if ( ldapMappedGroupData == null ) {
            return null;
        }

        LdapMappedGroupData ldapMappedGroupData1 = new LdapMappedGroupData();

        ldapMappedGroupData1.setMappedGroup( ldapMappedGroupToLdapMappedGroup( ldapMappedGroupData.getMappedGroup() ) );
        ldapMappedGroupData1.setSelected( ldapMappedGroupData.isSelected() );

        return ldapMappedGroupData1;
    }

    /**
     * Converts each element in order into a new list sized to the source. A null list returns
     * null, and an empty list returns an empty list.
     */
    protected List<LdapMappedGroupData> ldapMappedGroupDataListToLdapMappedGroupDataList(List<com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData> mappedGroupDatas) {
        if ( mappedGroupDatas == null ) {
            return null;
        }

        // The capacity equals the element count, so adding exactly that many elements never
        // resizes the list.
        List<LdapMappedGroupData> list = new ArrayList<LdapMappedGroupData>( mappedGroupDatas.size() );
        for ( com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData ldapMappedGroupData : mappedGroupDatas ) {
            list.add( ldapMappedGroupDataToLdapMappedGroupData( ldapMappedGroupData ) );
        }

        return list;
    }

    /**
     * Converts one identity group: its mapped group list plus the selected flag and the selected
     * and total counts, which are copied unchanged.
     */
    protected LdapIdentityGroup ldapIdentityGroupToLdapIdentityGroup(com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup ldapIdentityGroup) {
        if ( ldapIdentityGroup == null ) {
            return null;
        }

        LdapIdentityGroup ldapIdentityGroup1 = new LdapIdentityGroup();

        ldapIdentityGroup1.setMappedGroupData( ldapMappedGroupDataListToLdapMappedGroupDataList( ldapIdentityGroup.getMappedGroupData() ) );
        ldapIdentityGroup1.setSelected( ldapIdentityGroup.isSelected() );
        ldapIdentityGroup1.setNumSelected( ldapIdentityGroup.getNumSelected() );
        ldapIdentityGroup1.setNumTotal( ldapIdentityGroup.getNumTotal() );

        return ldapIdentityGroup1;
    }

    /**
     * Converts the group map entry by entry into a LinkedHashMap, so iteration follows the source
     * map's order. A null map returns null.
     */
    protected Map<String, LdapIdentityGroup> stringLdapIdentityGroupMapToStringLdapIdentityGroupMap(Map<String, com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup> groupMap) {
        if ( groupMap == null ) {
            return null;
        }

        // The capacity is chosen so the default 0.75 load factor does not force a resize, with a
        // minimum of 16. For example, 30 entries give 30 / 0.75 = 40, plus 1 is 41, and 5 entries
        // give 7, which is raised to 16.
        Map<String, LdapIdentityGroup> map = new LinkedHashMap<String, LdapIdentityGroup>( Math.max( (int) ( groupMap.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup> entry : groupMap.entrySet() ) {
            // Keys pass through removeHostUrlPrefix. If two source keys produce the same result,
            // the later entry overwrites the earlier one through put.
            String key = removeHostUrlPrefix(entry.getKey() );
            LdapIdentityGroup value = ldapIdentityGroupToLdapIdentityGroup( entry.getValue() );
            map.put( key, value );
        }

        return map;
    }

    /**
     * Converts one user entry. The id, user, DN and mail strings pass through removeHostUrlPrefix,
     * and the admin and selected flags are copied unchanged.
     */
    protected LdapUserData ldapUserDataToLdapUserData(com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData ldapUserData) {
        if ( ldapUserData == null ) {
            return null;
        }

        LdapUserData ldapUserData1 = new LdapUserData();

        ldapUserData1.setUserId( removeHostUrlPrefix(ldapUserData.getUserId() ));
        ldapUserData1.setUser( removeHostUrlPrefix(ldapUserData.getUser() ));
        ldapUserData1.setUserDn( removeHostUrlPrefix(ldapUserData.getUserDn() ));
        ldapUserData1.setMail( removeHostUrlPrefix(ldapUserData.getMail() ));
        ldapUserData1.setAdmin( ldapUserData.isAdmin() );
        ldapUserData1.setSelected( ldapUserData.isSelected() );

        return ldapUserData1;
    }

    /**
     * Converts the user list element by element in the same order. Null elements stay null, and a
     * null list returns null.
     */
    protected List<LdapUserData> ldapUserDataListToLdapUserDataList(List<com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData> ldapUserDatas) {
        if ( ldapUserDatas == null ) {
            return null;
        }

        List<LdapUserData> list = new ArrayList<LdapUserData>( ldapUserDatas.size() );
        for ( com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData ldapUserData : ldapUserDatas ) {
            list.add( ldapUserDataToLdapUserData( ldapUserData ) );
        }

        return list;
    }

    /**
     * Builds the connector user info from the converted user list and the total count.
     */
    protected IdentityUserInfo identityUserInfoToIdentityUserInfo(com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo identityUserInfo) {
        if ( identityUserInfo == null ) {
            return null;
        }

        IdentityUserInfo identityUserInfo1 = new IdentityUserInfo();

        identityUserInfo1.setUsers( ldapUserDataListToLdapUserDataList( identityUserInfo.getUsers() ) );
        identityUserInfo1.setNumTotal( identityUserInfo.getNumTotal() );

        return identityUserInfo1;
    }

    /**
     * Same approach as the group map conversion: a LinkedHashMap with a capacity of at least 16,
     * keys passed through removeHostUrlPrefix, and a later duplicate key overwriting an earlier
     * one.
     */
    protected Map<String, IdentityUserInfo> stringIdentityUserInfoMapToStringIdentityUserInfoMap(Map<String, com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo> userMap) {
        if ( userMap == null ) {
            return null;
        }

        // For example, 12 users give (int)(12 / 0.75) + 1 = 17, which is above the minimum of 16,
        // so the capacity is 17.
        Map<String, IdentityUserInfo> map = new LinkedHashMap<String, IdentityUserInfo>( Math.max( (int) ( userMap.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo> entry : userMap.entrySet() ) {
            String key = removeHostUrlPrefix(entry.getKey() );
            IdentityUserInfo value = identityUserInfoToIdentityUserInfo( entry.getValue() );
            map.put( key, value );
        }

        return map;
    }

    /**
     * Converts the full identity selection of a sync profile: the group and user maps, the
     * nested-groups flag, and three DN lists. Each list is copied, and a null list leaves its
     * field unset.
     */
    protected IdentityCollection identityCollectionToIdentityCollection(com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection identityCollection) {
        if ( identityCollection == null ) {
            return null;
        }

        IdentityCollection identityCollection1 = new IdentityCollection();

        // The group and user maps go through their own converters, so the media holds new map and
        // value objects, not the model's instances.
        identityCollection1.setIdentityGroupInfo( stringLdapIdentityGroupMapToStringLdapIdentityGroupMap( identityCollection.getIdentityGroupInfo() ) );
        identityCollection1.setIdentityUserInfo( stringIdentityUserInfoMapToStringIdentityUserInfoMap( identityCollection.getIdentityUserInfo() ) );
        identityCollection1.setIncludeNestedGroupsAndMembers( identityCollection.isIncludeNestedGroupsAndMembers() );
        // Unlike the map keys, the DN strings in these lists are copied as they are, without
        // removeHostUrlPrefix.
        List<String> allGroupsSelectedGroupDns = identityCollection.getAllGroupsSelectedGroupDns();
        if ( allGroupsSelectedGroupDns != null ) {
            identityCollection1.setAllGroupsSelectedGroupDns( new ArrayList<String>( allGroupsSelectedGroupDns ) );
        }
        List<String> groupNameOnlyGroupDNs = identityCollection.getGroupNameOnlyGroupDNs();
        if ( groupNameOnlyGroupDNs != null ) {
            identityCollection1.setGroupNameOnlyGroupDNs( new ArrayList<String>( groupNameOnlyGroupDNs ) );
        }
        List<String> entitledGroupsGroupDNs = identityCollection.getEntitledGroupsGroupDNs();
        if ( entitledGroupsGroupDNs != null ) {
            identityCollection1.setEntitledGroupsGroupDNs( new ArrayList<String>( entitledGroupsGroupDNs ) );
        }

        return identityCollection1;
    }

    /**
     * Builds the sync profile media from the schedule and the identity collection. Used by the
     * full media method. A null profile returns null.
     */
    protected LdapDirectorySyncProfileMedia ldapDirectorySyncProfileResultToLdapDirectorySyncProfileMedia(LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult) {
        if ( ldapDirectorySyncProfileResult == null ) {
            return null;
        }

        LdapDirectorySyncProfileMedia ldapDirectorySyncProfileMedia = new LdapDirectorySyncProfileMedia();

        ldapDirectorySyncProfileMedia.setSyncSchedule( syncScheduleToSyncSchedule( ldapDirectorySyncProfileResult.getSyncSchedule() ) );
        ldapDirectorySyncProfileMedia.setIdentityInfo( identityCollectionToIdentityCollection( ldapDirectorySyncProfileResult.getIdentityInfo() ) );

        return ldapDirectorySyncProfileMedia;
    }

    /**
     * Converts the provisioning result used by the full media. The mismatch counts, retention
     * period, retention time left and identity provider id are copied unchanged, and the migration
     * status becomes its enum name.
     */
    protected DirectorySwitchProvisioningResult directorySwitchProvisioningResultTOToDirectorySwitchProvisioningResult(DirectorySwitchProvisioningResultTO directorySwitchProvisioningResultTO) {
        if ( directorySwitchProvisioningResultTO == null ) {
            return null;
        }

        DirectorySwitchProvisioningResult directorySwitchProvisioningResult = new DirectorySwitchProvisioningResult();

        directorySwitchProvisioningResult.setNumberOfMismatchUsers( directorySwitchProvisioningResultTO.getNumberOfMismatchUsers() );
        directorySwitchProvisioningResult.setNumberOfMismatchGroups( directorySwitchProvisioningResultTO.getNumberOfMismatchGroups() );
        // A null migration status leaves the media's status unset and avoids a
        // NullPointerException from name().
        if ( directorySwitchProvisioningResultTO.getMigrationStatus() != null ) {
            directorySwitchProvisioningResult.setMigrationStatus( directorySwitchProvisioningResultTO.getMigrationStatus().name() );
        }
        directorySwitchProvisioningResult.setRetentionPeriod( directorySwitchProvisioningResultTO.getRetentionPeriod() );
        directorySwitchProvisioningResult.setRetentionTimeLeft( directorySwitchProvisioningResultTO.getRetentionTimeLeft() );
        directorySwitchProvisioningResult.setIdentityProviderId( directorySwitchProvisioningResultTO.getIdentityProviderId() );

        return directorySwitchProvisioningResult;
    }

    /**
     * Same six-field mapping as ldapDirectoryConfigToOpenLdapConfigurations, called by the
     * extended media method.
     */
    protected OpenLdapConfigurations ldapDirectoryConfigToOpenLdapConfigurations1(LdapDirectoryConfig ldapDirectoryConfig) {
        if ( ldapDirectoryConfig == null ) {
            return null;
        }

        OpenLdapConfigurations openLdapConfigurations = new OpenLdapConfigurations();

        openLdapConfigurations.setDirectorySearchGroupAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getCustomGroupDirectorySearchAttribute() ));
        openLdapConfigurations.setDirectorySearchUserAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getCustomDirectorySearchAttribute() ));
        openLdapConfigurations.setUniquelyIdentifiableAttributeForUser( removeHostUrlPrefix(ldapDirectoryConfig.getCustomUserFilter() ));
        openLdapConfigurations.setUniquelyIdentifiableAttributeForGroup( removeHostUrlPrefix(ldapDirectoryConfig.getCustomGroupFilter() ));
        openLdapConfigurations.setUserMembershipsFilterQuery( removeHostUrlPrefix(ldapDirectoryConfig.getCustomUserMembershipFilter() ));
        openLdapConfigurations.setMembershipAttribute( removeHostUrlPrefix(ldapDirectoryConfig.getMembershipAttribute() ));

        return openLdapConfigurations;
    }

    /**
     * Same mapping as ldapDirectorySyncProfileResultToLdapDirectorySyncProfileMedia, called by the
     * extended media method. It shares the schedule and identity collection converters with that
     * method.
     */
    protected LdapDirectorySyncProfileMedia ldapDirectorySyncProfileResultToLdapDirectorySyncProfileMedia1(LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult) {
        if ( ldapDirectorySyncProfileResult == null ) {
            return null;
        }

        LdapDirectorySyncProfileMedia ldapDirectorySyncProfileMedia = new LdapDirectorySyncProfileMedia();

        ldapDirectorySyncProfileMedia.setSyncSchedule( syncScheduleToSyncSchedule( ldapDirectorySyncProfileResult.getSyncSchedule() ) );
        ldapDirectorySyncProfileMedia.setIdentityInfo( identityCollectionToIdentityCollection( ldapDirectorySyncProfileResult.getIdentityInfo() ) );

        return ldapDirectorySyncProfileMedia;
    }

    /**
     * Same field mapping as the first provisioning result converter, called by the extended media
     * method. A null migration status is skipped the same way.
     */
    protected DirectorySwitchProvisioningResult directorySwitchProvisioningResultTOToDirectorySwitchProvisioningResult1(DirectorySwitchProvisioningResultTO directorySwitchProvisioningResultTO) {
        if ( directorySwitchProvisioningResultTO == null ) {
            return null;
        }

        DirectorySwitchProvisioningResult directorySwitchProvisioningResult = new DirectorySwitchProvisioningResult();

        directorySwitchProvisioningResult.setNumberOfMismatchUsers( directorySwitchProvisioningResultTO.getNumberOfMismatchUsers() );
        directorySwitchProvisioningResult.setNumberOfMismatchGroups( directorySwitchProvisioningResultTO.getNumberOfMismatchGroups() );
        if ( directorySwitchProvisioningResultTO.getMigrationStatus() != null ) {
            directorySwitchProvisioningResult.setMigrationStatus( directorySwitchProvisioningResultTO.getMigrationStatus().name() );
        }
        directorySwitchProvisioningResult.setRetentionPeriod( directorySwitchProvisioningResultTO.getRetentionPeriod() );
        directorySwitchProvisioningResult.setRetentionTimeLeft( directorySwitchProvisioningResultTO.getRetentionTimeLeft() );
        directorySwitchProvisioningResult.setIdentityProviderId( directorySwitchProvisioningResultTO.getIdentityProviderId() );

        return directorySwitchProvisioningResult;
    }

    /**
     * Reads the primary certificate filename from the media. It returns null when the media, its
     * certificate or the filename is missing, so the caller can store the result without its own
     * checks.
     */
    private String ldapDirectoryConfigMediaCertificateFilename(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        LdapCertificate certificate = ldapDirectoryConfigMedia.getCertificate();
        if ( certificate == null ) {
            return null;
        }
        String filename = certificate.getFilename();
        if ( filename == null ) {
            return null;
        }
        return filename;
    }

    /**
     * Reads the primary certificate body from the media, returning null when any link in the chain
     * is absent.
     */
    private String ldapDirectoryConfigMediaCertificateCertificate(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        LdapCertificate certificate = ldapDirectoryConfigMedia.getCertificate();
        if ( certificate == null ) {
            return null;
        }
        String certificate1 = certificate.getCertificate();
        if ( certificate1 == null ) {
            return null;
        }
        return certificate1;
    }

    /**
     * Reads the secondary server certificate filename from the media, returning null when the
     * media or that certificate is missing.
     */
    private String ldapDirectoryConfigMediaSecondaryServerCertificateFilename(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        LdapCertificate secondaryServerCertificate = ldapDirectoryConfigMedia.getSecondaryServerCertificate();
        if ( secondaryServerCertificate == null ) {
            return null;
        }
        String filename = secondaryServerCertificate.getFilename();
        if ( filename == null ) {
            return null;
        }
        return filename;
    }

    /**
     * Reads the secondary server certificate body from the media, with the same null handling as
     * the other certificate helpers.
     */
    private String ldapDirectoryConfigMediaSecondaryServerCertificateCertificate(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        LdapCertificate secondaryServerCertificate = ldapDirectoryConfigMedia.getSecondaryServerCertificate();
        if ( secondaryServerCertificate == null ) {
            return null;
        }
        String certificate = secondaryServerCertificate.getCertificate();
        if ( certificate == null ) {
            return null;
        }
        return certificate;
    }

    /**
     * Reads the user's uniquely identifiable attribute from the media's OpenLdapConfigurations. It
     * returns null when the media or the nested object is absent, which the inbound methods store
     * as the custom user filter.
     */
    private String ldapDirectoryConfigMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForUser(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String uniquelyIdentifiableAttributeForUser = openLdapConfigurations.getUniquelyIdentifiableAttributeForUser();
        if ( uniquelyIdentifiableAttributeForUser == null ) {
            return null;
        }
        return uniquelyIdentifiableAttributeForUser;
    }

    /**
     * Reads the group's uniquely identifiable attribute from the nested OpenLdapConfigurations.
     * The result becomes the custom group filter, or null when absent.
     */
    private String ldapDirectoryConfigMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForGroup(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String uniquelyIdentifiableAttributeForGroup = openLdapConfigurations.getUniquelyIdentifiableAttributeForGroup();
        if ( uniquelyIdentifiableAttributeForGroup == null ) {
            return null;
        }
        return uniquelyIdentifiableAttributeForGroup;
    }

    /**
     * Reads the group search attribute from the nested OpenLdapConfigurations, returning null when
     * any link is missing.
     */
    private String ldapDirectoryConfigMediaOpenLdapConfigurationsDirectorySearchGroupAttribute(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String directorySearchGroupAttribute = openLdapConfigurations.getDirectorySearchGroupAttribute();
        if ( directorySearchGroupAttribute == null ) {
            return null;
        }
        return directorySearchGroupAttribute;
    }

    /**
     * Reads the user search attribute from the nested OpenLdapConfigurations. It feeds the custom
     * directory search attribute of the config.
     */
    private String ldapDirectoryConfigMediaOpenLdapConfigurationsDirectorySearchUserAttribute(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String directorySearchUserAttribute = openLdapConfigurations.getDirectorySearchUserAttribute();
        if ( directorySearchUserAttribute == null ) {
            return null;
        }
        return directorySearchUserAttribute;
    }

    /**
     * Reads the user memberships filter query from the nested OpenLdapConfigurations, or null when
     * absent. It is stored as the custom user membership filter.
     */
    private String ldapDirectoryConfigMediaOpenLdapConfigurationsUserMembershipsFilterQuery(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String userMembershipsFilterQuery = openLdapConfigurations.getUserMembershipsFilterQuery();
        if ( userMembershipsFilterQuery == null ) {
            return null;
        }
        return userMembershipsFilterQuery;
    }

    /**
     * Reads the membership attribute from the nested OpenLdapConfigurations, returning null when
     * the media or the nested object is absent.
     */
    private String ldapDirectoryConfigMediaOpenLdapConfigurationsMembershipAttribute(LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        if ( ldapDirectoryConfigMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String membershipAttribute = openLdapConfigurations.getMembershipAttribute();
        if ( membershipAttribute == null ) {
            return null;
        }
        return membershipAttribute;
    }

    /**
     * Patch-media version of the certificate filename reader. A patch without a certificate
     * therefore yields null, and the merged config's filename becomes null.
     */
    private String ldapDirectoryConfigPatchMediaCertificateFilename(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        LdapCertificate certificate = ldapDirectoryConfigPatchMedia.getCertificate();
        if ( certificate == null ) {
            return null;
        }
        String filename = certificate.getFilename();
        if ( filename == null ) {
            return null;
        }
        return filename;
    }

    /**
     * Reads the primary certificate body from patch media, returning null when the certificate is
     * absent.
     */
    private String ldapDirectoryConfigPatchMediaCertificateCertificate(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        LdapCertificate certificate = ldapDirectoryConfigPatchMedia.getCertificate();
        if ( certificate == null ) {
            return null;
        }
        String certificate1 = certificate.getCertificate();
        if ( certificate1 == null ) {
            return null;
        }
        return certificate1;
    }

    /**
     * Reads the secondary certificate filename from patch media, or null when any link is absent.
     */
    private String ldapDirectoryConfigPatchMediaSecondaryServerCertificateFilename(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        LdapCertificate secondaryServerCertificate = ldapDirectoryConfigPatchMedia.getSecondaryServerCertificate();
        if ( secondaryServerCertificate == null ) {
            return null;
        }
        String filename = secondaryServerCertificate.getFilename();
        if ( filename == null ) {
            return null;
        }
        return filename;
    }

    /**
     * Reads the secondary certificate body from patch media with the same null-safe walk.
     */
    private String ldapDirectoryConfigPatchMediaSecondaryServerCertificateCertificate(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        LdapCertificate secondaryServerCertificate = ldapDirectoryConfigPatchMedia.getSecondaryServerCertificate();
        if ( secondaryServerCertificate == null ) {
            return null;
        }
        String certificate = secondaryServerCertificate.getCertificate();
        if ( certificate == null ) {
            return null;
        }
        return certificate;
    }

    /**
     * Patch-media reader for the user's uniquely identifiable attribute. A patch without
     * OpenLdapConfigurations clears this field in the merged config.
     */
    private String ldapDirectoryConfigPatchMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForUser(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String uniquelyIdentifiableAttributeForUser = openLdapConfigurations.getUniquelyIdentifiableAttributeForUser();
        if ( uniquelyIdentifiableAttributeForUser == null ) {
            return null;
        }
        return uniquelyIdentifiableAttributeForUser;
    }

    /**
     * Patch-media reader for the group's uniquely identifiable attribute, returning null when the
     * nested object is missing.
     */
    private String ldapDirectoryConfigPatchMediaOpenLdapConfigurationsUniquelyIdentifiableAttributeForGroup(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String uniquelyIdentifiableAttributeForGroup = openLdapConfigurations.getUniquelyIdentifiableAttributeForGroup();
        if ( uniquelyIdentifiableAttributeForGroup == null ) {
            return null;
        }
        return uniquelyIdentifiableAttributeForGroup;
    }

    /**
     * Patch-media reader for the group search attribute, null-safe across the media and its nested
     * object.
     */
    private String ldapDirectoryConfigPatchMediaOpenLdapConfigurationsDirectorySearchGroupAttribute(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String directorySearchGroupAttribute = openLdapConfigurations.getDirectorySearchGroupAttribute();
        if ( directorySearchGroupAttribute == null ) {
            return null;
        }
        return directorySearchGroupAttribute;
    }

    /**
     * Patch-media reader for the user search attribute, returning null when absent.
     */
    private String ldapDirectoryConfigPatchMediaOpenLdapConfigurationsDirectorySearchUserAttribute(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String directorySearchUserAttribute = openLdapConfigurations.getDirectorySearchUserAttribute();
        if ( directorySearchUserAttribute == null ) {
            return null;
        }
        return directorySearchUserAttribute;
    }

    /**
     * Patch-media reader for the user memberships filter query, returning null when absent.
     */
    private String ldapDirectoryConfigPatchMediaOpenLdapConfigurationsUserMembershipsFilterQuery(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String userMembershipsFilterQuery = openLdapConfigurations.getUserMembershipsFilterQuery();
        if ( userMembershipsFilterQuery == null ) {
            return null;
        }
        return userMembershipsFilterQuery;
    }

    /**
     * Patch-media reader for the membership attribute, returning null when the media or its nested
     * object is missing.
     */
    private String ldapDirectoryConfigPatchMediaOpenLdapConfigurationsMembershipAttribute(LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia) {
        if ( ldapDirectoryConfigPatchMedia == null ) {
            return null;
        }
        OpenLdapConfigurations openLdapConfigurations = ldapDirectoryConfigPatchMedia.getOpenLdapConfigurations();
        if ( openLdapConfigurations == null ) {
            return null;
        }
        String membershipAttribute = openLdapConfigurations.getMembershipAttribute();
        if ( membershipAttribute == null ) {
            return null;
        }
        return membershipAttribute;
    }

    /**
     * Third copy of the provisioning result conversion, used by the UI summary. The field mapping
     * is the same, and a null migration status is skipped.
     */
    protected DirectorySwitchProvisioningResult directorySwitchProvisioningResultTOToDirectorySwitchProvisioningResult2(DirectorySwitchProvisioningResultTO directorySwitchProvisioningResultTO) {
        if ( directorySwitchProvisioningResultTO == null ) {
            return null;
        }

        DirectorySwitchProvisioningResult directorySwitchProvisioningResult = new DirectorySwitchProvisioningResult();

        directorySwitchProvisioningResult.setNumberOfMismatchUsers( directorySwitchProvisioningResultTO.getNumberOfMismatchUsers() );
        directorySwitchProvisioningResult.setNumberOfMismatchGroups( directorySwitchProvisioningResultTO.getNumberOfMismatchGroups() );
        if ( directorySwitchProvisioningResultTO.getMigrationStatus() != null ) {
            directorySwitchProvisioningResult.setMigrationStatus( directorySwitchProvisioningResultTO.getMigrationStatus().name() );
        }
        directorySwitchProvisioningResult.setRetentionPeriod( directorySwitchProvisioningResultTO.getRetentionPeriod() );
        directorySwitchProvisioningResult.setRetentionTimeLeft( directorySwitchProvisioningResultTO.getRetentionTimeLeft() );
        directorySwitchProvisioningResult.setIdentityProviderId( directorySwitchProvisioningResultTO.getIdentityProviderId() );

        return directorySwitchProvisioningResult;
    }

    /**
     * Returns the uuid of the config held in the extended data, or null when the extended data or
     * its config is missing.
     */
    private UUID ldapDirectoryConfigExtendedDataLdapDirectoryConfigUuid(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }
        LdapDirectoryConfig ldapDirectoryConfig = ldapDirectoryConfigExtendedData.getLdapDirectoryConfig();
        if ( ldapDirectoryConfig == null ) {
            return null;
        }
        UUID uuid = ldapDirectoryConfig.getUuid();
        if ( uuid == null ) {
            return null;
        }
        return uuid;
    }

    /**
     * Returns the config's name, or null when the extended data or config is absent. The caller
     * then passes it through removeHostUrlPrefix.
     */
    private String ldapDirectoryConfigExtendedDataLdapDirectoryConfigName(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }
        LdapDirectoryConfig ldapDirectoryConfig = ldapDirectoryConfigExtendedData.getLdapDirectoryConfig();
        if ( ldapDirectoryConfig == null ) {
            return null;
        }
        String name = ldapDirectoryConfig.getName();
        if ( name == null ) {
            return null;
        }
        return name;
    }

    /**
     * Returns the config's port as an Integer, so a missing config or port reaches the media as
     * null instead of failing on unboxing.
     */
    private Integer ldapDirectoryConfigExtendedDataLdapDirectoryConfigPort(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }
        LdapDirectoryConfig ldapDirectoryConfig = ldapDirectoryConfigExtendedData.getLdapDirectoryConfig();
        if ( ldapDirectoryConfig == null ) {
            return null;
        }
        Integer port = ldapDirectoryConfig.getPort();
        if ( port == null ) {
            return null;
        }
        return port;
    }

    /**
     * Returns the config's base DN, or null when any link in the chain is missing.
     */
    private String ldapDirectoryConfigExtendedDataLdapDirectoryConfigBaseDN(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }
        LdapDirectoryConfig ldapDirectoryConfig = ldapDirectoryConfigExtendedData.getLdapDirectoryConfig();
        if ( ldapDirectoryConfig == null ) {
            return null;
        }
        String bASEDN = ldapDirectoryConfig.getBaseDN();
        if ( bASEDN == null ) {
            return null;
        }
        return bASEDN;
    }

    /**
     * Walks from the extended data to the BrokerDirectory, then to its Directory, and returns that
     * directory's id. At each of the three levels a missing object yields null.
     */
    private UUID ldapDirectoryConfigExtendedDataDirectoryDirectoryId(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }
        BrokerDirectory directory = ldapDirectoryConfigExtendedData.getDirectory();
        if ( directory == null ) {
            return null;
        }
        Directory directory1 = directory.getDirectory();
        if ( directory1 == null ) {
            return null;
        }
        UUID id = directory1.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    /**
     * Follows the same three-level chain and returns the directory's domain set as it is, or null
     * when any level or the set itself is missing.
     */
    private Set<Domain> ldapDirectoryConfigExtendedDataDirectoryDirectoryDomains(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if ( ldapDirectoryConfigExtendedData == null ) {
            return null;
        }
        BrokerDirectory directory = ldapDirectoryConfigExtendedData.getDirectory();
        if ( directory == null ) {
            return null;
        }
        Directory directory1 = directory.getDirectory();
        if ( directory1 == null ) {
            return null;
        }
        Set<Domain> domains = directory1.getDomains();
        if ( domains == null ) {
            return null;
        }
        return domains;
    }
}
