/*
 * Shared numeric limits for field lengths, page sizes and payload size, plus message keys for
 * related errors. The class holds only constants and cannot be instantiated.
 */
package com.vmware.vidm.usergroup.validation;

public class ValidationConstants {

    public final static int DOMAIN_NAME_MAXIMUM_LENGTH = 100;
    public final static int SYNC_CLIENT_ID_MAXIMUM_LENGTH = 255;

    public final static int TENANT_ID_MAXIMUM_LENGTH = 64;

    public static final int ATTRIBUTES_QUERY_PARAM_MAXIMUM_LENGTH = 1024;

    /**
     * Integer.MAX_VALUE bounds the start index only by the int range.
     */
    public static final int MAX_PAGE_START_INDEX = Integer.MAX_VALUE;
    public static final int MAX_PAGE_SIZE = 1000;
    public static final int MAX_PAYLOAD_SIZE = 100000;

    /**
     * Audit reports have their own limits, with a page size of up to 5000, above the general 1000,
     * and page numbers up to 10000.
     */
    public static final int MAX_PAGE_SIZE_FOR_AUDIT_REPORTS = 5000;
    public static final int MAX_PAGE_NUMBER_FOR_AUDIT_REPORTS = 10000;

    public static final int MAX_EXTERNAL_ID_LENGTH = 512;
    public static final int MAX_ID_LENGTH = 50;
    public static final int MAX_SCIM_RESOURCE_TYPE_LENGTH = 50;
    public static final int MAX_VERSION_LENGTH = 50;
    /**
     * 36 is the length of a UUID in its standard text form: 32 hex digits plus four hyphens.
     */
    public static final int MAX_UUID_LENGTH = 36;

    public static final int MAX_TYPE_FIELD_LENGTH = 128;
    public static final int MAX_USERNAME_LENGTH = 150;
    public static final int MAX_USER_NICKNAME_LENGTH = 256;
    public static final int MAX_ADDRESS_LINE_LENGTH = 256;
    public static final int MAX_USER_DISPLAY_NAME_LENGTH = 256;
    public static final int MAX_GIVEN_NAME_FIELD_LENGTH = 128;
    public static final int MAX_FAMILY_NAME_FIELD_LENGTH = 128;
    public static final int MAX_PHONE_NUMBER_LENGTH = 40;
    public static final int MAX_ADDRESS_COUNTRY_LENGTH = 128;
    public static final int MAX_POSTAL_CODE_LENGTH = 32;
    public static final int MAX_ATTRIBUTE_NAME_LENGTH = 128;

    public static final int MAX_GROUP_DISPLAY_NAME = 256;
    public static final int MAX_GROUP_DESCRIPTION_LENGTH = 256;

    /**
     * Filter expressions get a larger limit than most single fields, for example 5000 against the
     * 1024 allowed for a general attribute value.
     */
    public static final int SCIM_FILTER_MAX_LENGTH = 5000;
    public static final int MAX_GENERAL_ATTRIBUTE_VALUE_LENGTH = 1024;

    /**
     * These are message keys for errors, not the message text itself.
     */
    public static final String MESSAGE_INVALID_PAGE_START_INDEX = "invalid.page.start.index";
    public static final String MESSAGE_INVALID_PAGE_SIZE = "invalid.page.size";
    public static final String MESSAGE_MAX_REQUEST_PAYLOAD_SIZE = "invalid.request.body.max.size";

    public static final String MESSAGE_KEY_INVALID_TENANT = "tenantid.invalid";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ValidationConstants() {
    }
}
