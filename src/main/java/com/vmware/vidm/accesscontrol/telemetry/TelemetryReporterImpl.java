/*
 * Periodically gathers access-control usage figures and sends them through the injected
 * TelemetryService, but only when telemetry is enabled and the service reports user consent.
 * reportTelemetry drives each run. It first builds one TelemetryData record from the collector's
 * counters plus count queries on the role, role-assignment and API-token stores, and sends it.
 * Then, only for an AnalyticsTelemetryServiceImpl, it builds and sends one migration record per
 * migration run started within the look-back window. createTelemetryDataInstance picks each
 * record's concrete class from the service's runtime type, or yields null for any other service
 * type.
 */
package com.vmware.vidm.accesscontrol.telemetry;

import com.vmware.vidm.accesscontrol.db.repository.ClientRoleAssignmentRepository;
import com.vmware.vidm.accesscontrol.db.repository.GroupRoleAssignmentRepository;
import com.vmware.vidm.accesscontrol.db.repository.RoleRepository;
import com.vmware.vidm.accesscontrol.db.repository.UserRoleAssignmentRepository;
import com.vmware.vidm.migration.datastore.entity.MigrationRunDb;
import com.vmware.vidm.migration.datastore.repository.MigrationRunRepository;
import com.vmware.vidm.telemetry.AnalyticsMigrationTelemetryData;
import com.vmware.vidm.telemetry.AnalyticsTelemetryData;
import com.vmware.vidm.telemetry.AnalyticsTelemetryServiceImpl;
import com.vmware.vidm.telemetry.MigrationTelemetryData;
import com.vmware.vidm.telemetry.SuperColliderMigrationTelemetryData;
import com.vmware.vidm.telemetry.SuperColliderTelemetryData;
import com.vmware.vidm.telemetry.SuperColliderTelemetryServiceImpl;
import com.vmware.vidm.telemetry.TelemetryData;
import com.vmware.vidm.telemetry.TelemetryService;
import com.vmware.vidm.token.datastore.APITokensDataService;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service(value = "telemetryReporterImplAcs")
public class TelemetryReporterImpl implements TelemetryReporter {
    private final static Logger LOGGER = LoggerFactory.getLogger(TelemetryReporterImpl.class);
    /**
     * Destination tag set on every ACS usage record; migration records carry the separate tag
     * declared below.
     */
    private final static String VIDB_TELEMETRY_DESTINATION = "vidb_broker";
    private final static String VCF_VIDB_MIGRATION_TELEMETRY_DESTINATION = "vcf_vidb_migration";

    /**
     * Defaults to true, so reporting runs unless the property is set to false; user consent is
     * still checked on each run.
     */
    @Value("${accesscontrol.telemetry.enabled:true}")
    private boolean isEnabled;

    /**
     * Unlike the other properties here, the placeholder has no default; the value is copied into
     * every migration record.
     */
    @Value("${vidb.broker.instance.id}")
    private String vidbInstanceId;

    /**
     * Falls back to "localhost"; used only in migration records.
     */
    @Value("${accesscontrol.http.server.hostname:localhost}")
    private String vcenterHostname;

    /**
     * Same property and default as the fixedDelayString below, so the migration look-back window
     * equals the delay between scheduled runs; with the default 360 it covers the last six hours.
     */
    @Value("${accesscontrol.telemetry.schedule.minutes:360}")
    private long telemetryScheduleMinutes;

    /**
     * Source of the event counters (logins, test logins, created clients, rotated secrets and
     * others) that are not read from database count queries.
     */
    private final TelemetryCollector telemetryCollector;
    /**
     * Its runtime class decides both whether migration telemetry is sent and which concrete data
     * classes are instantiated.
     */
    private final TelemetryService telemetryService;
    private final UserRoleAssignmentRepository userRoleAssignmentRepository;
    private final GroupRoleAssignmentRepository groupRoleAssignmentRepository;
    private final ClientRoleAssignmentRepository clientRoleAssignmentRepository;
    private final RoleRepository roleRepository;
    private final MigrationRunRepository migrationRunRepository;
    private final APITokensDataService apiTokensDataService;

