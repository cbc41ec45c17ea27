/*
 * Converts group data between the connector's sync form and the group business model, in both
 * directions. toGroup keeps only sync attributes whose short name maps to a SCIM attribute the
 * caller supplied a definition for, takes each one's first value, and then reads the domain
 * attribute back out to set the group's domain. Outside a global catalog that domain must pass the
 * directory's domain check, while inside one it is only lowercased. toSyncGroup turns member ids
 * into strings and SCIM attribute names back into short names through attributeMapping.
 */
package com.vmware.vidm.usergroup.service.bulksync.convertors;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.gateway.models.SyncAttribute;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Convert between group business object and SyncConnector request object
 */
public class GroupConvertor {
    public static final String GROUP_DISTINGUISHED_NAME_SCIM_ATTRIBUTE_NAME = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:distinguishedName";
    public static final String GROUP_DISPLAY_NAME_SCIM_ATTRIBUTE_NAME = "urn:ietf:params:scim:schemas:core:2.0:Group:displayName";
    public static final String GROUP_DOMAIN_SCIM_ATTRIBUTE_NAME = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain";
    private static final Logger logger = LoggerFactory.getLogger(GroupConvertor.class);
    /**
     * Maps SCIM names to the short sync names and is used only by toSyncGroup; toGroup builds the
     * reverse map inline, so both must be changed together.
     */
    private static final Map<String, String> attributeMapping = Map.of(GROUP_DISTINGUISHED_NAME_SCIM_ATTRIBUTE_NAME, "distinguishedName",
            GROUP_DISPLAY_NAME_SCIM_ATTRIBUTE_NAME, "groupName",
            GROUP_DOMAIN_SCIM_ATTRIBUTE_NAME, "domain");

    /**
     * Static helpers only, so no instances are created.
     */
    private GroupConvertor() {

    }

    /**
     * Convert SyncGroup to Group business object
     */
    public static Group toGroup(String tenantId, BrokerDirectory brokerDirectory,
                                SyncGroup syncGroup,
                                List<AttributeDefinition> groupAttributeDefinitions,
                                boolean isGlobalCatalog) {
        // A GroupDb entity is filled in and returned through the Group business type.
        GroupDb group = new GroupDb();
        group.setExternalId(syncGroup.getExternalId());
        group.setName(syncGroup.getName());
        group.setTenantId(tenantId);
        // Version is parsed only when present; a non-numeric string makes Long.parseLong throw
        // NumberFormatException.
        if(syncGroup.getVersion() != null){
            group.setVersion(Long.parseLong(syncGroup.getVersion()));
        }
        // Reverse of attributeMapping, from short sync name to SCIM name; any other sync name
        // looks up null.
        HashMap<String, String> attributeNameMapping = new HashMap<String, String>();
        attributeNameMapping.put("distinguishedName",GROUP_DISTINGUISHED_NAME_SCIM_ATTRIBUTE_NAME);
        attributeNameMapping.put("groupName",GROUP_DISPLAY_NAME_SCIM_ATTRIBUTE_NAME);
        attributeNameMapping.put("domain",GROUP_DOMAIN_SCIM_ATTRIBUTE_NAME);
        HashMap<String, AttributeDefinition> groupAttributeMap = new HashMap<String, AttributeDefinition>();
        // Keyed by SCIM name, so if two definitions share a name the later one wins.
        for (AttributeDefinition attributeDefinition : groupAttributeDefinitions){
            groupAttributeMap.put(attributeDefinition.getScimAttributeName(), attributeDefinition);
        }

        // For example a sync attribute named groupName with values Eng and Ops maps to the display
        // name SCIM attribute, is kept only if a definition for it was passed, and is stored with
        // value Eng.
        group.setAttributes(syncGroup.getAttributes().stream()
                .filter(syncAttribute -> groupAttributeMap.containsKey(attributeNameMapping.get(syncAttribute.getName())))
                .map(syncAttribute -> {
                    String attributeValue = "";
                    // An attribute with no values is still kept, stored with an empty string.
                    if (!syncAttribute.getValues().isEmpty()) {
                        attributeValue = syncAttribute.getValues().get(0);
                    }
                    GroupAttribute groupAttribute = new GroupAttribute();
                    groupAttribute.setValue(attributeValue);
                    groupAttribute.setAttributeDefinition(groupAttributeMap.get(attributeNameMapping.get(syncAttribute.getName())));
                    return groupAttribute;
                })
                .collect(Collectors.toList()));
        Set<Domain> domains = brokerDirectory.getDirectory().getDomains();
        // The domain is found only if the domain definition was passed in, because it is read from
        // the attributes just filtered.
        String extractedDomain = extractDomain(group);
        // Outside a global catalog the domain is set only when non-empty and accepted by
        // UserConvertor.domainIsValid against the directory's domains; otherwise it stays unset.
        if (! isGlobalCatalog ){
            if (Strings.isNotEmpty(extractedDomain) && UserConvertor.domainIsValid(extractedDomain, domains)){
                group.setDomain(extractedDomain);
            }
        } else {
            // In a global catalog any non-empty domain is accepted without validation and
            // lowercased, so a mixed-case value is stored in lower case.
            if (Strings.isNotEmpty(extractedDomain)){
                group.setDomain(extractedDomain.toLowerCase());
            }
        }
        logger.debug("Converted SyncGroup to Group {}", group.getExternalId());
        return group;
    }

    /**
     * Returns the value of the last domain attribute found, or null when the group has no
     * attributes or no domain attribute.
     */
    private static String extractDomain(GroupDb group){
        String extractedDomain = null;
        if (! CollectionUtils.isEmpty(group.getAttributes())){
            for(GroupAttribute groupAttribute : group.getAttributes()){
                if (groupAttribute.getAttributeDefinition().getScimAttributeName()
                        .equals(GROUP_DOMAIN_SCIM_ATTRIBUTE_NAME)){
                    extractedDomain = groupAttribute.getValue();
                }
            }
        }
        return extractedDomain;
    }

    /**
     * Convert Group business object to SyncGroup
     */
    public static SyncGroup toSyncGroup(Group group) {
        SyncGroup syncGroup = new SyncGroup();
        // Written as a string, which toGroup later reads back with Long.parseLong.
        syncGroup.setVersion(String.valueOf(group.getVersion()));
        syncGroup.setExternalId(group.getExternalId());
        // An absent member list becomes an empty list; each member id UUID is written in its
        // string form.
        syncGroup.setMembers(group.getMembers().orElse(Lists.newArrayList()).stream()
                .map(GroupMember::getMemberId)
                .map(UUID::toString)
                .collect(Collectors.toList()));
        // Null attributes yield an empty list; a SCIM name missing from attributeMapping gives a
        // null sync name, and a null value makes List.of throw NullPointerException.
        syncGroup.setAttributes(Optional.ofNullable(group.getAttributes()).orElseGet(Collections::emptyList).stream()
                .map(userAttribute -> {
                    SyncAttribute syncAttribute = new SyncAttribute();
                    syncAttribute.setName(attributeMapping.get(userAttribute.getAttributeDefinition().getScimAttributeName()));
                    syncAttribute.setValues((List.of(userAttribute.getValue())));
                    return syncAttribute;
                })
                .collect(Collectors.toList()));

        logger.debug("Converted Group to SyncGroup {}", syncGroup.getExternalId());
        return syncGroup;
    }
}
