/*
 * Converts broker directory data between media objects and model objects in both directions.
 * Incoming media and a tenant id are merged into a BrokerDirectory, whose Directory and
 * SyncClientConfiguration come from the injected EntityFactory when absent. Outgoing conversions
 * read either a BrokerDirectory or a bare Directory and turn enums into their constant names.
 * Switch-provisioning requests and responses are converted the same way, with nested identity
 * provider, OIDC and SAML profiles and JIT group settings handled by dedicated helpers. The domain
 * and group-list conversions, provisioning type parsing and configuration-list mapping are
 * inherited from BrokerDirectoryMapper.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningResponseMedia;
import com.vmware.vidm.usergroup.broker.BrokerIdentityProvider;
import com.vmware.vidm.usergroup.broker.JitPreProvisioningGroups;
import com.vmware.vidm.usergroup.broker.OidcProfile;
import com.vmware.vidm.usergroup.broker.SamlIdentityAttribute;
import com.vmware.vidm.usergroup.broker.SamlProfile;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerIdentityProviderTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.JitPreProvisioningGroupsTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.OidcProfileTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.SamlProfileTO;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectorySourceType;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so callers can obtain it through the BrokerDirectoryMapper type.
 * The abstract parent supplies the domain, group-list, provisioning-type and configuration-list
 * conversions used below.
 */
