/*
 * Integration tests that run the server's scheduled maintenance jobs once, inside the running
 * TestServer's Spring context, and check what each job did. Each test seeds rows over JDBC or
 * state over HTTP, then either calls the job's method or fires its Quartz job by key. Because
 * effects may land on other threads, the test then polls every 300 ms for up to 30 seconds before
 * asserting. runAndCheck is the shared pattern: it inserts two expired rows and one live row, runs
 * the job, and expects one row to remain. System properties, the read-only row and stub state that
 * a test changes are put back in finally blocks.
 */
package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.resiliency.LatencyConfigProviderImpl;
import com.vmware.vidm.accesscontrol.telemetry.CeipConsentConfiguration;
import com.vmware.vidm.accesscontrol.telemetry.TelemetryReporter;
import com.vmware.vidm.federation.idp.IdentityProviderStatusService;
import com.vmware.vidm.federation.utils.CustomPrometheusMetrics;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.token.resiliency.LatencyMonkeyConfigProviderImpl;
import com.vmware.vidm.usergroup.configs.CeipConsentRefreshConfiguration;
import com.vmware.vidm.usergroup.configs.CommonQuartzConfiguration;
import com.vmware.vidm.usergroup.scheduling.CeipConsentRefreshJob;
import com.vmware.vidm.usergroup.service.ResourceChangeEventLogServiceImpl;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.sql.DataSource;

import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.testng.annotations.Test;

/**
 * Scheduled clean-ups, each run once through the started server's context as its scheduler runs it: two expired
 * rows go, a live one stays.
 */
public class ScheduledJobsTest {

    /** Expired overflow (expanded) tokens are removed. */
    @Test
    public void expiredOverflowTokensAreRemoved() throws Exception {
        // The short runAndCheck overload picks jti as the key column for this table, and the
        // expired rows are one hour old.
        runAndCheck("ACS_OverflowToken", "insert into saas.\"ACS_OverflowToken\" (\"id\", \"jti\", \"expiresAt\", \"version\") values (?, ?, ?, 0)",
                () -> TestServer.context().getBean(ExpiredOverflowTokenRemovalJob.class).removeExpiredOverflowTokens());
    }

    /** Expired one-time activation codes are purged under the job's lock. */
    @Test
    public void expiredOtasAreRemoved() throws Exception {
        // The short runAndCheck overload picks hashedOta as the key column here.
        runAndCheck("ACS_Ota", "insert into saas.\"ACS_Ota\" (\"id\", \"hashedOta\", \"expiration\", \"version\") values (?, ?, ?, 0)",
                () -> TestServer.context().getBean(OTARemovalJob.class).removeExpiredOTAs());
    }

    /** Revocation tombstones older than their age limit (two hours) are deleted. */
    @Test
    public void oldRevocationTombstonesAreDeleted() throws Exception {
        // The SQL subtracts three hours from the bound time. The two expired rows are therefore
        // revoked four hours ago (now minus 1h minus 3h), past the two-hour limit. The live row
        // lands about ten minutes ahead (now plus 3h10m minus 3h).
        runAndCheck("TOKEN_Revocation_Tombstone", "insert into saas.\"TOKEN_Revocation_Tombstone\" (\"id\", \"tokenId\","
                + " \"revocationTime\", \"tenantId\") values (?, ?, cast(? as timestamp) - interval '3 hours', 'ROOT')",
                () -> TestServer.context().getBean(TokenDataService.class).deleteOldRevocationTombstones());
    }

    /** With clean-up after retention on, the Quartz job deletes the expired tokens of each tenant. */
    @Test
    public void expiredTokensAreDeletedByTheQuartzJob() throws Exception {
        // Set only around this run and cleared in finally, so the flag does not leak into other
        // tests in the same JVM.
        System.setProperty("cleanup.expired.tokens.after.retention.period", "true");
        try {
            runAndCheck("TOKEN_Token", "insert into saas.\"TOKEN_Token\" (\"id\", \"tokenId\", \"expires\", \"tenantId\","
                    + " \"tokenType\", \"state\", \"version\") values (?, ?, ?, 'ROOT', 'SESSION_TOKEN', 0, 0)", () -> {
                // The scheduler is looked up by bean name. triggerJob only asks Quartz to fire the
                // job now, so runAndCheck's polling is what waits for the deletion.
                Scheduler scheduler = TestServer.context().getBean("DeleteExpiredTokensSchedulerFactoryBean", Scheduler.class);
                // JobKey takes the job name first and the group second.
                scheduler.triggerJob(new JobKey("delete-expired-tokens-tasks", "delete-expired-tokens"));
            });
        } finally {
            System.clearProperty("cleanup.expired.tokens.after.retention.period");
        }
    }

