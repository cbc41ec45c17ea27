/*
 * Converts between business users and group memberships on one side and SCIM UserResource and
 * Group objects on the other, as a MapStruct mapper whose abstract methods are generated and whose
 * @AfterMapping hooks do the attribute work. For both directions, each AttributeDefinition's SCIM
 * attribute name picks the handling: core schema, enterprise extension, custom attribute, or the
 * class's own user extension. Outbound, user attributes are written onto the resource, meta
 * location, resource type and schema URNs are set, and display name and profile URL are defaulted
 * unless the call comes from a patch. Inbound, the extensions are read and validated, custom
 * attributes are collected, and one UserAttribute per matching definition is appended to the user.
 * SCIM failures are rethrown as FailedMappingException carrying the attribute name being handled
 * when they occurred.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.EnterpriseUserExtension;
import com.unboundid.scim2.common.types.Group;
import com.unboundid.scim2.common.types.InstantMessagingAddress;
import com.unboundid.scim2.common.types.Manager;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.Photo;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;
import com.vmware.vidm.usergroup.mapper.exception.FailedMappingException;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;
import com.vmware.vidm.usergroup.resource.util.ScimUserExtensionsValidator;
import com.vmware.vidm.usergroup.resource.util.UriHelper;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;
import com.vmware.vidm.usergroup.scim2.schema.ScimCoreSchema;
import com.vmware.vidm.usergroup.scim2.schema.WorkspaceSchema;

import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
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
 * mapper from vidm entities to scim enities and viceversa
 */
@Validated
@Mapper(config = ScimMapper.class, uses = {EntityFactory.class, UtilMapper.class}, unmappedTargetPolicy = ReportingPolicy.IGNORE)
public abstract class ScimUserMapper {

    // Supplies the UserAttribute instances that both addAttribute overloads append to the user.
    @Autowired
    private EntityFactory entityFactory;

    // Builds absolute request-based URIs for the resource location and for manager references.
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    // Checks the enterprise and user extensions during inbound mapping, before any attribute is
    // copied onto the user.
    @Autowired
    private ScimUserExtensionsValidator scimUserExtensionsValidator;

    // Non-patch entry point: passing FALSE lets postMappingUserResource fill a missing display
    // name and profile URL.
    public UserResource toScimResource(User user, RoutingContext routingContext) {
        return toScimResource(user, Boolean.FALSE, routingContext);
    }

    // Variant that also carries definitions and an optional directory; the directory context is
    // what lets mappingDirectoryToUserResource add the directory UUID.
    public UserResource toScimResource(User user, @Context List<AttributeDefinition> uads, @Context RoutingContext routingContext, @Context Optional<Directory> directory) {
        return toScimResource(user, Boolean.FALSE, uads, routingContext, directory);
    }

    // Maps each user in the list with the same definitions and request context, never in patch
    // mode.
    public List<UserResource> toScimResources(List<User> users, @Context List<AttributeDefinition> uads, @Context RoutingContext routingContext) {
        return toScimResources(users, Boolean.FALSE, uads, routingContext);
    }

    // Passing TRUE keeps postMappingUserResource from inventing a display name or profile URL, so
    // a patch result shows only values the user holds.
    public UserResource toScimResourceForPatch(User user, RoutingContext routingContext) {
        return toScimResource(user, Boolean.TRUE, routingContext);
    }

    // The @Valid marker, together with @Validated on the class, marks the resource for bean
    // validation; the mapping itself is the same as toBusinessModel.
    public User toBusinessModelAfterPatch(@Valid UserResource userResource, List<AttributeDefinition> uads) {
        return toBusinessModel(userResource, uads);
    }

    // displayName is ignored here because postMappingUserResource sets it after the attributes are
    // written, using the user's value or a built one.
    @Mappings({
            @Mapping(target = "groups", source = "memberships"),
            @Mapping(target = "userName", source = "username"),
            @Mapping(target = "displayName", ignore = true)
    })
    protected abstract UserResource toScimResource(User user, @Context Boolean fromPatch, @Context RoutingContext routingContext);

    // Same mapping with a directory context, which makes MapStruct also call
    // mappingDirectoryToUserResource.
    @Mappings({
            @Mapping(target = "groups", source = "memberships"),
            @Mapping(target = "userName", source = "username"),
            @Mapping(target = "displayName", ignore = true)
    })
    protected abstract UserResource toScimResource(User user, @Context Boolean fromPatch, @Context List<AttributeDefinition> uads, @Context RoutingContext routingContext, @Context Optional<Directory> directory);