    /**
     * Spring first runs this after the initial delay (15 minutes by default), then again each time
     * the fixed delay (360 minutes by default) has passed since the previous run finished, so
     * scheduled runs do not overlap.
     */
    @Override
    @Scheduled(initialDelayString = "${accesscontrol.telemetry.schedule.delay.minutes:15}",
               fixedDelayString = "${accesscontrol.telemetry.schedule.minutes:360}",
               timeUnit = TimeUnit.MINUTES)
    public void reportTelemetry() {
        // Both conditions are evaluated on every run, so a change in consent takes effect at the
        // next run; because && short-circuits, consent is not queried while isEnabled is false.
        if (isEnabled && telemetryService.checkUserConsent()) {
            LOGGER.debug("Start reporting telemetry for ACS");

            // When the service is none of the recognised types, buildTelemetryData returns null
            // and that value is passed to send unchanged.
            TelemetryData data = buildTelemetryData();
            telemetryService.send(data);

            LOGGER.debug("Finished reporting telemetry for ACS");

            // Migration records go out only through the analytics service, while the ACS record
            // above is sent for every service type.
            if (telemetryService instanceof AnalyticsTelemetryServiceImpl) {
                LOGGER.debug("start reporting telemetry for Migration (Embedded VIDB only)");

                List<MigrationTelemetryData> migrationTelemetryDataList = buildMigrationTelemetryData();

                // The list is empty either when no runs fall in the window or when
                // buildMigrationTelemetryData caught an exception before adding any record.
                if (!migrationTelemetryDataList.isEmpty()) {
                    // Records are sent in list order, which is newest run first because the
                    // repository query sorts by start time descending.
                    for (MigrationTelemetryData migrationTelemetryData : migrationTelemetryDataList) {
                        telemetryService.send(migrationTelemetryData);
                        LOGGER.debug("Sent migration telemetry for run ID: {}",
                                    migrationTelemetryData.getMigrationRunId());
                    }
                    LOGGER.debug("Finished reporting telemetry for {} Migration run(s)", migrationTelemetryDataList.size());
                } else {
                    LOGGER.debug("Skipping migration telemetry for Appliance VIDB - migration telemetry only sent " +
                                "from Embedded VIDB");
                }
            }
        } else {
            LOGGER.debug("ACS telemetry is disabled.");
        }
    }

