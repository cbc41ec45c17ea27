package com.vmware.vidm.accesscontrol.resource;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TenantConfigurationDataService;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * ACS administration jobs as their callers use them, through the started server: the public ones (service root,
 * health, broker properties, metrics, static web files, role reads) and the refusal of anonymous or forged callers
 * on the administration routes.
 */
public class AcsAdminJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public void startServer() throws Exception {
        TestServer.baseUrl();
    }

    /** The service root links the acs endpoints; health answers true. */
    @Test
    public void serviceRootAndHealth() throws Exception {
        TestServer.Reply root = TestServer.send("GET", "/acs", null, null);
        assertEquals(root.status(), 200, root.body());
        JsonNode links = JSON.readTree(root.body()).get("_links");
        assertEquals(links.get("rulesets").get("href").asText(), "/acs/rulesets");
        assertEquals(links.get("health").get("href").asText(), "/acs/health");

        TestServer.Reply health = TestServer.send("GET", "/acs/health", null, null);
        assertEquals(health.status(), 200);
        assertEquals(health.body(), "true");
    }

    /** The broker's public properties carry the instance id and deployment type of the settings. */
    @Test
    public void brokerProperties() throws Exception {
        TestServer.Reply reply = TestServer.send("GET", "/acs/properties", null, null);
        assertEquals(reply.status(), 200, reply.body());
        JsonNode properties = JSON.readTree(reply.body());
        assertEquals(properties.get("instance_id").asText(), "local-1");
        assertEquals(properties.get("deployment_type").asText(), "EMBEDDED");
    }

    /** The Prometheus scrape is open and counts the requests the server answered, by route and code. */
    @Test
    public void metricsScrapeCountsRequests() throws Exception {
        TestServer.send("GET", "/acs/health", null, null);
        TestServer.Reply reply = TestServer.send("GET", "/acs/metrics", null, null);
        assertEquals(reply.status(), 200);
        assertTrue(reply.body().contains("vertx_http_server_requests_total{code=\"200\",method=\"GET\",route=\"/acs/health\""),
                reply.body().substring(0, Math.min(500, reply.body().length())));
    }

    /**
     * Files under the web root are served at /acs/web/, those of the static root (on the class path) at
     * /acs/static/ and /federation/static/; an unknown file is 404.
     */
    @Test
    public void staticWebFiles() throws Exception {
        TestServer.Reply reply = TestServer.send("GET", "/acs/web/logout/logout.ftl", null, null);
        assertEquals(reply.status(), 200);
        assertTrue(reply.body().contains("<!DOCTYPE html>"), reply.body());

        assertEquals(TestServer.send("GET", "/acs/web/no-such-page.html", null, null).status(), 404);

        // the server ships no static files: the test's one (src/test/resources/static), on the class path
        for (String prefix : new String[] {"/acs/static/", "/federation/static/"}) {
            TestServer.Reply css = TestServer.send("GET", prefix + "probe.css", null, null);
            assertEquals(css.status(), 200, prefix);
            assertEquals(css.body(), "body{margin:0}\n");
            assertTrue(css.headers().get("content-type").startsWith("text/css"), css.headers().toString());
        }
        assertEquals(TestServer.send("GET", "/acs/static/no-such-file.css", null, null).status(), 404);
    }

    /**
     * The administration routes (scope, rule and scope+rule protected) refuse a caller without a token and a caller
     * whose token the server did not sign, before any work is done.
     */
    @Test
    public void administrationRoutesRefuseAnonymousAndForgedCallers() throws Exception {
        String forged = "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiJhZG1pbiIsInNjcCI6ImFkbWluIn0.c2lnbmF0dXJl";
        String[] paths = {
                "/acs/oauth2clients", "/acs/oauth2templates", "/acs/rulesets", "/acs/resource-groups",
                "/acs/broker/tenants", "/acs/broker/configuration", "/acs/read-only", "/acs/broker/cors-origins",
                "/acs/fips/modules", "/acs/config/global/some.item", "/acs/rules/me"};
        for (String path : paths) {
            TestServer.Reply anonymous = TestServer.send("GET", path, new String[] {"x-tenant-id", "ROOT"}, null);
            assertEquals(anonymous.status(), 401, path + " " + anonymous.body());
            TestServer.Reply withForged = TestServer.send("GET", path,
                    new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + forged}, null);
            assertEquals(withForged.status(), 401, path + " " + withForged.body());
        }
    }

    /** Reading the roles of a tenant that was never initialized answers the code's tenant.not.found. */
    @Test
    public void rolesOfUnknownTenantAreNotFound() throws Exception {
        String tenant = "NOSUCH" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        TestServer.Reply reply = TestServer.send("GET", "/acs/roles", new String[] {"x-tenant-id", tenant}, null);
        assertEquals(reply.status(), 404, reply.body());
        assertEquals(JSON.readTree(reply.body()).get("errors").get(0).get("code").asText(), "tenant.not.found");
    }

    private static final String CLIENT = "application/vnd.vmware.horizon.manager.oauth2client+json";
    private static final String BROKER_CLIENT = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json";
    private static final String TENANT_INFO = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
    private static final String ROLE = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json";
    private static final String GROUPS = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json";
    private static final String TEMPLATE = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json";

    private String tenant;
    private String tenantAdminToken;
    private JsonNode tenantAdmin;

    /** An operator initializes a tenant; its admin client gets a token of that tenant. */
    private synchronized void initTenant() throws Exception {
        if (tenantAdminToken != null) {
            return;
        }
        tenant = "ADM" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        TestServer.Reply init = TestServer.send("POST", "/acs/broker/tenants",
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(),
                        "Content-Type", TENANT_INFO, "Accept", TENANT_INFO},
                "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\"" + tenant.toLowerCase() + ".example.com\"]}");
        assertEquals(init.status(), 201, init.body());
        JsonNode info = JSON.readTree(init.body());
        assertEquals(info.get("tenant_name").asText(), tenant);
        tenantAdmin = info;
        tenantAdminToken = clientToken(info.get("client_id").asText(), info.get("client_secret").asText());
    }

    private String clientToken(String clientId, String secret) throws Exception {
        TestServer.Reply reply = TestServer.send("POST", "/acs/token",
                new String[] {"x-tenant-id", tenant, "Content-Type", "application/x-www-form-urlencoded"},
                "grant_type=client_credentials&client_id=" + clientId + "&client_secret=" + secret);
        assertEquals(reply.status(), 200, reply.body());
        return JSON.readTree(reply.body()).get("access_token").asText();
    }

    private TestServer.Reply asTenantAdmin(String method, String path, String type, String body) throws Exception {
        initTenant();
        String[] headers = type == null
                ? new String[] {"x-tenant-id", tenant, "Authorization", "Bearer " + tenantAdminToken}
                : new String[] {"x-tenant-id", tenant, "Authorization", "Bearer " + tenantAdminToken,
                        "Content-Type", type, "Accept", type};
        return TestServer.send(method, path, headers, body);
    }

    /**
     * A tenant admin creates two clients (a third with a taken client id or display name is refused), lists,
     * reads, updates (with a second secret) and deletes them; a created client gets tokens; once the primary secret
     * is retired only the second one works.
     */
    @Test
    public void oauth2ClientLifecycle() throws Exception {
        for (String id : new String[] {"app1", "app2"}) {
            TestServer.Reply created = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                    "{\"clientId\":\"" + id + "\",\"secret\":\"Secret-" + id + "-0123456789\",\"displayName\":\"App " + id
                            + "\",\"authGrantTypes\":\"client_credentials\",\"scope\":\"admin\",\"accessTokenTTL\":3600}");
            assertEquals(created.status(), 201, created.body());
        }
        TestServer.Reply duplicate = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                "{\"clientId\":\"app1\",\"secret\":\"Secret-app1-0123456789\",\"authGrantTypes\":\"client_credentials\","
                        + "\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(duplicate.status(), 409, duplicate.body());
        TestServer.Reply sameName = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT, "{\"clientId\":\"app3\",\"displayName\":\"App app2\","
                + "\"secret\":\"Secret-app3-0123456789\",\"authGrantTypes\":\"client_credentials\",\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(sameName.status(), 409, sameName.body());
        assertTrue(sameName.body().contains("oauth2.client.with.display.name.already.exists"), sameName.body());
        assertTrue(clientToken("app1", "Secret-app1-0123456789").length() > 20);

        TestServer.Reply list = asTenantAdmin("GET", "/acs/oauth2clients", null, null);
        assertEquals(list.status(), 200, list.body());
        assertTrue(list.body().contains("\"clientId\":\"app1\"") && list.body().contains("\"clientId\":\"app2\""), list.body());

        TestServer.Reply updated = asTenantAdmin("PUT", "/acs/oauth2clients/app1", CLIENT,
                "{\"clientId\":\"app1\",\"displayName\":\"App One\",\"authGrantTypes\":\"client_credentials\",\"rotate_secret\":true,"
                        + "\"secondarySecret\":\"Second-app1-0123456789\",\"scope\":\"admin\",\"accessTokenTTL\":1800}");
        assertEquals(updated.status(), 200, updated.body());
        assertEquals(asTenantAdmin("POST", "/acs/oauth2clients/retirePrimarySecret?id=app1", null, null).status(), 200);
        assertTrue(clientToken("app1", "Second-app1-0123456789").length() > 20);
        assertEquals(TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", tenant, "Content-Type",
                "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id=app1&client_secret=Secret-app1-0123456789").status(), 401);
        TestServer.Reply noSecond = asTenantAdmin("POST", "/acs/oauth2clients/retirePrimarySecret?id=app1", null, null);
        assertEquals(noSecond.status(), 400, noSecond.body());
        assertTrue(noSecond.body().contains("oauth2.client.secondary.secret.invalid"), noSecond.body());
        TestServer.Reply read = asTenantAdmin("GET", "/acs/oauth2clients/app1?generate_activation_token=false", CLIENT, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(JSON.readTree(read.body()).get("accessTokenTTL").asInt(), 1800);

        assertEquals(asTenantAdmin("DELETE", "/acs/oauth2clients/app2", null, null).status(), 200);
        assertEquals(asTenantAdmin("GET", "/acs/oauth2clients/app2?generate_activation_token=false", CLIENT, null).status(), 404);
    }

    /** An app template is created, read and deleted; a template without its redirect URI is refused. */
    @Test
    public void oauth2TemplateLifecycle() throws Exception {
        TestServer.Reply missing = asTenantAdmin("POST", "/acs/oauth2templates", TEMPLATE,
                "{\"appProductId\":\"prodx\",\"scope\":\"admin\",\"authGrantTypes\":\"authorization_code\",\"accessTokenTTL\":3600,"
                        + "\"resourceUuid\":\"" + UUID.randomUUID() + "\"}");
        assertEquals(missing.status(), 400, missing.body());
        assertTrue(missing.body().contains("oauth2.apptemplate.required.field.redirect.uri"), missing.body());

        TestServer.Reply created = asTenantAdmin("POST", "/acs/oauth2templates", TEMPLATE,
                "{\"appProductId\":\"prod1\",\"scope\":\"admin\",\"authGrantTypes\":\"authorization_code\","
                        + "\"redirectUri\":\"https://app.example.com/cb\",\"accessTokenTTL\":3600,\"resourceUuid\":\"" + UUID.randomUUID() + "\"}");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());
        assertEquals(asTenantAdmin("GET", "/acs/oauth2templates/prod1", null, null).status(), 200);
        assertEquals(asTenantAdmin("DELETE", "/acs/oauth2templates/prod1", null, null).status(), 200);
        assertEquals(asTenantAdmin("GET", "/acs/oauth2templates/prod1", null, null).status(), 404);
    }

    /** A custom role is created, read, listed, patched, replaced and deleted in an initialized tenant. */
    @Test
    public void customRoleLifecycle() throws Exception {
        TestServer.Reply created = asTenantAdmin("POST", "/acs/roles", ROLE,
                "{\"name\":\"auditor1\",\"display_name\":\"Auditor One\",\"description\":\"reads\","
                        + "\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        assertEquals(created.status(), 201, created.body());
        assertEquals(asTenantAdmin("GET", "/acs/roles/auditor1", null, null).status(), 200);
        TestServer.Reply list = asTenantAdmin("GET", "/acs/roles", null, null);
        assertTrue(list.body().contains("auditor1"), list.body());
        TestServer.Reply patched = asTenantAdmin("PATCH", "/acs/roles/auditor1", ROLE, "{\"description\":\"manages\","
                + "\"add_sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"manage\",\"display_name\":\"Manage\"}]}],"
                + "\"remove_sub_roles\":[{\"type\":\"acs\",\"names\":[\"read\"]}]}");
        assertEquals(patched.status(), 200, patched.body());
        JsonNode read = JSON.readTree(asTenantAdmin("GET", "/acs/roles/auditor1", null, null).body());
        assertEquals(read.get("description").asText(), "manages");
        assertEquals(read.at("/sub_roles/0/names").toString(), "[{\"name\":\"manage\",\"display_name\":\"Manage\"}]", read.toString());
        TestServer.Reply replaced = asTenantAdmin("PUT", "/acs/roles/auditor1", ROLE, "{\"display_name\":\"Auditor Two\",\"is_active\":true,"
                + "\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        assertEquals(replaced.status(), 200, replaced.body());
        read = JSON.readTree(asTenantAdmin("GET", "/acs/roles/auditor1", null, null).body());
        assertEquals(read.get("display_name").asText(), "Auditor Two");
        assertTrue(!read.has("description") && read.at("/sub_roles/0/names/0/name").asText().equals("read"), read.toString());
        assertEquals(asTenantAdmin("PATCH", "/acs/roles/nosuchrole", ROLE, "{\"description\":\"x\"}").status(), 404);
        assertEquals(asTenantAdmin("DELETE", "/acs/roles/auditor1", null, null).status(), 204);
        assertEquals(asTenantAdmin("GET", "/acs/roles/auditor1", null, null).status(), 404);
    }

    /** A custom role is deleted by its name written in upper case, as get, patch and replace find it. */
    @Test
    public void customRoleDeletedByNameInOtherCase() throws Exception {
        TestServer.Reply created = asTenantAdmin("POST", "/acs/roles", ROLE,
                "{\"name\":\"auditor3\",\"display_name\":\"Auditor Three\","
                        + "\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        assertEquals(created.status(), 201, created.body());
        assertEquals(asTenantAdmin("DELETE", "/acs/roles/AUDITOR3", null, null).status(), 204);
        assertEquals(asTenantAdmin("GET", "/acs/roles/auditor3", null, null).status(), 404);
    }

    /**
     * Two resource groups are created, read, listed, one replaced, both found by id, one deleted; a group
     * without resources is refused.
     */
    @Test
    public void resourceGroupLifecycle() throws Exception {
        TestServer.Reply empty = asTenantAdmin("POST", "/acs/resource-groups", GROUPS, "{\"id\":\"g0\",\"name\":\"G0\"}");
        assertEquals(empty.status(), 400, empty.body());
        assertTrue(empty.body().contains("resource.group.required.resources"), empty.body());
        for (String id : new String[] {"group1", "group2"}) {
            TestServer.Reply created = asTenantAdmin("POST", "/acs/resource-groups", GROUPS,
                    "{\"id\":\"" + id + "\",\"name\":\"Group " + id + "\",\"resources\":[{\"type\":\"tenant\",\"values\":[\"a\",\"b\"]}]}");
            assertEquals(created.status(), 201, created.body());
        }
        assertEquals(asTenantAdmin("GET", "/acs/resource-groups/group1", null, null).status(), 200);
        TestServer.Reply list = asTenantAdmin("GET", "/acs/resource-groups", null, null);
        assertEquals(JSON.readTree(list.body()).get("totalCount").asInt(), 2, list.body());
        TestServer.Reply replaced = asTenantAdmin("PUT", "/acs/resource-groups/group1", GROUPS,
                "{\"name\":\"Group One\",\"resources\":[{\"type\":\"tenant\",\"values\":[\"c\"]}]}");
        assertEquals(replaced.status(), 200, replaced.body());
        assertEquals(JSON.readTree(asTenantAdmin("GET", "/acs/resource-groups/group1", null, null).body()).at("/resources/0/values").toString(), "[\"c\"]");
        assertEquals(asTenantAdmin("PUT", "/acs/resource-groups/nosuchgroup", GROUPS,
                "{\"name\":\"None\",\"resources\":[{\"type\":\"tenant\",\"values\":[\"c\"]}]}").status(), 404);
        TestServer.Reply found = asTenantAdmin("POST", "/acs/resource-groups/search", GROUPS, "{\"ids\":[\"group1\",\"group2\",\"nosuchgroup\"]}");
        assertEquals(found.status(), 200, found.body());
        assertEquals(JSON.readTree(found.body()).get("resource_groups").size(), 2, found.body());
        assertTrue(found.body().contains("\"name\":\"Group One\""), found.body());
        TestServer.Reply deleted = asTenantAdmin("DELETE", "/acs/resource-groups/group2", null, null);
        assertTrue(deleted.status() == 200 || deleted.status() == 204, deleted.status() + " " + deleted.body());
        assertEquals(asTenantAdmin("GET", "/acs/resource-groups/group2", null, null).status(), 404);
    }

    /**
     * The root admin reads CORS origins, sets and reads read-only mode (a write is
     * then refused), reads FIPS modules, takes a thread dump and a heap dump.
     */
    @Test
    public void adminReadsOfBrokerState() throws Exception {
        String[] headers = {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken()};
        TestServer.Reply cors = TestServer.send("GET", "/acs/broker/cors-origins", headers, null);
        assertEquals(cors.status(), 200, cors.body());
        assertTrue(JSON.readTree(cors.body()).has("cors_allowed_origins"), cors.body());
        TestServer.Reply readOnly = TestServer.send("GET", "/acs/read-only", headers, null);
        assertEquals(readOnly.status(), 200, readOnly.body());
        assertTrue(readOnly.body().contains("\"status\""), readOnly.body());
        TestServer.Reply fips = TestServer.send("GET", "/acs/fips/modules", headers, null);
        assertEquals(fips.status(), 200, fips.body());
        assertTrue(fips.body().contains("Bouncy Castle FIPS"), fips.body());
        assertEquals(TestServer.send("GET", "/acs/actuator/threaddump", headers, null).status(), 200);

        initTenant();
        String[] json = {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", "application/json"};
        try {
            // a first setting is only stored (the cache learns it on its next refresh); a change is in force at once
            assertEquals(TestServer.send("POST", "/acs/read-only", json, "{\"status\":\"OFF\"}").status(), 200);
            TestServer.Reply on = TestServer.send("POST", "/acs/read-only", json, "{\"status\":\"ON\",\"reason\":\"DEFAULT\"}");
            assertEquals(on.status(), 200, on.body());
            assertEquals(JSON.readTree(TestServer.send("GET", "/acs/read-only", headers, null).body()).get("status").asText(), "ON");
            // refused (500: no mapping for the read-only refusal)
            TestServer.Reply refused = asTenantAdmin("POST", "/acs/resource-groups", GROUPS,
                    "{\"id\":\"ro1\",\"name\":\"RO\",\"resources\":[{\"type\":\"tenant\",\"values\":[\"a\"]}]}");
            assertTrue(refused.body().contains("readonly.enforced.error"), refused.status() + " " + refused.body());
        } finally {
            assertEquals(TestServer.send("POST", "/acs/read-only", json, "{\"status\":\"OFF\"}").status(), 200);
        }
        assertEquals(JSON.readTree(TestServer.send("GET", "/acs/read-only", headers, null).body()).get("status").asText(), "OFF");

        TestServer.Reply heapDump = TestServer.send("GET", "/acs/actuator/heapdump?live=true", headers, null);
        assertEquals(heapDump.status(), 200, heapDump.body());
        java.nio.file.Path dump = java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), heapDump.body());
        assertTrue(heapDump.body().endsWith(".hprof") && java.nio.file.Files.size(dump) > 0, heapDump.body());
        java.nio.file.Files.delete(dump);
    }

    /**
     * A rule set is created, read and updated; associated to a client it shows in the
     * association list, the client's effective rules (by path and by query) and rule sets, and the rules the client
     * reads for itself; a repeated association is refused (409) and the one stored still reads; once the association
     * is removed it is 404; an unregistered service prefix is refused; the rule set is deleted, and gone when the
     * delete answers.
     */
    @Test
    public void ruleSetLifecycleAndAssociations() throws Exception {
        String ruleSet = "application/vnd.vmware.vidm.accesscontrol.ruleset+json";
        TestServer.Reply unknownService = asTenantAdmin("POST", "/acs/rulesets", ruleSet,
                "{\"name\":\"bad1\",\"rules\":[{\"resources\":[\"vrn:nosvc:*\"],\"actions\":[\"nosvc:read\"]}]}");
        assertEquals(unknownService.status(), 400, unknownService.body());
        assertTrue(unknownService.body().contains("ruleset.invalid.service.prefix.resource"), unknownService.body());

        TestServer.Reply created = asTenantAdmin("POST", "/acs/rulesets", ruleSet,
                "{\"name\":\"fedall1\",\"description\":\"fed\",\"rules\":[{\"resources\":[\"vrn:fed:*\"],\"actions\":[\"fed:*\"]}]}");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());
        String id = JSON.readTree(created.body()).get("id").asText();
        TestServer.Reply updated = asTenantAdmin("PUT", "/acs/rulesets/" + id, ruleSet,
                "{\"name\":\"fedall1\",\"description\":\"fed two\",\"rules\":[{\"resources\":[\"vrn:fed:*\"],\"actions\":[\"fed:*\"]}]}");
        assertEquals(updated.status(), 200, updated.body());
        TestServer.Reply read = asTenantAdmin("GET", "/acs/rulesets/" + id, ruleSet, null);
        assertEquals(JSON.readTree(read.body()).get("description").asText(), "fed two", read.body());

        TestServer.Reply client = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                "{\"clientId\":\"ruled1\",\"secret\":\"Secret-ruled1-0123456789\",\"authGrantTypes\":\"client_credentials\","
                        + "\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(client.status(), 201, client.body());
        String clientUuid = JSON.readTree(client.body()).get("id").asText();
        String association = "/acs/associations/rulesets/" + id + "/client/" + clientUuid;
        assertEquals(asTenantAdmin("POST", association, null, null).status(), 200);
        TestServer.Reply repeated = asTenantAdmin("POST", association, null, null);
        assertEquals(repeated.status(), 409, repeated.body());
        TestServer.Reply one = asTenantAdmin("GET", association, null, null);
        assertEquals(one.status(), 200, one.body());
        TestServer.Reply associations = asTenantAdmin("GET", "/acs/associations/rulesets/" + id, null, null);
        assertTrue(associations.body().contains(clientUuid), associations.body());
        TestServer.Reply rules = asTenantAdmin("GET", "/acs/rules/client/" + clientUuid, null, null);
        assertTrue(rules.body().contains("vrn:fed:*"), rules.body());
        TestServer.Reply byQuery = asTenantAdmin("GET", "/acs/rules?subject_type=client&subject_id=" + clientUuid, null, null);
        assertEquals(JSON.readTree(byQuery.body()).at("/authTokenRule/rules/0/resources/0").asText(), "vrn:fed:*", byQuery.body());
        TestServer.Reply mine = TestServer.send("GET", "/acs/rules/me", new String[] {"x-tenant-id", tenant,
                "Authorization", "Bearer " + clientToken("ruled1", "Secret-ruled1-0123456789")}, null);
        assertEquals(mine.status(), 200, mine.body());
        assertEquals(JSON.readTree(mine.body()).at("/authTokenRule/rules/0/actions/0").asText(), "fed:*", mine.body());
        assertEquals(asTenantAdmin("GET", "/acs/rules?subject_type=client&subject_id=not-a-uuid", null, null).status(), 400);
        TestServer.Reply effective = asTenantAdmin("GET",
                "/acs/effectiverulesets?subject_type=client&subject_id=" + clientUuid, null, null);
        assertTrue(effective.body().contains("\"ruleSetName\":\"fedall1\""), effective.body());

        assertEquals(asTenantAdmin("DELETE", association, null, null).status(), 200);
        TestServer.Reply gone = asTenantAdmin("GET", association, null, null);
        assertEquals(gone.status(), 404, gone.body());
        assertTrue(gone.body().contains("ruleset.association.not.found"), gone.body());
        for (int i = 0; i < 8; i++) {  // once the delete answers, the rule set is gone
            if (i > 0) {
                id = JSON.readTree(asTenantAdmin("POST", "/acs/rulesets", ruleSet, "{\"name\":\"cycle" + i
                        + "\",\"rules\":[{\"resources\":[\"vrn:fed:*\"],\"actions\":[\"fed:*\"]}]}").body()).get("id").asText();
            }
            assertEquals(asTenantAdmin("DELETE", "/acs/rulesets/" + id, null, null).status(), 204);
            assertEquals(asTenantAdmin("GET", "/acs/rulesets/" + id, ruleSet, null).status(), 404, "cycle " + i);
        }
    }

    /**
     * The tenant admin rotates the tenant's signing key; new tokens still pass; the old key is revoked
     * (the active one, an unknown one or a revoked one are refused); the configuration reads, is replaced and patched.
     */
    @Test
    public void signingKeyRotationAndConfiguration() throws Exception {
        initTenant();
        String oldKid = JSON.readTree(TestServer.send("GET", "/acs/jwks", new String[] {"x-tenant-id", tenant}, null).body())
                .at("/keys/0/kid").asText();
        TestServer.Reply rotated = asTenantAdmin("POST", "/acs/broker/keys",
                "application/vnd.vmware.horizon.manager.accesscontrol.broker.signing.key.rotate+json", "{}");
        assertEquals(rotated.status(), 202, rotated.body());
        TestServer.Reply created = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                "{\"clientId\":\"rotated1\",\"secret\":\"Secret-rotated1-0123456789\",\"authGrantTypes\":\"client_credentials\","
                        + "\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(created.status(), 201, created.body());
        String token = clientToken("rotated1", "Secret-rotated1-0123456789");
        TestServer.Reply configuration = TestServer.send("GET", "/acs/broker/configuration",
                new String[] {"x-tenant-id", tenant, "Authorization", "Bearer " + token}, null);
        assertEquals(configuration.status(), 200, configuration.body());
        assertTrue(JSON.readTree(configuration.body()).has("signing_key_rotation"), configuration.body());

        JsonNode keys = JSON.readTree(TestServer.send("GET", "/acs/jwks", new String[] {"x-tenant-id", tenant}, null).body()).get("keys");
        assertEquals(keys.size(), 2, keys.toString());
        String newKid = keys.get(0).get("kid").asText().equals(oldKid) ? keys.get(1).get("kid").asText() : keys.get(0).get("kid").asText();
        String[] keyCodes = {newKid, "400", oldKid, "204", oldKid, "409", "1", "404"};
        for (int i = 0; i < keyCodes.length; i += 2) {
            TestServer.Reply revoked = TestServer.send("DELETE", "/acs/broker/keys/" + keyCodes[i],
                    new String[] {"x-tenant-id", tenant, "Authorization", "Bearer " + token}, null);
            assertEquals(revoked.status(), Integer.parseInt(keyCodes[i + 1]), keyCodes[i] + " " + revoked.body());
        }
        // the tenant admin's token was signed with the revoked key
        tenantAdminToken = clientToken(tenantAdmin.get("client_id").asText(), tenantAdmin.get("client_secret").asText());

        String vidb = "application/vnd.vmware.horizon.manager.vidb.configuration+json";
        TestServer.Reply replaced = asTenantAdmin("PUT", "/acs/broker/configuration", vidb,
                "{\"vidb_display_name\":\"Tenant One\",\"token_retention\":{\"enabled\":false,\"retention_interval\":50000}}");
        assertEquals(replaced.status(), 200, replaced.body());
        assertTrue(!JSON.readTree(replaced.body()).has("signing_key_rotation"), replaced.body());
        TestServer.Reply patched = asTenantAdmin("PATCH", "/acs/broker/configuration", vidb,
                "{\"deactivate_jit_user\":{\"enabled\":false,\"dormancy_threshold\":50000}}");
        assertEquals(patched.status(), 200, patched.body());
        JsonNode read = JSON.readTree(asTenantAdmin("GET", "/acs/broker/configuration", null, null).body());
        assertEquals(read.get("vidb_display_name").asText(), "Tenant One", read.toString());
        assertEquals(read.at("/deactivate_jit_user/dormancy_threshold").asInt(), 50000, read.toString());
        assertEquals(read.at("/token_retention/retention_interval").asInt(), 50000, read.toString());
    }

    /** Of two copies of a tenant's configuration read at the same time, the one saved second is refused, not written over the first. */
    @Test
    public void staleTenantConfigurationUpdateIsRefused() throws Exception {
        initTenant();
        TenantConfigurationDataService configurations = TestServer.context().getBean(TenantConfigurationDataService.class);
        TenantConfiguration first = configurations.get(tenant).join().orElseThrow();
        TenantConfiguration second = configurations.get(tenant).join().orElseThrow();
        first.setDisplayName("First");
        configurations.update(first).join();
        second.setDisplayName("Second");
        assertThrows(CompletionException.class, () -> configurations.update(second).join());
        assertEquals(configurations.get(tenant).join().orElseThrow().getDisplayName(), "First");
    }

    /**
     * A role assigned to a client cannot be deleted until the assignment is removed; an unknown role is
     * refused with the code's role.with.role.name.not.found; the bulk update assigns it and removes all roles, and
     * answers 207 when an entry fails (an unknown subject).
     */
    @Test
    public void roleAssignmentToClient() throws Exception {
        String update = "application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json";
        TestServer.Reply role = asTenantAdmin("POST", "/acs/roles", ROLE,
                "{\"name\":\"assigned1\",\"display_name\":\"Assigned One\","
                        + "\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        assertEquals(role.status(), 201, role.body());
        TestServer.Reply client = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                "{\"clientId\":\"roled1\",\"secret\":\"Secret-roled1-0123456789\",\"authGrantTypes\":\"client_credentials\","
                        + "\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(client.status(), 201, client.body());
        String path = "/acs/roles/assignments/client/" + JSON.readTree(client.body()).get("id").asText();

        TestServer.Reply unknown = asTenantAdmin("PATCH", path, update, "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"nosuchrole\"}]}]}");
        assertEquals(unknown.status(), 400, unknown.body());
        assertTrue(unknown.body().contains("role.with.role.name.not.found"), unknown.body());

        assertEquals(asTenantAdmin("PATCH", path, update, "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"assigned1\"}]}]}").status(), 200);
        TestServer.Reply inUse = asTenantAdmin("DELETE", "/acs/roles/assigned1", null, null);
        assertEquals(inUse.status(), 400, inUse.body());
        assertTrue(inUse.body().contains("role.has.active.assignments"), inUse.body());

        assertEquals(asTenantAdmin("PATCH", path, update, "{\"remove_roles\":[{\"roles\":[{\"role_name\":\"assigned1\"}]}]}").status(), 200);

        String bulk = "application/vnd.vmware.horizon.manager.accesscontrol.bulk.update.roles+json";
        String subjects = "\"subjects\":[{\"id\":\"" + JSON.readTree(client.body()).get("id").asText() + "\",\"type\":\"client\"}]";
        TestServer.Reply assigned = asTenantAdmin("PATCH", "/acs/roles/assignments", bulk,
                "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"assigned1\"}]," + subjects + "}]}");
        assertEquals(assigned.status(), 200, assigned.body());
        assertEquals(JSON.readTree(assigned.body()).at("/subjects/0/status").asText(), "SUCCESS", assigned.body());
        TestServer.Reply partly = asTenantAdmin("PATCH", "/acs/roles/assignments", bulk, "{\"assign_roles\":[{\"roles\":"
                + "[{\"role_name\":\"assigned1\"}],\"subjects\":[{\"id\":\"" + UUID.randomUUID() + "\",\"type\":\"client\"}]}]}");
        assertEquals(partly.status(), 207, partly.body());
        assertEquals(JSON.readTree(partly.body()).at("/subjects/0/status").asText(), "ERROR", partly.body());
        assertEquals(asTenantAdmin("DELETE", "/acs/roles/assigned1", null, null).status(), 400);
        TestServer.Reply removed = asTenantAdmin("PATCH", "/acs/roles/assignments", bulk, "{\"remove_roles\":[{\"roles\":[]," + subjects + "}]}");
        assertEquals(JSON.readTree(removed.body()).at("/subjects/0/operation").asText(), "UNASSIGN", removed.body());
        assertEquals(asTenantAdmin("PATCH", "/acs/roles/assignments", bulk, "{\"assign_roles\":[{\"roles\":[],\"subjects\":[]}]}").status(), 400);
        assertEquals(asTenantAdmin("DELETE", "/acs/roles/assigned1", null, null).status(), 204);
    }

    /** A role that was disabled after it was assigned can still be removed from the client. */
    @Test
    public void disabledRoleIsUnassigned() throws Exception {
        String update = "application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json";
        assertEquals(asTenantAdmin("POST", "/acs/roles", ROLE, "{\"name\":\"disabled1\",\"display_name\":\"Disabled One\","
                + "\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}").status(), 201);
        TestServer.Reply client = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                "{\"clientId\":\"disabled1\",\"secret\":\"Secret-disabled1-0123456789\",\"authGrantTypes\":\"client_credentials\","
                        + "\"scope\":\"admin\",\"accessTokenTTL\":3600}");
        assertEquals(client.status(), 201, client.body());
        String path = "/acs/roles/assignments/client/" + JSON.readTree(client.body()).get("id").asText();
        assertEquals(asTenantAdmin("PATCH", path, update, "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"disabled1\"}]}]}").status(), 200);
        TestServer.Reply disabled = asTenantAdmin("PUT", "/acs/roles/disabled1", ROLE, "{\"display_name\":\"Disabled One\",\"is_active\":false,"
                + "\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        assertEquals(disabled.status(), 200, disabled.body());

        TestServer.Reply removed = asTenantAdmin("PATCH", path, update, "{\"remove_roles\":[{\"roles\":[{\"role_name\":\"disabled1\"}]}]}");
        assertEquals(removed.status(), 200, removed.body());
        assertEquals(asTenantAdmin("DELETE", "/acs/roles/disabled1", null, null).status(), 204);
    }

    /** Redirect URIs separated by a comma and a space still give the CORS origins of every client. */
    @Test
    public void corsOriginsOfCommaSpaceSeparatedRedirectUris() throws Exception {
        String host = "cors" + UUID.randomUUID().toString().substring(0, 8);
        TestServer.Reply client = asTenantAdmin("POST", "/acs/oauth2clients", CLIENT,
                "{\"clientId\":\"" + host + "\",\"secret\":\"Secret-" + host + "-0123456789\",\"authGrantTypes\":\"authorization_code\","
                        + "\"scope\":\"openid user\",\"displayUserGrant\":false,\"redirectUri\":\"https://" + host + "-one.example/cb, https://"
                        + host + "-two.example/cb\",\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}");
        assertEquals(client.status(), 201, client.body());
        try {
            TestServer.Reply cors = TestServer.send("GET", "/acs/broker/cors-origins",
                    new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken()}, null);
            assertEquals(cors.status(), 200, cors.body());
            String origins = JSON.readTree(cors.body()).get("cors_allowed_origins").toString();
            assertTrue(origins.contains("https://" + host + "-one.example") && origins.contains("https://" + host + "-two.example"), origins);
        } finally {
            asTenantAdmin("DELETE", "/acs/oauth2clients/" + host, null, null);
        }
    }

    /**
     * The root operator creates, reads, updates (with a second secret, then retires the first) and
     * deletes a system client; the token each of two emergency clients just received is listed with it.
     */
    @Test
    public void operatorClientLifecycle() throws Exception {
        String operatorClient = "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json";
        String id = "ops" + UUID.randomUUID().toString().substring(0, 8);
        String token = TestServer.adminToken();
        String[] headers = {"x-tenant-id", "ROOT", "Authorization", "Bearer " + token,
                "Content-Type", operatorClient, "Accept", operatorClient};
        TestServer.Reply created = TestServer.send("POST", "/acs/operator/oauth2clients", headers,
                "{\"clientId\":\"" + id + "\",\"secret\":\"Secret-" + id + "-0123\",\"authGrantTypes\":\"client_credentials\","
                        + "\"scope\":\"system\",\"accessTokenTTL\":3600}");
        assertEquals(created.status(), 200, created.body());
        TestServer.Reply updated = TestServer.send("PUT", "/acs/operator/oauth2clients/" + id, headers,
                "{\"clientId\":\"" + id + "\",\"authGrantTypes\":\"client_credentials\",\"scope\":\"system\",\"accessTokenTTL\":1200,"
                        + "\"rotate_secret\":true,\"secondarySecret\":\"Second-" + id + "-0123\"}");
        assertEquals(updated.status(), 200, updated.body());
        assertEquals(TestServer.send("POST", "/acs/operator/oauth2clients/retirePrimarySecret?id=" + id, headers, null).status(), 200);
        String[] form = {"x-tenant-id", "ROOT", "Content-Type", "application/x-www-form-urlencoded"};
        assertEquals(TestServer.send("POST", "/acs/token", form, "grant_type=client_credentials&client_id=" + id
                + "&client_secret=Second-" + id + "-0123").status(), 200);
        assertEquals(TestServer.send("POST", "/acs/token", form, "grant_type=client_credentials&client_id=" + id
                + "&client_secret=Secret-" + id + "-0123").status(), 401);
        TestServer.Reply read = TestServer.send("GET", "/acs/operator/oauth2clients/" + id, headers, null);
        assertEquals(JSON.readTree(read.body()).get("accessTokenTTL").asInt(), 1200, read.body());
        assertEquals(TestServer.send("DELETE", "/acs/operator/oauth2clients/" + id, headers, null).status(), 204);
        TestServer.Reply gone = TestServer.send("GET", "/acs/operator/oauth2clients/" + id, headers, null);
        assertEquals(gone.status(), 404, gone.body());
        assertTrue(gone.body().contains("oauth2.client.with.client.id.not.found"), gone.body());

        Map<String, String> jtis = new HashMap<>();
        for (String emergencyId : new String[] {"break1", "break2"}) {
            TestServer.Reply emergencyClient = asTenantAdmin("POST", "/acs/broker/oauth2-clients", BROKER_CLIENT, "{\"client_id\":\""
                    + emergencyId + "\",\"secret\":\"Secret-" + emergencyId + "-0123456789\",\"grant_types\":[\"client_credentials\"],"
                    + "\"scope\":[\"admin\"],\"access_token_ttl\":600,\"rule_set_names\":[\"TENANT_ADMIN\"],\"client_type\":\"EMERGENCY\"}");
            assertEquals(emergencyClient.status(), 201, emergencyClient.body());
            String jwt = clientToken(emergencyId, "Secret-" + emergencyId + "-0123456789");
            jtis.put(emergencyId, JSON.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1])).get("jti").asText());
        }
        TestServer.Reply emergency = asTenantAdmin("GET", "/acs/broker/emergency-clients/tokens", null, null);
        assertEquals(emergency.status(), 200, emergency.body());
        JsonNode items = JSON.readTree(emergency.body()).get("items");
        assertEquals(items.size(), 2, emergency.body());
        for (JsonNode item : items) {
            assertEquals(item.path("token_id").asText(), jtis.get(item.get("client_id").asText()), emergency.body());
            assertEquals(item.path("token_status").asText(), "ACTIVE", emergency.body());
        }
    }
}
