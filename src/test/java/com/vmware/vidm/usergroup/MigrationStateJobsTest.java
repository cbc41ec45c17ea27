package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Usergroup migration jobs through the started server, with a token of the seeded admin client of
 * tenant ROOT, whose user attribute definitions come from the tenant's initialization.
 */
public class MigrationStateJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String STATE = "application/vnd.vmware.vidm.usergroup.migration.state+json";
    private static final String CONFIG = "application/vnd.vmware.vidm.usergroup.migration.config+json";
    private static final String SCIM = "application/scim+json";

    private String token;
    private final String suffix = Long.toHexString(System.nanoTime());

    @BeforeClass
    public void setUp() throws Exception {
        token = TestServer.adminToken();
        Reply init = send("POST", "/usergroup/tenantlifecycle?tenant=root", null, null);
        assertTrue(init.status() == 200 || init.status() == 409, init.status() + " " + init.body());
    }

    private Reply send(String method, String path, String contentType, String body) throws Exception {
        String[] headers = contentType == null
                ? new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT"}
                : new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT", "Content-Type", contentType, "Accept", contentType};
        return TestServer.send(method, path, headers, body);
    }

    private static JsonNode json(Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }

    private static String user(UUID id, String name, String domain) {
        return "{\"id\":\"" + id + "\",\"userName\":\"" + name + "\",\"externalId\":\"ext-" + name + "\",\"attributes\":{\"email\":\""
                + name + "@" + domain + "\",\"firstName\":\"" + name + "\",\"lastName\":\"Lee\"}}";
    }

    /**
     * Report thresholds for UEM: critical attribute diffs are held to 1 %; the rest pass, as the target (this server's own
     * SCIM API) also serves what the migration can't match (ALL_USERS, its memberships, other users) and computed values
     * (displayName, profileUrl, acct).
     */
    private static String reportConfig() {
        String threshold = "{\"criticalAttributeDiffPercent\":1,\"nonCriticalAttributeDiffPercent\":100,\"missingCountPercent\":100}";
        String membership = "{\"missingCountPercent\":100,\"newCountPercent\":3}";
        return "{\"UEM\":{\"userDiffConfig\":{\"criticalAttributes\":[\"email\",\"userName\"],\"threshold\":" + threshold
                + ",\"thresholdForUsersWithDevices\":" + threshold + "},\"groupDiffConfig\":{\"criticalAttributes\":[\"displayName\"],"
                + "\"threshold\":" + threshold + "},\"membershipDiffConfig\":{\"threshold\":" + membership
                + ",\"thresholdForUsersWithDevices\":" + membership + "}}}";
    }

    /**
     * A directory with its users and the ALL USERS group keep the ids the old system gave them; migrated again into
     * the tenant that holds its users (the second time ALL_USERS is made with them as members, the third time it is
     * replaced), with another ALL USERS id and another user.
     */
    @Test
    public void directoryIsMigratedWithItsIds() throws Exception {
        UUID directory = UUID.randomUUID();
        UUID[] users = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        String domain = "vcs-" + suffix + ".example.com";
        for (int run = 1; run <= 3; run++) {
            UUID allUsers = UUID.randomUUID();
            Reply migrated = send("PUT", "/usergroup/migration/v1/directories", "application/vnd.vmware.vidm.usergroup.migration.v1.directory+json",
                    "{\"allUsersGroupUuid\":\"" + allUsers + "\",\"vcsJitDirectory\":{\"id\":\"" + directory + "\",\"name\":\"vcs-" + suffix
                            + "\",\"domain\":\"" + domain + "\",\"users\":[" + user(users[0], "ann" + suffix, domain) + ","
                            + user(users[run], "u" + run + suffix, domain) + "]}}");
            assertEquals(migrated.status(), 204, migrated.body());
            assertEquals(json(send("GET", "/usergroup/directories/" + directory, null, null)).get("type").asText(), "JIT");
            for (UUID id : new UUID[] {users[0], users[run]}) {
                Reply user = send("GET", "/usergroup/scim/v2/Users/" + id, null, null);
                assertEquals(user.status(), 200, user.body());
            }
            assertEquals(json(send("GET", "/usergroup/scim/v2/Groups/" + allUsers, null, null)).get("displayName").asText(), "ALL_USERS");
        }
    }

    /** A user and a group holding it are imported with the ids the old system gave them. */
    @Test
    public void usersAndGroupsAreImportedWithTheirIds() throws Exception {
        UUID group = importUsersAndGroup("data-" + suffix + ".example.com");
        Reply read = send("GET", "/usergroup/scim/v2/Groups/" + group + "?attributes=members", null, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(json(read).get("members").size(), 2, read.body());
    }

    /** A user is imported with a group that is not (yet) here; the user is made without it. */
    @Test
    public void userIsImportedWithAGroupNotHere() throws Exception {
        String domain = "nogroup-" + suffix + ".example.com";
        Reply directory = send("POST", "/usergroup/directories", "application/vnd.vmware.vidm.usergroup.directory+json",
                "{\"name\":\"" + domain + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"" + domain + "\"}]}");
        assertEquals(directory.status(), 200, directory.body());
        UUID id = UUID.randomUUID();
        String name = "nog" + id.toString().substring(0, 8);
        Reply user = send("POST", "/usergroup/migration/data/users", SCIM, "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\","
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\"],\"id\":\"" + id + "\",\"userName\":\"" + name + "\",\"active\":true,"
                + "\"emails\":[{\"value\":\"" + name + "@" + domain + "\",\"primary\":true}],\"name\":{\"givenName\":\"No\",\"familyName\":\"Group\"},"
                + "\"groups\":[{\"value\":\"" + UUID.randomUUID() + "\",\"type\":\"direct\"}],"
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\":{\"domain\":\"" + domain + "\",\"directoryUuid\":\""
                + json(directory).get("id").asText() + "\"}}");
        assertEquals(user.status(), 200, user.body());
        assertEquals(json(user).get("id").asText(), id.toString());
    }

    /**
     * Two users and a group of both, imported with fixed ids and a distinguishedName (what a migration's provisioning
     * configuration matches by) into a new provisioned directory of the domain; the group posted again is refused.
     */
    private UUID importUsersAndGroup(String domain) throws Exception {
        Reply directory = send("POST", "/usergroup/directories", "application/vnd.vmware.vidm.usergroup.directory+json",
                "{\"name\":\"" + domain + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"" + domain + "\"}]}");
        String ws1b = "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:%s\":{\"distinguishedName\":\"CN=%s\",\"domain\":\"" + domain + "\",\"directoryUuid\":\""
                + json(directory).get("id").asText() + "\"}";
        UUID[] users = {UUID.randomUUID(), UUID.randomUUID()};
        for (UUID id : users) {
            String name = "imp" + id.toString().substring(0, 8);
            Reply user = send("POST", "/usergroup/migration/data/users", SCIM, "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\","
                    + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\"],\"id\":\"" + id + "\",\"userName\":\"" + name + "\",\"active\":true,"
                    + "\"emails\":[{\"value\":\"" + name + "@" + domain + "\",\"primary\":true}],\"name\":{\"givenName\":\"Imp\",\"familyName\":\"Ort\"},"
                    + String.format(ws1b, "User", name) + "}");
            assertEquals(user.status(), 200, user.body());
            assertEquals(json(user).get("id").asText(), id.toString());
        }
        UUID group = UUID.randomUUID();
        String request = "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\","
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group\"],\"id\":\"" + group + "\",\"displayName\":\"imported-" + domain
                + "\",\"members\":[{\"value\":\"" + users[0] + "\",\"type\":\"User\"},{\"value\":\"" + users[1] + "\",\"type\":\"User\"}],"
                + String.format(ws1b, "Group", group) + "}";
        Reply created = send("POST", "/usergroup/migration/data/groups", SCIM, request);
        assertEquals(created.status(), 200, created.body());
        assertEquals(json(created).get("id").asText(), group.toString());
        Reply again = send("POST", "/usergroup/migration/data/groups", SCIM, request);
        assertEquals(again.status(), 409, again.body());
        return group;
    }

    /**
     * A migration to UEM is created (INIT), can't be created twice, can't move to REPORTING before the
     * tenant has a provisioning configuration for UEM (a SCIM 2.0 target: this server's own SCIM API) and provisioned
     * users and groups; then it moves to REPORTING, where a report is generated (202) until COMPLETED, its user CSV
     * exported and the report cancelled; the pre-authN-switch status is refused before that stage and done (100 %) once
     * the state has moved to PREPARE_AUTHN_SWITCH, which the completed report allows.
     */
    @Test
    public void migrationStateMovesToReportingWhereReportsAreGenerated() throws Exception {
        Reply created = send("POST", "/usergroup/migration/state/UEM", STATE, null);
        assertEquals(created.status(), 201, created.body());
        assertEquals(json(created).get("migrationState").asText(), "INIT");
        assertEquals(json(send("GET", "/usergroup/migration/state/UEM", null, null)).get("migrationState").asText(), "INIT");
        assertEquals(send("POST", "/usergroup/migration/state/UEM", STATE, null).status(), 409);
        assertEquals(send("GET", "/usergroup/migration/state/Access", null, null).status(), 404);
        String toReporting = "{\"targetSystemName\":\"UEM\",\"migrationState\":\"REPORTING\"}";
        Reply early = send("PUT", "/usergroup/migration/state/UEM", STATE, toReporting);
        assertEquals(early.status(), 409, early.body());
        assertTrue(early.body().contains("migration.state.transition.missing.provisioning.config"), early.body());

        importUsersAndGroup("prov-" + suffix + ".example.com");
        String base = TestServer.baseUrl();
        // the server allows an http target once its validation flags are refreshed (every 5 minutes): now
        com.vmware.vidm.common.validations.utils.ValidationFlagsProvider.getInstance().refresh().get(10, java.util.concurrent.TimeUnit.SECONDS);
        Reply config = send("POST", "/usergroup/provisioning/config", "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json",
                "{\"name\":\"UEM\",\"adapterType\":\"SCIM20\",\"connectionDetails\":{\"baseUri\":\"" + base + "/usergroup/t/ROOT/scim/v2\","
                + "\"authenticationDetails\":{\"type\":\"oauth2_client_credentials\",\"tokenServerUrl\":\"" + base + "/acs/t/ROOT/token\","
                + "\"clientId\":\"" + TestServer.ADMIN_CLIENT_ID + "\",\"clientSecret\":\"" + TestServer.ADMIN_CLIENT_SECRET + "\"}},"
                + "\"adapterConfig\":{\"userMatchAttributes\":[\"userName\"],\"groupMatchAttributes\":[\"displayName\"],\"maxConcurrency\":1,"
                + "\"timeoutInSeconds\":30},\"resourceSelection\":{\"users\":{\"enabled\":true},\"groups\":{\"enabled\":true}},\"internal\":true}");
        assertEquals(config.status(), 200, config.body());
        LocalDateTime configured = LocalDateTime.now(ZoneOffset.UTC);
        assertEquals(send("GET", "/usergroup/migration/preauthn/UEM/status", null, null).status(), 400);
        Reply reporting = send("PUT", "/usergroup/migration/state/UEM", STATE, toReporting);
        assertEquals(reporting.status(), 200, reporting.body());
        assertEquals(json(reporting).get("migrationState").asText(), "REPORTING");
        assertEquals(send("PUT", "/usergroup/migration/state/UEM", STATE, toReporting.replace("REPORTING", "MIGRATION_COMPLETE")).status(), 409);

        assertEquals(send("PUT", "/usergroup/migration/configuration/tenant/ROOT", CONFIG, reportConfig()).status(), 200);
        // a report run starts once the configuration's evaluation calculator has caught up with its data changes: wait till it
        // has, and still has once the changes the server buffers (recorded every 5 s) are recorded
        for (long deadline = System.currentTimeMillis() + 60_000, since = 0; System.currentTimeMillis() < deadline
                && (since == 0 || System.currentTimeMillis() - since < 6_000); Thread.sleep(1_000)) {
            since = !evaluated(json(config).get("id").asText(), configured) ? 0 : since == 0 ? System.currentTimeMillis() : since;
        }
        Reply generate = TestServer.send("POST", "/usergroup/migration/reports", new String[] {"Authorization", "Bearer " + token,
                "x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.vidm.usergroup.migration.create.report+json",
                "Accept", "application/json"}, "{\"targetSystemName\":\"UEM\"}");
        assertEquals(generate.status(), 202, generate.body());
        LocalDateTime generated = LocalDateTime.now(ZoneOffset.UTC);
        // the calculation compares the users and groups with the target's (stored in S3, the S3 stand-in here); it runs
        // once the evaluation has processed past the report's creation: an operator starts both jobs that are idle behind
        Reply reports = send("GET", "/usergroup/migration/reports/UEM", null, null);
        for (long deadline = System.currentTimeMillis() + 120_000; !reports.body().contains("COMPLETED")
                && !reports.body().contains("FAILED") && System.currentTimeMillis() < deadline; Thread.sleep(2_000)) {
            if (evaluated(json(config).get("id").asText(), generated)) {
                send("POST", "/usergroup/calculator/v3/migration-reporting/ROOT/jobs?action=start",
                        "application/vnd.vmware.vidm.calculator.management+json",
                        "{\"key\":{\"tenantId\":\"ROOT\",\"id\":\"" + json(config).get("id").asText() + "\"}}");
            }
            reports = send("GET", "/usergroup/migration/reports/UEM", null, null);
        }
        assertEquals(reports.status(), 200, reports.body());
        assertEquals(json(reports).get("items").get(0).get("status").asText(), "COMPLETED", reports.body());
        Reply export = send("GET", "/usergroup/migration/reports/UEM/export?entityType=User", null, null);
        assertEquals(export.status(), 200, export.body());
        assertTrue(export.body().contains("@prov-" + suffix + ".example.com"), export.body());
        assertTrue(export.body().contains("\"EXISTING\",\"CN=imp"), export.body());
        assertEquals(send("DELETE", "/usergroup/migration/reports/UEM", null, null).status(), 202);
        Reply prepare = send("PUT", "/usergroup/migration/state/UEM", STATE, toReporting.replace("REPORTING", "PREPARE_AUTHN_SWITCH"));
        assertEquals(prepare.status(), 200, prepare.body());
        assertEquals(json(send("GET", "/usergroup/migration/preauthn/UEM/status", null, null)).get("percentDone").asDouble(), 100.0);
    }

    /**
     * Whether the prov-eval job of the configuration is idle and has processed past its latest data change and past the
     * given time; if it is idle and hasn't, an operator starts it.
     */
    private boolean evaluated(String configId, LocalDateTime created) throws Exception {
        String jobs = "/usergroup/calculator/v3/prov-eval/ROOT/jobs";
        for (JsonNode job : json(send("GET", jobs, "application/vnd.vmware.vidm.calculator.jobs+json", null)).path("items")) {
            if (configId.equals(job.at("/key/id").asText()) && "COMPLETED".equals(job.path("state").asText())) {
                LocalDateTime changed = job.hasNonNull("latestDataChangeTime") ? LocalDateTime.parse(job.get("latestDataChangeTime").asText()) : created;
                LocalDateTime since = changed.isAfter(created) ? changed : created;
                if (job.hasNonNull("lastProcessedTime") && LocalDateTime.parse(job.get("lastProcessedTime").asText()).isAfter(since)) {
                    return true;
                }
                send("POST", jobs + "?action=start", "application/vnd.vmware.vidm.calculator.management+json",
                        "{\"key\":{\"tenantId\":\"ROOT\",\"id\":\"" + configId + "\"}}");
            }
        }
        return false;
    }

    /** The report states are filtered by the status asked for (the generated report is COMPLETED). */
    @Test(dependsOnMethods = "migrationStateMovesToReportingWhereReportsAreGenerated")
    public void reportStatesAreFilteredByStatus() throws Exception {
        assertEquals(send("PUT", "/usergroup/migration/configuration/tenant/ROOT", CONFIG, reportConfig()).status(), 200);
        Reply failed = send("GET", "/usergroup/migration/reports/UEM?status=FAILED", null, null);
        assertEquals(failed.status(), 200, failed.body());
        for (JsonNode item : json(failed).get("items")) {
            assertEquals(item.get("status").asText(), "FAILED", failed.body());
        }
    }

    /** The membership counts of users without devices are those of all users, as no user here has a device. */
    @Test(dependsOnMethods = "migrationStateMovesToReportingWhereReportsAreGenerated")
    public void reportCountsTheMembershipsOfUsersWithoutDevices() throws Exception {
        assertEquals(send("PUT", "/usergroup/migration/configuration/tenant/ROOT", CONFIG, reportConfig()).status(), 200);
        JsonNode all = json(send("GET", "/usergroup/migration/reports/UEM", null, null)).at("/items/0/membershipDiffSummary");
        JsonNode withoutDevices = json(send("GET", "/usergroup/migration/reports/UEM?userAttributeFilter=WITHOUT_DEVICE", null, null))
                .at("/items/0/membershipDiffSummary");
        assertTrue(all.findValues("count").stream().anyMatch(count -> count.asInt() > 0), all.toString());
        assertEquals(withoutDevices, all);
    }

    /** The tenant's report configuration is set, read and cleared (the default stays readable); an unknown target is refused. */
    @Test
    public void tenantMigrationConfigurationIsSetReadAndCleared() throws Exception {
        String config = reportConfig();
        Reply saved = send("PUT", "/usergroup/migration/configuration/tenant/ROOT", CONFIG, config);
        assertEquals(saved.status(), 200, saved.body());
        Reply read = send("GET", "/usergroup/migration/configuration/tenant/ROOT", null, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(json(read).at("/UEM/userDiffConfig/criticalAttributes").size(), 2);
        assertEquals(json(read).at("/UEM/membershipDiffConfig/threshold/newCountPercent").asDouble(), 3.0);
        assertEquals(send("PUT", "/usergroup/migration/configuration/tenant/ROOT", CONFIG, config.replace("UEM", "Nowhere")).status(), 400);
        assertEquals(send("DELETE", "/usergroup/migration/configuration/tenant/ROOT", null, null).status(), 204);
        assertEquals(send("GET", "/usergroup/migration/configuration/tenant/ROOT", null, null).status(), 404);
        Reply defaults = send("GET", "/usergroup/migration/configuration/default", null, null);
        assertEquals(defaults.status(), 200, defaults.body());
    }
}
