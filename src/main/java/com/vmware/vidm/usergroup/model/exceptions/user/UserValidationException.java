/*
 * Holds the message keys for validating a user's attributes. Like UserAlreadyExistsException, it
 * is created with the implicit no-argument constructor and filled through chained instance
 * methods. Each method wraps one key, and for two of them an attributeName parameter, in a
 * FormattableImpl and passes it to withFormatable. Together the methods cover missing, unknown,
 * single-value and id-mismatch cases, while the keys name per-field failures for names, contact
 * data, address parts, enterprise fields and group membership.
 */
package com.vmware.vidm.usergroup.model.exceptions.user;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class UserValidationException extends MultiFormattableRuntimeException {

    /**
     * Each key is a dotted string starting with user., and the field-specific ones end in
     * .invalid, so a handler can map them to a message per field.
     */
    public static final String KEY_UNKNOWN_ATTRIBUTE = "user.invalid.attribute.unknown";
    public static final String KEY_MISSING_ATTRIBUTE = "user.invalid.attribute.missing";
    public static final String KEY_SINGLE_VALUED_ATTRIBUTE_VIOLATION = "user.invalid.attribute.single.value.violation";
    public static final String KEY_USER_ID_MISMATCH = "user.id.mismatch";
    public static final String KEY_USER_FIRST_NAME_INVALID = "user.first.name.invalid";
    public static final String KEY_USER_LAST_NAME_INVALID = "user.last.name.invalid";
    public static final String KEY_USER_EMAIL_INVALID = "user.email.invalid";
    public static final String KEY_USER_EMAIL_TYPE_INVALID = "user.email.type.invalid";
    public static final String KEY_USER_PHONE_NUMBER_INVALID = "user.phone.number.invalid";
    public static final String KEY_USER_PHONE_NUMBER_TYPE_INVALID = "user.phone.number.type.invalid";
    public static final String KEY_USER_PHOTO_TYPE_INVALID = "user.photo.type.invalid";
    public static final String KEY_USER_PHOTO_INVALID = "user.photo.invalid";
    public static final String KEY_USER_TITLE_INVALID = "user.title.invalid";
    public static final String KEY_USER_USERNAME_INVALID = "user.username.invalid";
    public static final String KEY_USER_NICKNAME_INVALID = "user.nickname.invalid";
    public static final String KEY_USER_IMS_TYPE_INVALID = "user.ims.type.invalid";
    public static final String KEY_USER_IMS_INVALID = "user.ims.value.invalid";
    public static final String KEY_USER_PROFILE_URL_INVALID = "user.profile.url.invalid";
    /**
     * The address keys share the user.address. prefix, one per address component plus the address
     * type and the formatted form.
     */
    public static final String KEY_USER_ADDRESS_TYPE_INVALID = "user.address.type.invalid";
    public static final String KEY_USER_ADDRESS_FORMATTED_INVALID = "user.address.formatted.invalid";
    public static final String KEY_USER_STREET_ADDRESS_INVALID = "user.address.street.address.invalid";
    public static final String KEY_USER_LOCALITY_INVALID = "user.address.locality.invalid";
    public static final String KEY_USER_REGION_INVALID = "user.address.region.invalid";
    public static final String KEY_USER_POSTAL_CODE_INVALID = "user.address.postal.code.invalid";
    public static final String KEY_USER_COUNTRY_INVALID = "user.address.country.invalid";
    /**
     * These two keys are split across lines only for length; they cover the name and the value of
     * a custom attribute.
     */
    public static final String KEY_USER_CUSTOM_ATTRIBUTE_NAME_INVALID =
            "user.custom.attribute.specific.name.invalid";
    public static final String KEY_USER_CUSTOM_ATTRIBUTE_VALUE_INVALID =
            "user.custom.attribute.specific.value.invalid";
    public static final String KEY_USER_EMPLOYEE_NUMBER_INVALID = "user.employee.number.invalid";
    public static final String KEY_USER_ORGANIZATION_INVALID = "user.organization.invalid";
    public static final String KEY_USER_COST_CENTER_INVALID = "user.cost.center.invalid";
    public static final String KEY_USER_MANAGER_INVALID = "user.manager.invalid";
    public static final String KEY_USER_DEPARTMENT_INVALID = "user.department.invalid";
    public static final String KEY_USER_DIVISION_INVALID = "user.division.invalid";
    public static final String KEY_USER_DOMAIN_INVALID = "user.domain.invalid";
    public static final String KEY_USER_DISTINGUISHED_NAME_INVALID = "user.distinguished.name.invalid";
    public static final String KEY_USER_PRINCIPAL_NAME_INVALID = "user.principal.name.invalid";
    public static final String KEY_USER_AD_SOURCE_ANCHOR_INVALID = "user.ad.source.anchor.invalid";
    public static final String KEY_USER_DIRECTORY_UUID_INVALID = "user.directory.uuid.invalid";
    /**
     * Shared parameter name, used by both withRequiredAttributeMissing and
     * withSingleValueRestrictionViolation to say which attribute failed.
     */
    public static final String PARAM_ATTRIBUTE_NAME = "attributeName";

    /**
     * Example: withRequiredAttributeMissing("userName") adds key user.invalid.attribute.missing
     * with attributeName=userName. The cast returns this class so another with call can follow.
     */
    public UserValidationException withRequiredAttributeMissing(String attributeMissing) {
        return (UserValidationException) withFormatable(new FormattableImpl(KEY_MISSING_ATTRIBUTE)
                        .addParameter(PARAM_ATTRIBUTE_NAME, attributeMissing));
    }

    /**
     * Adds no parameter, so the resulting message cannot name which attribute was unknown.
     */
    public UserValidationException withUnknownAttribute() {
        return (UserValidationException) withFormatable(new FormattableImpl(KEY_UNKNOWN_ATTRIBUTE));
    }

    /**
     * Same parameter as the missing case but a different key, marking an attribute that was given
     * more than one value.
     */
    public UserValidationException withSingleValueRestrictionViolation(String invalidAttribute) {
        return (UserValidationException) withFormatable(new FormattableImpl(KEY_SINGLE_VALUED_ATTRIBUTE_VIOLATION)
                .addParameter(PARAM_ATTRIBUTE_NAME, invalidAttribute));
    }

    /**
     * Adds no parameters, so the message carries neither of the ids that disagreed.
     */
    public UserValidationException withUserIdMismatch() {
        return (UserValidationException) withFormatable(new FormattableImpl(KEY_USER_ID_MISMATCH));
    }

    /**
     * Keys for display names, group membership, broker-supplied ids and the display part of email,
     * phone and instant-messaging entries.
     */
    public static final String KEY_USER_DISPLAY_NAME_INVALID = "user.display.name.invalid";
    public static final String KEY_INVALID_ACCESS_INTERNAL_ID = "user.access.service.internal.id.invalid";
    public static final String KEY_USER_GROUP_TYPE_INVALID    = "user.group.type.invalid";
    public static final String KEY_USER_GROUP_INVALID         = "user.group.value.invalid";
    public static final String KEY_USER_GROUP_DISPLAY_INVALID = "user.group.display.invalid";
    /**
     * Its key string starts with user.member rather than user.group, unlike the group keys above
     * it.
     */
    public static final String KEY_USER_GROUP_REF_INVALID     = "user.member.ref.invalid";
    public static final String KEY_USER_ID_FROM_BROKER_INVALID  = "user.id.from.broker.invalid";
    public static final String KEY_USER_EMAIL_DISPLAY_INVALID = "user.email.display.invalid";
    public static final String KEY_USER_PHONE_NUMBER_DISPLAY_INVALID = "user.phone.display.invalid";
    public static final String KEY_USER_IMS_DISPLAY_INVALID = "user.ims.display.invalid";
}