@Component
public class BrokerDirectoryMapperImpl
  extends BrokerDirectoryMapper
{

    /**
     * Spring-injected and used only to create a Directory or SyncClientConfiguration when the new
     * BrokerDirectory lacks one. It must be wired before any fromBrokerDirectoryMedia call.
     */
    @Autowired
    private EntityFactory entityFactory;

    /**
     * Returns null only when both arguments are null; either one alone is enough to build a
     * result. The tenant id is applied first, to both the Directory and the
     * SyncClientConfiguration, and the media second. The media step never writes tenantId, so this
     * order cannot lose the tenant. Example: tenantId "t1" with null media yields a
     * BrokerDirectory whose two parts carry only tenant t1.
     */
    @Override
    public BrokerDirectory fromBrokerDirectoryMedia(String tenantId, BrokerDirectoryMedia brokerDirectoryMedia) {
        if (tenantId == null && brokerDirectoryMedia == null) {
            return null;
        }
        BrokerDirectory brokerDirectory = new BrokerDirectory();
        if (tenantId != null) {
            // A new BrokerDirectory may already hold a Directory, so the factory is asked only
            // when it is absent. The same check repeats in the media branch, so either branch
            // alone still gets a target to fill.
            if (brokerDirectory.getDirectory() == null) {
                brokerDirectory.setDirectory(entityFactory.createDirectory());
            }
            stringToDirectory(tenantId, brokerDirectory.getDirectory());
            if (brokerDirectory.getSyncClientConfiguration() == null) {
                brokerDirectory.setSyncClientConfiguration(entityFactory.createSyncClientConfiguration());
            }
            stringToSyncClientConfiguration(tenantId, brokerDirectory.getSyncClientConfiguration());
        }
        if (brokerDirectoryMedia != null) {
            if (brokerDirectory.getDirectory() == null) {
                brokerDirectory.setDirectory(entityFactory.createDirectory());
            }
            // Fills the directory in place. A source or type string in the media that matches no
            // constant name makes Enum.valueOf throw IllegalArgumentException, which fails the
            // whole mapping.
            brokerDirectoryMediaToDirectory(brokerDirectoryMedia, brokerDirectory.getDirectory());
            if (brokerDirectory.getSyncClientConfiguration() == null) {
                brokerDirectory.setSyncClientConfiguration(entityFactory.createSyncClientConfiguration());
            }
            // Only the default domain comes from the media here; the tenant id set above stays as
            // it is.
            brokerDirectoryMediaToSyncClientConfiguration(brokerDirectoryMedia, brokerDirectory.getSyncClientConfiguration());
        }
        return brokerDirectory;
    }

    /**
     * Reads every field through the private getters below, which return null (or false for
     * deletion) when the Directory or SyncClientConfiguration is missing. Unlike the Directory
     * overload, this one leaves the LDAP config UUID unset and adds the default domain taken from
     * the sync client configuration.
     */
    @Override
    protected BrokerDirectoryMedia toBrokerDirectoryMedia(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        BrokerDirectoryMedia brokerDirectoryMedia = new BrokerDirectoryMedia();
        brokerDirectoryMedia.setId(brokerDirectoryDirectoryId(brokerDirectory));
        brokerDirectoryMedia.setName(brokerDirectoryDirectoryName(brokerDirectory));
        Set<Domain> domains = brokerDirectoryDirectoryDomains(brokerDirectory);
        brokerDirectoryMedia.setDomains(domainsToDomainNames(domains));
        DirectorySourceType source = brokerDirectoryDirectorySource(brokerDirectory);
        // Enums travel as their constant names, the same strings that
        // brokerDirectoryMediaToDirectory turns back with Enum.valueOf. A null enum leaves the
        // media field unset.
        if (source!= null) {
            brokerDirectoryMedia.setSource(source.name());
        }
        DirectoryType type = brokerDirectoryDirectoryType(brokerDirectory);
        if (type!= null) {
            brokerDirectoryMedia.setType(type.name());
        }
        brokerDirectoryMedia.setDeleteInProgress(brokerDirectoryDirectoryMarkedForDeletion(brokerDirectory));
        brokerDirectoryMedia.setDefaultDomain(brokerDirectorySyncClientConfigurationDefaultDomain(brokerDirectory));
        brokerDirectoryMedia.setPreProvisionedGroupsEnabled(brokerDirectoryDirectoryPreProvisionedGroupsEnabled(brokerDirectory));
        List<PreProvisionedGroups> preProvisionedGroups = brokerDirectoryDirectoryPreProvisionedGroups(brokerDirectory);
        brokerDirectoryMedia.setPreProvisionedGroups(preProvisionedGroupsTOListFromPreProvisionedGroupsList(preProvisionedGroups));
        return brokerDirectoryMedia;
    }

    /**
     * Maps a bare Directory, so there is no sync client configuration to supply a default domain.
     * The directory config UUID is copied into the LDAP config field instead.
     */
    @Override
    protected BrokerDirectoryMedia toBrokerDirectoryMedia(Directory directory) {
        if (directory == null) {
            return null;
        }
        BrokerDirectoryMedia brokerDirectoryMedia = new BrokerDirectoryMedia();
        brokerDirectoryMedia.setId(directory.getId());
        brokerDirectoryMedia.setName(directory.getName());
        brokerDirectoryMedia.setDomains(domainsToDomainNames(directory.getDomains()));
        if (directory.getSource()!= null) {
            brokerDirectoryMedia.setSource(directory.getSource().name());
        }
        if (directory.getType()!= null) {
            brokerDirectoryMedia.setType(directory.getType().name());
        }
        brokerDirectoryMedia.setDeleteInProgress(directory.isMarkedForDeletion());
        brokerDirectoryMedia.setLdapConfigUUid(directory.getDirectoryConfigUuid());
        brokerDirectoryMedia.setPreProvisionedGroupsEnabled(directory.isPreProvisionedGroupsEnabled());
        brokerDirectoryMedia.setPreProvisionedGroups(preProvisionedGroupsTOListFromPreProvisionedGroupsList(directory.getPreProvisionedGroups()));
        return brokerDirectoryMedia;
    }

    /**
     * Returns null only when both arguments are null. With null media, the result holds just the
     * tenant id. With media but a null tenant id, the fields are copied and tenantId is set to
     * null. The identity provider and JIT groups go through the helpers below, and the parent's
     * provisioningTypeStringToEnum parses the type string.
     */
    @Override
    public BrokerDirectorySwitchProvisioningRequest fromBrokerDirectorySwitchProvisioningRequestMedia(String tenantId, BrokerDirectorySwitchProvisioningRequestMedia requestMedia) {
        if (tenantId == null && requestMedia == null) {
            return null;
        }
        BrokerDirectorySwitchProvisioningRequest brokerDirectorySwitchProvisioningRequest = new BrokerDirectorySwitchProvisioningRequest();
        if (requestMedia!= null) {
            brokerDirectorySwitchProvisioningRequest.setJitPreProvisioningGroups(jitPreProvisioningGroupsToJitPreProvisioningGroupsTO(requestMedia.getJitPreProvisioningGroups()));
            brokerDirectorySwitchProvisioningRequest.setBrokerDirectoryId(requestMedia.getBrokerDirectoryId());
            brokerDirectorySwitchProvisioningRequest.setTargetProvisioningType(provisioningTypeStringToEnum(requestMedia.getTargetProvisioningType()));
            brokerDirectorySwitchProvisioningRequest.setPreview(requestMedia.getPreview());
            brokerDirectorySwitchProvisioningRequest.setRetentionPeriod(requestMedia.getRetentionPeriod());
            brokerDirectorySwitchProvisioningRequest.setIdentityProvider(brokerIdentityProviderToBrokerIdentityProviderTO(requestMedia.getIdentityProvider()));
        }
        // Set after the media fields and outside the media check, so the tenant always comes from
        // the argument and never from the media.
        brokerDirectorySwitchProvisioningRequest.setTenantId(tenantId);
        return brokerDirectorySwitchProvisioningRequest;
    }

    /**
     * Reverse direction: the provisioning type and status enums become their constant names and
     * stay unset when null. The parent's toBrokerDirectoryConfigurationListMedia converts the
     * directories configuration list.
     */
    @Override
    public BrokerDirectorySwitchProvisioningResponseMedia toBrokerDirectorySwitchProvisioningResponseMedia(BrokerDirectorySwitchProvisioningResponse brokerDirectorySwitchProvisioningResponse) {
        if (brokerDirectorySwitchProvisioningResponse == null) {
            return null;
        }
        BrokerDirectorySwitchProvisioningResponseMedia brokerDirectorySwitchProvisioningResponseMedia = new  BrokerDirectorySwitchProvisioningResponseMedia();
        brokerDirectorySwitchProvisioningResponseMedia.setJitPreProvisioningGroups(jitPreProvisioningGroupsTOToJitPreProvisioningGroups(brokerDirectorySwitchProvisioningResponse.getJitPreProvisioningGroups()));
        brokerDirectorySwitchProvisioningResponseMedia.setBrokerDirectoryId(brokerDirectorySwitchProvisioningResponse.getBrokerDirectoryId());
        brokerDirectorySwitchProvisioningResponseMedia.setIdpId(brokerDirectorySwitchProvisioningResponse.getIdpId());
        if (brokerDirectorySwitchProvisioningResponse.getProvisioningType()!= null) {
            brokerDirectorySwitchProvisioningResponseMedia.setProvisioningType(brokerDirectorySwitchProvisioningResponse.getProvisioningType().name());
        }
        if (brokerDirectorySwitchProvisioningResponse.getStatus()!= null) {
            brokerDirectorySwitchProvisioningResponseMedia.setStatus(brokerDirectorySwitchProvisioningResponse.getStatus().name());
        }
        brokerDirectorySwitchProvisioningResponseMedia.setErrorMessage(brokerDirectorySwitchProvisioningResponse.getErrorMessage());
        brokerDirectorySwitchProvisioningResponseMedia.setPreview(brokerDirectorySwitchProvisioningResponse.getPreview());
        brokerDirectorySwitchProvisioningResponseMedia.setDirectoriesConfiguration(toBrokerDirectoryConfigurationListMedia(brokerDirectorySwitchProvisioningResponse.getDirectoriesConfiguration()));
        return brokerDirectorySwitchProvisioningResponseMedia;
    }

    /**
     * Overwrites the target in place. Id, name, source, type and the enabled flag are always
     * assigned, so a null in the media clears the target's value. The domain and pre-provisioned
     * group collections follow the different rule described below.
     */
    protected void brokerDirectoryMediaToDirectory(BrokerDirectoryMedia brokerDirectoryMedia, Directory mappingTarget) {
        if (brokerDirectoryMedia == null) {
            return ;
        }
        // When the target already has a domain set, that same set instance is cleared and
        // refilled, so references others hold see the new content. If the converted set is null,
        // the target's set is replaced by null. With no existing set, a null conversion leaves the
        // target null. Example: target set {a,b} and media domains [c] give the same set object
        // holding only c.
        if (mappingTarget.getDomains()!= null) {
            Set<Domain> set = domainNamesToDomains(brokerDirectoryMedia.getDomains());
            if (set!= null) {
                mappingTarget.getDomains().clear();
                mappingTarget.getDomains().addAll(set);
            } else {
                mappingTarget.setDomains(null);
            }
        } else {
            Set<Domain> set = domainNamesToDomains(brokerDirectoryMedia.getDomains());
            if (set!= null) {
                mappingTarget.setDomains(set);
            }
        }
        mappingTarget.setId(brokerDirectoryMedia.getId());
        mappingTarget.setName(brokerDirectoryMedia.getName());
        if (brokerDirectoryMedia.getSource()!= null) {
            // Enum.valueOf needs the exact, case-sensitive constant name. A string that differs
            // from a constant only in letter case still throws.
            mappingTarget.setSource(Enum.valueOf(DirectorySourceType.class, brokerDirectoryMedia.getSource()));
        } else {
            mappingTarget.setSource(null);
        }
        if (brokerDirectoryMedia.getType()!= null) {
            mappingTarget.setType(Enum.valueOf(DirectoryType.class, brokerDirectoryMedia.getType()));
        } else {
            mappingTarget.setType(null);
        }
        mappingTarget.setPreProvisionedGroupsEnabled(brokerDirectoryMedia.getPreProvisionedGroupsEnabled());
        // Same in-place rule as the domains: an existing list is cleared and refilled, and a null
        // conversion sets the list to null. A missing list is assigned only when the conversion
        // returns non-null.
        if (mappingTarget.getPreProvisionedGroups()!= null) {
            List<PreProvisionedGroups> list = preProvisionedGroupsListFromPreProvisionedGroupsTOList(brokerDirectoryMedia.getPreProvisionedGroups());
            if (list!= null) {
                mappingTarget.getPreProvisionedGroups().clear();
                mappingTarget.getPreProvisionedGroups().addAll(list);
            } else {
                mappingTarget.setPreProvisionedGroups(null);
            }
        } else {
            List<PreProvisionedGroups> list = preProvisionedGroupsListFromPreProvisionedGroupsTOList(brokerDirectoryMedia.getPreProvisionedGroups());
            if (list!= null) {
                mappingTarget.setPreProvisionedGroups(list);
            }
        }
    }

    /**
     * A null tenant id leaves the directory untouched rather than clearing its tenant.
     */
    protected void stringToDirectory(String string, Directory mappingTarget) {
        if (string == null) {
            return ;
        }
        mappingTarget.setTenantId(string);
    }

    /**
     * Null media leaves the target unchanged; otherwise the default domain is assigned, even when
     * it is null.
     */
    protected void brokerDirectoryMediaToSyncClientConfiguration(BrokerDirectoryMedia brokerDirectoryMedia, SyncClientConfiguration mappingTarget) {
        if (brokerDirectoryMedia == null) {
            return ;
        }
        mappingTarget.setDefaultDomain(brokerDirectoryMedia.getDefaultDomain());
    }

    /**
     * Mirrors stringToDirectory for the sync client configuration, so both parts of a
     * BrokerDirectory carry the same tenant id.
     */
    protected void stringToSyncClientConfiguration(String string, SyncClientConfiguration mappingTarget) {
        if (string == null) {
            return ;
        }
        mappingTarget.setTenantId(string);
    }

    /**
     * Walks from BrokerDirectory to Directory to id and returns null at the first missing link.
     * The other private getters below follow the same pattern for their own fields.
     */
    private UUID brokerDirectoryDirectoryId(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        UUID id = directory.getId();
        if (id == null) {
            return null;
        }
        return id;
    }

    private String brokerDirectoryDirectoryName(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        String name = directory.getName();
        if (name == null) {
            return null;
        }
        return name;
    }

    private Set<Domain> brokerDirectoryDirectoryDomains(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        Set<Domain> domains = directory.getDomains();
        if (domains == null) {
            return null;
        }
        return domains;
    }

    private DirectorySourceType brokerDirectoryDirectorySource(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        DirectorySourceType source = directory.getSource();
        if (source == null) {
            return null;
        }
        return source;
    }

    private DirectoryType brokerDirectoryDirectoryType(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        DirectoryType type = directory.getType();
        if (type == null) {
            return null;
        }
        return type;
    }

    /**
     * Returns a primitive, so a missing BrokerDirectory or Directory reads as false rather than
     * null, and the media then reports no deletion in progress.
     */
    private boolean brokerDirectoryDirectoryMarkedForDeletion(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return false;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return false;
        }
        boolean markedForDeletion = directory.isMarkedForDeletion();
        return markedForDeletion;
    }

    /**
     * Reads from the SyncClientConfiguration, not the Directory. Returns null when either the
     * BrokerDirectory or its configuration is missing.
     */
    private String brokerDirectorySyncClientConfigurationDefaultDomain(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        SyncClientConfiguration syncClientConfiguration = brokerDirectory.getSyncClientConfiguration();
        if (syncClientConfiguration == null) {
            return null;
        }
        String defaultDomain = syncClientConfiguration.getDefaultDomain();
        if (defaultDomain == null) {
            return null;
        }
        return defaultDomain;
    }

    /**
     * Keeps the value boxed, so an unknown setting stays null in the media instead of becoming
     * false.
     */
    private Boolean brokerDirectoryDirectoryPreProvisionedGroupsEnabled(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        Boolean preProvisionedGroupsEnabled = directory.isPreProvisionedGroupsEnabled();
        if (preProvisionedGroupsEnabled == null) {
            return null;
        }
        return preProvisionedGroupsEnabled;
    }

    private List<PreProvisionedGroups> brokerDirectoryDirectoryPreProvisionedGroups(BrokerDirectory brokerDirectory) {
        if (brokerDirectory == null) {
            return null;
        }
        Directory directory = brokerDirectory.getDirectory();
        if (directory == null) {
            return null;
        }
        List<PreProvisionedGroups> preProvisionedGroups = directory.getPreProvisionedGroups();
        if (preProvisionedGroups == null) {
            return null;
        }
        return preProvisionedGroups;
    }

    /**
     * Converts the nested JIT group settings of a request. The enabled flag is copied as is, and
     * the parent's preProvisionedGroupsListFromPreProvisionedGroupsTOList converts the group list.
     */
    protected JitPreProvisioningGroupsTO jitPreProvisioningGroupsToJitPreProvisioningGroupsTO(JitPreProvisioningGroups jitPreProvisioningGroups) {
        if (jitPreProvisioningGroups == null) {
            return null;
        }
        JitPreProvisioningGroupsTO jitPreProvisioningGroupsTO = new JitPreProvisioningGroupsTO();
        jitPreProvisioningGroupsTO.setPreProvisionedGroupsEnabled(jitPreProvisioningGroups.getPreProvisionedGroupsEnabled());
        jitPreProvisioningGroupsTO.setPreProvisionedGroups(preProvisionedGroupsListFromPreProvisionedGroupsTOList(jitPreProvisioningGroups.getPreProvisionedGroups()));
        return jitPreProvisioningGroupsTO;
    }

    /**
     * Copies the attribute mapping into a new LinkedHashMap, so later changes to the source map do
     * not reach the TO and the source's iteration order is kept. A null map leaves the TO's
     * mapping unassigned; both identifier attributes are copied even when null.
     */
    protected OidcProfileTO oidcProfileToOidcProfileTO(OidcProfile oidcProfile) {
        if (oidcProfile == null) {
            return null;
        }
        OidcProfileTO oidcProfileTO = new OidcProfileTO();
        Map<String, String> map = oidcProfile.getOidcUserAttributeMapping();
        if (map != null) {
            oidcProfileTO.setOidcUserAttributeMapping(new LinkedHashMap<String, String>(map));
        }
        oidcProfileTO.setOpenIdUserIdentifierAttribute(oidcProfile.getOpenIdUserIdentifierAttribute());
        oidcProfileTO.setInternalUserIdentifierAttribute(oidcProfile.getInternalUserIdentifierAttribute());
        return oidcProfileTO;
    }

    /**
     * Copies the format, name and IDM attribute one to one. Used for the single identity attribute
     * of a SAML profile.
     */
    protected SamlProfileTO.SamlIdentityAttributeTO samlIdentityAttributeToSamlIdentityAttributeTO(SamlIdentityAttribute samlIdentityAttribute) {
        if (samlIdentityAttribute == null) {
            return null;
        }
        SamlProfileTO.SamlIdentityAttributeTO samlIdentityAttributeTO = new SamlProfileTO.SamlIdentityAttributeTO();
        samlIdentityAttributeTO.setSamlAttributeFormat(samlIdentityAttribute.getSamlAttributeFormat());
        samlIdentityAttributeTO.setSamlAttributeName(samlIdentityAttribute.getSamlAttributeName());
        samlIdentityAttributeTO.setIdmAttribute(samlIdentityAttribute.getIdmAttribute());
        return samlIdentityAttributeTO;
    }

    /**
     * Copies the NameID mapping into a new map, as for the OIDC profile. The identity attribute
     * mapping is a single nested object converted by
     * samlIdentityAttributeToSamlIdentityAttributeTO, with null staying null.
     */
    protected SamlProfileTO samlProfileToSamlProfileTO(SamlProfile samlProfile) {
        if (samlProfile == null) {
            return null;
        }
        SamlProfileTO samlProfileTO = new SamlProfileTO();
        Map<String, String> map = samlProfile.getSamlNameIdUserAttributeMapping();
        if (map != null) {
            samlProfileTO.setSamlNameIdUserAttributeMapping(new LinkedHashMap<String, String>(map));
        }
        samlProfileTO.setSamlIdentityUserAttributeMapping(samlIdentityAttributeToSamlIdentityAttributeTO(samlProfile.getSamlIdentityUserAttributeMapping()));
        samlProfileTO.setJitGroupMembershipAttrName(samlProfile.getJitGroupMembershipAttrName());
        samlProfileTO.setRequestNameIdFormatType(samlProfile.getRequestNameIdFormatType());
        return samlProfileTO;
    }

    /**
     * Each profile is converted on its own, so a provider may carry an OIDC profile, a SAML
     * profile, both or neither. Any absent profile stays null.
     */
    protected BrokerIdentityProviderTO brokerIdentityProviderToBrokerIdentityProviderTO(BrokerIdentityProvider brokerIdentityProvider) {
        if (brokerIdentityProvider == null) {
            return null;
        }
        BrokerIdentityProviderTO brokerIdentityProviderTO = new BrokerIdentityProviderTO();
        brokerIdentityProviderTO.setIdpId(brokerIdentityProvider.getIdpId());
        brokerIdentityProviderTO.setOidcProfile(oidcProfileToOidcProfileTO(brokerIdentityProvider.getOidcProfile()));
        brokerIdentityProviderTO.setSamlProfile(samlProfileToSamlProfileTO(brokerIdentityProvider.getSamlProfile()));
        return brokerIdentityProviderTO;
    }

    /**
     * Inverse of jitPreProvisioningGroupsToJitPreProvisioningGroupsTO, used when building the
     * response. The parent's preProvisionedGroupsTOListFromPreProvisionedGroupsList converts the
     * list.
     */
    protected JitPreProvisioningGroups jitPreProvisioningGroupsTOToJitPreProvisioningGroups(JitPreProvisioningGroupsTO jitPreProvisioningGroupsTO) {
        if (jitPreProvisioningGroupsTO == null) {
            return null;
        }
        JitPreProvisioningGroups jitPreProvisioningGroups = new JitPreProvisioningGroups();
        jitPreProvisioningGroups.setPreProvisionedGroupsEnabled(jitPreProvisioningGroupsTO.getPreProvisionedGroupsEnabled());
        jitPreProvisioningGroups.setPreProvisionedGroups(preProvisionedGroupsTOListFromPreProvisionedGroupsList(jitPreProvisioningGroupsTO.getPreProvisionedGroups()));
        return jitPreProvisioningGroups;
    }

}
