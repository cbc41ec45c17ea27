package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.federation.idp.IdentityProviderStatusService;
import com.vmware.vidm.federation.utils.CustomPrometheusMetrics;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.usergroup.service.ResourceChangeEventLogServiceImpl;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.sql.DataSource;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.context.ConfigurableApplicationContext;
import org.testng.annotations.Test;

/**
 * Scheduled clean-ups, each run once through the started server's context as its scheduler runs it: two expired
 * rows go, a live one stays.
 */
public class ScheduledJobsTest {

    /** SCH-10: expired overflow (expanded) tokens are removed. */
    @Test
    public void expiredOverflowTokensAreRemoved() throws Exception {
        runAndCheck("ACS_OverflowToken", "insert into saas.\"ACS_OverflowToken\" (\"id\", \"jti\", \"expiresAt\", \"version\") values (?, ?, ?, 0)",
                () -> TestServer.context().getBean(ExpiredOverflowTokenRemovalJob.class).removeExpiredOverflowTokens());
    }

    /** SCH-12: expired one-time activation codes are purged under the job's lock. */
    @Test
    public void expiredOtasAreRemoved() throws Exception {
        runAndCheck("ACS_Ota", "insert into saas.\"ACS_Ota\" (\"id\", \"hashedOta\", \"expiration\", \"version\") values (?, ?, ?, 0)",
                () -> TestServer.context().getBean(OTARemovalJob.class).removeExpiredOTAs());
    }

    /** SCH-19: revocation tombstones older than their age limit (two hours) are deleted. */
    @Test
    public void oldRevocationTombstonesAreDeleted() throws Exception {
        runAndCheck("TOKEN_Revocation_Tombstone", "insert into saas.\"TOKEN_Revocation_Tombstone\" (\"id\", \"tokenId\","
                + " \"revocationTime\", \"tenantId\") values (?, ?, cast(? as timestamp) - interval '3 hours', 'ROOT')",
                () -> TestServer.context().getBean(TokenDataService.class).deleteOldRevocationTombstones());
    }

    /** SCH-07: with clean-up after retention on, the Quartz job deletes the expired tokens of each tenant. */
    @Test
    public void expiredTokensAreDeletedByTheQuartzJob() throws Exception {
        System.setProperty("cleanup.expired.tokens.after.retention.period", "true");
        try {
            runAndCheck("TOKEN_Token", "insert into saas.\"TOKEN_Token\" (\"id\", \"tokenId\", \"expires\", \"tenantId\","
                    + " \"tokenType\", \"state\", \"version\") values (?, ?, ?, 'ROOT', 'SESSION_TOKEN', 0, 0)", () -> {
                Scheduler scheduler = TestServer.context().getBean("DeleteExpiredTokensSchedulerFactoryBean", Scheduler.class);
                scheduler.triggerJob(new JobKey("delete-expired-tokens-tasks", "delete-expired-tokens"));
            });
        } finally {
            System.clearProperty("cleanup.expired.tokens.after.retention.period");
        }
    }

    /** SCH-11: once its auto-retire time has passed, each rotated client's primary secret is retired; the new one works. */
    @Test
    public void expiredPrimarySecretsAreRetired() throws Exception {
        String type = "application/vnd.vmware.horizon.manager.oauth2client+json";
        String[] headers = {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", type,
                "Accept", type};
        String[] clients = {"retire1-" + System.nanoTime(), "retire2-" + System.nanoTime()};
        for (String client : clients) {
            String body = "{\"clientId\":\"" + client + "\",\"secret\":\"Old-" + client + "\",\"authGrantTypes\":"
                    + "\"client_credentials\",\"scope\":\"user\",\"accessTokenTTL\":3600";
            assertEquals(TestServer.send("POST", "/acs/oauth2clients", headers, body + "}").status(), 201);
            TestServer.Reply rotated = TestServer.send("PUT", "/acs/oauth2clients/" + client, headers, body
                    + ",\"rotate_secret\":true,\"secondarySecret\":\"New-" + client + "\",\"primarySecretAutoRetireDuration\":0}");
            assertEquals(rotated.status(), 200, rotated.body());
            assertEquals(tokenStatus(client, "Old-" + client), 200);
        }
        TestServer.context().getBean(OAuth2SecretExpiryService.class).retireExpiredPrimaryClientSecrets();
        for (String client : clients) {
            long deadline = System.currentTimeMillis() + 30_000;
            while (tokenStatus(client, "Old-" + client) == 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(300);
            }
            assertEquals(tokenStatus(client, "Old-" + client) == 200, false, "the old secret of " + client + " is retired");
            assertEquals(tokenStatus(client, "New-" + client), 200);
        }
    }

