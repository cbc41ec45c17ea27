/*
 * Converts between the business Group and the SCIM GroupResource, and between their member lists,
 * as a Spring-wired abstract mapper whose abstract methods are implemented by ScimGroupMapperImpl.
 * Outbound, toScimResource copies the plain fields. Then setGroupMeta adds location, resource
 * type, the Group extension schema URN and extension values, and setGroupMembers attaches member
 * resources with user refs. Inbound, toBusinessModel and toBusinessModelWithUUID differ only in
 * whether the id is kept; both then filter members and run postMappingGroup, which validates the
 * extension and copies each extension attribute in the attribute definitions onto the Group. A
 * ScimException in either extension step is rethrown as FailedMappingException naming the
 * attribute being handled.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.Member;
import com.vmware.vidm.usergroup.mapper.exception.FailedMappingException;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;
import com.vmware.vidm.usergroup.resource.util.ScimGroupExtensionsValidator;
import com.vmware.vidm.usergroup.resource.util.UriHelper;
import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;

import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.validation.annotation.Validated;

/**
 * The IGNORE policy here overrides the ERROR policy of the shared ScimMapper config, so Group or
 * GroupResource properties with no source stay unset instead of failing the mapping.
 */
@Mapper(
    config = ScimMapper.class,
    uses =  EntityFactory.class,
    unmappedTargetPolicy = ReportingPolicy.IGNORE
)
@Validated
public  abstract class ScimGroupMapper {

    /**
     * Builds absolute resource locations from the request's RoutingContext; the qualifier selects
     * the usergroup-specific bean.
     */
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    @Autowired
    private EntityFactory entityFactory;

    @Autowired
    private ScimGroupExtensionsValidator scimGroupExtensionsValidator;

    /**
     * Path prefixes to which a member id or group id is appended to form member refs and group
     * meta locations.
     */
    private static final String SCIM2_USERS = "/usergroup/scim/v2/Users";
    private static final String SCIM2_GROUPS = "/usergroup/scim/v2/Groups";

    // For use where a group is being patched
    public Group toBusinessModelAfterPatch(@Valid GroupResource patchedGroupResource,
        List<AttributeDefinition> userAttributeDefinitions) {
        // Same mapping as a fresh inbound resource, so the id is dropped; @Valid together with the
        // class-level @Validated lets Spring validate the patched resource before this body runs.
        return toBusinessModel(patchedGroupResource, userAttributeDefinitions);
    }

    /**
     * map a Group to a SCIM resource object.
     *
     * @param group Group to be converted to a SCIM Resource
     * @return a SCIM Resource
     */
    @Mappings({
            // Members are left to the setGroupMembers after-mapping hook, which needs the
            // RoutingContext and tenant id to build member refs.
            @Mapping(target = "members", ignore = true),
            @Mapping(target = "displayName", source = "name")})
    public abstract GroupResource toScimResource(Group group,
        @Context List<AttributeDefinition> attributeDefinitions,
        @Context RoutingContext routingContext);

    /**
     * Runs after toScimResource to fill what plain field copying cannot: meta location and type,
     * the extension schema URN and the extension values.
     */
    @AfterMapping
    protected void setGroupMeta(@MappingTarget GroupResource groupResource,
        @Context RoutingContext routingContext, Group group) {
        // A resource with a blank id gets no location, no extension schema URN and no extension
        // values.
        if (groupResource != null && StringUtils.isNotBlank(groupResource.getId())) {
            // Without a RoutingContext the location falls back to urn:<id>, for example urn:42;
            // with one, it is the absolute Groups path with the id appended.
            URI uri = URI.create("urn:" + groupResource.getId());
            if (routingContext != null) {
                uri = uriHelper.createVidmUriBuilder(routingContext).withPath(SCIM2_GROUPS)
                    .append(groupResource.getId()).build();
            }
            // getMeta() must already be non-null here; toScimResource sets it from groupToMeta
            // before calling this hook.
            groupResource.getMeta().setLocation(uri);
            groupResource.getMeta().setResourceType("Group");
            // Adds the Group extension schema URN alongside whatever schemas the resource already
            // lists.
            Set<String> urns = groupResource.getSchemaUrns();
            urns.add("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group");
            groupResource.setSchemaUrns(urns);

            // Holds the name of the attribute currently being written so the catch block can
            // report it; it stays empty if a failure happens before the first write.
            String groupAttributeName = "";
            try {
                if (CollectionUtils.isNotEmpty(group.getAttributes())) {
                    // Only attributes whose definition sits directly under the Group extension
                    // schema URN are written; mapGroupAttributeToGroupResource skips the others.
                    for (GroupAttribute attribute : group.getAttributes()) {
                        groupAttributeName = attribute.getAttributeDefinition().getScimAttributeName();
                        mapGroupAttributeToGroupResource(groupResource, attribute);
                    }
                }
                // Built-in fields are written after the generic attributes, so if an attribute
                // definition uses the same extension name as domain, the non-blank domain value
                // replaces it.
                if (StringUtils.isNotBlank(group.getDomain())) {
                    groupAttributeName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain";
                    groupResource.replaceExtensionValue(groupAttributeName,
                        JsonNodeFactory.instance.textNode(group.getDomain()));
                }
                if (StringUtils.isNotBlank(group.getDescription())) {
                    groupAttributeName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:description";
                    groupResource.replaceExtensionValue(groupAttributeName,
                        JsonNodeFactory.instance.textNode(group.getDescription()));
                }
                // active and provisioningStatus are written as text nodes holding their
                // String.valueOf text, for example "true", not as JSON booleans.
                if (group.getActive() != null) {
                    groupAttributeName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:active";
                    groupResource.replaceExtensionValue(groupAttributeName,
                        JsonNodeFactory.instance.textNode(String.valueOf(group.getActive())));
                }
                if (group.getProvisioningStatus() != null) {
                    groupAttributeName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:provisioningStatus";
                    groupResource.replaceExtensionValue(groupAttributeName,
                        JsonNodeFactory.instance.textNode(String.valueOf(group.getProvisioningStatus())));
                }
                if (StringUtils.isNotBlank(group.getAcct())) {
                    groupAttributeName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:acct";
                    groupResource.replaceExtensionValue(groupAttributeName,
                            JsonNodeFactory.instance.textNode(group.getAcct()));
                }
            } catch (ScimException e) {
                // Every ScimException becomes FailedMappingException carrying the message key and
                // the last attribute name assigned above.
                throw FailedMappingException.withAttribute("user.mapper.failed.attribute",
                    groupAttributeName);
            }
        }
    }

