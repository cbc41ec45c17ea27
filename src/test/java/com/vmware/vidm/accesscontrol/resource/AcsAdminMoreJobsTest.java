/*
 * Drives a running access-control server over HTTP through TestServer.send and checks the status
 * codes and JSON fields of each reply. Each request goes out either as a service, using the root
 * tenant's service token with whatever x-tenant-id the call targets, or as the admin of a tenant
 * that initTenant creates the first time one is needed. TestNG runs all test methods on one
 * instance, so they share that tenant and its admin token. call builds the headers, and asService
 * and asTenantAdmin pick the tenant and token for it. Two tests write user and group rows straight
 * into the server's database over JDBC, and two poll for asynchronous work for up to 20 seconds.
 */
package com.vmware.vidm.accesscontrol.resource;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.testng.annotations.Test;

/**
 * More ACS administration jobs through the started server, called as their users call them: services with the
 * root tenant's service token (TestServer.adminToken(), a client_credentials token of a root SERVICE client with
 * scope system), tenant administration with the token of the tenant's admin client.
 */
public class AcsAdminMoreJobsTest {

    /**
     * One mapper parses every reply body; only readTree is ever called on it, so the tests share
     * it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Sent as both Content-Type and Accept when a tenant is created; the reply to that request
     * carries the new tenant admin's client_id and client_secret.
     */
    private static final String TENANT_INFO = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
    /**
     * Content type for creating and patching broker OAuth2 clients, whose bodies use snake_case
     * fields and rule_set_names.
     */
    private static final String BROKER_CLIENT = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json";
    /**
     * Body type of the role-assignment PATCH, used the same way for client, user and group
     * subjects.
     */
    private static final String UPDATE_ROLES = "application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json";
    /**
     * Content type of every search that filters on role_name or other keys, for broker clients,
     * users and groups alike.
     */
    private static final String ROLE_SEARCH = "application/vnd.vmware.horizon.manager.accesscontrol.roles.search+json";

    /**
     * Name of the tenant made by initTenant, "MORE" followed by eight upper-case hex characters;
     * it is shared by every tenant-admin call of this instance.
     */
    private String tenant;
    /**
     * Stays null until initTenant has a token, so it also serves as the flag telling whether the
     * tenant exists yet.
     */
    private String tenantAdminToken;