    /** SCH-08: role assignments and test-login tokens expired more than a day ago go when their Quartz jobs fire. */
    @Test
    public void expiredRoleAssignmentsAndTestLoginTokensAreDeleted() throws Exception {
        runAndCheck("ACS_Client_Role", "tenantId", 26, "insert into saas.\"ACS_Client_Role\" (\"id\", \"tenantId\", \"expiresAt\","
                + " \"roleId\", \"clientId\") values (?, ?, ?, (select min(\"id\") from saas.\"ACS_Role\"), (select \"uuid\""
                + " from saas.\"ACS_OAuth2Client\" where \"clientId\" = 'test-admin'))", () -> TestServer.context().getBean(
                "DeleteExpiredRoleAssignmentsScheduler", Scheduler.class).triggerJob(new JobKey("delete-expired-role-assignments-tasks",
                "delete-expired-role-assignments")));
        runAndCheck("ACS_TestLoginToken", "token", 26, "insert into saas.\"ACS_TestLoginToken\" (\"id\", \"token\","
                + " \"expirationDate\", \"tenantId\", \"version\") values (?, ?, ?, 'ROOT', 0)", () -> TestServer.context().getBean(
                "DeleteExpiredTestLoginTokensScheduler", Scheduler.class).triggerJob(new JobKey("delete-expired-test-login-tokens-tasks",
                "delete-expired-test-login-tokens")));
    }

    /** SCH-18: resource-change events older than the purge age (two days) are deleted. */
    @Test
    public void oldResourceChangeEventsAreDeleted() throws Exception {
        runAndCheck("UGS_ResourceChangeEventLog", "tenantId", 50, "insert into saas.\"UGS_ResourceChangeEventLog\" (\"internalId\","
                + " \"tenantId\", \"eventDate\") values (?, ?, ?)", () -> {
            Method purge = ResourceChangeEventLogServiceImpl.class.getDeclaredMethod("deleteResourceChangeEventLogEntries");
            purge.setAccessible(true);
            purge.invoke(TestServer.context().getBean(ResourceChangeEventLogServiceImpl.class));
        });
    }