    /**
     * Mixes two kinds of figures: values from a single TelemetryStats snapshot and totals from
     * count queries made at call time. When no data instance can be created, nothing is queried,
     * not even the collector, and null is returned.
     */
    private TelemetryData buildTelemetryData() {
        TelemetryData data = createTelemetryDataInstance();
        if (!Objects.isNull(data)) {
            // Fetched once so that every collector-based field comes from the same snapshot.
            TelemetryStats telemetryStats = telemetryCollector.getAndResetTelemetryStats();
            data.setDestination(VIDB_TELEMETRY_DESTINATION);
            data.setTotalCountOfLogins(telemetryStats.getLoginCount());
            data.setTotalCountOfTestLoginAttempts(telemetryStats.getTestLoginAttemptCount());
            data.setTotalCountOfSuccessfulTestLogins(telemetryStats.getTestLoginSuccessCount());
            // The client total is the collector's created-clients counter, not a repository count.
            data.setTotalCountOfClients(telemetryStats.getCreatedClientsCount());
            // Each repository count returns a long that is narrowed with an int cast; the role
            // figure is the total number of rows in the role repository.
            data.setTotalCountOfCreatedRoles((int) roleRepository.count());
            data.setTotalRotatedClientSecretsCount(telemetryStats.getRotatedClientSecretsCount());
            data.setTotalCountOfAssignedRolesToUsers((int) userRoleAssignmentRepository.count());
            data.setTotalCountOfAssignedRolesToGroups((int) groupRoleAssignmentRepository.count());
            data.setTotalCountOfAssignedRolesToClients((int) clientRoleAssignmentRepository.count());
            // The with-resource figures come from dedicated repository queries, separate from the
            // plain assignment totals above.
            data.setTotalCountOfUsersRoleAssignmentsWithResource((int) userRoleAssignmentRepository
                    .countUserRolesWithResources());
            data.setTotalCountOfGroupsRoleAssignmentsWithResource((int) groupRoleAssignmentRepository
                    .countGroupRolesWithResources());
            data.setTotalCountOfClientsRoleAssignmentsWithResource((int) clientRoleAssignmentRepository
                    .countClientRolesWithResources());
            // An assignment counts as expiring when its expiresAt is non-null; for example, three
            // user assignments with an expiry set give 3.
            data.setTotalCountOfUsersRoleAssignmentsWithExpiration((int) userRoleAssignmentRepository
                    .countByExpiresAtIsNotNull());
            data.setTotalCountOfGroupRoleAssignmentsWithExpiration((int) groupRoleAssignmentRepository
                    .countByExpiresAtIsNotNull());
            data.setTotalCountOfClientsRoleAssignmentsWithExpiration((int) clientRoleAssignmentRepository
                    .countByExpiresAtIsNotNull());
            // All six token figures filter on TokenType.API_TOKEN and split by sub-type API_CLIENT
            // or USER: "generated" counts every such token, "regenerated" only those with a
            // reference token id, and "revoked" only those in state REVOKED.
            data.setTotalCountOfApiTokensGeneratedOfClients((int) apiTokensDataService.countByTokenTypeAndTokenSubType(TokenType.API_TOKEN, TokenSubType.API_CLIENT));
            data.setTotalCountOfApiTokensGeneratedOfUsers((int)apiTokensDataService.countByTokenTypeAndTokenSubType(TokenType.API_TOKEN, TokenSubType.USER));
            data.setTotalCountOfApiTokensRegeneratedOfClients((int) apiTokensDataService.countByTokenTypeAndTokenSubTypeAndReferenceTokenIdIsNotNull(TokenType.API_TOKEN, TokenSubType.API_CLIENT));
            data.setTotalCountOfApiTokensRegeneratedOfUsers((int) apiTokensDataService.countByTokenTypeAndTokenSubTypeAndReferenceTokenIdIsNotNull(TokenType.API_TOKEN, TokenSubType.USER));
            data.setTotalCountOfApiTokensRevokedOfClients((int) apiTokensDataService.countByTokenTypeAndTokenSubTypeAndState(TokenType.API_TOKEN, TokenSubType.API_CLIENT, TokenState.REVOKED));
            data.setTotalCountOfApiTokensRevokedOfUsers((int) apiTokensDataService.countByTokenTypeAndTokenSubTypeAndState(TokenType.API_TOKEN, TokenSubType.USER, TokenState.REVOKED));
            data.setTotalCountOfStandaloneUiLoginsOfUsers(telemetryStats.getStandaloneUiLoginCount());
            data.setTotalCountOfIdpTokensExchangedForAccessTokens(telemetryStats.getIdpTokenExchangeCount());
            data.setTotalCountOfEmergencyAccessTokens(telemetryStats.getEmergencyAccessTokensCount());
        }

        return data;
    }