    // id is not copied, so the user gets no id from the incoming resource; memberships are ignored
    // and must be set elsewhere.
    @Mappings({
            @Mapping(target = "username", source = "userName"),
            @Mapping(target = "memberships", ignore = true),
            @Mapping(target = "id", ignore = true)
    })
    public abstract User toBusinessModel(UserResource userResource, @Context List<AttributeDefinition> uads);
    
    // Unlike toBusinessModel, the resource's id is copied onto the user; every other rule,
    // including postMappingUser, applies the same way.
    @Mappings({
            @Mapping(target = "username", source = "userName"),
            @Mapping(target = "memberships", ignore = true),
            @Mapping(target = "id", source = "id")  //this method map from UserResource to User not ignore id
    })
    public abstract User toBusinessModelWithUUID(UserResource userResource, @Context List<AttributeDefinition> uads);

    // Generated list mapping; each element gets the same fromPatch, definitions and request
    // context.
    protected abstract List<UserResource> toScimResources(List<User> users, @Context Boolean fromPatch, @Context List<AttributeDefinition> uads, @Context RoutingContext routingContext);

    // The group's value becomes the group id and its display becomes the group display name;
    // internal ids stay unset because a SCIM Group has no source for them.
    @Mappings({
            @Mapping(target = "groupId", source = "value"),
            @Mapping(target = "groupDisplayName", source = "display"),
            @Mapping(target = "groupInternalId", ignore = true),
            @Mapping(target = "memberInternalId", ignore = true)
    })
    public abstract GroupMembership toBusinessModel(Group group);

    // Reverse of the membership mapping: only group id and display name reach the SCIM group.
    @Mappings({
            @Mapping(target = "display", source = "groupDisplayName"),
            @Mapping(target = "value", source = "groupId")
    })
    public abstract Group toScimResource(GroupMembership membership);

    public abstract List<Group> toScimResources(List<GroupMembership> memberships);

    // An absent Optional gives an empty list rather than null, so callers can iterate the result
    // without checks.
    public List<Group> toScimResources(Optional<List<GroupMembership>> memberships) {
        return memberships.map(this::toScimResources)
                .orElseGet(Collections::emptyList);
    }
    
	// Runs after every generated UserResource-to-User mapping that carries the definitions
	// context, and fills the user's attribute list from the resource by walking the definitions in
	// order.
	@AfterMapping
	protected void postMappingUser(UserResource userResource, @MappingTarget User user,
			@Context List<AttributeDefinition> uads) {

		// Holds the name of the definition being handled, so the exception thrown below names it;
		// a failure inside getCustomAttributes still reports an empty name because the loop has
		// not started.
		String uadName = "";
		// Guarantees a mutable list, because every addAttribute call below appends to it.
		if (Objects.isNull(user.getAttributes())) {
			user.setAttributes(new ArrayList<>());
		}

		// get Enterprise User Extension from provided resource
		EnterpriseUserExtension enterpriseUserExtension = userResource.getExtension(EnterpriseUserExtension.class);

		//validate
		scimUserExtensionsValidator.validate(enterpriseUserExtension);
		
	    //get workspace user extension from resource and set populated custom attributes if necessary
        WorkspaceUserSchemaExtension workspaceUserSchemaExtension = userResource.getExtension(WorkspaceUserSchemaExtension.class);
        // An empty extension stands in when the resource has none, so custom attributes can still
        // be set and the validator always gets an object.
        if (workspaceUserSchemaExtension == null) {
            workspaceUserSchemaExtension = new WorkspaceUserSchemaExtension();
        }
            // Custom attributes are read from the raw extension JSON, not from the typed
            // extension, and stored on it before validation, so validation sees them.
            Map<String, String> customAttributes;
            try {
                customAttributes = getCustomAttributes(userResource, uads);
                workspaceUserSchemaExtension.setCustomAttributes(customAttributes);
                //validate
                scimUserExtensionsValidator.validate(workspaceUserSchemaExtension);
                
                // Each definition routes to at most one handler; the branches are tried in this
                // order, and a name matching none of them adds nothing.
                for (final AttributeDefinition uad : uads) {
                    uadName = uad.getScimAttributeName();
                    if (ScimCoreSchema.isUserCoreSchema(uadName)) {
                        mapCoreAttributeToUser(userResource, user, uad);
                    } else if (ScimCoreSchema.isUserEnterpriseSchema(uadName)) {
                        mapEnterpriseAttributeToUser(enterpriseUserExtension, user, uad);
                    } else if (WorkspaceSchema.isUserCustomAttributeSchema(uadName)) {
                        mapCustomAttributeToUser(workspaceUserSchemaExtension, user, uad);
                    }else if (WorkspaceUserSchemaExtension.isUserWorkspaceExtensionSchema(uadName)){
                        mapWorkspaceExtensionAttributeToUser(workspaceUserSchemaExtension, user, uad);
                    }
                }
            } catch (ScimException | JsonProcessingException e) {
                // Both ScimException and JsonProcessingException are rethrown as a single mapping
                // error that carries the last definition name reached.
                throw FailedMappingException.withAttribute("user.mapper.failed.attribute",uadName);
            }
    }

