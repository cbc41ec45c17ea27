/*
 * Converts LDAP directory configurations between the stored model and the REST media, in both
 * directions, and also builds directories-configuration TOs, UI list summaries and the
 * retention-period and migration-retry media. On the way out, the stored bare host gets a scheme
 * prefix chosen by its SSL flag, the bind password is blanked, and a communication mode string is
 * derived from the SSL and START_TLS flags. On the way in, the SSL flags are derived from the
 * media's communication mode or host prefix before the prefix is stripped, and START_TLS is set
 * from the mode string. The default methods are the helpers that the generated java(...)
 * expressions call. The extended-data helpers read the optional sync execution and sync profile to
 * fill the UI summary.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.usergroup.broker.BrokerDirectoriesConfiguration;
import com.vmware.vidm.usergroup.broker.connector.CommunicationMode;
import com.vmware.vidm.usergroup.broker.connector.LdapCertificate;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedList;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigList;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySetupStatus;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.ShortLdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.ShortLdapDirectoryConfigUIMedia;
import com.vmware.vidm.usergroup.model.broker.connector.DirectorySwitchProvisioningResultTO;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigExtendedData;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectoriesConfigurationTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetryMigratingStatusResponse;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigCommunicationModeException;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.springframework.util.CollectionUtils;

/**
 * Unmapped targets are ignored, so a target property left out of a mapping list stays at its
 * default without a build warning. The imports let the java(...) expressions name
 * CommunicationMode unqualified. The generated implementation is wrapped by
 * LdapDirectoryConfigDecorator.
 */
@Mapper(uses = EntityFactory.class, unmappedTargetPolicy = ReportingPolicy.IGNORE, imports = {CommunicationMode.class, DirectoryConfigurationSecureMode.class})
@DecoratedWith(LdapDirectoryConfigDecorator.class)
public interface LdapDirectoryConfigMapper {

    // Added to a bare host on output when the SSL flag is false. On input, removeHostUrlPrefix
    // strips this prefix, and a host carrying it does not by itself mark the connection as secure.
    String LDAP_PROTOCOL_PREFIX = "ldap://";
    // The secure scheme prefix is used in both directions. On output it is added when useSsl is
    // true. On input, isHostUrlSecured reads a host starting with it as SSL when the communication
    // mode is not SSL, and removeHostUrlPrefix then strips it.
    String LDAP_PROTOCOL_SECURE_PREFIX = "ldaps://";

    @Mappings({
            // The source is the UUID parameter itself, not a property of the stored config. The
            // stored config's brokerDirectoryInternalId is not used for this target.
            @Mapping(target = "brokerDirectoryId", source = "brokerDirectoryUuid"),
            @Mapping(target = "domainControllerHost", expression = "java(addHostUrlPrefix(ldapDirectoryConfig.getHost(), ldapDirectoryConfig.getUseSsl()))"),
            @Mapping(target = "domainControllerPort", source = "ldapDirectoryConfig.port"),
            @Mapping(target = "domainControllerSecondaryHost", expression = "java(addHostUrlPrefix(ldapDirectoryConfig.getSecondaryHost(), ldapDirectoryConfig.getUseSecondarySsl()))"),
            @Mapping(target = "domainControllerSecondaryPort", source = "ldapDirectoryConfig.secondaryPort"),
            @Mapping(target = "baseDn", source = "ldapDirectoryConfig.baseDN"),
            @Mapping(target = "bindDn", source = "ldapDirectoryConfig.bindDN"),
            @Mapping(target = "bindDnPassword", expression = "java(null)"),
            @Mapping(target = "certificate", expression = "java(toLdapCertificate(ldapDirectoryConfig.getSslCertificateFileName(), ldapDirectoryConfig.getSslCertificate()))"),
            @Mapping(target = "secondaryServerCertificate", expression = "java(toLdapCertificate(ldapDirectoryConfig.getSecondarySslCertificateFileName(), ldapDirectoryConfig.getSecondarySslCertificate()))"),
            @Mapping(target = "openLdapConfigurations.directorySearchGroupAttribute", source = "ldapDirectoryConfig.customGroupDirectorySearchAttribute"),
            @Mapping(target = "openLdapConfigurations.directorySearchUserAttribute", source = "ldapDirectoryConfig.customDirectorySearchAttribute"),
            @Mapping(target = "openLdapConfigurations.uniquelyIdentifiableAttributeForUser", source = "ldapDirectoryConfig.customUserFilter"),
            @Mapping(target = "openLdapConfigurations.uniquelyIdentifiableAttributeForGroup", source = "ldapDirectoryConfig.customGroupFilter"),
            @Mapping(target = "openLdapConfigurations.userMembershipsFilterQuery", source = "ldapDirectoryConfig.customUserMembershipFilter"),
            @Mapping(target = "openLdapConfigurations.membershipAttribute", source = "ldapDirectoryConfig.membershipAttribute"),
            @Mapping(target = "usersFilterQuery", source = "ldapDirectoryConfig.userObjectQuery"),
            @Mapping(target = "groupsFilterQuery", source = "ldapDirectoryConfig.groupObjectQuery"),
            @Mapping(target = "id", source = "ldapDirectoryConfig.uuid"),
            @Mapping(target = "communicationMode", expression = "java(toCommunicationMode(ldapDirectoryConfig))"),
            @Mapping(target = "bindUserFilterQuery", source = "ldapDirectoryConfig.bindUserObjectQuery"),
            @Mapping(target = "useForAuthentication", source = "ldapDirectoryConfig.useForAuthentication"),
            @Mapping(target = "syncProfileConfig.syncSchedule", source = "syncProfileConfig.syncSchedule"),
            @Mapping(target = "syncProfileConfig.identityInfo", source = "syncProfileConfig.identityInfo"),
            @Mapping(target = "provisioningResult.numberOfMismatchUsers", source = "provisioningResult.numberOfMismatchUsers"),
            @Mapping(target = "provisioningResult.numberOfMismatchGroups", source = "provisioningResult.numberOfMismatchGroups"),
            @Mapping(target = "provisioningResult.migrationStatus", source = "provisioningResult.migrationStatus"),
            @Mapping(target = "provisioningResult.retentionPeriod", source = "provisioningResult.retentionPeriod"),
            @Mapping(target = "provisioningResult.retentionTimeLeft", source = "provisioningResult.retentionTimeLeft"),
            @Mapping(target = "provisioningResult.identityProviderId", source = "provisioningResult.identityProviderId"),
            @Mapping(target = "isDomainChanged", expression = "java(ldapDirectoryConfig.fetchDomainChanged())"),

    })
    LdapDirectoryConfigMedia toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult(LdapDirectoryConfig ldapDirectoryConfig,
                                                                                               UUID brokerDirectoryUuid,
                                                                                               LdapDirectorySyncProfileResult syncProfileConfig,
                                                                                               DirectorySwitchProvisioningResultTO provisioningResult);

