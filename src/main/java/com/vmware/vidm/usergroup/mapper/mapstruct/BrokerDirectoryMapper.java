/*
 * Converts broker directory data between the business model (BrokerDirectory, Directory,
 * provisioning switch requests and responses) and the REST media types. MapStruct generates the
 * annotated abstract methods, and the hand-written named helpers below convert domains,
 * pre-provisioned group lists, provisioning type strings and directory configuration entries.
 * Public entry points delegate to the protected generated mappings. The RoutingContext variant
 * then adds SCIM URIs built through the injected UriHelper. Null collections become empty
 * collections, except a null incoming pre-provisioned groups list, which stays null.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.BrokerDirectoryList;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningResponseMedia;
import com.vmware.vidm.usergroup.broker.PreProvisionedGroupsTO;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Unmapped target properties produce warnings during generation. That is why fields left
 * deliberately unset, such as selfUri and directoriesConfiguration, are listed with ignore = true.
 */
@Mapper(
        uses = EntityFactory.class,
        unmappedTargetPolicy = ReportingPolicy.WARN
)
public abstract class BrokerDirectoryMapper {

    /**
     * Filled by Spring injection. Only getUri reads it, so toBrokerDirectoryMedia(RoutingContext,
     * BrokerDirectory) needs it set before it runs.
     */
    @Autowired
    protected UriHelper uriHelper;

    /**
     * Maps the directory first, then builds the same SCIM path twice from the request. scim_url
     * keeps only the path component (/usergroup/scim/v2) and scim_url_full keeps the whole URI
     * string. The cast assumes withUriAdded returns the same media object.
     */
    public BrokerDirectoryMedia toBrokerDirectoryMedia(RoutingContext routingContext, BrokerDirectory brokerDirectory) {
        BrokerDirectoryMedia directoryMedia = toBrokerDirectoryMedia(brokerDirectory);

        return (BrokerDirectoryMedia) directoryMedia
                .withUriAdded("scim_url", getUri(routingContext, "/usergroup/scim/v2").getPath())
                .withUriAdded("scim_url_full", getUri(routingContext, "/usergroup/scim/v2").toString())
                ;
    }

    /**
     * Builds a BrokerDirectory from its media form. The tenant ID goes to both the directory and
     * its sync client configuration, and the media's default domain lands only in the sync client
     * configuration. Domain names and pre-provisioned groups pass through the named helpers.
     */
    @Mappings({
            @Mapping(target = "directory.domains",
                    source = "brokerDirectoryMedia.domains",
                    qualifiedByName = "domainNamesToDomains"),
            @Mapping(target = "directory.id",
                    source = "brokerDirectoryMedia.id"),
            @Mapping(target = "directory.name",
                    source = "brokerDirectoryMedia.name"),
            @Mapping(target = "directory.tenantId",
                    source = "tenantId"),
            @Mapping(target = "directory.source",
                    source = "brokerDirectoryMedia.source"),
            @Mapping(target = "directory.type",
                    source = "brokerDirectoryMedia.type"),
            @Mapping(target = "syncClientConfiguration.defaultDomain",
                    source = "brokerDirectoryMedia.defaultDomain"),
            @Mapping(target = "directory.preProvisionedGroupsEnabled",
                    source = "brokerDirectoryMedia.preProvisionedGroupsEnabled"),
            @Mapping(target = "directory.preProvisionedGroups",
                    source = "brokerDirectoryMedia.preProvisionedGroups",
                    qualifiedByName = "preProvisionedGroupsListFromPreProvisionedGroupsTOList"),
            @Mapping(target = "syncClientConfiguration.tenantId",
                    source = "tenantId")
    })
    public abstract BrokerDirectory fromBrokerDirectoryMedia(
            String tenantId,
            BrokerDirectoryMedia brokerDirectoryMedia);