    // Runs after each generated User-to-UserResource mapping with fromPatch and request contexts,
    // and completes what field mapping cannot: meta, schema URNs, attribute-driven fields and the
    // extension values.
    @AfterMapping
    protected void postMappingUserResource(User user, @Context Boolean fromPatch, @MappingTarget UserResource userResource,
            @Context RoutingContext routingContext) {

        // A null on either side means there is nothing to complete, so MapStruct's null results
        // pass through unchanged.
        if (userResource == null || user == null) {
            return;
        }

        // Without a request the location falls back to a URN from the resource id; for an id "abc"
        // this yields "urn:abc".
        URI uri = URI.create("urn:" + userResource.getId());

        // With a request the location becomes the absolute users URL plus the user's id, and
        // getUri throws if the user has no id.
        if (routingContext != null) {
            uri = getUri(routingContext, user);
        }

        userResource.getMeta().setLocation(uri);
        userResource.getMeta().setResourceType("User");

        // The URN set is changed in place and set back below, so schemas added while writing
        // attributes end up on the resource.
        final Set<String> urns = userResource.getSchemaUrns();
        urns.add("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User");
        // Tracks the attribute being written so a ScimException reports it.
        String uadName = "";
		try {
			if (Objects.nonNull(user.getAttributes())) {
				// A fresh Name replaces any mapped one before the loop, so the givenName and
				// familyName cases always have a target object.
				userResource.setName(new Name());
				for (final UserAttribute attribute : user.getAttributes()) {
					uadName = attribute.getUserAttributeDefinition().getScimAttributeName();
					URI baseURI;

					// Manager references are resolved against the users collection URL when a
					// request exists; otherwise the resource's own location is the base, giving,
					// for example, "urn:abc/m1" for manager id "m1".
					if (routingContext != null) {
						baseURI = getScimUsersBaseUri(routingContext);
					} else {
						baseURI = uri;
					}

					setAttributesOnResource(userResource, attribute, baseURI, urns);
				}
			}

			// A stored display name always wins; otherwise only non-patch calls build one. A null
			// fromPatch matches neither FALSE test, so it behaves like a patch here and below.
			if (StringUtils.isNotBlank(user.getDisplayName())) {
				userResource.setDisplayName(user.getDisplayName());
			} else if (Boolean.FALSE.equals(fromPatch)) {
				userResource.setDisplayName(constructUserDisplayName(userResource));
			}

			// A profile URL already set from an attribute is kept; otherwise non-patch results
			// point it at the resource location.
			if (userResource.getProfileUrl() == null && Boolean.FALSE.equals(fromPatch)){
			    userResource.setProfileUrl(uri);
			}

			// Blank domains are skipped, so no empty domain value is written into the extension.
			if ( StringUtils.isNotBlank(user.getDomain()) ){
	            uadName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain";
			    userResource.replaceExtensionValue("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain", JsonNodeFactory.instance.textNode(user.getDomain()));
			}

			userResource.setSchemaUrns( urns );
			
			// The login time is written as its String.valueOf text, and the name is recorded first
			// so a failure reports this path.
			if(user.getLastLoginTime() != null) {
				uadName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:lastLoginTime";
				userResource.replaceExtensionValue("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:lastLoginTime", JsonNodeFactory.instance.textNode(String.valueOf(user.getLastLoginTime()) ));
			}
			
			// Provisioning status is written as the text of its value, only when one is set.
			if(user.getProvisioningStatus() != null) {
				uadName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:provisioningStatus";
				userResource.replaceExtensionValue("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:provisioningStatus", JsonNodeFactory.instance.textNode(String.valueOf(user.getProvisioningStatus()) ));
			}

			// Blank account values are not written.
			if(StringUtils.isNotBlank( user.getAcct() ) ){
				uadName = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:acct";
				userResource.replaceExtensionValue("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:acct", JsonNodeFactory.instance.textNode(String.valueOf(user.getAcct()) ));
			}

		} catch (ScimException e) {
			throw FailedMappingException.withAttribute("user.mapper.failed.attribute", uadName);
		}
    }