    // Passes null as the provisioning result, so none of the provisioningResult fields are taken
    // from a source.
    default LdapDirectoryConfigMedia toLdapDirectoryConfigMediaWithScimDirectory(LdapDirectoryConfig ldapDirectoryConfig,
                                                                                 UUID brokerDirectoryUuid,
                                                                                 LdapDirectorySyncProfileResult syncProfileConfig) {
        return toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult(ldapDirectoryConfig,
                brokerDirectoryUuid, syncProfileConfig, null);
    }

    // Reuses every mapping of the method above. Edits to that list change this extended media as
    // well.
    @InheritConfiguration(name = "toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult")
    LdapDirectoryConfigExtendedMedia toLdapDirectoryConfigExtendedMedia(LdapDirectoryConfig ldapDirectoryConfig,
                                                                        UUID brokerDirectoryUuid,
                                                                        LdapDirectorySyncProfileResult syncProfileConfig,
                                                                        DirectorySwitchProvisioningResultTO provisioningResult);

    // The domain names are added after the mapping. A null or empty domain set yields an empty set
    // rather than null.
    default LdapDirectoryConfigExtendedMedia toLdapDirectoryConfigExtendedMedia(LdapDirectoryConfig ldapDirectoryConfig,
                                                                                UUID brokerDirectoryUuid,
                                                                                LdapDirectorySyncProfileResult syncProfileConfig,
                                                                                DirectorySwitchProvisioningResultTO provisioningResult,
                                                                                Set<Domain> domains) {
        // The four-argument overload is a generated mapping. withDomains is then called on its
        // result, and that call's return value is what this method returns.
        return toLdapDirectoryConfigExtendedMedia(ldapDirectoryConfig, brokerDirectoryUuid, syncProfileConfig, provisioningResult)
                .withDomains(domainsToDomainNames(domains));
    }