    /**
     * SCH-13: each tenant that has clients but no SAML / SAMLENC keys gets them. SCH-17: the DB metrics then carry the
     * root tenant's signing key time.
     */
    @Test
    public void missingTenantKeysAreGeneratedAndReported() throws Exception {
        String[] tenants = {"keys" + System.nanoTime(), "keys" + (System.nanoTime() + 1)};
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            for (String tenant : tenants) {
                addClient(connection, tenant);
                assertEquals(certStatus(tenant, "saml"), 404);
            }
        }
        TestServer.context().getBean(TenantCryptoKeysGenerationJob.class).generateCryptoKeysForTenantsIfMissing();
        for (String tenant : tenants) {
            for (String container : new String[] {"saml", "samlenc"}) {
                long deadline = System.currentTimeMillis() + 30_000;
                while (certStatus(tenant, container) != 200 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(300);
                }
                assertEquals(certStatus(tenant, container), 200, container + " key of " + tenant);
            }
        }
        TestServer.context().getBean(CustomPrometheusMetrics.class).updateDBMetrics();
        long deadline = System.currentTimeMillis() + 30_000;
        String metrics = "";
        while (!metrics.contains("tenant=\"ROOT\"") && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            metrics = TestServer.send("GET", "/acs/metrics", null, null).body();
        }
        assertTrue(metrics.lines().anyMatch(line -> line.startsWith("vidb_info") && line.contains("tenant=\"ROOT\"")
                && !line.contains("signing_key_creation_time=\"\"")), metrics);
    }

    /** SCH-05: the Quartz acct task backfills users stored without acct (username@domain). */
    @Test
    public void acctIsBackfilledByTheQuartzJob() throws Exception {
        long[] users = {-ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2), -ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2)};
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            for (int i = 0; i < users.length; i++) {
                update(connection, "insert into saas.\"UGS_User\" (\"internalId\", \"id\", \"tenantId\", \"username\", \"domain\","
                        + " \"domainDefaulted\", \"version\") values (?, ?, 'SCHACCT', ?, 'acct.example.com', false, 0)", users[i],
                        UUID.randomUUID().toString(), "acct" + i);
            }
            TestServer.context().getBean("AcctMigrationScheduler", Scheduler.class).triggerJob(new JobKey("migrate-acct-tasks", "migrate-acct"));
            for (int i = 0; i < users.length; i++) {
                String acct = null;
                for (long deadline = System.currentTimeMillis() + 30_000; acct == null && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
                    try (PreparedStatement select = connection.prepareStatement("select acct from saas.\"UGS_User\" where \"internalId\" = ?")) {
                        select.setLong(1, users[i]);
                        try (ResultSet row = select.executeQuery()) {
                            row.next();
                            acct = row.getString(1);
                        }
                    }
                }
                assertEquals(acct, "acct" + i + "@acct.example.com");
            }
        }
    }

    /** SCH-06: once the tenant's policy is older than its dormancy, JIT users not signed in for that long are deactivated. */
    @Test
    public void dormantJitUsersAreDeactivated() throws Exception {
        String tenant = "JIT" + System.nanoTime();
        LocalDateTime now = LocalDateTime.now();
        int definition = -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2);
        int directory = -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2);
        long[] users = new long[3];
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            addClient(connection, tenant);
            update(connection, "insert into saas.\"ACS_TenantConfigurationPolicy\" (\"id\", \"tenantId\", \"createdDate\", \"version\","
                    + " \"deactivateJitUser\") values (?, ?, ?, 0, ?)", definition, tenant, Timestamp.valueOf(now.minusDays(8)),
                    "{\"enabled\":true,\"dormancyThreshold\":10080}");
            update(connection, "insert into saas.\"UGS_AttributeDefinition\" (\"internalId\", \"tenantId\", \"resourceType\","
                    + " \"scimAttrName\", \"configuration\", \"version\") values (?, ?, 'USER', ?, ?, 0)", definition, tenant,
                    "urn:ietf:params:scim:schemas:core:2.0:User:active", "{\"multiValued\":false,\"scimSubAttrMap\":{},\"extended\":false}");
            update(connection, "insert into saas.\"UGS_Directory\" (\"internalId\", \"id\", \"tenantId\", \"name\", \"directoryType\","
                    + " \"source\", \"dynamicDomainSupported\", \"markedForDeletion\", \"version\") values (?, ?, ?, 'jit', 'JIT',"
                    + " 'GENERIC', false, false, 0)", directory, UUID.randomUUID().toString(), tenant);
            for (int i = 0; i < 3; i++) {
                users[i] = -ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2);
                update(connection, "insert into saas.\"UGS_User\" (\"internalId\", \"id\", \"tenantId\", \"username\", \"domain\","
                        + " \"domainDefaulted\", \"directoryId\", \"lastLoginTime\", \"version\") values (?, ?, ?, ?, 'jit.example.com',"
                        + " false, ?, ?, 0)", users[i], UUID.randomUUID().toString(), tenant, "jit" + i, directory,
                        Timestamp.valueOf(i < 2 ? now.minusDays(9) : now.minusHours(1)));
                update(connection, "insert into saas.\"UGS_UserAttribute\" (\"internalId\", \"userId\", \"userAttributeDefinitionId\","
                        + " \"value\") values (?, ?, ?, 'true')", users[i], users[i], definition);
            }
            TestServer.context().getBean("DeactivateJitUserScheduler", Scheduler.class)
                    .triggerJob(new JobKey("deactivate-jit-user-tasks", "deactivate"));
            for (int i = 0; i < 3; i++) {
                String expected = i < 2 ? "false" : "true";
                String value = null;
                for (long deadline = System.currentTimeMillis() + 30_000; !expected.equals(value) && System.currentTimeMillis() < deadline;
                        Thread.sleep(300)) {
                    try (PreparedStatement select = connection.prepareStatement(
                            "select \"value\" from saas.\"UGS_UserAttribute\" where \"internalId\" = ?")) {
                        select.setLong(1, users[i]);
                        try (ResultSet row = select.executeQuery()) {
                            row.next();
                            value = row.getString(1);
                        }
                    }
                }
                assertEquals(value, expected, "active of jit" + i);
            }
        }
    }

    /**
     * SCH-16: each identity provider's status is worked out and stored: healthy when its discovery document answers,
     * not configured without a directory.
     */
    @Test
    public void identityProviderStatusesAreUpdated() throws Exception {
        ObjectMapper json = new ObjectMapper();
        String auth = "Bearer " + TestServer.adminToken();
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        TestServer.send("POST", "/usergroup/tenantlifecycle?tenant=root", new String[] {"x-tenant-id", "ROOT", "Authorization", auth}, null);
        String type = "application/vnd.vmware.vidm.usergroup.broker.directory+json";
        TestServer.Reply directory = TestServer.send("POST", "/usergroup/broker/directories", new String[] {"x-tenant-id", "ROOT",
                "Authorization", auth, "Content-Type", type, "Accept", type}, "{\"name\":\"sch16-" + suffix + "\",\"type\":\"PROVISIONED\","
                + "\"source\":\"GENERIC\",\"domains\":[\"sch16-" + suffix + ".example.com\"]}");
        assertEquals(directory.status(), 201, directory.body());
        String directoryId = json.readTree(directory.body()).get("id").asText().replace("urn:uuid:", "");
        String issuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        Map<String, String> expected = Map.of("sch16-healthy-" + suffix, "HEALTHY", "sch16-alone-" + suffix, "NOT_CONFIGURED");
        String oidc = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        for (String name : expected.keySet()) {
            ObjectNode idp = json.createObjectNode().put("idpName", name).put("idpType", "OIDC")
                    .put("configurationUrl", issuer + "/.well-known/openid-configuration").put("authorizationUrl", issuer + "/authorize")
                    .put("tokenUrl", issuer + "/token").put("issuerUrl", issuer).put("jwksUrl", issuer + "/jwks").put("clientId", name)
                    .put("clientSecret", "secret").put("openIdUserIdentifierAttribute", "sub").put("internalUserIdentifierAttribute", "userName");
            if (!name.startsWith("sch16-alone")) {
                idp.putArray("directoryList").add(directoryId);
            }
            idp.putArray("authTypeList").addObject().put("authTypeUuid", UUID.randomUUID().toString()).put("authTypeName", name)
                    .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            TestServer.Reply created = TestServer.send("POST", "/federation/identityproviders", new String[] {"x-tenant-id", "ROOT",
                    "Authorization", auth, "Content-Type", oidc, "Accept", oidc}, idp.toString());
            assertEquals(created.status(), 200, created.body());
        }
        TestServer.context().getBean(IdentityProviderStatusService.class).updateIdpStatuses().join();
        JsonNode statuses = json.readTree(TestServer.send("GET", "/federation/broker/identity-providers-status",
                new String[] {"x-tenant-id", "ROOT"}, null).body()).get("idp_details");
        Map<String, String> found = new java.util.HashMap<>();
        statuses.forEach(status -> found.put(status.path("idp_name").asText(), status.path("idp_status").asText()));
        expected.forEach((name, status) -> assertEquals(found.get(name), status, name + " in " + statuses));
    }

    /** A client row for the tenant, which makes it one of the tenants the jobs go through. */
    private static void addClient(Connection connection, String tenant) throws Exception {
        update(connection, "insert into saas.\"ACS_OAuth2Client\" (\"id\", \"uuid\", \"clientId\", \"tenantId\", \"accessTokenTTL\","
                + " \"displayUserConsent\", \"enableAccessTokenFingerprint\", \"isInternal\", \"isOIDCClient\", \"pkceEnforced\","
                + " \"returnFailureResponseOnAccessDenied\", \"usernameIncludesDomain\", \"vcfApp\") values (?, ?, 'sched-client', ?,"
                + " 3600, false, false, false, false, false, false, false, false)",
                -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2), UUID.randomUUID().toString(), tenant);
    }

    private static void update(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static int certStatus(String tenant, String container) throws Exception {
        return TestServer.send("GET", "/crypto/" + container + "/cert", new String[] {"x-tenant-id", tenant}, null).status();
    }

    private static int tokenStatus(String clientId, String secret) throws Exception {
        return TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", "ROOT", "Content-Type",
                "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id=" + clientId
                + "&client_secret=" + secret).status();
    }

    private interface Run {
        void run() throws Exception;
    }

    /** Inserts two rows expired an hour ago and one expiring in an hour (id, text key, time), runs the job, waits. */
    private static void runAndCheck(String table, String insert, Run job) throws Exception {
        runAndCheck(table, table.equals("ACS_Ota") ? "hashedOta" : table.equals("ACS_OverflowToken") ? "jti" : "tokenId", 1, insert, job);
    }

    /** As above, with the expired rows expiredHours old, told apart by their keyColumn. */
    private static void runAndCheck(String table, String keyColumn, int expiredHours, String insert, Run job) throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        DataSource dataSource = context.getBean("dataSource", DataSource.class);
        int base = -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2);
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime[] times = {now.minusHours(expiredHours), now.minusHours(expiredHours), now.plusHours(1).plusMinutes(130)};
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(insert)) {
            for (int i = 0; i < times.length; i++) {
                if (table.equals("TOKEN_Revocation_Tombstone")) {
                    statement.setString(1, UUID.randomUUID().toString().substring(0, 24) + (base - i));
                } else {
                    statement.setInt(1, base - i);
                }
                statement.setString(2, "sched-" + (base - i));
                statement.setTimestamp(3, Timestamp.valueOf(i < 2 ? times[i] : times[2]));
                statement.executeUpdate();
            }
        }
        job.run();
        long deadline = System.currentTimeMillis() + 30_000;
        while (count(dataSource, table, keyColumn, base) > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
        }
        assertEquals(count(dataSource, table, keyColumn, base), 1, "only the live row of " + table + " stays");
    }

    private static int count(DataSource dataSource, String table, String keyColumn, int base) throws Exception {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(
                "select count(*) from saas.\"" + table + "\" where \"" + keyColumn + "\" in (?, ?, ?)")) {
            for (int i = 0; i < 3; i++) {
                statement.setString(i + 1, "sched-" + (base - i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
    }
}