	// Runs only for generated mappings that carry an Optional<Directory> context, and adds the
	// directory id as text only when a directory with a non-null id is present.
	@AfterMapping
	protected void mappingDirectoryToUserResource(@MappingTarget UserResource userResource,
			@Context Optional<Directory> directoryOptional) {
		try {
			if (directoryOptional.isPresent() && Objects.nonNull(directoryOptional.get().getId())) {
				userResource.replaceExtensionValue("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:directoryUuid",
						JsonNodeFactory.instance.textNode(directoryOptional.get().getId().toString()));
			}
		} catch (ScimException e) {
			// The error names "Directory UUID" because no attribute definition is involved in this
			// step.
			throw FailedMappingException.withAttribute("user.mapper.failed.attribute", "Directory UUID");
		}
	}
    
    // Gives the users collection URL for the current request; it is the base used for manager
    // references.
    protected URI getScimUsersBaseUri(RoutingContext routingContext) {
        return uriHelper.createVidmUriBuilder(routingContext).withPath("/usergroup/scim/v2/Users").build();
    }

    // Appends the user's id to the users collection URL; a null id fails at once with
    // NullPointerException rather than producing a partial URL.
    protected URI getUri(RoutingContext routingContext, User user) {
        return uriHelper.createVidmUriBuilder(routingContext).withPath("/usergroup/scim/v2/Users")
                .append(Objects.requireNonNull(user.getId()).toString()).build();
    }

    // Writes one user attribute onto the resource according to its SCIM name, and records in the
    // given set every schema URN the written value needs.
    private void setAttributesOnResource(UserResource userResource, UserAttribute attribute, URI scimUsersUri, Set<String> schemaUrnsToAppend)
            throws ScimException {

        final AttributeDefinition userAttributeDefinition = attribute.getUserAttributeDefinition();
        final String fullAttributeName = userAttributeDefinition.getScimAttributeName();

        // Core attributes become typed resource fields; enterprise attributes go into the
        // extension and add the enterprise URN; any other single-valued attribute is written under
        // its full name as text, or as null when it has no value.
        if (ScimCoreSchema.isUserCoreSchema(fullAttributeName)) {
            mapUserAttributeToCoreSchema(userResource, attribute, userAttributeDefinition);
        } else if (ScimCoreSchema.isUserEnterpriseSchema(fullAttributeName)) {
            schemaUrnsToAppend.add("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User");
            mapUserAttributeToEnterpriseSchema(userResource, attribute, userAttributeDefinition, scimUsersUri);
        } else if (!userAttributeDefinition.isMultiValued()) {
            // multi-valued extension attributes are not written to the resource
            userResource.replaceExtensionValue(userAttributeDefinition.getScimAttributeName(), JsonNodeFactory.instance.textNode(attribute.getSingleValue().orElse(null)));
        }

        // Each service-specific schema URN is added when the attribute name starts with it,
        // ignoring case, so an extension attribute brings its schema with it.
        WorkspaceSchema.SERVICE_SPECIFIC_SCHEMA_URNS.forEach(schema -> {
            if (StringUtils.startsWithIgnoreCase(fullAttributeName, schema)) {
                schemaUrnsToAppend.add(schema);
            }
        });
    }

