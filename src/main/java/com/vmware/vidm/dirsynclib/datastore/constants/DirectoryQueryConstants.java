/*
 * Holds default values and fixed strings for directory queries: page sizes for results and for
 * attribute ranges, a record cap set to the largest int, read and connect timeouts in milliseconds
 * (ten minutes and five seconds), the Kerberos config file name, the two LDAP URL schemes, an
 * attribute delimiter and two Active Directory attribute names; the class cannot be instantiated.
 */
package com.vmware.vidm.dirsynclib.datastore.constants;

import java.util.concurrent.TimeUnit;

public class DirectoryQueryConstants {

	public static final int DEFAULT_DIRECTORY_FETCH_PAGE_SIZE = 1000;
	public static final int DEFAULT_DIRECTORY_MAX_ATTRIBUTE_PAGE_SIZE = 1499;
	public static final int DEFAULT_MAX_RECORDS_FETCHABLE = Integer.MAX_VALUE;
	public static final long DEFAULT_DIRECTORY_READ_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
	public static final long DEFAULT_DIRECTORY_CONN_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
	public static final String KERBEROS_CONFIG_FILENAME = "krb5.conf";

	public static final String LDAP_SCHEME = "ldap://";
	public static final String LDAP_SCHEME_SECURE = "ldaps://";

	public static final String LDAP_ATTRIBUTE_DELIMETER_SPACE = " ";

	public static final String IMAGE_ATTR_NAME_AD = "thumbnailPhoto";
	public static final String MS_DS_CONSISTENCY_GUID = "mS-DS-ConsistencyGuid";

	private DirectoryQueryConstants() {
		// Hidden constructor for utility class
	}
}
