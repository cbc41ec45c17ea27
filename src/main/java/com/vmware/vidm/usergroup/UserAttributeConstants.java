/*
 * Defines the standard user attribute names and groups them into default lists by sensitivity and
 * by whether they are required. The names are plain strings with mixed capitalisation, such as
 * ExternalId beside userName, so they must be used exactly as written.
 */
package com.vmware.vidm.usergroup;

import java.util.Arrays;
import java.util.List;

public class UserAttributeConstants {

	public static final String LAST_NAME = "lastName";
	public static final String FIRST_NAME = "firstName";
	public static final String USER_NAME = "userName";
	public static final String EMAIL = "email";
	public static final String EXTERNAL_ID = "ExternalId";
	public static final String USER_STORE = "UserStore";
	public static final String PHONE = "phone";
	public static final String DISABLED = "disabled";
	public static final String DOMAIN = "domain";
	public static final String EMPLOYEE_ID = "employeeID";
	public static final String DISTINGUISHED_NAME = "distinguishedName";
	public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
	public static final String SAMACCOUNT_NAME = "sAMAccountName";

	// Credentials
	public static final String PASSWORD = "Password";

	public static final String ROLES = "roles";

	/**
	 * These private names can only be reached through DEFAULT_NONSENSITIVE_ATTR_NAMES, the only
	 * list that includes them.
	 */
	private static final String MFA_ID = "mfaId";
	private static final String MFA_PHONE_NUMBER = "mfaPhoneNumber";
	private static final String USER_PHOTO_CHECKSUM = "userPhotoChecksum";
	// CSP customer number
	private static final String CSP_CUSTOMER_NUMBER = "vmwCustomerNumber";

	/* Attribute lists */
	public static final List<String> BASIC_ATTRIBUTES = Arrays.asList(USER_NAME,
			EXTERNAL_ID, FIRST_NAME, LAST_NAME, EMAIL, PHONE, DOMAIN);

	/**
	 * Sixteen names: the four required names, the eight optional names and the four private ones;
	 * SAMACCOUNT_NAME appears in no list.
	 */
	public static final String[] DEFAULT_NONSENSITIVE_ATTR_NAMES = new String[] {
			USER_NAME, FIRST_NAME, LAST_NAME, EMAIL, EXTERNAL_ID, USER_STORE,
			PHONE, DISABLED, DOMAIN, EMPLOYEE_ID, DISTINGUISHED_NAME, USER_PRINCIPAL_NAME,
			MFA_ID, MFA_PHONE_NUMBER, USER_PHOTO_CHECKSUM, CSP_CUSTOMER_NUMBER };

	/**
	 * Only PASSWORD and ROLES, and neither appears in the required or optional lists.
	 */
	public static final String[] DEFAULT_SENSITIVE_ATTR_NAMES = new String[] { PASSWORD,
			ROLES };

	public static final String[] DEFAULT_REQUIRED_ATTR_NAMES = new String[] { USER_NAME,
			FIRST_NAME, LAST_NAME, EMAIL };

	/**
	 * Together with the required list this covers the twelve public names from USER_NAME to
	 * USER_PRINCIPAL_NAME, and no name appears in both lists.
	 */
	public static final String[] DEFAULT_OPTIONAL_ATTR_NAMES = new String[] { EXTERNAL_ID,
			USER_STORE, PHONE, DISABLED, DOMAIN, EMPLOYEE_ID, DISTINGUISHED_NAME, USER_PRINCIPAL_NAME };
}