    /**
     * Outbound member hook. When the Group has members, they are converted to SCIM members with
     * refs under the Users path, using the Group's own tenant id. When it has none, the resource's
     * members are left untouched.
     */
    @AfterMapping
    protected void setGroupMembers(@MappingTarget GroupResource groupResource,
        @Context RoutingContext routingContext, Group group) {
        group.getMembers().ifPresent(members -> groupResource
            .setMembers(toGroupMemberScimResources(members, routingContext, group.getTenantId())));
    }

    /**
     * If the resource has a member list, replaces the group's members with those
     * resource members whose value is not null.
     * @param group
     * @param groupResource
     */
    @AfterMapping
    protected void setGroupMembers(@MappingTarget Group group, GroupResource groupResource) {
        // A null member list on the resource leaves the Group's members as already mapped.
        // Otherwise members without a value are dropped: for example, three members with one null
        // value yield two GroupMembers.
        if(Objects.nonNull(groupResource.getMembers())) {
            group.setMembers(toGroupMemberBusinessModels(
                groupResource.getMembers().stream()
                    .filter(member -> Objects.nonNull(member.getValue()))
                    .collect(Collectors.toList())));
        }
    }

    /**
     * map a SCIM resource object to Group
     *
     * @param groupResource GroupResource to be converted to a Group
     * @return a Group
     */
    @Mappings(
        {
            // The id is ignored, so the resource cannot choose the Group's id;
            // toBusinessModelWithUUID is the variant that keeps it.
            @Mapping(target = "name", source = "displayName"),
            @Mapping(target = "id", ignore = true)
        }
    )
    public abstract Group toBusinessModel(GroupResource groupResource,
        @Context List<AttributeDefinition> attributeDefinitions);


    /** map a SCIM resource object to Group
     *  This is for use when you want to retain id
     * @param groupResource
     * @param attributeDefinitions
     * @return Group
     */
    @Mappings(
        {
            // Keeps the resource id, which must be a UUID string because the implementation parses
            // it with UUID.fromString.
            @Mapping(target = "name", source = "displayName"),
            @Mapping(target = "id", source = "id")
        }
    )
    public abstract Group toBusinessModelWithUUID(GroupResource groupResource,
        @Context List<AttributeDefinition> attributeDefinitions);


    /**
     * after the normal mapping, map the extension attributes
     *
     * @param groupResource
     * @param group
     * @param attributeDefinitions
     */
    @AfterMapping
    protected void postMappingGroup(GroupResource groupResource, @MappingTarget Group group,
        @Context List<AttributeDefinition> attributeDefinitions) {
        // Name of the definition being processed, reported in the FailedMappingException if a
        // ScimException occurs.
        String groupAttribute = "";
        try {
            // The extension is read and validated before any attribute is copied onto the Group.
            WorkspaceGroupSchemaExtension workspaceGroupSchemaExtension =
                groupResource.getExtension(WorkspaceGroupSchemaExtension.class);
            scimGroupExtensionsValidator.validate(workspaceGroupSchemaExtension);

            // addAttribute appends to this list, so it must exist before the loop.
            if (Objects.isNull(group.getAttributes())) {
                group.setAttributes(new ArrayList<>());
            }
            // attributeDefinitions must not be null. Each definition accepted by the
            // WorkspaceGroupSchemaExtension check is read from the resource by its SCIM name; the
            // other definitions are ignored.
            for (AttributeDefinition attributeDefinition : attributeDefinitions) {
                groupAttribute = attributeDefinition.getScimAttributeName();
                if (WorkspaceGroupSchemaExtension.isWorkSpaceGroupExtensionSchema(groupAttribute)) {
                    mapWorkspaceExtensionAttributeToGroup(groupResource, group, attributeDefinition);
                }
            }
        } catch (ScimException e) {
            throw FailedMappingException.withAttribute("user.mapper.failed.attribute", groupAttribute);
        }
    }

