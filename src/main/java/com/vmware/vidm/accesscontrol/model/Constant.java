/*
 * Holds shared identifiers, tenant role names, a tenant id pattern, and minute-based defaults and
 * limits. The private constructor keeps the class from being instantiated.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.UUID;

public class Constant {

  public static final String ZERO_UUID_STRING = "00000000-0000-0000-0000-000000000000";
  /**
   * The built-in tenant id and DEFAULT_RESOURCE_UUID both derive from ZERO_UUID_STRING, so
   * changing that string changes both.
   */
  public static final String BUILTIN_TENANT_ID = ZERO_UUID_STRING;

  public static final UUID DEFAULT_RESOURCE_UUID = UUID.fromString(ZERO_UUID_STRING);

  public static final String BROKER_TENANT_ADMIN_OAUTH2_CLIENT_ID = "tenant_admin_client";
  public static final String BROKER_DEFAULT_ACCESS_POLICY_NAME = "default_access_policy_set";

  public static final String ACCESS_CONTROL_SERVICE_PREFIX = "acs";
  public static final String ACCESS_CONTROL_SERVICE_NAME = "access control";

  /**
   * Requires 1 to 63 characters: a letter or digit first, then letters, digits or hyphens. The
   * lookbehind rejects a trailing hyphen, so "t-1" passes but "t1-" and "-t1" fail.
   */
  public static final String TENANT_ID_VALIDATION_REGEX = "^[a-zA-Z0-9][a-zA-Z0-9-]{0,62}(?<!-)$";

  public static final String TENANT_ADMIN = "TENANT_ADMIN";
  public static final String IDP_AND_DIRECTORY_ADMIN = "IDP_AND_DIRECTORY_ADMIN";
  public static final String READ_ONLY_TENANT_ADMIN = "READ_ONLY_TENANT_ADMIN";

  // Min and Max values are in minutes.
  public static final int DEACTIVATE_JIT_USER_DORMANCY_INTERVAL_MIN = 7 * 24 * 60;
  /**
   * The minimum above works out to 10080 minutes, this maximum to 259200, and the default below to
   * 43200.
   */
  public static final int DEACTIVATE_JIT_USER_DORMANCY_INTERVAL_MAX = 180 * 24 * 60;
  public static final int DEACTIVATE_JIT_USER_DORMANCY_INTERVAL_DEFAULT = 30 * 24 * 60;

  public static final int SIGNING_KEY_ROTATION_INTERVAL_DEFAULT = 180 * 24 * 60; // 180 days (6 months)
  /**
   * This overlap is 1440 minutes, while the rotation default above works out to 259200.
   */
  public static final int SIGNING_KEY_ROTATION_OVERLAP_DURATION_DEFAULT = 24 * 60; // 24 hours (1 day)

  public static final int TOKEN_RETENTION_INTERVAL_DEFAULT = 30 * 24 * 60;

  public static final int ACCESS_TOKEN_TTL_MAX = 60; // In minutes

  public static final String PAGE_NUMBER = "pageNumber";

  public static final int API_TOKEN_TTL_MAX = 180 * 24 * 60; // 180 days (6 months)

  private Constant() {
  }

}
