/*
 * Converts between the service's User and GroupMembership models and the SCIM UserResource and
 * Group types, in both directions. Outbound, toScimResource builds the meta block, the group list
 * and the identity fields, then hands the resource to inherited hooks that may add or change
 * fields. Inbound, toBusinessModel reads the same fields back into a User obtained from the entity
 * factory. Nested meta values are read through null-safe helpers, so a resource with no meta, or
 * only part of one, gives null dates and no version instead of failing. Id, timestamp and
 * display-name conversions go through the shared utility mapper.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.unboundid.scim2.common.types.Group;
import com.unboundid.scim2.common.types.Meta;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.User;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScimUserMapperImpl extends ScimUserMapper {

    /**
     * Source of new User instances, so inbound mapping starts from a factory-made user rather than
     * a bare constructor.
     */
    @Autowired
    private EntityFactory entityFactory;

    /**
     * Shared converter for ids, timestamps and group display names between the business and SCIM
     * forms.
     */
    @Autowired
    private UtilMapper utilMapper;

    /**
     * Null input gives null. The fields are copied first and postMappingUserResource runs last, so
     * that hook sees the finished id, username, meta and groups and can overwrite any of them.
     */
    @Override
    protected UserResource toScimResource(User user, Boolean fromPatch, RoutingContext context) {
        if ( user == null ) {
            return null;
        }

        UserResource userResource = new UserResource();

        userResource.setMeta( userToMeta( user, fromPatch, context ) );
        // A user with a null membership list gets null groups, not an empty list, because
        // toScimResources returns null for null input.
        userResource.setGroups( toScimResources( user.getMemberships() ) );
        userResource.setUserName( user.getUsername() );
        userResource.setId( utilMapper.fromUuid( user.getId() ) );
        userResource.setExternalId( user.getExternalId() );
        postMappingUserResource( user, fromPatch, userResource, context );

        return userResource;

    }

    /**
     * Same as the three-argument form, plus directory data. Meta comes from userToMeta1, and
     * mappingDirectoryToUserResource runs after the post-mapping hook, so directory values are
     * written last.
     */
    @Override
    protected UserResource toScimResource(User user, Boolean fromPatch, List<AttributeDefinition> uads, RoutingContext context, Optional<Directory> directory) {
        if ( user == null ) {
            return null;
        }

        UserResource userResource = new UserResource();

        userResource.setMeta( userToMeta1(user, fromPatch, uads, context, directory) );
        userResource.setGroups( toScimResources( user.getMemberships() ) );
        userResource.setUserName( user.getUsername() );
        userResource.setId( utilMapper.fromUuid( user.getId() ) );
        userResource.setExternalId( user.getExternalId() );
        postMappingUserResource( user, fromPatch, userResource, context );
        mappingDirectoryToUserResource( userResource, directory);

        return userResource;
    }

    /**
     * Builds a User from a SCIM resource without taking its id, so the id stays whatever the
     * entity factory gives; use toBusinessModelWithUUID when the incoming id must be kept.
     */
    @Override
    public User toBusinessModel(UserResource userResource, List<AttributeDefinition> uads) {
        if ( userResource == null ) {
            return null;
        }

        User user = entityFactory.createUser();

        user.setUsername( userResource.getUserName() );
        user.setLastModifiedDate( utilMapper.fromCalendar( userResourceMetaLastModified( userResource ) ) );
        user.setCreatedDate( utilMapper.fromCalendar( userResourceMetaCreated( userResource ) ) );
        // Meta version is text. A value such as "3" becomes 3L, a missing meta or version leaves
        // the user's version untouched, and non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        String version = userResourceMetaVersion( userResource );
        if ( version != null ) {
            user.setVersion( Long.parseLong( version ) );
        }
        user.setExternalId( userResource.getExternalId() );
        user.setDisplayName( userResource.getDisplayName() );
        // Runs after the plain fields are set, so the hook can rely on them; the attribute
        // definitions reach only this hook.
        postMappingUser( userResource, user, uads );

        return user;
    }

    /**
     * Like toBusinessModel, but the resource id is copied as well.
     */
    @Override
    public User toBusinessModelWithUUID(UserResource userResource, List<AttributeDefinition> uads) {
        if ( userResource == null ) {
            return null;
        }

        User user = entityFactory.createUser();

        user.setUsername( userResource.getUserName() );
        // The id must be a canonical UUID string, or UUID.fromString throws
        // IllegalArgumentException; a null id leaves the factory's value in place.
        if ( userResource.getId() != null ) {
            user.setId( UUID.fromString( userResource.getId() ) );
        }
        user.setLastModifiedDate( utilMapper.fromCalendar( userResourceMetaLastModified( userResource ) ) );
        user.setCreatedDate( utilMapper.fromCalendar( userResourceMetaCreated( userResource ) ) );
        String version = userResourceMetaVersion( userResource );
        if ( version != null ) {
            user.setVersion( Long.parseLong( version ) );
        }
        user.setExternalId( userResource.getExternalId() );
        user.setDisplayName( userResource.getDisplayName() );
        postMappingUser( userResource, user, uads );

        return user;
    }

    /**
     * Maps each user through the three-argument toScimResource, so list results carry no directory
     * data. Output keeps input order, and a null element becomes a null entry.
     */
    @Override
    protected List<UserResource> toScimResources(List<User> users, Boolean fromPatch, List<AttributeDefinition> uads, RoutingContext context) {
        if ( users == null ) {
            return null;
        }

        List<UserResource> list = new ArrayList<UserResource>( users.size() );
        for ( User user : users ) {
            list.add( toScimResource( user, fromPatch, context) );
        }

        return list;
    }

    /**
     * Turns a SCIM group reference into a membership. The value must parse as a UUID or
     * UUID.fromString throws; a null value leaves the group id unset.
     */
    @Override
    public GroupMembership toBusinessModel(Group user) {
        if ( user == null ) {
            return null;
        }

        GroupMembership groupMembership = new GroupMembership();

        if ( user.getValue() != null ) {
            groupMembership.setGroupId( UUID.fromString( user.getValue() ) );
        }
        groupMembership.setGroupDisplayName( user.getDisplay() );

        return groupMembership;
    }

    /**
     * Inverse of the method above: the group id becomes the reference value, and the display name
     * passes through the utility mapper.
     */
    @Override
    public Group toScimResource(GroupMembership user) {
        if ( user == null ) {
            return null;
        }

        Group group = new Group();

        group.setDisplay( utilMapper.toString( user.getGroupDisplayName() ) );
        group.setValue( utilMapper.fromUuid( user.getGroupId() ) );
        return group;
    }

    /**
     * Null list gives null; elements keep their order, and null elements map to null.
     */
    @Override
    public List<Group> toScimResources(List<GroupMembership> memberships) {
        if ( memberships == null ) {
            return null;
        }

        List<Group> list = new ArrayList<Group>( memberships.size() );
        for ( GroupMembership groupMembership : memberships ) {
            list.add( toScimResource( groupMembership ) );
        }

        return list;
    }

    /**
     * Copies both timestamps and, when present, the version as decimal text. For example version 7
     * becomes "7", which toBusinessModel parses back with Long.parseLong.
     */
    protected Meta userToMeta(User user, Boolean fromPatch, RoutingContext context) {
        if ( user == null ) {
            return null;
        }

        Meta meta = new Meta();

        meta.setLastModified( utilMapper.fromLocalDateTime( user.getLastModifiedDate() ) );
        meta.setCreated( utilMapper.fromLocalDateTime( user.getCreatedDate() ) );
        if ( user.getVersion() != null ) {
            meta.setVersion( String.valueOf( user.getVersion() ) );
        }

        return meta;
    }

    /**
     * Builds the same meta as userToMeta; this is the meta step for the directory-aware
     * toScimResource.
     */
    protected Meta userToMeta1(User user, Boolean fromPatch, List<AttributeDefinition> uads, RoutingContext context, Optional<Directory> directory) {
        if ( user == null ) {
            return null;
        }

        Meta meta = new Meta();

        meta.setLastModified( utilMapper.fromLocalDateTime( user.getLastModifiedDate() ) );
        meta.setCreated( utilMapper.fromLocalDateTime( user.getCreatedDate() ) );
        if ( user.getVersion() != null ) {
            meta.setVersion( String.valueOf( user.getVersion() ) );
        }

        return meta;
    }

    /**
     * Null-safe read of meta.lastModified: a null resource, null meta or null field each give
     * null, so resources without meta still map.
     */
    private Calendar userResourceMetaLastModified(UserResource userResource) {
        if ( userResource == null ) {
            return null;
        }
        Meta meta = userResource.getMeta();
        if ( meta == null ) {
            return null;
        }
        Calendar lastModified = meta.getLastModified();
        if ( lastModified == null ) {
            return null;
        }
        return lastModified;
    }

    /**
     * Null-safe read of meta.created, with the same null rules as the last-modified helper.
     */
    private Calendar userResourceMetaCreated(UserResource userResource) {
        if ( userResource == null ) {
            return null;
        }
        Meta meta = userResource.getMeta();
        if ( meta == null ) {
            return null;
        }
        Calendar created = meta.getCreated();
        if ( created == null ) {
            return null;
        }
        return created;
    }

    /**
     * Null-safe read of meta.version; callers parse the text only when this returns a value.
     */
    private String userResourceMetaVersion(UserResource userResource) {
        if ( userResource == null ) {
            return null;
        }
        Meta meta = userResource.getMeta();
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