    // The core prefix is stripped so the switch sees short names such as "name.givenName"; names
    // outside the listed cases are ignored.
    private void mapUserAttributeToCoreSchema(UserResource userResource, UserAttribute attribute, AttributeDefinition userAttributeDefinition) {
        String scimAttrName = StringUtils.removeStart(userAttributeDefinition.getScimAttributeName(), "urn:ietf:params:scim:schemas:core:2.0:User:");
        switch (scimAttrName) {
            // A missing value sets active to false rather than leaving it unset; any text other
            // than "true", ignoring case, also gives false.
            case "active":
                userResource.setActive(attribute.getSingleValue().map(Boolean::parseBoolean).orElse(false));
                break;
            case "name.givenName":
                // Relies on postMappingUserResource having set a Name first, otherwise getName()
                // would return no target.
                attribute.getSingleValue().ifPresent(userResource.getName()::setGivenName);
                break;
            case "name.familyName":
                attribute.getSingleValue().ifPresent(userResource.getName()::setFamilyName);
                break;
            // Each stored value becomes one entry, copying primary, type and value; an attribute
            // with no values sets an empty list.
            case "emails":
                List<Email> emails = attribute.getValues().stream()
                        .map(attributeValue -> new Email()
                                .setPrimary(attributeValue.getPrimary().orElse(null))
                                .setType(attributeValue.getType().orElse(null))
                                .setValue(attributeValue.getValue()))
                        .collect(Collectors.toList());
                userResource.setEmails(emails);
                break;
            case "nickName":
                attribute.getSingleValue().ifPresent(userResource::setNickName);
                break;
            case "title":
                attribute.getSingleValue().ifPresent(userResource::setTitle);
                break;
            case "profileUrl":
                // A malformed stored URL makes URI.create throw IllegalArgumentException, which is
                // not a ScimException and passes through the caller's handler.
                attribute.getSingleValue().map(URI::create).ifPresent(userResource::setProfileUrl);
                break;
            case "phoneNumbers":
                List<PhoneNumber> phoneNumbers = attribute.getValues().stream()
                        .map(attributeValue -> new PhoneNumber()
                                .setPrimary(attributeValue.getPrimary().orElse(null))
                                .setType(attributeValue.getType().orElse(null))
                                .setValue(attributeValue.getValue()))
                        .collect(Collectors.toList());
                userResource.setPhoneNumbers(phoneNumbers);
                break;
            case "photos":
                // A null photo value yields a photo with a null URI instead of failing.
                List<Photo> photos = attribute.getValues().stream()
                        .map(attributeValue -> new Photo()
                                .setPrimary(attributeValue.getPrimary().orElse(null))
                                .setType(attributeValue.getType().orElse(null))
                                .setValue(Optional.ofNullable(attributeValue.getValue()).map(URI::create).orElse(null)))
                        .collect(Collectors.toList());
                userResource.setPhotos(photos);
                break;
            case "ims":
                List<InstantMessagingAddress> ims = attribute.getValues().stream()
                        .map(attributeValue -> new InstantMessagingAddress()
                                .setPrimary(attributeValue.getPrimary().orElse(null))
                                .setType(attributeValue.getType().orElse(null))
                                .setValue(attributeValue.getValue()))
                        .collect(Collectors.toList());
                userResource.setIms(ims);
                break;
            case "addresses":
                // Address parts come from named sub-attributes; see toAddress.
                List<Address> addresses = attribute.getValues().stream()
                        .map(this::toAddress)
                        .collect(Collectors.toList());
                userResource.setAddresses(addresses);
                break;
            default:
                break;
        }
    }

    // The enterprise prefix is stripped, and only the five plain string fields and the manager id
    // are written; other enterprise names are ignored.
    private void mapUserAttributeToEnterpriseSchema(UserResource userResource, UserAttribute attribute, AttributeDefinition userAttributeDefinition,
            URI scimUsersUri) throws ScimException {

        String scimAttrName = StringUtils.removeStart(userAttributeDefinition.getScimAttributeName(), "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:");
        Optional<String> attributeOptionalValue = attribute.getSingleValue();
        switch (scimAttrName) {
            case "employeeNumber":
            case "organization":
            case "costCenter":
            case "division":
            case "department":
                // A missing value writes a null text node, so the field is present but empty.
                userResource.replaceExtensionValue(userAttributeDefinition.getScimAttributeName(), JsonNodeFactory.instance.textNode(attributeOptionalValue.orElse(null)));
                break;
            case "manager.value":
                if (attributeOptionalValue.isPresent()) {
                    String managerId = attributeOptionalValue.get();
                    URI managerUri = getUserUri(scimUsersUri, managerId);
                    Manager manager = new Manager().setValue(managerId).setRef(managerUri);
                    userResource.replaceExtensionValue("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager", JsonNodeFactory.instance.pojoNode(manager));
                }
                break;
            default:
                break;
        }
    }