    /**
     * The first eight characters of a UUID string are always hex digits and come before the first
     * dash, so they give a short random name part such as "3f2a9c1e".
     */
    private static String suffix() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Synchronized together with the null check, so concurrent callers on this instance create at
     * most one tenant; every call after the first returns at once.
     */
    private synchronized void initTenant() throws Exception {
        if (tenantAdminToken != null) {
            return;
        }
        // For example, the suffix "3f2a9c1e" gives the tenant "MORE3F2A9C1E" and the domain
        // "more3f2a9c1e.example.com".
        tenant = "MORE" + suffix().toUpperCase();
        // The tenant is created within ROOT using the service token; the test expects 201, and the
        // reply body is attached to the assertion message.
        TestServer.Reply init = TestServer.send("POST", "/acs/broker/tenants",
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(),
                        "Content-Type", TENANT_INFO, "Accept", TENANT_INFO},
                "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\"" + tenant.toLowerCase() + ".example.com\"]}");
        assertEquals(init.status(), 201, init.body());
        JsonNode info = JSON.readTree(init.body());
        // The client credentials from the reply are exchanged at once for a token of the new
        // tenant. The field is assigned last, so a failed token request leaves it null and the
        // next call tries again.
        tenantAdminToken = token(tenant, info.get("client_id").asText(), info.get("client_secret").asText());
    }

    /**
     * Fails the test on any status other than 200 and otherwise returns the access_token field of
     * the reply.
     */
    private static String token(String tenantId, String clientId, String secret) throws Exception {
        TestServer.Reply reply = tokenReply(tenantId, clientId, secret);
        assertEquals(reply.status(), 200, reply.body());
        return JSON.readTree(reply.body()).get("access_token").asText();
    }

    /**
     * Returns the raw reply without checking its status, so callers can expect 401 for a secret
     * that has been retired. The id and secret go into the form body as they are, which is why the
     * ids and secrets passed here contain only letters, digits, dashes and "@".
     */
    private static TestServer.Reply tokenReply(String tenantId, String clientId, String secret) throws Exception {
        return TestServer.send("POST", "/acs/token",
                new String[] {"x-tenant-id", tenantId, "Content-Type", "application/x-www-form-urlencoded"},
                "grant_type=client_credentials&client_id=" + clientId + "&client_secret=" + secret);
    }

    /**
     * initTenant runs first, so every tenant-admin call works no matter which test TestNG runs
     * first.
     */
    private TestServer.Reply asTenantAdmin(String method, String path, String type, String body) throws Exception {
        initTenant();
        return call(tenant, tenantAdminToken, method, path, type, body);
    }

    /**
     * The root service token is paired with the target tenant's id, which is how the internal
     * dumps of a tenant are read as a service.
     */
    private static TestServer.Reply asService(String tenantId, String method, String path, String type, String body) throws Exception {
        return call(tenantId, TestServer.adminToken(), method, path, type, body);
    }

    private static TestServer.Reply call(String tenantId, String token, String method, String path, String type, String body)
            throws Exception {
        // Headers are alternating name and value pairs. Content-Type is added only when a type is
        // given, so GET and DELETE calls pass null for both type and body.
        String[] headers = type == null
                ? new String[] {"x-tenant-id", tenantId, "Authorization", "Bearer " + token}
                : new String[] {"x-tenant-id", tenantId, "Authorization", "Bearer " + token, "Content-Type", type};
        return TestServer.send(method, path, headers, body);
    }

    /**
     * Parses the body without looking at the status; a reply that is not JSON throws here and
     * fails the test.
     */
    private static JsonNode json(TestServer.Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }

    /**
     * Reads the JDBC URL from the running server's own environment, so rows inserted here land in
     * the database the server queries; the user name and password are fixed.
     */
    private static Connection database() throws Exception {
        return DriverManager.getConnection(TestServer.context().getEnvironment().getProperty("accesscontrol.datastore.jdbc.url"),
                "security", "security");
    }

    /** A service creates one client per device from a tenant's app template; an unknown template is refused. */
    @Test
    public void clientsFromAppTemplate() throws Exception {
        // The template's appProductId "mobile1" is the path segment that clients are later created
        // from, and resourceUuid is a fresh random value on every run.
        TestServer.Reply template = asTenantAdmin("POST", "/acs/oauth2templates", "application/vnd.vmware.horizon.manager.oauth2apptemplate+json",
                "{\"appProductId\":\"mobile1\",\"scope\":\"user\",\"authGrantTypes\":\"authorization_code\",\"redirectUri\":"
                        + "\"https://app.example.com/cb\",\"accessTokenTTL\":3600,\"resourceUuid\":\"" + UUID.randomUUID() + "\"}");
        // Either 200 or 201 counts as success for template creation.
        assertTrue(template.status() == 200 || template.status() == 201, template.status() + " " + template.body());
        String fromTemplate = "application/vnd.vmware.horizon.manager.oauth2clientFromTemplate+json";
        String[] clientIds = new String[2];
        // Two requests against the same template, differing only in userDeviceId ("dev0" and
        // "dev1"), each of which must give its own client.
        for (int i = 0; i < 2; i++) {
            // Sent with the service token but with the tenant's id, so the template is looked up
            // in the tenant the admin created it in.
            TestServer.Reply created = TestServer.send("POST", "/acs/oauth2clients/template/mobile1",
                    new String[] {"x-tenant-id", tenant, "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", fromTemplate,
                            "Accept", "application/vnd.vmware.horizon.manager.oauth2client+json"},
                    "{\"redirectUri\":\"https://app.example.com/cb\",\"scope\":\"user\",\"userDeviceId\":\"dev" + i + "\"}");
            assertEquals(created.status(), 201, created.body());
            clientIds[i] = json(created).get("clientId").asText();
            // The generated clientId begins with the template's product id and "@", and every
            // created client comes with a non-null activationToken.
            assertTrue(clientIds[i].startsWith("mobile1@") && !json(created).get("activationToken").isNull(), created.body());
        }
        // The two device clients must get different client ids.
        assertNotEquals(clientIds[0], clientIds[1]);
        // A template that does not exist gives 400, not 404.
        TestServer.Reply unknown = TestServer.send("POST", "/acs/oauth2clients/template/nosuchapp",
                new String[] {"x-tenant-id", tenant, "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", fromTemplate},
                "{\"redirectUri\":\"https://app.example.com/cb\",\"scope\":\"user\"}");
        assertEquals(unknown.status(), 400, unknown.body());
        // a tenant admin's token is no service token
        assertEquals(asTenantAdmin("POST", "/acs/oauth2clients/template/mobile1", fromTemplate, "{\"scope\":\"user\"}").status(), 401);
    }

    /**
     * A service creates two internal clients, rotates a secret (both secrets work), retires the primary
     * secret (only the new one works), and deletes a client.
     */
    @Test
    public void internalClientLifecycle() throws Exception {
        String type = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json";
        // For example "svc3f2a9c1e"; the second client is the same id with "b" appended, and both
        // start with the same first secret.
        String id = "svc" + suffix();
        for (String clientId : new String[] {id, id + "b"}) {
            // Internal client creation under ROOT answers 200, not 201.
            TestServer.Reply created = asService("ROOT", "POST", "/acs/service/oauth2clients", type, "{\"clientId\":\"" + clientId
                    + "\",\"secret\":\"First-" + id + "-0123456789\",\"authGrantTypes\":\"client_credentials\",\"scope\":\"admin\",\"accessTokenTTL\":3600}");
            assertEquals(created.status(), 200, created.body());
        }
        // rotate_secret with a secondarySecret adds a second secret next to the first; the same
        // PUT lowers accessTokenTTL from 3600 to 1800, which is checked after the retirement.
        TestServer.Reply rotated = asService("ROOT", "PUT", "/acs/service/oauth2clients/" + id, type, "{\"clientId\":\"" + id
                + "\",\"rotate_secret\":true,\"secondarySecret\":\"Second-" + id + "-0123456789\",\"authGrantTypes\":\"client_credentials\","
                + "\"scope\":\"admin\",\"accessTokenTTL\":1800}");
        assertEquals(rotated.status(), 200, rotated.body());
        // During rotation both the first and the second secret must produce a token.
        assertEquals(tokenReply("ROOT", id, "First-" + id + "-0123456789").status(), 200);
        assertEquals(tokenReply("ROOT", id, "Second-" + id + "-0123456789").status(), 200);

        // Retirement names the client by the query parameter id and sends no body and no content
        // type.
        assertEquals(asService("ROOT", "POST", "/acs/service/oauth2clients/retirePrimarySecret?id=" + id, null, null).status(), 200);
        // Once the primary secret is retired the first secret gets 401, and only the second one
        // still works.
        assertEquals(tokenReply("ROOT", id, "First-" + id + "-0123456789").status(), 401);
        assertEquals(tokenReply("ROOT", id, "Second-" + id + "-0123456789").status(), 200);
        TestServer.Reply read = asService("ROOT", "GET", "/acs/service/oauth2clients/" + id, type, null);
        // The TTL of 1800 set by the rotating PUT is still in place after the retirement.
        assertEquals(json(read).get("accessTokenTTL").asInt(), 1800, read.body());

        // Only the "b" client is deleted: 204, after which reading it gives 404. The rotated
        // client stays.
        assertEquals(asService("ROOT", "DELETE", "/acs/service/oauth2clients/" + id + "b", null, null).status(), 204);
        assertEquals(asService("ROOT", "GET", "/acs/service/oauth2clients/" + id + "b", type, null).status(), 404);
    }

    /**
     * A tenant admin creates two broker clients, lists them, finds them by an assigned role, rotates and
     * retires a secret, patches a client (its built-in rule set stays) and deletes another that still holds a role.
     */
    @Test
    public void brokerClientLifecycle() throws Exception {
        // Holds the server-generated "id" of each client, which differs from its client_id
        // ("broker0", "broker1"); role assignment paths need this id.
        String[] uuids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Fixed client ids are enough because the tenant is new on each run; each client gets
            // the built-in TENANT_ADMIN rule set.
            TestServer.Reply created = asTenantAdmin("POST", "/acs/broker/oauth2-clients", BROKER_CLIENT, "{\"client_id\":\"broker" + i
                    + "\",\"secret\":\"Secret-broker" + i + "-0123456789\",\"grant_types\":[\"client_credentials\"],\"scope\":[\"admin\"],"
                    + "\"access_token_ttl\":60,\"rule_set_names\":[\"TENANT_ADMIN\"]}");
            assertEquals(created.status(), 201, created.body());
            uuids[i] = json(created).get("id").asText();
        }
        TestServer.Reply list = asTenantAdmin("GET", "/acs/broker/oauth2-clients", null, null);
        // The list is checked by substring, so it only needs to contain both clients, in any order
        // and alongside any others.
        assertTrue(list.body().contains("\"client_id\":\"broker0\"") && list.body().contains("\"client_id\":\"broker1\""), list.body());

        // Creates the role "brokerviewer" with one acs sub-role "read"; it is the role both
        // clients receive next.
        TestServer.Reply role = asTenantAdmin("POST", "/acs/roles", "application/vnd.vmware.horizon.manager.accesscontrol.roles+json",
                "{\"name\":\"brokerviewer\",\"display_name\":\"Viewer\",\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        assertEquals(role.status(), 201, role.body());
        for (String uuid : uuids) {
            // Each client is addressed by its uuid in the path, not by its client_id.
            assertEquals(asTenantAdmin("PATCH", "/acs/roles/assignments/client/" + uuid, UPDATE_ROLES,
                    "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"brokerviewer\"}]}]}").status(), 200);
        }
        // Filters on role_name equal to "brokerviewer"; since the role was just created in this
        // tenant, exactly the two clients given it must match.
        TestServer.Reply found = asTenantAdmin("POST", "/acs/broker/oauth2-clients/search", ROLE_SEARCH,
                "{\"filters\":{\"and\":[{\"key\":\"role_name\",\"operator\":\"equals\",\"values\":[\"brokerviewer\"]}]}}");
        assertEquals(json(found).get("totalCount").asInt(), 2, found.body());

        // The same media type serves both rotation actions, start-rotate-secret and
        // retire-primary-secret.
        String rotation = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.secret.rotation+json";
        // Here the client is addressed by client_id, and the action is picked by the action query
        // parameter.
        TestServer.Reply started = asTenantAdmin("POST", "/acs/broker/oauth2-clients/broker0?action=start-rotate-secret", rotation,
                "{\"secondary_secret\":\"Second-broker0-0123456789\"}");
        assertEquals(started.status(), 200, started.body());
        // The secondary secret works as soon as rotation has started.
        assertEquals(tokenReply(tenant, "broker0", "Second-broker0-0123456789").status(), 200);
        // Retirement takes an empty JSON object as its body.
        assertEquals(asTenantAdmin("POST", "/acs/broker/oauth2-clients/broker0?action=retire-primary-secret", rotation, "{}").status(), 200);
        // After retirement the original creation secret gets 401.
        assertEquals(tokenReply(tenant, "broker0", "Secret-broker0-0123456789").status(), 401);

        // The patch leaves out rule_set_names; the read that follows shows that omitting the field
        // keeps the existing rule set.
        TestServer.Reply patched = asTenantAdmin("PATCH", "/acs/broker/oauth2-clients/broker0", BROKER_CLIENT,
                "{\"access_token_ttl\":30,\"description\":\"patched\"}");
        assertEquals(patched.status(), 200, patched.body());
        // Reads by client_id; the new access_token_ttl of 30 replaces the 60 set at creation.
        JsonNode read = json(asTenantAdmin("GET", "/acs/broker/oauth2-clients/broker0", null, null));
        assertEquals(read.get("access_token_ttl").asInt(), 30);
        // the built-in rule set is named, and a patch without rule_set_names keeps it
        assertEquals(read.get("rule_set_names").toString(), "[\"TENANT_ADMIN\"]", read.toString());

        // broker1 still holds its role
        assertEquals(asTenantAdmin("DELETE", "/acs/broker/oauth2-clients/broker1", null, null).status(), 204);
        // After the 204, looking up the deleted client by its client_id gives 404, even though a
        // role was assigned to it.
        assertEquals(asTenantAdmin("GET", "/acs/broker/oauth2-clients/broker1", null, null).status(), 404);
    }

    /**
     * The tenant admin generates two API tokens of an API client, searches them, regenerates one by id and
     * the other by its value, patches one (the reply names the token by its id) and deletes it.
     */
    @Test
    public void apiTokenLifecycle() throws Exception {
        // An API_CLIENT with the api-token grant type; the tokens below are generated for it by
        // its client_id.
        TestServer.Reply client = asTenantAdmin("POST", "/acs/broker/oauth2-clients", BROKER_CLIENT, "{\"client_id\":\"apiclient\","
                + "\"secret\":\"Secret-apiclient-0123456789\",\"grant_types\":[\"urn:custom:vcf:params:oauth:grant-type:api-token\"],"
                + "\"scope\":[\"admin\"],\"access_token_ttl\":60,\"rule_set_names\":[\"TENANT_ADMIN\"],\"client_type\":\"API_CLIENT\"}");
        assertEquals(client.status(), 201, client.body());
        // The full JSON replies are kept, since both the token's "id" and its "token" value are
        // used later.
        JsonNode[] tokens = new JsonNode[2];
        for (int i = 0; i < 2; i++) {
            TestServer.Reply generated = asTenantAdmin("POST", "/acs/api-tokens", "application/vnd.vmware.vidm.api-tokens.create.request+json",
                    "{\"token_display_name\":\"apitoken" + i + "\",\"api_token_ttl\":1440,\"access_token_ttl\":30,\"client_id\":\"apiclient\"}");
            assertEquals(generated.status(), 201, generated.body());
            tokens[i] = json(generated);
        }
        // The like operator with "apitoken" matches both display names, giving a totalCount of 2.
        TestServer.Reply search = asTenantAdmin("POST", "/acs/api-tokens/search", "application/vnd.vmware.vidm.api-tokens.search.request+json",
                "{\"and\":[{\"key\":\"token_display_name\",\"operator\":\"like\",\"values\":[\"apitoken\"]}]}");
        assertEquals(json(search).get("totalCount").asInt(), 2, search.body());

        // Regenerating by id with an empty body must give a new token value that differs from the
        // one first generated.
        TestServer.Reply byId = asTenantAdmin("POST", "/acs/api-tokens/" + tokens[0].get("id").asText() + "?action=regenerate",
                "application/vnd.vmware.vidm.api-tokens.trigger.action.request+json", "{}");
        assertEquals(byId.status(), 200, byId.body());
        assertNotEquals(json(byId).get("token").asText(), tokens[0].get("token").asText());
        // Regenerating by value sends the second token itself; the id in the reply is then used to
        // patch and delete that token.
        TestServer.Reply byValue = asTenantAdmin("POST", "/acs/api-tokens/regenerate", "application/vnd.vmware.vidm.api-tokens.regenerate.request+json",
                "{\"api_token\":\"" + tokens[1].get("token").asText() + "\"}");
        assertEquals(byValue.status(), 200, byValue.body());
        String id = json(byValue).get("id").asText();

        TestServer.Reply patched = asTenantAdmin("PATCH", "/acs/api-tokens/" + id, "application/vnd.vmware.vidm.api-tokens.patch.request+json",
                "{\"token_display_name\":\"renamed\"}");
        assertEquals(patched.status(), 200, patched.body());
        // The patch reply names the token by the same id and carries the new display name.
        assertEquals(json(patched).get("id").asText(), id, patched.body());
        assertEquals(json(patched).get("token_display_name").asText(), "renamed");
        assertEquals(asTenantAdmin("DELETE", "/acs/api-tokens/" + id, null, null).status(), 204);
        // An empty filter lists all of the tenant's tokens. Two were generated and one was
        // deleted, so the count of 1 holds only if neither regeneration added a token.
        TestServer.Reply after = asTenantAdmin("POST", "/acs/api-tokens/search", "application/vnd.vmware.vidm.api-tokens.search.request+json", "{}");
        assertEquals(json(after).get("totalCount").asInt(), 1, after.body());
    }

    /** An API token search by an expiry that is not a number is refused as a bad request. */
    @Test
    public void apiTokenSearchByAnExpiryThatIsNoNumber() throws Exception {
        // A non-numeric "expires" value such as "tomorrow" must give 400 and not a server error.
        TestServer.Reply search = asTenantAdmin("POST", "/acs/api-tokens/search", "application/vnd.vmware.vidm.api-tokens.search.request+json",
                "{\"and\":[{\"key\":\"expires\",\"operator\":\"equals\",\"values\":[\"tomorrow\"]}]}");
        assertEquals(search.status(), 400, search.body());
    }

    /** An admin creates two test-login tokens; each reads back without a token; an unknown one is 404. */
    @Test
    public void testLoginTokens() throws Exception {
        initTenant();
        for (int i = 0; i < 2; i++) {
            // Creating a test-login token needs neither a content type nor a body.
            TestServer.Reply created = asTenantAdmin("POST", "/acs/test-login/tokens", null, null);
            assertEquals(created.status(), 201, created.body());
            String value = json(created).get("token").asText();
            // The read sends only x-tenant-id and no Authorization header; a new token reports
            // test_login_status "NONE".
            TestServer.Reply read = TestServer.send("GET", "/acs/test-login/tokens/" + value, new String[] {"x-tenant-id", tenant}, null);
            assertEquals(read.status(), 200, read.body());
            assertEquals(json(read).get("test_login_status").asText(), "NONE");
        }
        // A token value that does not exist gives 404.
        TestServer.Reply unknown = TestServer.send("GET", "/acs/test-login/tokens/nosuchtoken", new String[] {"x-tenant-id", tenant}, null);
        assertEquals(unknown.status(), 404, unknown.body());
    }

    /**
     * A service registers its metadata with two built-in rule sets and reads it back; the internal
     * rule-set dump of a tenant holds them; their associations to two clients show in the internal association dump.
     */
    @Test
    public void serviceRegistrationAndInternalRuleSets() throws Exception {
        initTenant();
        // "dm" followed by six hex characters, for example "dm3f2a9c", is used as the service
        // name, the prefix, the action namespace and the vrn resource namespace.
        String name = "dm" + suffix().substring(0, 6);
        String metadata = "application/vnd.vmware.vidm.accesscontrol.service.metadata+json";
        // Registered under ROOT with one metadata template and two built-in rule sets:
        // "<name>_readers" allows "<name>:read" and "<name>_admins" allows "<name>:*", both on
        // "vrn:<name>:*".
        TestServer.Reply registered = asService("ROOT", "POST", "/acs/services", metadata, "{\"serviceName\":\"" + name + "\",\"servicePrefix\":\""
                + name + "\",\"metadataTemplate\":[{\"actions\":[\"" + name + ":read\"],\"resources\":[\"vrn:" + name + ":*\"],\"conditionKeys\":[]}],"
                + "\"builtInRuleSets\":[{\"name\":\"" + name + "_readers\",\"rules\":[{\"resources\":[\"vrn:" + name + ":*\"],\"actions\":[\"" + name
                + ":read\"]}]},{\"name\":\"" + name + "_admins\",\"rules\":[{\"resources\":[\"vrn:" + name + ":*\"],\"actions\":[\"" + name + ":*\"]}]}]}");
        assertEquals(registered.status(), 200, registered.body());
        JsonNode service = json(registered);
        // The reply returns both rule sets, each with an id; the first of them is associated with
        // clients below.
        assertEquals(service.get("builtInRuleSets").size(), 2, registered.body());
        // The self link's href is used directly as the request path, which shows that it is a
        // server-relative path.
        TestServer.Reply read = asService("ROOT", "GET", service.at("/_links/self/href").asText(), null, null);
        assertEquals(json(read).get("serviceName").asText(), name, read.body());
        // A lookup by service_name must return exactly one item.
        TestServer.Reply byName = asService("ROOT", "GET", "/acs/services?service_name=" + name, null, null);
        assertEquals(json(byName).get("items").size(), 1, byName.body());

        // The dump is read with the service token and the tenant's id; rule sets registered under
        // ROOT must still appear in that tenant's dump.
        TestServer.Reply dump = asService(tenant, "GET", "/acs/internal/rulesets", null, null);
        assertTrue(dump.body().contains(name + "_readers") && dump.body().contains(name + "_admins"), dump.body());

        String ruleSetId = service.get("builtInRuleSets").get(0).get("id").asText();
        String[] clients = new String[2];
        for (int i = 0; i < 2; i++) {
            // Plain tenant clients from /acs/oauth2clients; their server ids, not their client
            // ids, are the subjects of the associations.
            TestServer.Reply client = asTenantAdmin("POST", "/acs/oauth2clients", "application/vnd.vmware.horizon.manager.oauth2client+json",
                    "{\"clientId\":\"assoc" + i + "\",\"secret\":\"Secret-assoc-0123456789\",\"authGrantTypes\":\"client_credentials\","
                            + "\"scope\":\"admin\",\"accessTokenTTL\":3600}");
            assertEquals(client.status(), 201, client.body());
            clients[i] = json(client).get("id").asText();
            // An association is made by path alone, with no body, and answers 200.
            assertEquals(asTenantAdmin("POST", "/acs/associations/rulesets/" + ruleSetId + "/client/" + clients[i], null, null).status(), 200);
        }
        // subject_type=client is required; another test shows that leaving it out gives 400.
        TestServer.Reply associations = asService(tenant, "GET", "/acs/internal/rulesets/associations?subject_type=client", null, null);
        assertEquals(associations.status(), 200, associations.body());
        for (String client : clients) {
            // Matches an exact JSON fragment, so each entry must contain just these two fields, in
            // this order.
            assertTrue(associations.body().contains("{\"ruleSetId\":\"" + ruleSetId + "\",\"subjectUUID\":\"" + client + "\"}"), associations.body());
        }
        // only services read the dumps
        assertEquals(asTenantAdmin("GET", "/acs/internal/rulesets/associations?subject_type=client", null, null).status(), 401);
    }

    /**
     * Roles given to two users and a group (as a directory sync stores them) read back per user and group,
     * by search and as expanded subjects; a subject id that is no UUID is refused with the code's subject.id.invalid.
     */
    @Test
    public void rolesOfUsersAndGroups() throws Exception {
        // Needed here because the SQL inserts read tenant before any asTenantAdmin call would
        // create it.
        initTenant();
        // Random UUIDs serve as the subject ids of two users and one group.
        String[] users = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        String group = UUID.randomUUID().toString();
        // The connection is closed before the REST calls; it is used only to seed rows.
        try (Connection connection = database()) {
            // The loop runs three times: i = 0 and 1 insert users, and i = 2 inserts the group.
            for (int i = 0; i < 3; i++) {
                // Mixed-case table names in schema saas must be quoted.
                String table = i < 2 ? "\"UGS_User\"" : "\"UGS_Group\"";
                // Users keep their name in username and groups in name; the other columns are the
                // same.
                String name = i < 2 ? "username" : "name";
                try (PreparedStatement insert = connection.prepareStatement("insert into saas." + table + " (\"internalId\", \"domainDefaulted\", "
                        + "id, \"tenantId\", " + name + ", domain, acct, version) values (?, false, ?, ?, ?, ?, ?, 0)")) {
                    // A random internalId between 800,000,000 and 899,999,999; for example
                    // Math.random() = 0.25 gives 825,000,000. acctBackfill uses the 700 million
                    // range, so the two tests never pick the same value.
                    insert.setLong(1, 800_000_000L + (long) (Math.random() * 100_000_000L));
                    insert.setString(2, i < 2 ? users[i] : group);
                    insert.setString(3, tenant);
                    insert.setString(4, "member" + i);
                    insert.setString(5, tenant.toLowerCase() + ".example.com");
                    insert.setString(6, "member" + i + "@" + tenant.toLowerCase() + ".example.com");
                    insert.executeUpdate();
                }
            }
        }
        // Its status is not checked; the assignments that follow need only the role to exist.
        asTenantAdmin("POST", "/acs/roles", "application/vnd.vmware.horizon.manager.accesscontrol.roles+json",
                "{\"name\":\"memberviewer\",\"display_name\":\"Viewer\",\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\",\"display_name\":\"Read\"}]}]}");
        String assign = "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"memberviewer\"}]}]}";
        for (String user : users) {
            assertEquals(asTenantAdmin("PATCH", "/acs/roles/assignments/user/" + user, UPDATE_ROLES, assign).status(), 200);
        }
        assertEquals(asTenantAdmin("PATCH", "/acs/roles/assignments/group/" + group, UPDATE_ROLES, assign).status(), 200);

        TestServer.Reply user = asTenantAdmin("GET", "/acs/users/" + users[0], null, null);
        assertEquals(user.status(), 200, user.body());
        // Each subject's read carries its roles, and the first role's name must be "memberviewer".
        assertEquals(json(user).at("/roles/0/name").asText(), "memberviewer", user.body());
        TestServer.Reply groupRoles = asTenantAdmin("GET", "/acs/groups/" + group, null, null);
        assertEquals(json(groupRoles).at("/roles/0/name").asText(), "memberviewer", groupRoles.body());
        String filter = "{\"filters\":{\"and\":[{\"key\":\"role_name\",\"operator\":\"equals\",\"values\":[\"memberviewer\"]}]}}";
        // The same role filter finds both users, and the group search finds the single group.
        assertEquals(json(asTenantAdmin("POST", "/acs/users/search", ROLE_SEARCH, filter)).get("totalCount").asInt(), 2);
        assertEquals(json(asTenantAdmin("POST", "/acs/groups/search", ROLE_SEARCH, filter)).get("totalCount").asInt(), 1);
        // The subject endpoint resolves a bare id to its kind: "USER" for a user and "GROUP" for a
        // group.
        assertEquals(json(asTenantAdmin("GET", "/acs/subject/" + users[1], null, null)).get("type").asText(), "USER");
        assertEquals(json(asTenantAdmin("GET", "/acs/subject/" + group, null, null)).get("type").asText(), "GROUP");

        // A subject id that is not a UUID gives 400 with the error code subject.id.invalid.
        TestServer.Reply notUuid = asTenantAdmin("PATCH", "/acs/roles/assignments/user/not-a-uuid", UPDATE_ROLES, assign);
        assertEquals(notUuid.status(), 400, notUuid.body());
        assertTrue(notUuid.body().contains("subject.id.invalid"), notUuid.body());
    }

    /** A search of clients by role or by role assignment lists a client that holds two matching roles once. */
    @Test
    public void clientWithTwoRolesIsFoundOnce() throws Exception {
        TestServer.Reply created = asTenantAdmin("POST", "/acs/broker/oauth2-clients", BROKER_CLIENT, "{\"client_id\":\"tworoles\","
                + "\"secret\":\"Secret-tworoles-0123456789\",\"grant_types\":[\"client_credentials\"],\"scope\":[\"admin\"],"
                + "\"access_token_ttl\":60,\"rule_set_names\":[\"TENANT_ADMIN\"]}");
        assertEquals(created.status(), 201, created.body());
        // Both role names begin with "tworoles", so one like filter matches both of them.
        for (String name : new String[] {"tworolesa", "tworolesb"}) {
            TestServer.Reply role = asTenantAdmin("POST", "/acs/roles", "application/vnd.vmware.horizon.manager.accesscontrol.roles+json",
                    "{\"name\":\"" + name + "\",\"display_name\":\"Viewer\",\"sub_roles\":[{\"type\":\"acs\",\"names\":[{\"name\":\"read\","
                            + "\"display_name\":\"Read\"}]}]}");
            assertEquals(role.status(), 201, role.body());
        }
        // A single PATCH assigns both roles to the client by its server id.
        assertEquals(asTenantAdmin("PATCH", "/acs/roles/assignments/client/" + json(created).get("id").asText(), UPDATE_ROLES,
                "{\"assign_roles\":[{\"roles\":[{\"role_name\":\"tworolesa\"},{\"role_name\":\"tworolesb\"}]}]}").status(), 200);
        // Narrows every search to this one client, so any total above 1 would mean the client was
        // counted once per role.
        String client = "{\"key\":\"client_id\",\"operator\":\"equals\",\"values\":[\"tworoles\"]}";
        // One condition matches both roles through like; the other, expires_at empty, is a
        // condition unrelated to roles. Each is ANDed with the client filter.
        for (String condition : new String[] {"{\"key\":\"role_name\",\"operator\":\"like\",\"values\":[\"tworoles\"]}",
                "{\"key\":\"expires_at\",\"operator\":\"empty\",\"values\":[]}"}) {
            // one client a page, so the total is counted by the database
            TestServer.Reply found = asTenantAdmin("POST", "/acs/broker/oauth2-clients/search?page_size=1", ROLE_SEARCH,
                    "{\"filters\":{\"and\":[" + client + "," + condition + "]}}");
            assertEquals(json(found).get("totalCount").asInt(), 1, found.body());
        }
    }

    /** Users are searched by having any role, with the values of the not_empty condition left empty or out. */
    @Test
    public void usersWithAnyRoleAreSearchedWithoutValues() throws Exception {
        // The first pass sends an empty values array and the second leaves the key out entirely;
        // both must give 200.
        for (String values : new String[] {",\"values\":[]", ""}) {
            TestServer.Reply found = asTenantAdmin("POST", "/acs/users/search", ROLE_SEARCH,
                    "{\"filters\":{\"and\":[{\"key\":\"role_name\",\"operator\":\"not_empty\"" + values + "}]}}");
            assertEquals(found.status(), 200, found.body());
        }
    }

    /** A service tells ACS of two changed admin users; a message body that is not JSON is refused; a tenant admin may not. */
    @Test
    public void adminUserChangeNotification() throws Exception {
        String message = "application/vnd.vmware.horizon.manager.messaging.message+json";
        // The message's body field is itself a JSON string, so its quotes are escaped twice, once
        // for Java and once for JSON. Decoded, it reads
        // {"tenantId":"ROOT","adminUserIds":[<uuid>,<uuid>]}.
        String body = "{\"body\":\"{\\\"tenantId\\\":\\\"ROOT\\\",\\\"adminUserIds\\\":[\\\"" + UUID.randomUUID() + "\\\",\\\""
                + UUID.randomUUID() + "\\\"]}\"}";
        // Random user ids that match no stored user are still accepted with 200.
        TestServer.Reply notified = asService("ROOT", "POST", "/acs/notify/usergroupchange", message, body);
        assertEquals(notified.status(), 200, notified.body());
        // An inner body that is not JSON gives 400, with user.change.message.invalid as the first
        // error code.
        TestServer.Reply malformed = asService("ROOT", "POST", "/acs/notify/usergroupchange", message, "{\"body\":\"not json\"}");
        assertEquals(malformed.status(), 400, malformed.body());
        assertEquals(json(malformed).at("/errors/0/code").asText(), "user.change.message.invalid", malformed.body());
        // The identical message sent with a tenant admin's token gives 401.
        assertEquals(asTenantAdmin("POST", "/acs/notify/usergroupchange", message, body).status(), 401);
    }

    /**
     * The operator sets, reads and deletes two global and two tenant config items of ACS, reads and
     * updates a tenant item's metadata (its default, seeded at start); a name ACS does not own is refused.
     */
    @Test
    public void configItems() throws Exception {
        // Needed because the tenant config paths below contain tenant before any asTenantAdmin
        // call.
        initTenant();
        String global = "application/vnd.vmware.horizon.manager.acs.global.config+json";
        // Each global item is set to "false", read back, deleted with 200, and then must no longer
        // read as 200.
        for (String name : new String[] {"acs.audit.crud", "acs.audit.protocol"}) {
            assertEquals(asService("ROOT", "POST", "/acs/config/global/" + name, global, "{\"value\":\"false\"}").status(), 200);
            assertEquals(json(asService("ROOT", "GET", "/acs/config/global/" + name, null, null)).get("value").asText(), "false");
            assertEquals(asService("ROOT", "DELETE", "/acs/config/global/" + name, null, null).status(), 200);
            assertNotEquals(asService("ROOT", "GET", "/acs/config/global/" + name, null, null).status(), 200);
        }
        // A name that ACS does not own gives 400.
        assertEquals(asService("ROOT", "GET", "/acs/config/global/notOwned", null, null).status(), 400);

        String tenantItem = "application/vnd.vmware.horizon.manager.acs.tenant.config+json";
        for (String name : new String[] {"orgEnablePKCESupport", "orgEnableRBACSupport"}) {
            // Tenant items are addressed by tenant id and item name in the path, and the read
            // reply carries the tenantId.
            String path = "/acs/config/tenant/" + tenant + "/" + name;
            assertEquals(asService("ROOT", "POST", path, tenantItem, "{\"value\":\"false\"}").status(), 200);
            TestServer.Reply read = asService("ROOT", "GET", path, null, null);
            assertEquals(json(read).get("tenantId").asText(), tenant, read.body());
            assertEquals(asService("ROOT", "DELETE", path, null, null).status(), 200);
        }

        String metadata = "application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json";
        // Item metadata is read first, and its seeded default must be "false".
        TestServer.Reply read = asService("ROOT", "GET", "/acs/metadata/config/tenant/orgEnablePKCESupport", null, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(json(read).get("value").asText(), "false");
        assertEquals(asService("ROOT", "PUT", "/acs/metadata/config/tenant/orgEnablePKCESupport", metadata, "{\"value\":\"true\"}").status(), 200);
        // The finally block puts the default back to "false" even if the read of "true" fails, so
        // later reads of this metadata find the seeded value again.
        try {
            assertEquals(json(asService("ROOT", "GET", "/acs/metadata/config/tenant/orgEnablePKCESupport", null, null)).get("value").asText(), "true");
        } finally {
            assertEquals(asService("ROOT", "PUT", "/acs/metadata/config/tenant/orgEnablePKCESupport", metadata, "{\"value\":\"false\"}").status(), 200);
        }
        // An unknown item gives 400, and a blank value such as " " is refused with 400.
        assertEquals(asService("ROOT", "GET", "/acs/metadata/config/tenant/noSuchItem", null, null).status(), 400);
        assertEquals(asService("ROOT", "PUT", "/acs/metadata/config/tenant/orgEnablePKCESupport", metadata, "{\"value\":\" \"}").status(), 400);
    }

    /**
     * The system lists tenants by a search term; the tenant's admin removes its API client through
     * delete-resources; the system deletes the tenant; an unknown tenant is the code's tenant.not.found.
     */
    @Test
    public void tenantListAndDeletion() throws Exception {
        // A separate "GONE…" tenant is created, so deleting it never touches the tenant that the
        // other tests share.
        String name = "GONE" + suffix().toUpperCase();
        TestServer.Reply init = TestServer.send("POST", "/acs/broker/tenants",
                new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(),
                        "Content-Type", TENANT_INFO, "Accept", TENANT_INFO},
                "{\"tenant_name\":\"" + name + "\",\"domains\":[\"" + name.toLowerCase() + ".example.com\"]}");
        assertEquals(init.status(), 201, init.body());
        // This tenant's admin token is kept locally and passed straight to call, since
        // asTenantAdmin always targets the shared tenant.
        String admin = token(name, json(init).get("client_id").asText(), json(init).get("client_secret").asText());
        assertEquals(call(name, admin, "POST", "/acs/broker/oauth2-clients", BROKER_CLIENT, "{\"client_id\":\"gone1\",\"secret\":"
                + "\"Secret-gone1-0123456789\",\"grant_types\":[\"urn:custom:vcf:params:oauth:grant-type:api-token\"],\"scope\":[\"admin\"],"
                + "\"access_token_ttl\":60,\"rule_set_names\":[\"TENANT_ADMIN\"],\"client_type\":\"API_CLIENT\"}").status(), 201);

        // The search term is lower case while the name is upper case, yet exactly one tenant must
        // match, and its tenant_name keeps the original case.
        TestServer.Reply list = asService("ROOT", "GET", "/acs/broker/tenants?searchTerm=" + name.toLowerCase(), null, null);
        assertEquals(list.status(), 200, list.body());
        assertEquals(json(list).get("totalCount").asInt(), 1, list.body());
        assertEquals(json(list).at("/items/0/tenant_name").asText(), name, list.body());

        // Removing the API client runs as a task: 202 with exactly one task id, after which the
        // client is polled until it gives 404.
        TestServer.Reply resources = call(name, admin, "POST", "/acs/broker/tenants/" + name + "/delete-resources",
                "application/vnd.vmware.vidm.accesscontrol.broker.tenant.resources+json", "{\"task_type\":\"DELETE_API_CLIENTS\",\"client_ids\":[\"gone1\"]}");
        assertEquals(resources.status(), 202, resources.body());
        assertEquals(json(resources).get("task_ids").size(), 1, resources.body());
        assertEquals(waitForStatus(name, admin, "/acs/broker/oauth2-clients/gone1", 404), 404);

        // Tenant deletion is also asynchronous: 202 with a task_id, then the tenant is polled
        // until it gives 404.
        TestServer.Reply deleted = asService("ROOT", "DELETE", "/acs/broker/tenants/" + name, null, null);
        assertEquals(deleted.status(), 202, deleted.body());
        assertTrue(json(deleted).hasNonNull("task_id"), deleted.body());
        assertEquals(waitForStatus("ROOT", TestServer.adminToken(), "/acs/broker/tenants/" + name, 404), 404);
        // Deleting the already-deleted tenant again gives 404 with the code tenant.not.found.
        TestServer.Reply unknown = asService("ROOT", "DELETE", "/acs/broker/tenants/" + name, null, null);
        assertEquals(unknown.status(), 404, unknown.body());
        assertTrue(unknown.body().contains("tenant.not.found"), unknown.body());
    }

    /** The page links of a broker client search lead back to the search. */
    @Test
    public void brokerClientSearchLinks() throws Exception {
        // An empty search body is allowed; the self link must point back at the search path and
        // carry a query string.
        TestServer.Reply found = asTenantAdmin("POST", "/acs/broker/oauth2-clients/search", ROLE_SEARCH, "{}");
        assertEquals(found.status(), 200, found.body());
        assertTrue(json(found).at("/_links/self/href").asText().startsWith("/acs/broker/oauth2-clients/search?"), found.body());
    }

    /** The internal association dump without subject_type is refused as a bad request. */
    @Test
    public void internalAssociationsWithoutSubjectType() throws Exception {
        initTenant();
        // Reading the association dump without subject_type gives 400, even with the service
        // token.
        TestServer.Reply associations = asService(tenant, "GET", "/acs/internal/rulesets/associations", null, null);
        assertEquals(associations.status(), 400, associations.body());
    }

    /** The status of GET path once it is the expected one, or the last one after 20 seconds. */
    private static int waitForStatus(String tenantId, String token, String path, int expected) throws Exception {
        // The first request is made before the loop, so a status that already matches returns
        // without any sleep.
        int status = call(tenantId, token, "GET", path, null, null).status();
        // The deadline is 20,000 ms with 200 ms sleeps, which is at most about 100 retries; the
        // last status is returned whether or not it matched, and the caller asserts it.
        for (long deadline = System.currentTimeMillis() + 20_000; status != expected && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(200);
            status = call(tenantId, token, "GET", path, null, null).status();
        }
        return status;
    }

    /** The system creates two relying parties, lists them, updates one and deletes the other. */
    @Test
    public void relyingParties() throws Exception {
        String type = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json";
        String one = "https://rp-" + suffix() + ".example.com";
        String two = "https://rp-" + suffix() + ".example.com";
        // One POST creates both parties and reports a status for each item; the second item must
        // be "SUCCESS".
        TestServer.Reply created = asService("ROOT", "POST", "/acs/relying-party", type, "{\"items\":[{\"issuer\":\"" + one
                + "\",\"public_key_url\":\"" + one + "/keys\",\"public_key\":\"KEY1\",\"capability\":\"token\"},{\"issuer\":\"" + two
                + "\",\"public_key_url\":\"" + two + "/keys\",\"public_key\":\"KEY2\",\"capability\":\"token\"}]}");
        assertEquals(created.status(), 200, created.body());
        assertEquals(json(created).at("/items/1/status").asText(), "SUCCESS", created.body());
        // The PATCH changes the first issuer's key URL to "/keys2" and its key, identifying the
        // party by issuer.
        TestServer.Reply updated = asService("ROOT", "PATCH", "/acs/relying-party", type, "{\"items\":[{\"issuer\":\"" + one
                + "\",\"public_key_url\":\"" + one + "/keys2\",\"public_key\":\"KEY1B\",\"capability\":\"token\"}]}");
        assertEquals(json(updated).at("/items/0/status").asText(), "SUCCESS", updated.body());
        // DELETE takes a body that names the party by issuer only.
        assertEquals(json(asService("ROOT", "DELETE", "/acs/relying-party", type, "{\"items\":[{\"issuer\":\"" + two + "\"}]}"))
                .at("/items/0/status").asText(), "SUCCESS");
        // With page_size=100 the list must show the first party's new key URL and nothing of the
        // second issuer.
        TestServer.Reply list = asService("ROOT", "GET", "/acs/relying-party?page_size=100", null, null);
        assertTrue(list.body().contains(one + "/keys2") && !list.body().contains(two), list.body());
    }

    /** A service starts the acct backfill; users and groups stored without acct get username@domain. */
    @Test
    public void acctBackfill() throws Exception {
        // Three rows are seeded: two users and one group, with indexes 0 and 1 for users and 2 for
        // the group.
        String[] ids = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        try (Connection connection = database()) {
            for (int i = 0; i < 3; i++) {
                String table = i < 2 ? "\"UGS_User\"" : "\"UGS_Group\"";
                // Rows go into tenant 'LEGACY' with no acct column, so acct starts out null, which
                // is the state the backfill repairs.
                try (PreparedStatement insert = connection.prepareStatement("insert into saas." + table + " (\"internalId\", \"domainDefaulted\", id, "
                        + "\"tenantId\", " + (i < 2 ? "username" : "name") + ", domain, version) values (?, false, ?, 'LEGACY', ?, 'legacy.example.com', 0)")) {
                    // A random internalId between 700,000,000 and 799,999,999, a range separate
                    // from the one rolesOfUsersAndGroups uses.
                    insert.setLong(1, 700_000_000L + (long) (Math.random() * 100_000_000L));
                    insert.setString(2, ids[i]);
                    insert.setString(3, "legacy" + i);
                    insert.executeUpdate();
                }
            }
            // The backfill runs asynchronously and answers 202, so each row is polled afterwards.
            TestServer.Reply started = asService("ROOT", "POST", "/acs/internal/migrations/acct", null, null);
            assertEquals(started.status(), 202, started.body());
            for (int i = 0; i < 3; i++) {
                String table = i < 2 ? "\"UGS_User\"" : "\"UGS_Group\"";
                String acct = null;
                // Each row is queried again every 200 ms until acct is not null or 20 seconds
                // pass; the sleep runs after each query that still finds null.
                for (long deadline = System.currentTimeMillis() + 20_000; acct == null && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
                    try (PreparedStatement select = connection.prepareStatement("select acct from saas." + table + " where id = ?")) {
                        select.setString(1, ids[i]);
                        try (ResultSet row = select.executeQuery()) {
                            // The return value of next() is ignored because the row was inserted
                            // above with this id.
                            row.next();
                            acct = row.getString(1);
                        }
                    }
                }
                assertEquals(acct, "legacy" + i + "@legacy.example.com");
            }
        }
    }
}
