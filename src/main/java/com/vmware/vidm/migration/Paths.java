/*
 * Holds the string constants for the migration API: the base path, sub-paths, the tag, and
 * parameter names. Several sub-paths embed a {runId} template whose name matches MIGRATION_RUN_ID.
 */
package com.vmware.vidm.migration;

/**
 * Paths for the apis
 */
public class Paths {

   public static final String BASE_PATH = "/migration";
   public static final String MIGRAION_TAG = "migration";
   public static final String INVOKE_PATH = "/invoke";
   public static final String DB_ACTION_PATH = "/db-action";
   public static final String PRECHECKS_PATH = "/prechecks";
   public static final String SFTP_FINGERPRINT_PATH = "/sftp-fingerprint";
   public static final String ROOT_PATH = "root";
   public static final String MIGRATION_RUN_ID = "runId";
   public static final String IS_FULL_CLEANUP = "isFullCleanup";
   /**
    * Concatenating a char with a String yields the String "{runId}", the same template that
    * META_DATA_PATH and the SFTP paths spell out literally.
    */
   public static final String MIGRATION_RUN_ID_PATH = '{' + MIGRATION_RUN_ID + '}';
   public static final String META_DATA_PATH = "/{runId}/meta-data";
   public static final String GET_STATUS_PATH = "/status";
   public static final String SFTP_CREDENTIALS_PATH = "/{runId}/sftp-credentials";
   public static final String SFTP_CLEANUP_PATH = "/{runId}/sftp-cleanup";

   private Paths() {
   }
}