    // Appends "/" and the id to the base. Opaque URIs such as "urn:abc" have no path to edit, so
    // the scheme-specific part is extended instead, giving "urn:abc/m1".
    private URI getUserUri(URI scimUsersUri, String managerId) {
        try {
            if (scimUsersUri.isOpaque()) {
                return new URI(scimUsersUri.getScheme(), scimUsersUri.getSchemeSpecificPart() + "/" + managerId, scimUsersUri.getFragment());
            }
            URIBuilder uriBuilder = new URIBuilder(scimUsersUri);
            return uriBuilder.setPath(uriBuilder.getPath() + "/" + managerId).build();
        } catch (URISyntaxException e) {
            // A syntax error is turned into an unchecked exception, so it is not caught by the
            // mappers' ScimException handlers.
            throw new IllegalStateException("Failed to build uri", e);
        }
    }

    // Reverse of mapUserAttributeToCoreSchema: reads one core field named by the definition and
    // appends it to the user as an attribute.
    private void mapCoreAttributeToUser(UserResource userResource, User user, AttributeDefinition uad) {
        String coreSchemaAttrName = StringUtils.removeStart(uad.getScimAttributeName(), "urn:ietf:params:scim:schemas:core:2.0:User:");
        switch (coreSchemaAttrName) {
            case "active":
                // Boolean active becomes "true" or "false"; a null active adds no attribute.
                addAttribute(user, uad, Optional.ofNullable(userResource.getActive()).map(Object::toString).orElse(null));
                break;
            case "name.givenName":
                addAttribute(user, uad, Optional.ofNullable(userResource.getName()).map(Name::getGivenName).orElse(null));
                break;
            case "name.familyName":
                addAttribute(user, uad, Optional.ofNullable(userResource.getName()).map(Name::getFamilyName).orElse(null));
                break;
            case "displayName":
                // displayName is stored on the user field, not as an attribute, and overwrites it
                // even with null.
                user.setDisplayName(userResource.getDisplayName());
                break;
            case "nickName":
                addAttribute(user, uad, Optional.ofNullable(userResource.getNickName()).orElse(null));
                break;
            case "title":
                addAttribute(user, uad, Optional.ofNullable(userResource.getTitle()).orElse(null));
                break;
            case "profileUrl":
                addAttribute(user, uad, Optional.ofNullable(userResource.getProfileUrl()).map(URI::toString).orElse(null));
                break;
            // A present list becomes one attribute with one value per entry; an empty list still
            // adds an attribute with no values, since the list overload has no emptiness check,
            // while a null list adds none.
            case "emails":
                Optional.ofNullable(userResource.getEmails())
                        .ifPresent(emails -> addAttribute(user, uad, emails.stream()
                                .map(email -> new AttributeValue(email.getType(), email.getPrimary()).withValue(email.getValue()))
                                .collect(Collectors.toList())));
                break;
            case "phoneNumbers":
                Optional.ofNullable(userResource.getPhoneNumbers())
                        .ifPresent(phoneNumbers -> addAttribute(user, uad, phoneNumbers.stream()
                                .map(phoneNumber -> new AttributeValue(phoneNumber.getType(), phoneNumber.getPrimary()).withValue(phoneNumber.getValue()))
                                .collect(Collectors.toList())));
                break;
            case "photos":
                Optional.ofNullable(userResource.getPhotos())
                        .ifPresent(photos -> addAttribute(user, uad, photos.stream()
                                .map(photo -> new AttributeValue(photo.getType(), photo.getPrimary())
                                        .withValue(Optional.ofNullable(photo.getValue()).map(URI::toString).orElse(null)))
                                .collect(Collectors.toList())));
                break;
            case "ims":
                Optional.ofNullable(userResource.getIms())
                        .ifPresent(instantMessagingAddresses -> addAttribute(user, uad, instantMessagingAddresses.stream()
                                .map(ims -> new AttributeValue(ims.getType(), ims.getPrimary()).withValue(ims.getValue()))
                                .collect(Collectors.toList())));
                break;
            // Address parts are kept as named sub-attributes, which toAddress reads back by the
            // same names.
            case "addresses":
                Optional.ofNullable(userResource.getAddresses())
                        .ifPresent(addresses -> addAttribute(user, uad, addresses.stream()
                                .map(address -> new AttributeValue(address.getType(), address.getPrimary())
                                        .withSubAttribute("formatted", address.getFormatted())
                                        .withSubAttribute("streetAddress", address.getStreetAddress())
                                        .withSubAttribute("locality", address.getLocality())
                                        .withSubAttribute("region", address.getRegion())
                                        .withSubAttribute("postalCode", address.getPostalCode())
                                        .withSubAttribute("country", address.getCountry()))
                                .collect(Collectors.toList())));
                break;
            default:
                break;
        }
    }

