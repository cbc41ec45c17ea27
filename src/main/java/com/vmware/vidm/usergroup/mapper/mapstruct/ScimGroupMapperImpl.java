/*
 * Implements the abstract methods of ScimGroupMapper: it copies the plain fields, then calls the
 * parent's after-mapping hooks in a fixed order. Outbound, a Group becomes a GroupResource;
 * groupToMeta builds its meta before setGroupMeta and the member hook run. Inbound, meta dates and
 * version are unpacked through null-safe helpers, members are mapped and then filtered by
 * setGroupMembers, and postMappingGroup copies the extension attributes last. Id, date and display
 * conversions go through UtilMapper, and new Groups come from EntityFactory.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.Member;
import com.unboundid.scim2.common.types.Meta;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.Group;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScimGroupMapperImpl extends ScimGroupMapper {

    /**
     * This field is separate from the parent's private entityFactory; it is used here to create
     * Group instances.
     */
    @Autowired
    private EntityFactory entityFactory;

    /**
     * Converts ids, dates and display values between the business and SCIM forms.
     */
    @Autowired
    private UtilMapper utilMapper;

    @Override
    public GroupResource toScimResource(Group group, List<AttributeDefinition> attributeDefinitions, RoutingContext routingContext) {
        if ( group == null ) {
            return null;
        }

        GroupResource groupResource = new GroupResource();

        // Meta must be set before setGroupMeta runs, because that hook writes the location and
        // resource type into it.
        groupResource.setMeta( groupToMeta( group, attributeDefinitions, routingContext ) );
        groupResource.setDisplayName( group.getName() );
        // setGroupMeta acts only when this id comes out non-blank.
        groupResource.setId( utilMapper.fromUuid( group.getId() ) );
        groupResource.setExternalId( group.getExternalId() );

        // These hooks add the meta extras, extension values and members that the field copies
        // above leave out.
        setGroupMeta( groupResource, routingContext, group );
        setGroupMembers( groupResource, routingContext, group );

        return groupResource;
    }

    @Override
    public Group toBusinessModel(
        GroupResource groupResource,
        List<AttributeDefinition> attributeDefinitions
    ) {
        if ( groupResource == null ) {
            return null;
        }

        Group group = entityFactory.createGroup();

        group.setName( groupResource.getDisplayName() );
        // Missing meta or missing dates give null through the helper methods, without throwing.
        group.setLastModifiedDate( utilMapper.fromCalendar( groupResourceMetaLastModified( groupResource ) ) );
        group.setCreatedDate( utilMapper.fromCalendar( groupResourceMetaCreated( groupResource ) ) );
        String version = groupResourceMetaVersion( groupResource );
        // meta.version must be decimal text such as "7"; anything else makes Long.parseLong throw
        // NumberFormatException.
        if ( version != null ) {
            group.setVersion( Long.parseLong( version ) );
        }
        group.setExternalId( groupResource.getExternalId() );
        // All members are mapped here, including those with a null value. The next call replaces
        // this list with a filtered one whenever the resource's member list is non-null.
        group.setMembers( toGroupMemberBusinessModels( groupResource.getMembers() ) );
        setGroupMembers( group, groupResource );

        // Runs last, so extension attributes are added on top of the copied fields; it can throw
        // FailedMappingException.
        postMappingGroup( groupResource, group, attributeDefinitions );

        return group;
    }

    @Override
    public Group toBusinessModelWithUUID(
        GroupResource groupResource,
        List<AttributeDefinition> attributeDefinitions
    ) {
        if ( groupResource == null ) {
            return null;
        }

        Group group = entityFactory.createGroup();

        group.setName( groupResource.getDisplayName() );
        // Only this variant keeps the id; a non-UUID id makes UUID.fromString throw
        // IllegalArgumentException.
        if ( groupResource.getId() != null ) {
            group.setId( UUID.fromString( groupResource.getId() ) );
        }
        group.setLastModifiedDate( utilMapper.fromCalendar( groupResourceMetaLastModified( groupResource ) ) );
        group.setCreatedDate( utilMapper.fromCalendar( groupResourceMetaCreated( groupResource ) ) );
        String version = groupResourceMetaVersion( groupResource );
        if ( version != null ) {
            group.setVersion( Long.parseLong( version ) );
        }
        group.setExternalId( groupResource.getExternalId() );
        group.setMembers( toGroupMemberBusinessModels( groupResource.getMembers() ) );
        setGroupMembers( group, groupResource );

        postMappingGroup( groupResource, group, attributeDefinitions );

        return group;
    }

    @Override
    public List<GroupResource> toScimResources(List<Group> groups, List<AttributeDefinition> attributeDefinitions, RoutingContext routingContext, String tenantId) {
        // A null list gives null, not an empty list; null elements map to null entries.
        if ( groups == null ) {
            return null;
        }

        List<GroupResource> list = new ArrayList<GroupResource>( groups.size() );
        for ( Group group : groups ) {
            // tenantId is not forwarded; the member hook later uses each Group's own tenant id.
            list.add( toScimResource( group, attributeDefinitions, routingContext ) );
        }

        return list;
    }

    @Override
    public Member toScimResource(GroupMember groupMember, RoutingContext routingContext, String tenantId) {
        if ( groupMember == null ) {
            return null;
        }

        Member member = new Member();

        member.setValue( utilMapper.fromUuid( groupMember.getMemberId() ) );
        member.setDisplay( utilMapper.toString( groupMember.getMemberDisplayName() ) );

        // Must follow setValue, because the ref is built from the member value.
        setMemberRef( member, routingContext );

        return member;
    }

    @Override
    public GroupMember toUserGroupMember(Member groupMember) {
        if ( groupMember == null ) {
            return null;
        }

        GroupMember userGroupMember = new GroupMember();

        // A null value leaves memberId null; a non-UUID value throws IllegalArgumentException.
        if ( groupMember.getValue() != null ) {
            userGroupMember.setMemberId( UUID.fromString( groupMember.getValue() ) );
        }

        return userGroupMember;
    }

    @Override
    public List<Member> toGroupMemberScimResources(List<GroupMember> groupMembers, RoutingContext routingContext, String tenantId) {
        if ( groupMembers == null ) {
            return null;
        }

        List<Member> list = new ArrayList<Member>( groupMembers.size() );
        for (GroupMember groupMember : groupMembers ) {
            list.add( toScimResource( groupMember, routingContext, tenantId ) );
        }

        return list;
    }

    @Override
    public List<GroupMember> toGroupMemberBusinessModels(List<Member> groupMembers) {
        // Null input gives null; each element goes through toUserGroupMember, so null elements
        // stay null.
        if ( groupMembers == null ) {
            return null;
        }

        List<GroupMember> list = new ArrayList<GroupMember>( groupMembers.size() );
        for (Member member: groupMembers) {
            list.add( toUserGroupMember( member ) );
        }

        return list;
    }

    /**
     * Fills meta only from the Group's dates and version; setGroupMeta adds the location and
     * resource type later.
     */
    protected Meta groupToMeta(Group group, List<AttributeDefinition>attributeDefinitions,
           RoutingContext routingContext) {
        if ( group == null ) {
            return null;
        }

        Meta meta = new Meta();

        meta.setLastModified( utilMapper.fromLocalDateTime( group.getLastModifiedDate() ) );
        meta.setCreated( utilMapper.fromLocalDateTime( group.getCreatedDate() ) );
        // A null version leaves meta version unset; otherwise it becomes decimal text, e.g. 7
        // becomes "7".
        if ( group.getVersion() != null ) {
            meta.setVersion( String.valueOf( group.getVersion() ) );
        }

        return meta;
    }


    /**
     * Walks resource, then meta, then lastModified, returning null at the first missing step; the
     * two helpers below do the same for created and version.
     */
    private Calendar groupResourceMetaLastModified(GroupResource groupResource) {
        if ( groupResource == null ) {
            return null;
        }
        Meta meta = groupResource.getMeta();
        if ( meta == null ) {
            return null;
        }
        Calendar lastModified = meta.getLastModified();
        if ( lastModified == null ) {
            return null;
        }
        return lastModified;
    }

    private Calendar groupResourceMetaCreated(GroupResource groupResource) {
        if ( groupResource == null ) {
            return null;
        }
        Meta meta = groupResource.getMeta();
        if ( meta == null ) {
            return null;
        }
        Calendar created = meta.getCreated();
        if ( created == null ) {
            return null;
        }
        return created;
    }

    private String groupResourceMetaVersion(GroupResource groupResource) {
        if ( groupResource == null ) {
            return null;
        }
        Meta meta = groupResource.getMeta();
        if ( meta == null ) {
            return null;
        }
        String version = meta.getVersion();
        if ( version == null ) {
            return null;
        }
        return version;
    }


}