    /**
     * Reverse of fromBrokerDirectoryMedia for a single BrokerDirectory. markedForDeletion is
     * exposed as deleteInProgress, and the default domain is read back from the sync client
     * configuration.
     */
    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "id",
                    source = "directory.id"),
            @Mapping(target = "name",
                    source = "directory.name"),
            @Mapping(target = "domains",
                    source = "directory.domains",
                    qualifiedByName = "domainsToDomainNames"),
            @Mapping(target = "source",
                    source = "directory.source"),
            @Mapping(target = "type",
                    source = "directory.type"),
            @Mapping(target = "deleteInProgress",
                    source = "directory.markedForDeletion"),
            @Mapping(target = "defaultDomain",
                    source = "syncClientConfiguration.defaultDomain"),
            @Mapping(target = "preProvisionedGroupsEnabled",
                    source = "directory.preProvisionedGroupsEnabled"),
            @Mapping(target = "preProvisionedGroups",
                    source = "directory.preProvisionedGroups",
                    qualifiedByName = "preProvisionedGroupsTOListFromPreProvisionedGroupsList")
    })
    protected abstract BrokerDirectoryMedia toBrokerDirectoryMedia(BrokerDirectory brokerDirectory);

    /**
     * Overload for a bare Directory, used when mapping lists. Every field is taken straight from
     * the directory, and directoryConfigUuid is exposed as ldapConfigUUid, which the
     * BrokerDirectory overload does not map.
     */
    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "name", source = "name"),
            @Mapping(target = "domains",
                    source = "domains",
                    qualifiedByName = "domainsToDomainNames"),
            @Mapping(target = "source", source = "source"),
            @Mapping(target = "type", source = "type"),
            @Mapping(target = "deleteInProgress", source = "markedForDeletion"),
            @Mapping(target = "ldapConfigUUid", source = "directoryConfigUuid"),
            @Mapping(target = "preProvisionedGroupsEnabled",
                    source = "preProvisionedGroupsEnabled"),
            @Mapping(target = "preProvisionedGroups",
                    source = "preProvisionedGroups",
                    qualifiedByName = "preProvisionedGroupsTOListFromPreProvisionedGroupsList")
    })
    protected abstract BrokerDirectoryMedia toBrokerDirectoryMedia(Directory directory);

    /**
     * Parses a provisioning switch request. The target type goes through
     * provisioningTypeStringToEnum, so an unknown name yields a null type instead of an exception.
     * directoriesConfiguration is never filled from the request.
     */
    @Mappings({
            @Mapping(target = "brokerDirectoryId", source = "requestMedia.brokerDirectoryId"),
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "targetProvisioningType", source = "requestMedia.targetProvisioningType",
                    qualifiedByName = "provisioningTypeStringToEnum"),
            @Mapping(target = "jitPreProvisioningGroups.preProvisionedGroupsEnabled",
                    source = "requestMedia.jitPreProvisioningGroups.preProvisionedGroupsEnabled"),
            @Mapping(target = "jitPreProvisioningGroups.preProvisionedGroups",
                    source = "requestMedia.jitPreProvisioningGroups.preProvisionedGroups",
                    qualifiedByName = "preProvisionedGroupsListFromPreProvisionedGroupsTOList"),
            @Mapping(target = "directoriesConfiguration", ignore = true),
            @Mapping(target = "preview", source = "requestMedia.preview"),
            @Mapping(target = "retentionPeriod", source = "requestMedia.retentionPeriod"),
            @Mapping(target = "identityProvider", source = "requestMedia.identityProvider")
    })
    public abstract BrokerDirectorySwitchProvisioningRequest fromBrokerDirectorySwitchProvisioningRequestMedia(
            String tenantId,
            BrokerDirectorySwitchProvisioningRequestMedia requestMedia);

    /**
     * Builds the response media. Directory configuration entries go through
     * toBrokerDirectoryConfigurationListMedia, so a null list becomes empty and each migration
     * status is sent as its enum name.
     */
    @Mappings({
            @Mapping(target = "brokerDirectoryId", source = "response.brokerDirectoryId"),
            @Mapping(target = "idpId", source = "response.idpId"),
            @Mapping(target = "provisioningType", source = "response.provisioningType"),
            @Mapping(target = "jitPreProvisioningGroups.preProvisionedGroupsEnabled", source = "response.jitPreProvisioningGroups.preProvisionedGroupsEnabled"),
            @Mapping(target = "jitPreProvisioningGroups.preProvisionedGroups", source = "response.jitPreProvisioningGroups.preProvisionedGroups", qualifiedByName = "preProvisionedGroupsTOListFromPreProvisionedGroupsList"),
            @Mapping(target = "status", source = "response.status"),
            @Mapping(target = "errorMessage", source = "response.errorMessage"),
            @Mapping(target = "preview", source = "response.preview"),
            @Mapping(target = "directoriesConfiguration", source = "response.directoriesConfiguration", qualifiedByName = "toBrokerDirectoryConfigurationListMedia")
    })
    public abstract BrokerDirectorySwitchProvisioningResponseMedia toBrokerDirectorySwitchProvisioningResponseMedia(
            BrokerDirectorySwitchProvisioningResponse response);

    @Named("provisioningTypeStringToEnum")
    protected ProvisioningType provisioningTypeStringToEnum(String targetProvisioningType) {
        if (targetProvisioningType == null) {
            return null;
        }
        // valueOf matches constant names exactly, including case. A differently cased or unknown
        // value is therefore swallowed and mapped to null, just like a missing one.
        try {
            return ProvisioningType.valueOf(targetProvisioningType);
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    @Named("domainNamesToDomains")
    protected Set<Domain> domainNamesToDomains(Set<String> names) {
        // A null set maps to an empty set. Otherwise each name becomes a Domain with only its name
        // set.
        return Optional.ofNullable(names)
                .map(theNames ->
                        theNames.stream()
                                .map(this::domainNameToDomain)
                                .collect(Collectors.toSet()))
                .orElse(Collections.emptySet());
    }

    @Named("domainsToDomainNames")
    protected Set<String> domainsToDomainNames(Set<Domain> domains) {
        if (domains == null) {
            return Collections.emptySet();
        }
        // Each element must be non-null, because domainToDomainName dereferences it directly.
        return domains.stream().map(this::domainToDomainName).collect(Collectors.toSet());
    }

    @Named("preProvisionedGroupsListFromPreProvisionedGroupsTOList")
    protected List<PreProvisionedGroups> preProvisionedGroupsListFromPreProvisionedGroupsTOList(List<PreProvisionedGroupsTO> ppGroupsList) {
        // Unlike the outgoing direction, a null list is passed through as null instead of becoming
        // an empty list.
        if (ppGroupsList == null) {
            return null;
        }
        // Null elements map to null entries, and Collectors.toList keeps them, so the result has
        // the same size and order as the input.
        return ppGroupsList.stream()
                .map(this::preProvisionedGroupsFromPreProvisionedGroupsTO)
                .collect(Collectors.toList());
    }

    private PreProvisionedGroups preProvisionedGroupsFromPreProvisionedGroupsTO(PreProvisionedGroupsTO ppGroups) {
        // Copies the domain and groups references into a new PreProvisionedGroups. A null entry
        // stays null.
        return Optional.ofNullable(ppGroups)
                .map(ppg -> new PreProvisionedGroups()
                        .withDomain(ppg.getDomain())
                        .withGroups(ppg.getGroups()))
                .orElse(null);
    }


    @Named("preProvisionedGroupsTOListFromPreProvisionedGroupsList")
    protected List<PreProvisionedGroupsTO> preProvisionedGroupsTOListFromPreProvisionedGroupsList(List<PreProvisionedGroups> ppGroupsList) {
        // A null list becomes an empty list here, so the outgoing media never receives null from
        // this helper.
        if (ppGroupsList == null) {
            return Collections.emptyList();
        }
        return ppGroupsList.stream()
                .map(this::preProvisionedGroupsTOFromPreProvisionedGroups)
                .collect(Collectors.toList());
    }

    private PreProvisionedGroupsTO preProvisionedGroupsTOFromPreProvisionedGroups(PreProvisionedGroups ppGroups) {
        // Mirror of preProvisionedGroupsFromPreProvisionedGroupsTO: domain and groups are copied
        // into a new transfer object, and a null entry stays null.
        return Optional.ofNullable(ppGroups)
                .map(ppg -> new PreProvisionedGroupsTO()
                        .withDomain(ppg.getDomain())
                        .withGroups(ppg.getGroups()))
                .orElse(null);
    }

    /**
     * Maps each Directory in order. Inside map, the method reference resolves to the
     * single-Directory overload because the stream holds Directory elements. A null list gives an
     * empty list.
     */
    public List<BrokerDirectoryMedia> toBrokerDirectoryMedia(List<Directory> directories) {
        return Optional.ofNullable(directories)
                .map(theDirectories ->
                        theDirectories
                                .stream()
                                .map(this::toBrokerDirectoryMedia)
                                .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public BrokerDirectoryList toBrokerDirectoryList(List<Directory> directories) {
        List<BrokerDirectoryMedia> brokerDirectories = toBrokerDirectoryMedia(directories);

        // A null directories list still produces a BrokerDirectoryList, with empty items. The cast
        // assumes withItems returns the same instance.
        return (BrokerDirectoryList) new BrokerDirectoryList()
                .withItems(brokerDirectories);
    }

    private Domain domainNameToDomain(String name) {
        // Only the name is set. Any other Domain property keeps its default.
        return new Domain().withName(name);
    }

    private String domainToDomainName(Domain domain) {
        return domain.getName();
    }

    /**
     * Starts from the builder UriHelper derives from this routing context and sets the given path
     * on it. Each call builds a fresh URI.
     */
    private URI getUri(RoutingContext routingContext, String path) {
        return uriHelper
                .createVidmUriBuilder(routingContext)
                .withPath(path)
                .build();
    }

    @Named("toBrokerDirectoryConfigurationListMedia")
    protected List<BrokerDirectorySwitchProvisioningResponseMedia.BrokerDirectoryConfiguration> toBrokerDirectoryConfigurationListMedia(
            final List<BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration> directoriesConfiguration) {
        // A null configuration list becomes empty. Otherwise each entry is converted in order.
        if (directoriesConfiguration == null) {
            return Collections.emptyList();
        }
        return directoriesConfiguration.stream()
                .map(this::toBrokerDirectoryConfigurationMedia).collect(Collectors.toList());
    }


    private BrokerDirectorySwitchProvisioningResponseMedia.BrokerDirectoryConfiguration toBrokerDirectoryConfigurationMedia(
            final BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration brokerDirectoryConfiguration) {
        // A null entry maps to null. Otherwise domain, broker directory ID, LDAP config UUID and
        // warning message are copied as they are, while migrationStatus becomes its enum constant
        // name, or null when absent.
        return Optional.ofNullable(brokerDirectoryConfiguration).map(bdc-> new BrokerDirectorySwitchProvisioningResponseMedia.BrokerDirectoryConfiguration()
                .withDomain(bdc.getDomain()).withBrokerDirectoryId(bdc.getBrokerDirectoryId())
                .withLdapConfigUUid(bdc.getLdapConfigUUid())
                .withDirectoryConfigWarningMessage(bdc.getDirectoryConfigWarningMessage())
                .withMigrationStatus(bdc.getMigrationStatus() != null ? bdc.getMigrationStatus().name() : null)).orElse(null);

    }
}