    // Without an enterprise extension no enterprise attribute is added; names after the stripped
    // prefix that match no case are ignored.
    private void mapEnterpriseAttributeToUser(EnterpriseUserExtension enterpriseUserExtension, User user, AttributeDefinition uad) {
        if (enterpriseUserExtension == null) {
            return;
        }
        String scimAttrName = StringUtils.removeStart(uad.getScimAttributeName(), "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:");
        switch (scimAttrName) {
            case "employeeNumber":
                addAttribute(user, uad, enterpriseUserExtension.getEmployeeNumber());
                break;
            case "organization":
                addAttribute(user, uad, enterpriseUserExtension.getOrganization());
                break;
            case "costCenter":
                addAttribute(user, uad, enterpriseUserExtension.getCostCenter());
                break;
            case "division":
                addAttribute(user, uad, enterpriseUserExtension.getDivision());
                break;
            case "department":
                addAttribute(user, uad, enterpriseUserExtension.getDepartment());
                break;
            case "manager.value":
                // Only the manager id is kept; its reference URL is rebuilt when mapping back out.
                addAttribute(user, uad, Optional.ofNullable(enterpriseUserExtension.getManager()).map(Manager::getValue).orElse(null));
                break;
            default:
                break;
        }
    }

    // Appends a multi-valued attribute even when the list is empty.
    private void addAttribute(User user, AttributeDefinition uad, List<AttributeValue> values) {
        user.getAttributes().add(entityFactory.createUserAttribute().withUserAttributeDefinition(uad).withValues(values));
    }

    // Null and empty strings add nothing, but whitespace such as " " is kept, because
    // StringUtils.isEmpty does not trim.
    private void addAttribute(User user, AttributeDefinition uad, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        user.getAttributes().add(entityFactory.createUserAttribute().withUserAttributeDefinition(uad).withSingleValue(value));
    }

    // The map is keyed by each definition's own SCIM name in getCustomAttributes, so this exact
    // lookup finds the value; a missing key gives null and nothing is added.
    private void mapCustomAttributeToUser( WorkspaceUserSchemaExtension workspaceUserSchemaExtension, User user , AttributeDefinition uad) {
    	Map<String, String> customAttributes = workspaceUserSchemaExtension.getCustomAttributes();
    	addAttribute(user, uad, customAttributes.get( uad.getScimAttributeName() ) );
    }


    // Collects the values of accepted custom attributes from the raw user-extension JSON, keyed by
    // the definition's own name.
    private Map<String, String> getCustomAttributes( UserResource userResource, List<AttributeDefinition> uads) throws ScimException, JsonProcessingException{
        // Accepted names are the custom-attribute definitions, held in a case-insensitive map; two
        // definitions whose names differ only by case keep the later one.
        Map<String, AttributeDefinition> acceptedCustomAttributeName = uads.stream()
                .filter(e -> WorkspaceSchema.isUserCustomAttributeSchema(e.getScimAttributeName()))
                .collect(Collectors.toMap(e -> e.getScimAttributeName().toLowerCase(), e -> e, (oldValue, newValue) -> newValue, CaseInsensitiveMap::new));

        // Converts the whole user-extension object to a map only to learn its top-level keys; the
        // values are read again below through getSingleNodeValue.
        Map<String, Object> allWs1Attributes = JsonUtils.nodeToValue(userResource.getExtensionObjectNode()
                .get("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User"), Map.class);
        Map<String, String> customAttributes = new HashMap<>();
        if (allWs1Attributes != null) {
            // Keys are turned into full paths and kept only if they match an accepted definition,
            // ignoring case; a path differing from a definition only by letter case still matches.
            Set<String> fullCustomWs1AttributeNames = allWs1Attributes.keySet().stream()
                    .map(WorkspaceSchema::buildFullWS1UserExtensionPath)
                    .filter(acceptedCustomAttributeName::containsKey)
                    .collect(Collectors.toSet());
            for (String fullCustomWs1AttributeName : fullCustomWs1AttributeNames) {
                Optional<String> attrValue = getSingleNodeValue(userResource, fullCustomWs1AttributeName);
                Map<String, String> finalCustomAttributes = customAttributes;
                // The value is stored under the definition's spelling of the name, not the
                // payload's, which is what mapCustomAttributeToUser looks up.
                attrValue.ifPresent(attr -> finalCustomAttributes.put(acceptedCustomAttributeName.get(fullCustomWs1AttributeName).getScimAttributeName(), attr));
            }
        }
        return customAttributes;
	}