    /**
     * Maps each migration run started after now minus telemetryScheduleMinutes to one record
     * carrying the run id, status, error message, instance id and hostname. Any exception is
     * caught and logged at debug level, and the records added before it are still returned.
     */
    private List<MigrationTelemetryData> buildMigrationTelemetryData() {
        List<MigrationTelemetryData> migrationTelemetryDataList = new ArrayList<>();
        try {
            // Example: at 12:00 with the default of 360, startTime is 06:00, so only runs whose
            // start time is after 06:00 are fetched.
            LocalDateTime startTime = LocalDateTime.now().minusMinutes(telemetryScheduleMinutes);

            List<MigrationRunDb> recentMigrationRuns = migrationRunRepository
                    .findByStartTimeAfterOrderByStartTimeDesc(startTime);

            // A null result from the repository is handled the same way as an empty list.
            if (recentMigrationRuns != null && !recentMigrationRuns.isEmpty()) {
                for (MigrationRunDb migrationRun : recentMigrationRuns) {
                    MigrationTelemetryData migrationTelemetryData = createMigrationTelemetryDataInstance();
                    // A null instance skips the run, so the list can be shorter than the number of
                    // runs found.
                    if (!Objects.isNull(migrationTelemetryData)) {
                        migrationTelemetryData.setDestination(VCF_VIDB_MIGRATION_TELEMETRY_DESTINATION);
                        // getRunId() and getStatus() are dereferenced through toString(), so a run
                        // lacking either ends the whole loop via the catch below; getErrorMsg() is
                        // copied as is.
                        migrationTelemetryData.setMigrationRunId(migrationRun.getRunId().toString());
                        migrationTelemetryData.setMigrationStatus(migrationRun.getStatus().toString());
                        migrationTelemetryData.setFailureReason(migrationRun.getErrorMsg());
                        migrationTelemetryData.setVidbInstanceId(vidbInstanceId);
                        migrationTelemetryData.setVcenterHostname(vcenterHostname);
                        migrationTelemetryDataList.add(migrationTelemetryData);
                    }
                }
                LOGGER.debug("Prepared telemetry data for {} migration run(s) from last {} minutes",
                             migrationTelemetryDataList.size(), telemetryScheduleMinutes);
            } else {
                LOGGER.debug("No migration runs found in the last {} minutes", telemetryScheduleMinutes);
            }
        } catch (Exception e) {
            LOGGER.debug("Exception in buildMigrationTelemetryData: " + e.getMessage(), e);
        }
        return migrationTelemetryDataList;
    }

    /**
     * AnalyticsTelemetryServiceImpl is checked first, then SuperColliderTelemetryServiceImpl or
     * RefreshableTelemetryService, and any other type gives null. The flag selects the migration
     * or the ACS variant; for example, true with an analytics service yields
     * AnalyticsMigrationTelemetryData. The result is an unchecked cast to T, which the wrappers
     * below cast again to their own type.
     */
    private <T> T createTelemetryDataInstance(boolean isMigrationData) {
        if (telemetryService instanceof AnalyticsTelemetryServiceImpl) {
            return (T) (isMigrationData ? new AnalyticsMigrationTelemetryData() : new AnalyticsTelemetryData());
        }

        if (telemetryService instanceof SuperColliderTelemetryServiceImpl ||
            telemetryService instanceof RefreshableTelemetryService) {
            return (T) (isMigrationData ? new SuperColliderMigrationTelemetryData() :
                                         new SuperColliderTelemetryData());
        }

        return null;
    }

    /**
     * ACS variant; it returns null under the same conditions as the generic method.
     */
    private TelemetryData createTelemetryDataInstance() {
        return (TelemetryData) createTelemetryDataInstance(false);
    }

    /**
     * Migration variant; it is called only from buildMigrationTelemetryData, which runs only for
     * the analytics service, so there it yields AnalyticsMigrationTelemetryData.
     */
    private MigrationTelemetryData createMigrationTelemetryDataInstance() {
        return (MigrationTelemetryData) createTelemetryDataInstance(true);
    }

    public TelemetryReporterImpl(final TelemetryCollector telemetryCollector,
                                 final TelemetryService telemetryService,
                                 final UserRoleAssignmentRepository userRoleAssignmentRepository,
                                 final GroupRoleAssignmentRepository groupRoleAssignmentRepository,
                                 final ClientRoleAssignmentRepository clientRoleAssignmentRepository,
                                 final RoleRepository roleRepository,
                                 final MigrationRunRepository migrationRunRepository,
                                 final APITokensDataService apiTokensDataService) {
        this.telemetryCollector = telemetryCollector;
        this.telemetryService = telemetryService;
        this.userRoleAssignmentRepository = userRoleAssignmentRepository;
        this.groupRoleAssignmentRepository = groupRoleAssignmentRepository;
        this.clientRoleAssignmentRepository = clientRoleAssignmentRepository;
        this.roleRepository = roleRepository;
        this.migrationRunRepository = migrationRunRepository;
        this.apiTokensDataService = apiTokensDataService;
    }
}
