/*
 * Holds the shared names for the federation datastore tables and sequences. Each table name is the
 * "fed_" prefix plus an entity name, and the sequence names extend the table names. For example,
 * RDS_IDENTITY_PROVIDER_STATUS_ID_SEQUENCE resolves to "fed_IdentityProviderStatus_id_seq". All of
 * the values are compile-time constants, so they can be used inside annotations.
 */
package com.vmware.vidm.federation.datastore;

public class RdsDataStoreConstants {
  public static final String RDS_TABLE_PREFIX = "fed_";
  public static final String RDS_CUSTOM_ERROR_TABLE_NAME = RDS_TABLE_PREFIX + "CustomError";
  public static final String RDS_IDENTITY_PROVIDER_TABLE_NAME = RDS_TABLE_PREFIX + "IdentityProvider";
  public static final String RDS_IDENTITY_PROVIDER_ID_SEQ_NAME = RDS_IDENTITY_PROVIDER_TABLE_NAME + "_legacyId_seq";
  public static final String RDS_LOGIN_CONTEXT_TABLE_NAME = RDS_TABLE_PREFIX + "LoginContext";
  public static final String RDS_IDENTITY_PROVIDER_STATUS_TABLE_NAME = RDS_TABLE_PREFIX + "IdentityProviderStatus";
  public static final String RDS_DEFAULT_SEQUENCE_GENERATOR_NAME = "idgen";
  public static final String RDS_IDENTITY_PROVIDER_STATUS_ID_SEQUENCE = RDS_IDENTITY_PROVIDER_STATUS_TABLE_NAME + "_id_seq";

  public static final int DEFAULT_SEQ_ALLOCATION_SIZE = 51;

  // suppress default constructor for noninstantiability
  private RdsDataStoreConstants() {
  }
}