    /** Once its auto-retire time has passed, each rotated client's primary secret is retired; the new one works. */
    @Test
    public void expiredPrimarySecretsAreRetired() throws Exception {
        String type = "application/vnd.vmware.horizon.manager.oauth2client+json";
        String[] headers = {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", type,
                "Accept", type};
        // nanoTime suffixes keep client ids unique across runs, so a client left over from an
        // earlier run cannot make the POST fail.
        String[] clients = {"retire1-" + System.nanoTime(), "retire2-" + System.nanoTime()};
        for (String client : clients) {
            // The body is left without its closing brace so the PUT below can append the rotation
            // fields before closing it.
            String body = "{\"clientId\":\"" + client + "\",\"secret\":\"Old-" + client + "\",\"authGrantTypes\":"
                    + "\"client_credentials\",\"scope\":\"user\",\"accessTokenTTL\":3600";
            assertEquals(TestServer.send("POST", "/acs/oauth2clients", headers, body + "}").status(), 201);
            // Rotating with primarySecretAutoRetireDuration 0 makes the old primary secret due for
            // retirement at once. The new secret becomes the secondary.
            TestServer.Reply rotated = TestServer.send("PUT", "/acs/oauth2clients/" + client, headers, body
                    + ",\"rotate_secret\":true,\"secondarySecret\":\"New-" + client + "\",\"primarySecretAutoRetireDuration\":0}");
            assertEquals(rotated.status(), 200, rotated.body());
            // This confirms the old secret still issues tokens before the job runs, so a later
            // failure can only come from the retirement.
            assertEquals(tokenStatus(client, "Old-" + client), 200);
        }
        // Called directly rather than through a trigger. The old secret may still be accepted for
        // a moment afterwards, hence the poll below.
        TestServer.context().getBean(OAuth2SecretExpiryService.class).retireExpiredPrimaryClientSecrets();
        for (String client : clients) {
            long deadline = System.currentTimeMillis() + 30_000;
            // Loops while the old secret still gets 200, giving up after 30 seconds.
            while (tokenStatus(client, "Old-" + client) == 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(300);
            }
            // Any status other than 200 counts as retired. A 400 or 401 both pass.
            assertEquals(tokenStatus(client, "Old-" + client) == 200, false, "the old secret of " + client + " is retired");
            // The secondary secret must keep working after the primary is gone.
            assertEquals(tokenStatus(client, "New-" + client), 200);
        }
    }

    /** Role assignments and test-login tokens expired more than a day ago go when their Quartz jobs fire. */
    @Test
    public void expiredRoleAssignmentsAndTestLoginTokensAreDeleted() throws Exception {
        // runAndCheck binds the second parameter to the key column, so the "sched-n" marker goes
        // into tenantId. The rows expire 26 hours ago, more than a day. The subselects fill roleId
        // and clientId from rows that already exist, the smallest role id and the test-admin
        // client.
        runAndCheck("ACS_Client_Role", "tenantId", 26, "insert into saas.\"ACS_Client_Role\" (\"id\", \"tenantId\", \"expiresAt\","
                + " \"roleId\", \"clientId\") values (?, ?, ?, (select min(\"id\") from saas.\"ACS_Role\"), (select \"uuid\""
                + " from saas.\"ACS_OAuth2Client\" where \"clientId\" = 'test-admin'))", () -> TestServer.context().getBean(
                "DeleteExpiredRoleAssignmentsScheduler", Scheduler.class).triggerJob(new JobKey("delete-expired-role-assignments-tasks",
                "delete-expired-role-assignments")));
        // The marker goes into the token column here. Tenant and version are fixed in the SQL, and
        // the expired rows are again 26 hours old.
        runAndCheck("ACS_TestLoginToken", "token", 26, "insert into saas.\"ACS_TestLoginToken\" (\"id\", \"token\","
                + " \"expirationDate\", \"tenantId\", \"version\") values (?, ?, ?, 'ROOT', 0)", () -> TestServer.context().getBean(
                "DeleteExpiredTestLoginTokensScheduler", Scheduler.class).triggerJob(new JobKey("delete-expired-test-login-tokens-tasks",
                "delete-expired-test-login-tokens")));
    }

    /** Resource-change events older than the purge age (two days) are deleted. */
    @Test
    public void oldResourceChangeEventsAreDeleted() throws Exception {
        // 50 hours is past the two-day (48 hour) purge age, while the live row sits about 3h10m in
        // the future. internalId takes the integer id and tenantId carries the marker.
        runAndCheck("UGS_ResourceChangeEventLog", "tenantId", 50, "insert into saas.\"UGS_ResourceChangeEventLog\" (\"internalId\","
                + " \"tenantId\", \"eventDate\") values (?, ?, ?)", () -> {
            // getDeclaredMethod finds the method even when it is not public. setAccessible is then
            // needed before invoke can call it on the context's bean.
            Method purge = ResourceChangeEventLogServiceImpl.class.getDeclaredMethod("deleteResourceChangeEventLogEntries");
            purge.setAccessible(true);
            purge.invoke(TestServer.context().getBean(ResourceChangeEventLogServiceImpl.class));
        });
    }

