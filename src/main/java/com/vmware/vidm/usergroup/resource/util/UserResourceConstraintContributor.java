/*
 * Declares Hibernate Validator constraints for the SCIM UserResource and for the nested and
 * extension types it uses, without annotating those library classes. createConstraintMappings adds
 * one mapping per type and attaches per-field checks through ConstraintContributorHelper, each
 * with a numeric limit and a message key. It marks the object and collection fields with valid(),
 * so validating a UserResource also validates its names, emails, phone numbers, photos, ims,
 * addresses and groups. The extension types get their own mappings, which apply wherever those
 * objects are validated.
 */
package com.vmware.vidm.usergroup.resource.util;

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
import com.vmware.vidm.usergroup.scim2.AccessServiceUserExtensionSchema;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;

import java.util.stream.Stream;

import org.hibernate.validator.cfg.context.ContainerElementConstraintMappingContext;
import org.hibernate.validator.cfg.context.PropertyConstraintMappingContext;
import org.hibernate.validator.cfg.context.TypeConstraintMappingContext;
import org.hibernate.validator.spi.cfg.ConstraintMappingContributor;

/**
 * Hibernate Validator calls this through the ConstraintMappingContributor SPI and supplies a
 * builder. The class holds no state, so every call produces the same mappings.
 */
public class UserResourceConstraintContributor implements ConstraintMappingContributor {

