/*
 * Builds sample migration entities, each held only in memory, for tests, using fixed placeholder
 * values and a fresh random run id on each call. aSampleMigrationRun nests a payload, and that
 * payload holds target system details and SFTP details from the private builders. aSampleMetaData
 * and aSampleSftpDetails can also be called on their own. Each call returns new objects, so tests
 * can change them without affecting one another.
 */
package com.vmware.vidm.migration.datastore.helper;

import com.vmware.vidm.migration.datastore.entity.MetaDataDb;
import com.vmware.vidm.migration.datastore.entity.MigrationPayloadDb;
import com.vmware.vidm.migration.datastore.entity.MigrationRunDb;
import com.vmware.vidm.migration.datastore.entity.MigrationSystemDetailsDb;
import com.vmware.vidm.migration.datastore.entity.SftpDetailsDb;
import com.vmware.vidm.migration.datastore.model.MigrationStatus;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * <p>
 * Class to help generate sample data for tests
 * </p>
 */
public final class MigrationRunTestDataHelper {

    private MigrationRunTestDataHelper() {
        // Made private to avoid instantiation
    }


    public static MigrationRunDb aSampleMigrationRun() {
        MigrationRunDb migrationRunDb = new MigrationRunDb().withStartTime();

        // A random id on each call keeps two sample runs from colliding when both are saved in one
        // test.
        migrationRunDb.setRunId(UUID.randomUUID());
        migrationRunDb.setPayload(aSampleMigrationPayload());
        // Samples start as NOT_STARTED, so status-based lookups match them only when queried for
        // that status.
        migrationRunDb.setStatus(MigrationStatus.NOT_STARTED);
        migrationRunDb.setLastModifiedTime(LocalDateTime.now());
        return migrationRunDb;
    }

    public static MetaDataDb aSampleMetaData() {
        MetaDataDb metaDataDb = new MetaDataDb();
        // This run id is independent of any sample run, so a test that needs metadata linked to a
        // run must overwrite it.
        metaDataDb.setRunId(UUID.randomUUID());
        metaDataDb.setMetaData("{\"sample-key\":\"sample-value\"}");
        return metaDataDb;
    }

    private static MigrationPayloadDb aSampleMigrationPayload() {
        MigrationPayloadDb migrationPayloadDb = new MigrationPayloadDb();
        migrationPayloadDb.setTargetSystem(aSampleMigrationSystemDetails());
        migrationPayloadDb.setSftpDetails(aSampleSftpDetails());
        return migrationPayloadDb;
    }

    private static MigrationSystemDetailsDb aSampleMigrationSystemDetails() {

        return new MigrationSystemDetailsDb()
                .withClientId("Sample-client")
                .withClientSecret("Sample-client-secret")
                .withUri("Sample-uri");
    }

    /**
     * Public so tests can build SFTP details without a whole run; port 1234 is only a fixed
     * placeholder.
     */
    public static SftpDetailsDb aSampleSftpDetails() {
        return new SftpDetailsDb()
                .withHost("Some-host")
                .withPassword("Some-password")
                .withUsername("Some-username")
                .withPort(1234)
                .withFingerprint("some-fingerprint");
    }

}