    /**
     * Map a collection of groups and pass through attribute definitions/routing context down to the single call.
     *
     * @param groups               list of groups
     * @param attributeDefinitions list of attribute definitions
     * @param routingContext
     * @param tenantId
     * @return list of groups SCIM Resource
     */
    public abstract List<GroupResource> toScimResources(List<Group> groups,
        @Context List<AttributeDefinition> attributeDefinitions,
        @Context RoutingContext routingContext, @Context String tenantId);

    /**
     * ref is ignored here and set afterwards by setMemberRef, which needs the RoutingContext.
     */
    @Mappings({
        @Mapping(target = "value", source = "memberId"),
        @Mapping(target = "display", source = "memberDisplayName"),
        @Mapping(target = "ref", ignore = true),
    })
    public abstract Member toScimResource(GroupMember groupMember,
        @Context RoutingContext routingContext, @Context String tenantId);

    /**
     * Sets the member ref to the Users path with the member id appended; members with a blank
     * value get no ref. The RoutingContext is used without a null check, so it must be present
     * whenever a member has a value.
     */
    @AfterMapping
    protected void setMemberRef(@MappingTarget Member member,
        @Context RoutingContext routingContext) {
        if (member != null && StringUtils.isNotBlank(member.getValue())) {
            URI uri = uriHelper.createVidmUriBuilder(routingContext).withPath(SCIM2_USERS)
                .append(member.getValue()).build();
            member.setRef(uri);
        }
    }

    /**
     * Only memberId is taken from the SCIM member; the display name and the internal ids are left
     * unset.
     */
    @Mappings({
        @Mapping(target = "memberId", source = "value"),
        @Mapping(target = "memberDisplayName", ignore = true),
        @Mapping(target = "memberInternalId", ignore = true),
        @Mapping(target = "groupInternalId", ignore = true),
    })
    public abstract GroupMember toUserGroupMember(Member groupMember);

    /**
     * List forms of the single-member mappings, applied element by element.
     */
    public abstract List<Member> toGroupMemberScimResources(List<GroupMember> groupMembers,
        @Context RoutingContext routingContext,
        @Context String tenantId);

    public abstract List<GroupMember> toGroupMemberBusinessModels(List<Member> groupMembers);

    private void mapWorkspaceExtensionAttributeToGroup(GroupResource groupResource, Group group,
        AttributeDefinition attributeDefinition)
        throws ScimException {
        // The value is read as a string from a generic view of the resource, using the
        // definition's full SCIM name.
        String attributeValue = groupResource.asGenericScimResource()
            .getStringValue(attributeDefinition.getScimAttributeName());
        // Built-in names go to dedicated Group fields. domain, description and acct are assigned
        // even when the value is null, while active and provisioningStatus keep their old value
        // when it is empty. Any other name becomes a GroupAttribute.
        switch (attributeDefinition.getScimAttributeName()) {
            case "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain" :
                group.setDomain(attributeValue);
                break;
            case "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:description" :
                group.setDescription(attributeValue);
                break;
            case "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:active":
                setActive(group, attributeValue);
                break;
            case "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:provisioningStatus":
                setProvisioningStatus(group, attributeValue);
                break;
            case "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:acct":
                group.setAcct(attributeValue);
                break;
            default:
                addAttribute(group, attributeDefinition, attributeValue);
        }
    }


    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" sets false.
     */
    private void setActive(Group group, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        group.setActive(Boolean.valueOf(value));
    }

    private void mapGroupAttributeToGroupResource(GroupResource groupResource,
        GroupAttribute groupAttribute)
        throws ScimException {
        AttributeDefinition attributeDefinition = groupAttribute.getAttributeDefinition();
        // Cutting at the last colon turns <Group extension URN>:domain into <Group extension URN>.
        // Only names whose prefix equals that URN exactly are written; a name with no colon is
        // compared whole and skipped.
        String schemaUrn = StringUtils.substringBeforeLast(attributeDefinition.getScimAttributeName(), ":");
        if (schemaUrn.equals("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group")) {
            groupResource.replaceExtensionValue(attributeDefinition.getScimAttributeName(),
                JsonNodeFactory.instance.textNode(groupAttribute.getValue()));
        }
    }

    /**
     * Empty or null values add nothing. Each call appends, so duplicate definitions produce
     * duplicate attributes.
     */
    private void addAttribute(Group group, AttributeDefinition attributeDefinition, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        group.getAttributes()
            .add(entityFactory.createGroupAttribute().withAttributeDefinition(attributeDefinition)
                .withValue(value));
    }

    /**
     * The text must match a ProvisioningStatus constant name exactly. Any other non-empty value
     * throws IllegalArgumentException, which the ScimException handler in postMappingGroup does
     * not catch.
     */
    private void setProvisioningStatus(Group group, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        group.setProvisioningStatus(ProvisioningStatus.valueOf(value));
    }

}