    // Returns the text of a single scalar extension value, or empty when absent; more than one
    // value, or an object or array, fails mapping for that name. A number 42 returns "42".
    private Optional<String> getSingleNodeValue(UserResource userResource, String uadName) throws ScimException {
        final List<JsonNode> nodes = userResource.getExtensionValues(uadName);
        final JsonNode jsonNode = nodes.stream().findFirst().orElse(null);
        if (nodes.size() > 1 || jsonNode != null && jsonNode.isContainerNode()) {
            throw FailedMappingException.withAttribute("user.mapper.failed.attribute", uadName);
        }
        if (jsonNode != null) {
            return Optional.of(jsonNode.asText());
        }
        return Optional.empty();
    }

    // Copies one field of the user extension onto the user, after stripping the extension prefix
    // from the definition's name.
    private void mapWorkspaceExtensionAttributeToUser( WorkspaceUserSchemaExtension workspaceUserSchemaExtension, User user , AttributeDefinition uad) throws ScimException{

        if ( workspaceUserSchemaExtension == null ){
            return;
        }

        String scimAttrName = StringUtils.removeStart( uad.getScimAttributeName(), "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:");

        switch( scimAttrName ) {

            case "domain" :
                // Domain goes to the user's own field, not to an attribute, and is set even when
                // null.
                user.setDomain( workspaceUserSchemaExtension.getDomain() );
                break;

            case "distinguishedName" :
                addAttribute(user, uad, workspaceUserSchemaExtension.getDistinguishedName());
                break;

            case "userPrincipalName" :
                addAttribute(user, uad, workspaceUserSchemaExtension.getUserPrincipalName());
                break;

            case "adSourceAnchor" :
                addAttribute(user, uad, workspaceUserSchemaExtension.getAdSourceAnchor());
                break;
                
            case "lastLoginTime" :
                // Null login times add nothing; otherwise the value's String.valueOf text is
                // stored, the same form postMappingUserResource writes out.
                addAttribute(user, uad, workspaceUserSchemaExtension.getLastLoginTime() == null ? null : String.valueOf(workspaceUserSchemaExtension.getLastLoginTime()));
                break;

            case "provisioningStatus" :
                addAttribute(user, uad, workspaceUserSchemaExtension.getProvisioningStatus() == null ? null : String.valueOf(workspaceUserSchemaExtension.getProvisioningStatus()));
                break;
                
            case "acct" :
                addAttribute(user, uad, workspaceUserSchemaExtension.getAcct());
                break;
            default:
                break;
        }
    }

    // Rebuilds an Address from the sub-attribute names that mapCoreAttributeToUser stores for
    // addresses.
    private Address toAddress(AttributeValue attributeValue) {
        return new Address()
                .setPrimary(attributeValue.getPrimary().orElse(null))
                .setType(attributeValue.getType().orElse(null))
                .setFormatted(attributeValue.getSubAttributeValue("formatted"))
                .setStreetAddress(attributeValue.getSubAttributeValue("streetAddress"))
                .setLocality(attributeValue.getSubAttributeValue("locality"))
                .setRegion(attributeValue.getSubAttributeValue("region"))
                .setPostalCode(attributeValue.getSubAttributeValue("postalCode"))
                .setCountry(attributeValue.getSubAttributeValue("country"));
    }

    // Joins given and family name with a space and trims, treating a null part as empty: "Ada" and
    // null give "Ada"; if both parts are missing or blank, or there is no name, the user name is
    // used.
    private String constructUserDisplayName(UserResource userResource) {
        return Optional.ofNullable(userResource.getName())
                .map(name -> StringUtils.join(name.getGivenName(), " ", name.getFamilyName()).trim())
                .filter(StringUtils::isNotBlank)
                .orElse(userResource.getUserName());
    }
}