    /**
     * Each tenant that has clients but no SAML / SAMLENC keys gets them. The DB metrics then carry the
     * creation time of the root tenant's signing key (made by this run, so within the last day).
     */
    @Test
    public void missingTenantKeysAreGeneratedAndReported() throws Exception {
        // The +1 keeps the two tenant names distinct even if both nanoTime reads return the same
        // value.
        String[] tenants = {"keys" + System.nanoTime(), "keys" + (System.nanoTime() + 1)};
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            for (String tenant : tenants) {
                // A client row makes the tenant one the job goes through. The 404 proves no SAML
                // certificate exists before the job runs.
                addClient(connection, tenant);
                assertEquals(certStatus(tenant, "saml"), 404);
            }
        }
        // Generation may complete after this call returns, so each container's certificate
        // endpoint is polled for 200 below.
        TestServer.context().getBean(TenantCryptoKeysGenerationJob.class).generateCryptoKeysForTenantsIfMissing();
        for (String tenant : tenants) {
            // Both key containers must appear for every tenant: saml and samlenc.
            for (String container : new String[] {"saml", "samlenc"}) {
                long deadline = System.currentTimeMillis() + 30_000;
                while (certStatus(tenant, container) != 200 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(300);
                }
                assertEquals(certStatus(tenant, container), 200, container + " key of " + tenant);
            }
        }
        // After the metrics update, /acs/metrics is polled until a line labelled with the ROOT
        // tenant shows up.
        TestServer.context().getBean(CustomPrometheusMetrics.class).updateDBMetrics();
        long deadline = System.currentTimeMillis() + 30_000;
        // Starts empty so the loop body runs at least once before the check.
        String metrics = "";
        while (!metrics.contains("tenant=\"ROOT\"") && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            metrics = TestServer.send("GET", "/acs/metrics", null, null).body();
        }
        String dayAgo = Instant.now().minus(Duration.ofDays(1)).toString();
        // replaceAll keeps only the signing_key_creation_time label's value. A line without that
        // label is left whole and is compared as it is. The comparison is a plain string
        // comparison against Instant.toString of one day ago.
        assertTrue(metrics.lines().anyMatch(line -> line.startsWith("vidb_info") && line.contains("tenant=\"ROOT\"")
                && line.replaceAll(".*signing_key_creation_time=\"([^\"]*)\".*", "$1").compareTo(dayAgo) > 0), metrics);
    }

    /**
     * With rotation every 1440 minutes, the rotation job keeps the tenant's key made just now and rotates it
     * once it is a day and a minute old (the old key stays listed beside the new one).
     */
    @Test
    public void signingKeysAreRotatedByAge() throws Exception {
        // A fresh tenant for each run, so its JWT container starts with only the key made at
        // creation.
        String tenant = "ROT" + System.nanoTime();
        String info = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
        // Creating a broker tenant returns its admin client's id and secret. These are used next
        // to get a token scoped to that tenant.
        TestServer.Reply init = TestServer.send("POST", "/acs/broker/tenants", new String[] {"x-tenant-id", "ROOT", "Authorization",
                "Bearer " + TestServer.adminToken(), "Content-Type", info, "Accept", info}, "{\"tenant_name\":\"" + tenant + "\"}");
        assertEquals(init.status(), 201, init.body());
        JsonNode admin = new ObjectMapper().readTree(init.body());
        // A client_credentials grant sent with the new tenant's header; the resulting access_token
        // authorises the configuration PUT.
        String token = new ObjectMapper().readTree(TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", tenant,
                "Content-Type", "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id="
                + admin.get("client_id").asText() + "&client_secret=" + admin.get("client_secret").asText()).body()).get("access_token").asText();
        String vidb = "application/vnd.vmware.horizon.manager.vidb.configuration+json";
        // rotation_interval is in minutes: 1440 minutes is one day.
        TestServer.Reply configured = TestServer.send("PUT", "/acs/broker/configuration", new String[] {"x-tenant-id", tenant,
                "Authorization", "Bearer " + token, "Content-Type", vidb, "Accept", vidb},
                "{\"signing_key_rotation\":{\"enabled\":true,\"rotation_interval\":1440}}");
        assertEquals(configured.status(), 200, configured.body());
        SigningKeyService keys = TestServer.context().getBean(SigningKeyService.class);
        // First run: the key made moments ago is younger than 1440 minutes, so JWKS still lists
        // exactly one key.
        keys.rotateSigningKeysUsingPolicy();
        assertEquals(jwks(tenant).size(), 1, "a key younger than the interval stays");
        try (Connection connection = TestServer.context().getBean("dataSource", DataSource.class).getConnection()) {
            // Backdates only the ACTIVE key of the tenant's ":JWT" container to 1441 minutes ago.
            // The millisecond value is multiplied by 1,000,000, the scale this column is written
            // in here.
            update(connection, "update saas.\"Crypto_Keys\" set \"timestamp\" = ? where \"keyContainer\" = ? and \"keyStatus\" = 'ACTIVE'",
                    (System.currentTimeMillis() - Duration.ofMinutes(1441).toMillis()) * 1_000_000L, tenant + ":JWT");
        }
        // Second run: the backdated key is one minute past the interval, so a new key is added and
        // JWKS lists two.
        keys.rotateSigningKeysUsingPolicy();
        assertEquals(jwks(tenant).size(), 2, "a key older than the interval is rotated");
    }

    /**
     * Returns the "keys" array of the tenant's public JWKS. Its size counts the signing keys
     * listed, old and new.
     */
    private static JsonNode jwks(String tenant) throws Exception {
        return new ObjectMapper().readTree(TestServer.send("GET", "/acs/jwks", new String[] {"x-tenant-id", tenant}, null).body()).get("keys");
    }

    /** The Quartz acct task backfills users stored without acct (username@domain). */
    @Test
    public void acctIsBackfilledByTheQuartzJob() throws Exception {
        // Random negative ids in the range from -(Long.MAX_VALUE / 2 - 1) to -10, so rows from
        // repeated runs are unlikely to share an id.
        long[] users = {-ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2), -ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2)};
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            for (int i = 0; i < users.length; i++) {
                // The users are inserted with no acct value, under tenant SCHACCT and domain
                // acct.example.com; this is the state the task backfills.
                update(connection, "insert into saas.\"UGS_User\" (\"internalId\", \"id\", \"tenantId\", \"username\", \"domain\","
                        + " \"domainDefaulted\", \"version\") values (?, ?, 'SCHACCT', ?, 'acct.example.com', false, 0)", users[i],
                        UUID.randomUUID().toString(), "acct" + i);
            }
            // Fires the migration job by name and group. The results are polled per user below.
            TestServer.context().getBean("AcctMigrationScheduler", Scheduler.class).triggerJob(new JobKey("migrate-acct-tasks", "migrate-acct"));
            for (int i = 0; i < users.length; i++) {
                String acct = null;
                // The sleep sits in the loop's update clause, and the loop ends as soon as acct is
                // non-null or after 30 seconds.
                for (long deadline = System.currentTimeMillis() + 30_000; acct == null && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
                    try (PreparedStatement select = connection.prepareStatement("select acct from saas.\"UGS_User\" where \"internalId\" = ?")) {
                        select.setLong(1, users[i]);
                        try (ResultSet row = select.executeQuery()) {
                            // The row was inserted above, so next() is expected to find it. A
                            // missing row would make getString throw.
                            row.next();
                            acct = row.getString(1);
                        }
                    }
                }
                assertEquals(acct, "acct" + i + "@acct.example.com");
            }
        }
    }

    /** Once the tenant's policy is older than its dormancy, JIT users not signed in for that long are deactivated. */
    @Test
    public void dormantJitUsersAreDeactivated() throws Exception {
        String tenant = "JIT" + System.nanoTime();
        LocalDateTime now = LocalDateTime.now();
        // The same random int is used as the policy id and as the attribute definition id, which
        // live in different tables. It also links each user attribute to the definition.
        int definition = -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2);
        int directory = -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2);
        long[] users = new long[3];
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            addClient(connection, tenant);
            // The policy was created 8 days ago. Its dormancy threshold of 10080 minutes is 7
            // days, so the policy is already older than its dormancy, as the job requires.
            update(connection, "insert into saas.\"ACS_TenantConfigurationPolicy\" (\"id\", \"tenantId\", \"createdDate\", \"version\","
                    + " \"deactivateJitUser\") values (?, ?, ?, 0, ?)", definition, tenant, Timestamp.valueOf(now.minusDays(8)),
                    "{\"enabled\":true,\"dormancyThreshold\":10080}");
            // The definition for SCIM core "active" is the attribute that the deactivation flips
            // from 'true' to 'false'.
            update(connection, "insert into saas.\"UGS_AttributeDefinition\" (\"internalId\", \"tenantId\", \"resourceType\","
                    + " \"scimAttrName\", \"configuration\", \"version\") values (?, ?, 'USER', ?, ?, 0)", definition, tenant,
                    "urn:ietf:params:scim:schemas:core:2.0:User:active", "{\"multiValued\":false,\"scimSubAttrMap\":{},\"extended\":false}");
            // A JIT-type directory that every user below belongs to.
            update(connection, "insert into saas.\"UGS_Directory\" (\"internalId\", \"id\", \"tenantId\", \"name\", \"directoryType\","
                    + " \"source\", \"dynamicDomainSupported\", \"markedForDeletion\", \"version\") values (?, ?, ?, 'jit', 'JIT',"
                    + " 'GENERIC', false, false, 0)", directory, UUID.randomUUID().toString(), tenant);
            for (int i = 0; i < 3; i++) {
                users[i] = -ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2);
                // Users 0 and 1 last signed in 9 days ago, past the 7-day threshold. User 2 signed
                // in an hour ago and must stay active.
                update(connection, "insert into saas.\"UGS_User\" (\"internalId\", \"id\", \"tenantId\", \"username\", \"domain\","
                        + " \"domainDefaulted\", \"directoryId\", \"lastLoginTime\", \"version\") values (?, ?, ?, ?, 'jit.example.com',"
                        + " false, ?, ?, 0)", users[i], UUID.randomUUID().toString(), tenant, "jit" + i, directory,
                        Timestamp.valueOf(i < 2 ? now.minusDays(9) : now.minusHours(1)));
                // Each user's attribute row reuses the user's own id as its internalId, so the
                // poll below can select it by that id. Every user starts as 'true'.
                update(connection, "insert into saas.\"UGS_UserAttribute\" (\"internalId\", \"userId\", \"userAttributeDefinitionId\","
                        + " \"value\") values (?, ?, ?, 'true')", users[i], users[i], definition);
            }
            TestServer.context().getBean("DeactivateJitUserScheduler", Scheduler.class)
                    .triggerJob(new JobKey("deactivate-jit-user-tasks", "deactivate"));
            for (int i = 0; i < 3; i++) {
                // Index 0 and 1 expect "false", index 2 "true".
                String expected = i < 2 ? "false" : "true";
                String value = null;
                // Polls until the value matches what is expected, for up to 30 seconds, so a user
                // that must stay "true" passes on the first read.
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
     * Each identity provider's status is worked out and stored: healthy when its discovery document answers,
     * not configured without a directory.
     */
    @Test
    public void identityProviderStatusesAreUpdated() throws Exception {
        ObjectMapper json = new ObjectMapper();
        String auth = "Bearer " + TestServer.adminToken();
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // Its reply is not checked. The call only makes sure the root tenant's usergroup data is
        // set up before a directory is created.
        TestServer.send("POST", "/usergroup/tenantlifecycle?tenant=root", new String[] {"x-tenant-id", "ROOT", "Authorization", auth}, null);
        String type = "application/vnd.vmware.vidm.usergroup.broker.directory+json";
        TestServer.Reply directory = TestServer.send("POST", "/usergroup/broker/directories", new String[] {"x-tenant-id", "ROOT",
                "Authorization", auth, "Content-Type", type, "Accept", type}, "{\"name\":\"sch16-" + suffix + "\",\"type\":\"PROVISIONED\","
                + "\"source\":\"GENERIC\",\"domains\":[\"sch16-" + suffix + ".example.com\"]}");
        assertEquals(directory.status(), 201, directory.body());
        // The directory id comes back as a URN. The prefix is removed because directoryList takes
        // the bare UUID.
        String directoryId = json.readTree(directory.body()).get("id").asText().replace("urn:uuid:", "");
        // Port 0 lets the OIDC stub take any free port. The issuer URL is built from the port it
        // actually bound.
        String issuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        // Provider name mapped to the status the job must store. A random suffix keeps names
        // unique across runs.
        Map<String, String> expected = Map.of("sch16-healthy-" + suffix, "HEALTHY", "sch16-alone-" + suffix, "NOT_CONFIGURED");
        String oidc = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        for (String name : expected.keySet()) {
            ObjectNode idp = json.createObjectNode().put("idpName", name).put("idpType", "OIDC")
                    .put("configurationUrl", issuer + "/.well-known/openid-configuration").put("authorizationUrl", issuer + "/authorize")
                    .put("tokenUrl", issuer + "/token").put("issuerUrl", issuer).put("jwksUrl", issuer + "/jwks").put("clientId", name)
                    .put("clientSecret", "secret").put("openIdUserIdentifierAttribute", "sub").put("internalUserIdentifierAttribute", "userName");
            // Only the "alone" provider is left without a directory, which is what makes its
            // expected status NOT_CONFIGURED.
            if (!name.startsWith("sch16-alone")) {
                idp.putArray("directoryList").add(directoryId);
            }
            // Each provider gets one auth type with a random UUID and its own name as the type
            // name.
            idp.putArray("authTypeList").addObject().put("authTypeUuid", UUID.randomUUID().toString()).put("authTypeName", name)
                    .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            TestServer.Reply created = TestServer.send("POST", "/federation/identityproviders", new String[] {"x-tenant-id", "ROOT",
                    "Authorization", auth, "Content-Type", oidc, "Accept", oidc}, idp.toString());
            assertEquals(created.status(), 200, created.body());
        }
        // join blocks until the asynchronous update has finished, so the status list can be read
        // right away without polling.
        TestServer.context().getBean(IdentityProviderStatusService.class).updateIdpStatuses().join();
        JsonNode statuses = json.readTree(TestServer.send("GET", "/federation/broker/identity-providers-status",
                new String[] {"x-tenant-id", "ROOT"}, null).body()).get("idp_details");
        Map<String, String> found = new java.util.HashMap<>();
        // path() never returns null. A record missing a field yields an empty string rather than
        // an exception.
        statuses.forEach(status -> found.put(status.path("idp_name").asText(), status.path("idp_status").asText()));
        // Only the two providers made here are checked. Other providers in the ROOT tenant are
        // ignored.
        expected.forEach((name, status) -> assertEquals(found.get(name), status, name + " in " + statuses));
    }

    /** Aliases given on the SAAS server are fetched by the alias job and then resolve both ways. */
    @Test
    public void tenantAliasesAreFetchedFromSaas() throws Exception {
        String alias = "sch14-" + UUID.randomUUID().toString().substring(0, 8);
        String tenant = "SCH14" + System.nanoTime();
        // The alias is registered on the SAAS server's stub first; the job then has to pull it
        // from there.
        assertEquals(toStub("POST", TestServer.saasUrl() + "/tenants/tenantalias", "{\"tenantAliasToTenant\":{\"" + alias
                + "\":\"" + tenant + "\"}}").statusCode(), 200);
        TenantAliasServiceImpl aliases = TestServer.context().getBean(TenantAliasServiceImpl.class);
        aliases.fetchTenantAliasFromSAAS();
        // The lookup uses the alias in upper case, so it only passes if alias resolution ignores
        // case. The empty loop body only waits.
        for (long deadline = System.currentTimeMillis() + 30_000; !tenant.equals(aliases.fetchTenantName(alias.toUpperCase()))
                && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
        }
        assertEquals(aliases.fetchTenantName(alias.toUpperCase()), tenant);
        // The reverse lookup must give back the alias as it was registered, in lower case.
        assertEquals(aliases.fetchAliasForTenant(tenant), alias);
    }

    /**
     * Read-only mode written to the database (as another node does) reaches this node's cache on its
     * refresh: writes are refused until it is off again.
     */
    @Test
    public void readOnlyStatusIsRefreshedFromTheDatabase() throws Exception {
        String type = "application/vnd.vmware.horizon.manager.oauth2client+json";
        String[] headers = {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", type,
                "Accept", type};
        String client = "{\"clientId\":\"readonly-" + System.nanoTime() + "\",\"secret\":\"Secret-1\",\"authGrantTypes\":"
                + "\"client_credentials\",\"scope\":\"user\",\"accessTokenTTL\":3600}";
        ReadOnlyInfoCache cache = TestServer.context().getBean(ReadOnlyInfoCache.class);
        DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection()) {
            // Inserts a row only if the table is empty, so the update below always has a row to
            // switch on.
            update(connection, "insert into saas.\"ACS_ReadOnlyInfo\" (\"id\", \"status\", \"reason\") select ?, 'OFF', 'DEFAULT'"
                    + " where not exists (select 1 from saas.\"ACS_ReadOnlyInfo\")", -ThreadLocalRandom.current().nextLong(10, Long.MAX_VALUE / 2));
            // Changes the database only. The node's cache keeps the old status until a refresh
            // reads it.
            update(connection, "update saas.\"ACS_ReadOnlyInfo\" set \"status\" = 'ON', \"reason\" = 'DEFAULT'");
            try {
                // Calls the periodic refresh by hand, so the cache picks up ON without waiting for
                // its schedule.
                cache.refreshReadOnlyStatusPeriodically();
                TestServer.Reply refused = TestServer.send("POST", "/acs/oauth2clients", headers, client);
                // The refusal is recognised by the message key in the body, not by a specific
                // status code.
                assertTrue(refused.status() != 201 && refused.body().contains("readonly.enforced.error"), refused.status() + " " + refused.body());
            } finally {
                // Reset in finally and refreshed again. Otherwise the cache would stay read-only
                // and refuse writes in every later test.
                update(connection, "update saas.\"ACS_ReadOnlyInfo\" set \"status\" = 'OFF'");
                cache.refreshReadOnlyStatusPeriodically();
            }
            // The same payload now succeeds, which shows the earlier refusal came from read-only
            // mode and not from the body.
            TestServer.Reply created = TestServer.send("POST", "/acs/oauth2clients", headers, client);
            assertEquals(created.status(), 201, created.body());
        }
    }

    /**
     * Once the customer consents on the analytics service, the ACS and usergroup reports reach it, counting
     * the roles and domains stored.
     */
    @Test
    public void telemetryReportsAreSent() throws Exception {
        // %s is filled with true or false to turn consent on or off on the analytics service.
        String consent = "{\"value\":{\"ceip_enabled\":%s}}";
        assertEquals(toStub("PUT", TestServer.analyticsUrl() + "/ceip", String.format(consent, true)).statusCode(), 200);
        try {
            DataSource dataSource = TestServer.context().getBean("dataSource", DataSource.class);
            // Runs the ACS reporter and waits for the vidb_broker report it posts to the ingest
            // endpoint.
            JsonNode acs = newReport(() -> TestServer.context().getBean("telemetryReporterImplAcs", TelemetryReporter.class).reportTelemetry());
            assertEquals(acs.path("collector").asText() + " " + acs.path("instance").asText(), "security-test local-1");
            // The reported role total must equal the current row count of ACS_Role at the time of
            // the check.
            assertEquals(acs.path("data").path("total_count_of_created_roles").asLong(), count(dataSource, "select count(*) from saas.\"ACS_Role\""), acs.toString());
            // The usergroup module has its own TelemetryReporter type, and its entry point is
            // sendTelemetry instead of reportTelemetry.
            JsonNode usergroup = newReport(() -> TestServer.context().getBean("telemetryReporterImplUsergroup",
                    com.vmware.vidm.usergroup.telemetry.TelemetryReporter.class).sendTelemetry());
            // Domains are counted by distinct name, matching how the usergroup report is checked
            // against the table.
            assertEquals(usergroup.path("data").path("total_count_of_domains").asLong(), count(dataSource,
                    "select count(distinct \"name\") from saas.\"UGS_Directory_domains\""), usergroup.toString());
        } finally {
            // Consent is switched back off even when an assertion failed, so other tests see the
            // default.
            toStub("PUT", TestServer.analyticsUrl() + "/ceip", String.format(consent, false));
        }
    }

    /** The consent refresh job, reading its file where the test writes it (the job's own seam for its location). */
    public static class CeipFileJob extends CeipConsentRefreshJob {
        /**
         * Volatile because the test thread writes the path while Quartz worker threads read it
         * when the job runs.
         */
        static volatile Path file;

        @Override
        protected Path getCeipFilePath() {
            // Returns the temp file set by the test instead of the job's usual location.
            return file;
        }
    }

    /** In APPLIANCE mode the consent refresh job, run by its scheduler, takes the CEIP consent from its file. */
    @Test
    public void ceipConsentIsRefreshedFromItsFile() throws Exception {
        Scheduler scheduler = TestServer.context().getBean("CeipConsentRefreshSchedulerFactoryBean", Scheduler.class);
        CeipConsentConfiguration consent = TestServer.context().getBean(CeipConsentConfiguration.class);
        CeipFileJob.file = Files.createTempFile("CEIP_CONSENT", "");
        JobKey key = new JobKey("ceip-consent-refresh-file", "ceip-consent-refresh");
        // storeDurably lets a job with no trigger be added and kept. The true flag replaces a job
        // already stored under this key.
        scheduler.addJob(JobBuilder.newJob(CeipFileJob.class).withIdentity(key).storeDurably().build(), true);
        // The job only reads the file in APPLIANCE mode; the property is cleared again in finally.
        System.setProperty("broker.executing.env", "APPLIANCE");
        try {
            // The array is built once before the loop. The first pass writes the opposite of the
            // current consent, and the second writes the original back. Example: starting from
            // false, the test expects true, then false.
            for (boolean expected : new boolean[] {!consent.isCeipConsent(), consent.isCeipConsent()}) {
                // The file holds "true" or "false" and a newline, and the job sets the consent
                // from it.
                Files.writeString(CeipFileJob.file, expected + "\n");
                scheduler.triggerJob(key);
                // Polls the shared consent bean until it shows the value written, for at most 30
                // seconds.
                for (long deadline = System.currentTimeMillis() + 30_000; consent.isCeipConsent() != expected
                        && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
                }
                assertEquals(consent.isCeipConsent(), expected);
            }
        } finally {
            // Removes the property, the added job and the temp file, in that order.
            System.clearProperty("broker.executing.env");
            scheduler.deleteJob(key);
            Files.delete(CeipFileJob.file);
        }
    }

    /** With the CEIP refresh on and both usergroup Quartz flags off, a context with its configuration starts. */
    @Test
    public void ceipRefreshWithoutQuartzFlagsLetsTheContextStart() {
        // A separate context that holds only the two configuration classes, not the TestServer's
        // context.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst gives these flags precedence over any other property source in the
            // environment.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("flags", Map.of("ceip.refresh.enabled", "true",
                    "usergroup.scheduling.enabled", "false", "usergroup.asynctasks.enabled", "false")));
            context.register(CommonQuartzConfiguration.class, CeipConsentRefreshConfiguration.class);
            context.refresh();
            // With both usergroup Quartz flags off, the context must start without the consent
            // refresh scheduler bean being created.
            assertTrue(!context.containsBean("CeipConsentRefreshSchedulerFactoryBean"));
        }
    }

    /**
     * The acs and token latency monkey providers (their profile, simian, is off in the test server), made in the
     * running context, load their configuration items from the configuration service; acs's on its own schedule.
     */
    @Test
    public void latencyMonkeyConfigurationIsLoaded() throws Exception {
        // The item's value is itself a JSON string, hence the escaped quotes. The attack
        // percentage is different for each provider (7 and 9), so they can be told apart.
        String item = "{\"name\":\"%s\",\"value\":\"{\\\"enabled\\\":true,\\\"attackPercentage\\\":%d}\"}";
        assertEquals(toStub("POST", TestServer.cdsUrl() + "/cds/items/acs/config/global", String.format(item,
                LatencyConfigProviderImpl.LATENCY_MONKEY_CONFIG_ITEM_NAME, 7)).statusCode(), 200);
        assertEquals(toStub("POST", TestServer.cdsUrl() + "/cds/items/token/config/global", String.format(item,
                LatencyMonkeyConfigProviderImpl.LATENCY_MONKEY_CONFIG_ITEM_NAME, 9)).statusCode(), 200);
        // createBean builds and autowires an instance that is not registered in the context.
        // destroyBean below runs its destruction callbacks.
        AutowireCapableBeanFactory factory = TestServer.context().getAutowireCapableBeanFactory();
        LatencyConfigProviderImpl acs = factory.createBean(LatencyConfigProviderImpl.class);
        LatencyMonkeyConfigProviderImpl token = factory.createBean(LatencyMonkeyConfigProviderImpl.class);
        try {
            // Only the token provider is loaded by hand. The acs provider is left to load on its
            // own and is polled until it has a configuration.
            token.loadConfiguration();
            for (LatencyMonkeyConfigProvider provider : new LatencyMonkeyConfigProvider[] {acs, token}) {
                for (long deadline = System.currentTimeMillis() + 30_000; provider.getConfiguration() == null
                        && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
                }
                assertTrue(provider.getConfiguration() != null && provider.getConfiguration().isEnabled(), String.valueOf(provider.getConfiguration()));
                // 7 for the acs provider and 9 for the token provider, as posted to the
                // configuration service above.
                assertEquals(provider.getConfiguration().getAttackPercentage(), provider == acs ? 7 : 9);
            }
        } finally {
            factory.destroyBean(acs);
            // The configuration items are deleted so later contexts or providers do not load an
            // enabled latency monkey.
            toStub("DELETE", TestServer.cdsUrl() + "/cds/items/acs/config/global/" + LatencyConfigProviderImpl.LATENCY_MONKEY_CONFIG_ITEM_NAME, "");
            toStub("DELETE", TestServer.cdsUrl() + "/cds/items/token/config/global/" + LatencyMonkeyConfigProviderImpl.LATENCY_MONKEY_CONFIG_ITEM_NAME, "");
        }
    }

    /**
     * Sends any method with a JSON body to a stub URL, using a new HttpClient each call. DELETE is
     * sent with an empty body, and the status is left for the caller to check.
     */
    private static HttpResponse<String> toStub(String method, String url, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs a reporter and waits for the report (vidb_broker) it posts to the analytics stand-in. */
    private static JsonNode newReport(Run reporter) throws Exception {
        // The number of reports already there. Only reports posted after this point are scanned,
        // so an older report cannot match.
        int before = reports().size();
        reporter.run();
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; Thread.sleep(300)) {
            JsonNode reports = reports();
            for (int i = before; i < reports.size(); i++) {
                // Reports of other types, possibly sent by other reporters in the meantime, are
                // skipped.
                if (reports.get(i).path("data").path("@type").asText().equals("vidb_broker")) {
                    return reports.get(i);
                }
            }
        }
        // Reached only after 30 seconds with no new vidb_broker report. The message includes
        // everything ingested so far.
        throw new AssertionError("no report was posted: " + reports());
    }

    private static JsonNode reports() throws Exception {
        // Reads the ingest endpoint's "reports" array, in the order the reports were posted.
        return new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.analyticsUrl()
                + "/ingest")).build(), HttpResponse.BodyHandlers.ofString()).body()).get("reports");
    }

    private static long count(DataSource dataSource, String sql) throws Exception {
        // Expects a query that returns a single number in its first column, such as count(*).
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /** A client row for the tenant, which makes it one of the tenants the jobs go through. */
    private static void addClient(Connection connection, String tenant) throws Exception {
        // Every tenant gets the same clientId 'sched-client'. Rows are kept apart by tenant and a
        // random negative id, and all flags are false.
        update(connection, "insert into saas.\"ACS_OAuth2Client\" (\"id\", \"uuid\", \"clientId\", \"tenantId\", \"accessTokenTTL\","
                + " \"displayUserConsent\", \"enableAccessTokenFingerprint\", \"isInternal\", \"isOIDCClient\", \"pkceEnforced\","
                + " \"returnFailureResponseOnAccessDenied\", \"usernameIncludesDomain\", \"vcfApp\") values (?, ?, 'sched-client', ?,"
                + " 3600, false, false, false, false, false, false, false, false)",
                -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2), UUID.randomUUID().toString(), tenant);
    }

    /**
     * Binds the values in order to parameters 1, 2 and so on. setObject lets the JDBC driver map
     * each Java type.
     */
    private static void update(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static int certStatus(String tenant, String container) throws Exception {
        // Returns 200 once the tenant has a certificate in that key container, and 404 before one
        // exists, as the tests above rely on.
        return TestServer.send("GET", "/crypto/" + container + "/cert", new String[] {"x-tenant-id", tenant}, null).status();
    }

    private static int tokenStatus(String clientId, String secret) throws Exception {
        // Tries a client_credentials grant against ROOT. Only the status is returned: 200 means
        // the secret is accepted.
        return TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", "ROOT", "Content-Type",
                "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id=" + clientId
                + "&client_secret=" + secret).status();
    }

    /**
     * Like Runnable, but run() may throw checked exceptions, so the job lambdas can call SQL,
     * reflection or Quartz directly.
     */
    private interface Run {
        void run() throws Exception;
    }

    /** Inserts two rows expired an hour ago and one expiring in an hour (id, text key, time), runs the job, waits. */
    private static void runAndCheck(String table, String insert, Run job) throws Exception {
        // ACS_Ota uses hashedOta and ACS_OverflowToken uses jti. Every other table, here the
        // tombstone and token tables, uses tokenId. The expired rows are one hour old.
        runAndCheck(table, table.equals("ACS_Ota") ? "hashedOta" : table.equals("ACS_OverflowToken") ? "jti" : "tokenId", 1, insert, job);
    }

    /** As above, with the expired rows expiredHours old, told apart by their keyColumn. */
    private static void runAndCheck(String table, String keyColumn, int expiredHours, String insert, Run job) throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        DataSource dataSource = context.getBean("dataSource", DataSource.class);
        // The three rows get ids base, base-1 and base-2. With base -500, for example, that is
        // -500, -501 and -502, with markers "sched--500" to "sched--502".
        int base = -ThreadLocalRandom.current().nextInt(10, Integer.MAX_VALUE / 2);
        LocalDateTime now = LocalDateTime.now();
        // The live row expires 3h10m from now. That is enough to stay live even where the insert
        // SQL takes three hours off, as the tombstone insert does.
        LocalDateTime[] times = {now.minusHours(expiredHours), now.minusHours(expiredHours), now.plusHours(1).plusMinutes(130)};
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(insert)) {
            for (int i = 0; i < times.length; i++) {
                // The tombstone id is a string: the first 24 characters of a random UUID followed
                // by the row's number.
                if (table.equals("TOKEN_Revocation_Tombstone")) {
                    statement.setString(1, UUID.randomUUID().toString().substring(0, 24) + (base - i));
                } else {
                    statement.setInt(1, base - i);
                }
                statement.setString(2, "sched-" + (base - i));
                // i is 0 or 1 for the two expired rows and 2 for the live row. Parameter 3 is
                // always the time column of the insert.
                statement.setTimestamp(3, Timestamp.valueOf(i < 2 ? times[i] : times[2]));
                statement.executeUpdate();
            }
        }
        job.run();
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls until at most one of the three marked rows remains.
        while (count(dataSource, table, keyColumn, base) > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
        }
        // Exactly one must remain. If both expired rows were left, or the live row was also
        // deleted, the assertion fails.
        assertEquals(count(dataSource, table, keyColumn, base), 1, "only the live row of " + table + " stays");
    }

    /**
     * Counts this call's three marked rows in the given table. The table and column names are
     * placed into the SQL text, while the marker values are bound as parameters.
     */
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