  @Override
  public void createConstraintMappings(ConstraintMappingBuilder builder) {
    TypeConstraintMappingContext<UserResource> userResourceType = builder.addConstraintMapping()
        .type(UserResource.class);

    // userName uses the user identifier check instead of the generic single-line check, with a
    // limit of 150. The same identifier check is reused for email values and for
    // userPrincipalName, each with 1024.
    ConstraintContributorHelper.attachUserIdentifierConstraint("userName",
        userResourceType, 150, "user.username.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("nickName",
        userResourceType, 256, "user.nickname.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("displayName",
        userResourceType, 256, "user.display.name.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("title",
        userResourceType, 1024, "user.title.invalid");
    // profileUrl goes through the HTTP URI check, as do photo values and group refs, each with
    // 1024.
    ConstraintContributorHelper.attachHttpUriConstraint("profileUrl",
        userResourceType, 1024, "user.profile.url.invalid");

    // Without valid() on these fields, the Name, Email, PhoneNumber, Photo,
    // InstantMessagingAddress, Address and Group mappings below would never run when a
    // UserResource is validated. Bean Validation only cascades into properties that are marked,
    // and for collection fields the cascade reaches each element.
    Stream.of("name", "emails", "phoneNumbers", "photos", "ims", "addresses", "groups")
        .forEach(field -> userResourceType.field(field).valid());

    TypeConstraintMappingContext<Name> nameType = builder.addConstraintMapping()
        .type(Name.class);
    // Both name parts use the combined single-line-and-size check with a limit of 128.
    ConstraintContributorHelper.attachSingleLineAndSizeConstraint("givenName",
        nameType, 128, "user.first.name.invalid");
    ConstraintContributorHelper.attachSingleLineAndSizeConstraint("familyName",
        nameType, 128, "user.last.name.invalid");

    TypeConstraintMappingContext<Email> emailType = builder.addConstraintMapping()
        .type(Email.class);

    // The email value uses the identifier check, while display and type get the generic
    // single-line check.
    ConstraintContributorHelper.attachUserIdentifierConstraint("value",
        emailType, 1024, "user.email.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("display",
        emailType, 1024, "user.email.display.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("type",
        emailType, 128, "user.email.type.invalid");

    TypeConstraintMappingContext<PhoneNumber> phoneNumberType = builder.addConstraintMapping()
        .type(PhoneNumber.class);
    // The phone value gets a limit of 40, while the phone display below gets 1024.
    ConstraintContributorHelper.attachSafeSingleLineConstraint("value",
        phoneNumberType, 40, "user.phone.number.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("type",
        phoneNumberType, 128, "user.phone.number.type.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("display",
        phoneNumberType, 1024, "user.phone.display.invalid");

    TypeConstraintMappingContext<Photo> photoType = builder.addConstraintMapping()
        .type(Photo.class);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("type",
        photoType, 128, "user.photo.type.invalid");
    ConstraintContributorHelper.attachHttpUriConstraint("value",
        photoType, 1024, "user.photo.invalid");

    TypeConstraintMappingContext<InstantMessagingAddress> instantMessagingAddressType = builder.addConstraintMapping()
        .type(InstantMessagingAddress.class);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("type",
        instantMessagingAddressType, 128, "user.ims.type.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("value",
        instantMessagingAddressType, 1024, "user.ims.value.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("display",
        instantMessagingAddressType, 1024, "user.ims.display.invalid");

    TypeConstraintMappingContext<Address> addressType = builder.addConstraintMapping()
        .type(Address.class);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("type",
        addressType, 128, "user.address.type.invalid");
    // formatted is the only field in this contributor passed to attachSafeMultiLineConstraint; the
    // other address parts use the single-line variant.
    ConstraintContributorHelper.attachSafeMultiLineConstraint("formatted",
        addressType, 1024, "user.address.formatted.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("streetAddress",
        addressType, 256, "user.address.street.address.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("locality",
        addressType, 256, "user.address.locality.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("region",
        addressType, 256, "user.address.region.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("postalCode",
        addressType, 32, "user.address.postal.code.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("country",
        addressType, 128, "user.address.country.invalid");

    TypeConstraintMappingContext<Group> groupType = builder.addConstraintMapping()
        .type(Group.class);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("type",
        groupType, 128, "user.group.type.invalid");
    // The group value and the manager value share a limit of 36, as do directoryUuid and
    // idFromBroker further down.
    ConstraintContributorHelper.attachSafeSingleLineConstraint("value",
        groupType, 36, "user.group.value.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("display",
        groupType, 1024, "user.group.display.invalid");
    ConstraintContributorHelper.attachHttpUriConstraint("ref",
        groupType, 1024, "user.member.ref.invalid");

    // The enterprise extension's five organisational text fields all use the single-line check
    // with 1024.
    TypeConstraintMappingContext<EnterpriseUserExtension> enterpriseUserType = builder.addConstraintMapping()
        .type(EnterpriseUserExtension.class);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("employeeNumber",
        enterpriseUserType, 1024, "user.employee.number.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("organization",
        enterpriseUserType, 1024, "user.organization.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("costCenter",
        enterpriseUserType, 1024, "user.cost.center.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("division",
        enterpriseUserType, 1024, "user.division.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("department",
        enterpriseUserType, 1024, "user.department.invalid");

    // Cascades into the manager object, so the Manager mapping's value check runs when an
    // EnterpriseUserExtension is validated.
    enterpriseUserType.field("manager").valid();

    TypeConstraintMappingContext<Manager> managerType = builder.addConstraintMapping()
        .type(Manager.class);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("value",
        managerType, 36, "user.manager.invalid");

    TypeConstraintMappingContext<WorkspaceUserSchemaExtension> workspaceUserType = builder.addConstraintMapping()
        .type(WorkspaceUserSchemaExtension.class);
    // The argument order differs here: the message key comes before the limit of 100, unlike most
    // helper calls. attachExternalIdConstraint below uses the same order, with 1024.
    ConstraintContributorHelper.attachDomainConstraint("domain",
        workspaceUserType, "user.domain.invalid", 100);
    ConstraintContributorHelper.attachUserIdentifierConstraint("userPrincipalName",
        workspaceUserType, 1024, "user.principal.name.invalid");
    ConstraintContributorHelper.attachDistinguishedNameConstraint("distinguishedName",
        workspaceUserType, 1024, "user.distinguished.name.invalid");
    ConstraintContributorHelper.attachExternalIdConstraint("adSourceAnchor",
        workspaceUserType, "user.ad.source.anchor.invalid", 1024);
    ConstraintContributorHelper.attachSafeSingleLineConstraint("directoryUuid",
        workspaceUserType, 36, "user.directory.uuid.invalid");
    ConstraintContributorHelper.attachSafeSingleLineConstraint("idFromBroker",
        workspaceUserType, 36, "user.id.from.broker.invalid");

    // customAttributes is constrained through its type arguments rather than through the field
    // value as a whole.
    PropertyConstraintMappingContext customAttributesConstraint = workspaceUserType
        .field("customAttributes");
    // Index 0 is the first type argument of customAttributes, checked with a limit of 128 and a
    // name message key. For a map, this addresses each key.
    ContainerElementConstraintMappingContext customAttributesNameConstraint = customAttributesConstraint
        .containerElementType(0);
    ConstraintContributorHelper.attachSafeSingleLineConstraint(
        customAttributesNameConstraint, 128, "user.custom.attribute.specific.name.invalid");

    // Index 1 is the second type argument, checked with 1024 and a value message key. For a map,
    // this addresses each value.
    ContainerElementConstraintMappingContext customAttributesValueConstraint = customAttributesConstraint
        .containerElementType(1);
    ConstraintContributorHelper.attachSafeSingleLineConstraint(
        customAttributesValueConstraint, 1024, "user.custom.attribute.specific.value.invalid");

    // The access service extension has a single mapped field.
    TypeConstraintMappingContext<AccessServiceUserExtensionSchema> accessUserExtensionType = builder.addConstraintMapping()
        .type(AccessServiceUserExtensionSchema.class);
    // internalUserId gets only a message key, with no numeric limit, and goes through the
    // integer-string check.
    ConstraintContributorHelper.attachIntegerStringConstraint("internalUserId",
        accessUserExtensionType, "user.access.service.internal.id.invalid");
  }
}