    // Maps an incoming media to a new stored config. The scheme prefix on the host carries the SSL
    // flag, so useSsl must be computed from the media host as received, prefix included. dependsOn
    // makes the generated code set useSsl before host, and the stored host has the prefix
    // stripped. The media id becomes uuid, while the numeric id is left unset.
    @Mappings({
            // tenantId and brokerDirectoryId come from the method parameters, not from the media.
            // Because brokerDirectoryId is an int, brokerDirectoryInternalId is always set, even
            // to 0. The certificate targets read nested paths, so an absent certificate or
            // secondaryServerCertificate on the media leaves both file name and body unset.
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "brokerDirectoryInternalId", source = "brokerDirectoryId"),
            @Mapping(target = "uuid", source = "ldapDirectoryConfigMedia.id"),
            @Mapping(target = "useSsl", expression = "java(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerHost()," +
                    "ldapDirectoryConfigMedia.getCommunicationMode()))"),
            @Mapping(target = "useSecondarySsl", expression = "java(isHostUrlSecured" +
                    "(ldapDirectoryConfigMedia.getType()," +
                    "ldapDirectoryConfigMedia.getDomainControllerSecondaryHost(),ldapDirectoryConfigMedia.getCommunicationMode()))"),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "useStartTls", expression = "java(CommunicationMode.START_TLS.name().equals(ldapDirectoryConfigMedia" +
                    ".getCommunicationMode()))"),
            @Mapping(target = "host", expression = "java(removeHostUrlPrefix(ldapDirectoryConfigMedia" +
                    ".getDomainControllerHost()))", dependsOn = "useSsl"),
            @Mapping(target = "port", source = "ldapDirectoryConfigMedia.domainControllerPort"),
            @Mapping(target = "secondaryHost", expression = "java(removeHostUrlPrefix(ldapDirectoryConfigMedia" +
                    ".getDomainControllerSecondaryHost()))", dependsOn = "useSecondarySsl"),
            @Mapping(target = "secondaryPort", source = "ldapDirectoryConfigMedia.domainControllerSecondaryPort"),
            @Mapping(target = "baseDN", source = "ldapDirectoryConfigMedia.baseDn"),
            @Mapping(target = "bindDN", source = "ldapDirectoryConfigMedia.bindDn"),
            @Mapping(target = "bindDNPassword", source = "ldapDirectoryConfigMedia.bindDnPassword"),
            @Mapping(target = "sslCertificateFileName", source = "ldapDirectoryConfigMedia.certificate.filename"),
            @Mapping(target = "sslCertificate", source = "ldapDirectoryConfigMedia.certificate.certificate"),
            @Mapping(target = "secondarySslCertificateFileName", source = "ldapDirectoryConfigMedia.secondaryServerCertificate.filename"),
            @Mapping(target = "secondarySslCertificate", source = "ldapDirectoryConfigMedia.secondaryServerCertificate.certificate"),
            @Mapping(target = "userObjectQuery", source = "ldapDirectoryConfigMedia.usersFilterQuery"),
            @Mapping(target = "groupObjectQuery", source = "ldapDirectoryConfigMedia.groupsFilterQuery"),
            @Mapping(target = "customUserFilter", source = "ldapDirectoryConfigMedia.openLdapConfigurations.uniquelyIdentifiableAttributeForUser"),
            @Mapping(target = "customGroupFilter", source = "ldapDirectoryConfigMedia.openLdapConfigurations.uniquelyIdentifiableAttributeForGroup"),
            @Mapping(target = "customGroupDirectorySearchAttribute", source = "ldapDirectoryConfigMedia.openLdapConfigurations.directorySearchGroupAttribute"),
            @Mapping(target = "customDirectorySearchAttribute", source = "ldapDirectoryConfigMedia.openLdapConfigurations.directorySearchUserAttribute"),
            @Mapping(target = "customUserMembershipFilter", source = "ldapDirectoryConfigMedia.openLdapConfigurations.userMembershipsFilterQuery"),
            @Mapping(target = "membershipAttribute", source = "ldapDirectoryConfigMedia.openLdapConfigurations.membershipAttribute"),
            @Mapping(target = "bindUserObjectQuery", source = "ldapDirectoryConfigMedia.bindUserFilterQuery")
    })
    LdapDirectoryConfig toLdapDirectoryConfigWithScimDirectory(String tenantId, LdapDirectoryConfigMedia ldapDirectoryConfigMedia, int brokerDirectoryId);

    // Builds the patched config from the patch media plus the stored config. Identity fields
    // (brokerDirectoryInternalId, uuid, id) always come from the stored config. The password is
    // the only field that falls back: a null or empty patch password keeps the stored one. Every
    // other listed target is taken from the patch as given.
    @Mappings({
            // SSL, START_TLS and the stripped hosts are derived from the patch alone, never from
            // the stored flags. A patch that sends a host without a prefix and no SSL mode
            // therefore turns SSL off, even if it was on before. Password trace: patch null or ""
            // with stored s1 gives s1, and patch p2 gives p2. Type, name and useForAuthentication
            // are also copied from the patch, so null patch values reach the result.
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "brokerDirectoryInternalId", source = "ldapDirectoryConfig.brokerDirectoryInternalId"),
            @Mapping(target = "uuid", source = "ldapDirectoryConfig.uuid"),
            @Mapping(target = "bindDNPassword", expression = "java(ldapDirectoryConfigPatchMedia.getBindDnPassword() != null && " +
                    "!ldapDirectoryConfigPatchMedia.getBindDnPassword().isEmpty() ? " +
                    "ldapDirectoryConfigPatchMedia.getBindDnPassword() : ldapDirectoryConfig.getBindDNPassword())"),
            @Mapping(target = "id", source = "ldapDirectoryConfig.id"),
            @Mapping(target = "useSsl", expression = "java(isHostUrlSecured(ldapDirectoryConfigPatchMedia.getType()," +
                    "ldapDirectoryConfigPatchMedia.getDomainControllerHost(),ldapDirectoryConfigPatchMedia.getCommunicationMode()))"),
            @Mapping(target = "useSecondarySsl", expression = "java(isHostUrlSecured(ldapDirectoryConfigPatchMedia" +
                    ".getType(),ldapDirectoryConfigPatchMedia" +
                    ".getDomainControllerSecondaryHost(),ldapDirectoryConfigPatchMedia.getCommunicationMode()))"),
            @Mapping(target = "useStartTls", expression = "java(CommunicationMode.START_TLS.name().equals(ldapDirectoryConfigPatchMedia" +
                    ".getCommunicationMode()))"),
            @Mapping(target = "host", expression = "java(removeHostUrlPrefix(ldapDirectoryConfigPatchMedia" +
                    ".getDomainControllerHost()))", dependsOn = "useSsl"),
            @Mapping(target = "secondaryHost", expression = "java(removeHostUrlPrefix(ldapDirectoryConfigPatchMedia" +
                    ".getDomainControllerSecondaryHost()))", dependsOn = "useSecondarySsl"),
            @Mapping(target = "port", source = "ldapDirectoryConfigPatchMedia.domainControllerPort"),
            @Mapping(target = "secondaryPort", source = "ldapDirectoryConfigPatchMedia.domainControllerSecondaryPort"),
            @Mapping(target = "baseDN", source = "ldapDirectoryConfigPatchMedia.baseDn"),
            @Mapping(target = "bindDN", source = "ldapDirectoryConfigPatchMedia.bindDn"),
            @Mapping(target = "sslCertificateFileName", source = "ldapDirectoryConfigPatchMedia.certificate.filename"),
            @Mapping(target = "sslCertificate", source = "ldapDirectoryConfigPatchMedia.certificate.certificate"),
            @Mapping(target = "secondarySslCertificateFileName", source = "ldapDirectoryConfigPatchMedia.secondaryServerCertificate.filename"),
            @Mapping(target = "secondarySslCertificate", source = "ldapDirectoryConfigPatchMedia.secondaryServerCertificate.certificate"),
            @Mapping(target = "userObjectQuery", source = "ldapDirectoryConfigPatchMedia.usersFilterQuery"),
            @Mapping(target = "groupObjectQuery", source = "ldapDirectoryConfigPatchMedia.groupsFilterQuery"),
            @Mapping(target = "customUserFilter", source = "ldapDirectoryConfigPatchMedia.openLdapConfigurations.uniquelyIdentifiableAttributeForUser"),
            @Mapping(target = "customGroupFilter", source = "ldapDirectoryConfigPatchMedia.openLdapConfigurations.uniquelyIdentifiableAttributeForGroup"),
            @Mapping(target = "customGroupDirectorySearchAttribute", source = "ldapDirectoryConfigPatchMedia.openLdapConfigurations.directorySearchGroupAttribute"),
            @Mapping(target = "customDirectorySearchAttribute", source = "ldapDirectoryConfigPatchMedia.openLdapConfigurations.directorySearchUserAttribute"),
            @Mapping(target = "customUserMembershipFilter", source = "ldapDirectoryConfigPatchMedia.openLdapConfigurations.userMembershipsFilterQuery"),
            @Mapping(target = "membershipAttribute", source = "ldapDirectoryConfigPatchMedia.openLdapConfigurations.membershipAttribute"),
            @Mapping(target = "bindUserObjectQuery", source = "ldapDirectoryConfigPatchMedia.bindUserFilterQuery"),
            @Mapping(target = "directorySearchAttribute", source = "ldapDirectoryConfigPatchMedia.directorySearchAttribute"),
            @Mapping(target = "objectUuidAttribute", source = "ldapDirectoryConfigPatchMedia.objectUuidAttribute"),
            @Mapping(target = "type", source = "ldapDirectoryConfigPatchMedia.type"),
            @Mapping(target = "name", source = "ldapDirectoryConfigPatchMedia.name"),
            @Mapping(target = "useForAuthentication", source = "ldapDirectoryConfigPatchMedia.useForAuthentication")
    })
    LdapDirectoryConfig toLdapDirectoryConfig(String tenantId, LdapDirectoryConfigPatchMedia ldapDirectoryConfigPatchMedia, LdapDirectoryConfig ldapDirectoryConfig);

    // Same rules as the media mapping with a broker directory id, but brokerDirectoryInternalId is
    // not set here. This is used when converting a directories configuration. Through
    // isHostUrlSecured it can throw for a DNS lookup config without a communication mode.
    @Mappings({
            // Called for each entry by toDirectoriesConfigurationTO. The media id becomes uuid,
            // and the numeric id stays unset. With no broker directory parameter, the internal
            // broker directory id is left at its default. tenantId comes from the parameter, so
            // each entry of one request gets the same tenant.
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "uuid", source = "ldapDirectoryConfigMedia.id"),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "useSsl", expression = "java(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerHost(),ldapDirectoryConfigMedia.getCommunicationMode()))"),
            @Mapping(target = "useSecondarySsl", expression = "java(isHostUrlSecured(ldapDirectoryConfigMedia.getType(),ldapDirectoryConfigMedia.getDomainControllerSecondaryHost(),ldapDirectoryConfigMedia.getCommunicationMode()))"),
            @Mapping(target = "useStartTls", expression = "java(CommunicationMode.START_TLS.name().equals(ldapDirectoryConfigMedia.getCommunicationMode()))"),
            @Mapping(target = "host", expression = "java(removeHostUrlPrefix(ldapDirectoryConfigMedia.getDomainControllerHost()))", dependsOn = "useSsl"),
            @Mapping(target = "port", source = "ldapDirectoryConfigMedia.domainControllerPort"),
            @Mapping(target = "secondaryHost", expression = "java(removeHostUrlPrefix(ldapDirectoryConfigMedia.getDomainControllerSecondaryHost()))", dependsOn = "useSecondarySsl"),
            @Mapping(target = "secondaryPort", source = "ldapDirectoryConfigMedia.domainControllerSecondaryPort"),
            @Mapping(target = "baseDN", source = "ldapDirectoryConfigMedia.baseDn"),
            @Mapping(target = "bindDN", source = "ldapDirectoryConfigMedia.bindDn"),
            @Mapping(target = "bindDNPassword", source = "ldapDirectoryConfigMedia.bindDnPassword"),
            @Mapping(target = "sslCertificateFileName", source = "ldapDirectoryConfigMedia.certificate.filename"),
            @Mapping(target = "sslCertificate", source = "ldapDirectoryConfigMedia.certificate.certificate"),
            @Mapping(target = "secondarySslCertificateFileName", source = "ldapDirectoryConfigMedia.secondaryServerCertificate.filename"),
            @Mapping(target = "secondarySslCertificate", source = "ldapDirectoryConfigMedia.secondaryServerCertificate.certificate"),
            @Mapping(target = "userObjectQuery", source = "ldapDirectoryConfigMedia.usersFilterQuery"),
            @Mapping(target = "groupObjectQuery", source = "ldapDirectoryConfigMedia.groupsFilterQuery"),
            @Mapping(target = "customUserFilter", source = "ldapDirectoryConfigMedia.openLdapConfigurations.uniquelyIdentifiableAttributeForUser"),
            @Mapping(target = "customGroupFilter", source = "ldapDirectoryConfigMedia.openLdapConfigurations.uniquelyIdentifiableAttributeForGroup"),
            @Mapping(target = "customGroupDirectorySearchAttribute", source = "ldapDirectoryConfigMedia.openLdapConfigurations.directorySearchGroupAttribute"),
            @Mapping(target = "customDirectorySearchAttribute", source = "ldapDirectoryConfigMedia.openLdapConfigurations.directorySearchUserAttribute"),
            @Mapping(target = "customUserMembershipFilter", source = "ldapDirectoryConfigMedia.openLdapConfigurations.userMembershipsFilterQuery"),
            @Mapping(target = "membershipAttribute", source = "ldapDirectoryConfigMedia.openLdapConfigurations.membershipAttribute"),
            @Mapping(target = "bindUserObjectQuery", source = "ldapDirectoryConfigMedia.bindUserFilterQuery"),
            @Mapping(target = "useForAuthentication", source = "ldapDirectoryConfigMedia.useForAuthentication")
    })
    LdapDirectoryConfig toLdapDirectoryConfig(String tenantId, LdapDirectoryConfigMedia ldapDirectoryConfigMedia);

    // SSL takes precedence over START_TLS when both flags are set. A null flag counts as false, so
    // a config with neither flag set reports UNSECURE.
    default String toCommunicationMode(LdapDirectoryConfig ldapDirectoryConfig) {
        // Boolean.TRUE.equals is used so that a null flag counts as false and is never unboxed.
        // Trace: useSsl true and useStartTls true gives SSL, useSsl null and useStartTls true
        // gives START_TLS, and both null gives UNSECURE.
        if (Boolean.TRUE.equals(ldapDirectoryConfig.getUseSsl())) {
            return CommunicationMode.SSL.name();
        } else if (Boolean.TRUE.equals(ldapDirectoryConfig.getUseStartTls())) {
            // Reached only when useSsl is not TRUE, so START_TLS is reported only for a config
            // whose SSL flag is false or null.
            return CommunicationMode.START_TLS.name();
        } else {
            return CommunicationMode.UNSECURE.name();
        }
    }

    // A null input list gives an empty list. Every entry is mapped with the same tenant id.
    default List<BrokerDirectoriesConfigurationTO> toDirectoriesConfigurationTOList(List<BrokerDirectoriesConfiguration> directoriesConfigurationList, String tenantId) {
        // The stream keeps the input order, so the TO at each position matches the configuration
        // at that position. If isHostUrlSecured throws for any entry, the whole call fails and no
        // partial list is returned.
        return Optional.ofNullable(directoriesConfigurationList)
                .map(directoriesConfigurations ->
                        directoriesConfigurations.stream()
                                .map(directoriesConfiguration -> toDirectoriesConfigurationTO(directoriesConfiguration, tenantId))
                                .collect(Collectors.toList())
                )
                .orElse(Collections.emptyList());
    }

    // A missing directory gives a directory TO with null id and null target domain instead of
    // failing. The LDAP part still goes through the inbound mapping rules.
    default BrokerDirectoriesConfigurationTO toDirectoriesConfigurationTO(BrokerDirectoriesConfiguration directoriesConfiguration, String tenantId) {
        // directoriesConfiguration itself is dereferenced here without a check, so a null entry in
        // the input list fails at this point. Only the inner directory is allowed to be null.
        BrokerDirectoriesConfiguration.BrokerDirectory directory = directoriesConfiguration.getDirectory();
        // Both values fall back to null together when the directory is missing, so the TO always
        // carries a non-null nested BrokerDirectory object.
        UUID brokerDirectoryId = directory != null ? directory.getBrokerDirectoryId() : null;
        String targetDomain = directory != null ? directory.getTargetDomain() : null;

        // The LDAP part uses the two-argument inbound mapping, which derives SSL and START_TLS and
        // strips the host prefixes. The resulting config gets a tenant id but no internal broker
        // directory id.
        return new BrokerDirectoriesConfigurationTO()
                .withDirectory(new BrokerDirectoriesConfigurationTO.BrokerDirectory()
                        .withBrokerDirectoryId(brokerDirectoryId)
                        .withTargetDomain(targetDomain))
                .withLdapDirectoryConfig(toLdapDirectoryConfig(tenantId, directoriesConfiguration.getLdapDirectoryConfig()));
    }

    // The host is copied as stored, without a scheme prefix, unlike the full and UI media.
    @Mappings({
            // Only these four targets need explicit paths because their names differ from the
            // source. MapStruct still maps same-named properties on its own, and the ignore policy
            // only silences warnings for those left unmatched. The uuid becomes id here.
            @Mapping(target = "domainControllerHost", source = "config.host"),
            @Mapping(target = "domainControllerPort", source = "config.port"),
            @Mapping(target = "id", source = "config.uuid"),
            @Mapping(target = "baseDn", source = "config.baseDN")
    })
    ShortLdapDirectoryConfigMedia toShortLdapDirectoryConfigMedia(LdapDirectoryConfig config);

    // Stream.toList returns an unmodifiable list, so the items cannot be added to afterwards.
    default LdapDirectoryConfigList toLdapDirectoryConfigList(List<LdapDirectoryConfig> ldapDirectoryConfigList) {
        // Unlike toDirectoriesConfigurationTOList, a null list is not handled here, and calling
        // stream on it throws NullPointerException. Each config is summarized with the short
        // mapping, so the hosts carry no scheme prefix.
        List<ShortLdapDirectoryConfigMedia> summarizedLdapDirConfigs = ldapDirectoryConfigList.stream().map(this::toShortLdapDirectoryConfigMedia).toList();
        // The cast narrows the value returned by withItems back to LdapDirectoryConfigList. It
        // succeeds only if withItems returns the list it was called on or another instance of that
        // type.
        return (LdapDirectoryConfigList) new LdapDirectoryConfigList()
                .withItems(summarizedLdapDirConfigs);
    }

    default boolean isHostUrlSecured(final String configType, final String hostUrl, final String communicationMode) {
        // This check runs before the SSL test, so a DNS lookup config fails even if its host
        // carries the secure prefix. Any other type with no mode falls through to the host test.
        if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.name().equals(configType) && Strings.isEmpty(communicationMode)) {
            throw new LdapDirectoryConfigCommunicationModeException();
        } else if (CommunicationMode.SSL.name().equals(communicationMode)) {
            return true;
        } else if (hostUrl != null && !hostUrl.isBlank()){
            return hostUrl.startsWith(LDAP_PROTOCOL_SECURE_PREFIX);
        } else {
            return false;
        }
    }

    default String addHostUrlPrefix(String hostUrl, boolean useSsl) {
        // Null and blank hosts are returned unchanged, so an unset secondary host stays null and
        // gets no bare scheme string.
        if (hostUrl == null || hostUrl.isBlank()) {
            return hostUrl;
        }
        return useSsl ? LDAP_PROTOCOL_SECURE_PREFIX + hostUrl : LDAP_PROTOCOL_PREFIX + hostUrl;
    }

    default String removeHostUrlPrefix(String hostUrl) {
        // Null and blank values pass through as they are, so an absent secondary host stays absent
        // in the stored config.
        if (hostUrl == null || hostUrl.isBlank()) {
            return hostUrl;
        }
        hostUrl = hostUrl.replace(LDAP_PROTOCOL_SECURE_PREFIX, "");
        return hostUrl.replace(LDAP_PROTOCOL_PREFIX, "");
    }

    // Returns null only when both parts are null. If just one part is present, a certificate with
    // a null filename or a null body is still created.
    default LdapCertificate toLdapCertificate(String filename, String certificate) {
        return (filename == null && certificate == null) ? null : new LdapCertificate(filename, certificate);
    }

    // The collection is copied into an unmodifiable list in its iteration order.
    default LdapDirectoryConfigExtendedList toLdapDirectoryConfigExtendedList(final Collection<ShortLdapDirectoryConfigUIMedia> configs) {
        // A null collection throws NullPointerException at stream. The cast relies on withItems
        // returning an LdapDirectoryConfigList, as in toLdapDirectoryConfigList.
        return (LdapDirectoryConfigExtendedList) new LdapDirectoryConfigExtendedList().withItems(configs.stream().toList());
    }

    // Summary for the UI list. Unlike the short media, the host here gets its scheme prefix back.
    // Sync time, alert count and last status are null when no sync execution is present.
    @Mappings({

            // The id is the config's uuid, while brokerDirectoryId comes from the nested
            // directory's own id. The domainControllerHost expression dereferences
            // getLdapDirectoryConfig directly, so the extended data needs a non-null config. The
            // sync, alert, status, setup and domain targets all go through the default helpers
            // below.
            @Mapping(target = "id", source = "ldapDirectoryConfigExtendedData.ldapDirectoryConfig.uuid"),
            @Mapping(target = "name", source = "ldapDirectoryConfigExtendedData.ldapDirectoryConfig.name"),
            @Mapping(target = "domainControllerHost", expression = "java(addHostUrlPrefix(ldapDirectoryConfigExtendedData.getLdapDirectoryConfig().getHost(), " +
                    "ldapDirectoryConfigExtendedData.getLdapDirectoryConfig().getUseSsl()))"),
            @Mapping(target = "domainControllerPort", source = "ldapDirectoryConfigExtendedData.ldapDirectoryConfig.port"),
            @Mapping(target = "baseDn", source = "ldapDirectoryConfigExtendedData.ldapDirectoryConfig.baseDN"),
            @Mapping(target = "brokerDirectoryId", source = "ldapDirectoryConfigExtendedData.directory.directory.id"),
            @Mapping(target = "numberOfUsers", source = "ldapDirectoryConfigExtendedData.numberOfUsers"),
            @Mapping(target = "numberOfGroups", source = "ldapDirectoryConfigExtendedData.numberOfGroups"),
            @Mapping(target = "lastSyncDateTime",
                    expression = "java(toLocalDateFromExtendedConfigData(ldapDirectoryConfigExtendedData))"),
            @Mapping(target = "setupStatus",
                    expression = "java(toSetupStatusFromExtendedConfigData(ldapDirectoryConfigExtendedData))"),
            @Mapping(target = "domain", expression = "java(toDirectoryDomainString(ldapDirectoryConfigExtendedData))"),
            @Mapping(target = "domains", source = "ldapDirectoryConfigExtendedData.directory.directory.domains",
                    qualifiedByName = "domainsToDomainNames"),
            @Mapping(target = "numberOfAlerts", expression = "java(getNumberOfAlerts(ldapDirectoryConfigExtendedData))"),
            @Mapping(target = "lastSyncStatus", expression = "java(getLastSyncStatus(ldapDirectoryConfigExtendedData))"),
            @Mapping(target = "provisioningResult.numberOfMismatchUsers", source = "ldapDirectoryConfigExtendedData.provisioningResultTO.numberOfMismatchUsers"),
            @Mapping(target = "provisioningResult.numberOfMismatchGroups", source = "ldapDirectoryConfigExtendedData.provisioningResultTO.numberOfMismatchGroups"),
            @Mapping(target = "provisioningResult.migrationStatus", source = "ldapDirectoryConfigExtendedData.provisioningResultTO.migrationStatus"),
            @Mapping(target = "provisioningResult.retentionPeriod", source = "ldapDirectoryConfigExtendedData.provisioningResultTO.retentionPeriod"),
            @Mapping(target = "provisioningResult.retentionTimeLeft", source = "ldapDirectoryConfigExtendedData.provisioningResultTO.retentionTimeLeft"),
            @Mapping(target = "provisioningResult.identityProviderId", source = "ldapDirectoryConfigExtendedData.provisioningResultTO.identityProviderId")
    })
    ShortLdapDirectoryConfigUIMedia toShortLdapDirectoryConfigUIMedia(final LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData);

    // Only these two targets are listed. Any other request property that has a same-named source
    // property is still mapped by name, and the rest stay at their defaults without a warning.
    @Mappings({
            @Mapping(target = "identityProviderId", source = "identityProviderId"),
            @Mapping(target = "retentionPeriod", source = "retentionPeriod"),
    })
    RetentionPeriodBulkUpdateRequest toRetentionPeriodBulkUpdateRequest(final RetentionPeriodBulkUpdateRequestMedia retentionPeriodBulkUpdateRequestMedia);

    // Copies the affected configuration ids, the period and the identity provider from the service
    // response into the REST media.
    @Mappings({
            @Mapping(target = "directoryConfigurationIds", source = "directoryConfigurationIds"),
            @Mapping(target = "retentionPeriod", source = "retentionPeriod"),
            @Mapping(target = "identityProviderId", source = "identityProviderId")
    })
    RetentionPeriodBulkUpdateResponseMedia toRetentionPeriodBulkUpdateResponseMedia(final RetentionPeriodBulkUpdateResponse retentionPeriodBulkUpdateResponse);

    // Carries the retried configuration's id and its resulting migration status from the service
    // response into the REST media.
    @Mappings({
            @Mapping(target = "directoryConfigurationId", source = "directoryConfigurationId"),
            @Mapping(target = "migrationStatus", source = "migrationStatus"),
    })
    RetryMigratingStatusResponseMedia toRetryMigratingStatusResponseMedia(final RetryMigratingStatusResponse retryMigratingStatusResponse);

    // An empty sync execution gives null rather than an empty date.
    default LocalDateTime toLocalDateFromExtendedConfigData(final LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        // getLdapSyncExecutionWithCounts is expected to return an Optional, never null. A null
        // value would throw here instead of yielding a null date.
        if (ldapDirectoryConfigExtendedData.getLdapSyncExecutionWithCounts().isEmpty()) {
            return null;
        }
        // The end time is returned as stored, so an execution that has not finished can still give
        // null.
        return ldapDirectoryConfigExtendedData.getLdapSyncExecutionWithCounts().get().getSyncEndTime();
    }

    // With no sync execution the count is null, not zero.
    default Long getNumberOfAlerts(final LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        // Reads the Optional twice. The count is whatever the execution holds, boxed as Long, so
        // an execution with no alerts gives its own stored value rather than a substitute.
        return ldapDirectoryConfigExtendedData.getLdapSyncExecutionWithCounts().isPresent() ? ldapDirectoryConfigExtendedData.getLdapSyncExecutionWithCounts().get().getNumAlerts()
                : null;
    }

    // The status is rendered with toString. With no sync execution the result is null.
    default String getLastSyncStatus(final LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        // getStatus is called without a null check, so an execution with a null status throws
        // NullPointerException here rather than giving null.
        return ldapDirectoryConfigExtendedData.getLdapSyncExecutionWithCounts().isPresent() ? ldapDirectoryConfigExtendedData.getLdapSyncExecutionWithCounts().get().getStatus().toString()
                : null;
    }

    // COMPLETED requires a sync profile with at least one non-blank mapped groups or mapped users
    // value. A missing profile, or one with both blank, gives INITIAL.
    default LdapDirectorySetupStatus toSetupStatusFromExtendedConfigData(final LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        // StringUtils.isBlank treats null, empty and whitespace-only values as blank. Example:
        // mappedGroups set to two spaces and mappedUsers set to cn=x gives COMPLETED, while both
        // null gives INITIAL.
        if (!ldapDirectoryConfigExtendedData.getLdapDirectorySyncProfile().isEmpty() &&
                (!StringUtils.isBlank(ldapDirectoryConfigExtendedData.getLdapDirectorySyncProfile().get().getMappedGroups())
                        || !StringUtils.isBlank(ldapDirectoryConfigExtendedData.getLdapDirectorySyncProfile().get().getMappedUsers()))) {
            return LdapDirectorySetupStatus.COMPLETED;
        } else {
            return LdapDirectorySetupStatus.INITIAL;
        }
    }

    // The domain shown is chosen in this order. A null directory gives null. Otherwise a non-empty
    // default domain from the sync client configuration wins. An empty or null domain set gives
    // null. Otherwise it is the first domain of the same tenant that is not the built-in local
    // one. With several candidates, which one wins follows the set's iteration order.
    default String toDirectoryDomainString(final LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
        if (ldapDirectoryConfigExtendedData.getDirectory() == null) {
            return null;
        } else if (ldapDirectoryConfigExtendedData.getDirectory().getSyncClientConfiguration() != null
                && Strings.isNotEmpty(ldapDirectoryConfigExtendedData.getDirectory().getSyncClientConfiguration().getDefaultDomain())) {
            return ldapDirectoryConfigExtendedData.getDirectory().getSyncClientConfiguration().getDefaultDomain();
        } else if (CollectionUtils.isEmpty(ldapDirectoryConfigExtendedData.getDirectory().getDirectory().getDomains())) {
            return null;
        }

        // The tenant comparison calls equals on each domain's tenant id, so a domain with a null
        // tenant id throws NullPointerException. A null tenant id on the extended data matches no
        // domain, and the result is then null.
        final Optional<Domain> domainOptional = ldapDirectoryConfigExtendedData.getDirectory().getDirectory().getDomains().stream()
                .filter(domain -> domain.getTenantId().equals(ldapDirectoryConfigExtendedData.getTenantId()))
                // Skip the built-in local domain.
                .filter(domain -> !"vcfsso.local".equals(domain.getName()))
                .findFirst();

        // When every domain belongs to another tenant or is the skipped local domain, the result
        // is null rather than an empty string.
        return domainOptional.map(Domain::getName).orElse(null);
    }

    // The name lets qualifiedByName in the UI summary mapping select this method. A null or empty
    // set gives an empty set. Domains sharing a name collapse into one entry.
    @Named("domainsToDomainNames")
    default Set<String> domainsToDomainNames(Set<Domain> domains){
        // Spring's CollectionUtils.isEmpty covers both null and empty. Collections.emptySet is
        // immutable, so callers cannot add names to the result.
        if(CollectionUtils.isEmpty(domains)) {
            return Collections.emptySet();
        }
        // Collectors.toSet makes no promise about the set's type or order. Example: two domains
        // both named corp from different tenants give the single name corp.
        return domains.stream().map(this::getName).collect(Collectors.toSet());
    }

    // As a private interface method, this helper is not used by the generated code as a mapping
    // method.
    private String getName(Domain domain) {
        return domain.getName();
    }
}
