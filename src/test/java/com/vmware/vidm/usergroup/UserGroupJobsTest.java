/*
 * Drives the usergroup REST endpoints end to end through the shared test server, acting as the
 * seeded ROOT admin. setUp fetches the admin token once, and send attaches it as a bearer token
 * together with the ROOT tenant header to each request. Replies are parsed into Jackson trees by
 * json, and the tests assert on status codes and fields. Names, domains, tenant ids and client ids
 * carry a per-instance suffix, so the 409 conflict checks only meet the duplicates a test creates
 * itself. The last test writes a task row directly through a data service bean from the server's
 * context, then reads it over HTTP with user-scoped tokens.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;
import com.vmware.vidm.usergroup.datastore.AsyncTaskDataService;
import com.vmware.vidm.usergroup.datastore.entity.AsyncTaskDb;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import java.time.LocalDateTime;
import java.util.UUID;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Usergroup jobs (issue 14) through the started server, with a token of the seeded admin client of tenant ROOT.
 */
public class UserGroupJobsTest {

    /**
     * Shared Jackson mapper, used here only to parse reply bodies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Vendor media type for directory requests; send puts the same value into both Content-Type
     * and Accept.
     */
    private static final String DIRECTORY = "application/vnd.vmware.vidm.usergroup.directory+json";
    /**
     * Media type for one legacy sync client configuration; the list call uses a different list
     * media type.
     */
    private static final String SYNC_CLIENT = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json";

    /**
     * Set in setUp before any test runs; send reads it on every call.
     */
    private String token;
    /**
     * Hex of System.nanoTime taken when the instance is built, for example 255 becomes "ff".
     * Appending it keeps created names unique against data left by earlier runs on the same
     * server.
     */
    private final String suffix = Long.toHexString(System.nanoTime());

    @BeforeClass
    public void setUp() throws Exception {
        // Runs once before the tests of this class, so every later send carries a valid admin
        // token.
        token = TestServer.adminToken();
    }

    /**
     * Headers are passed as a flat name/value array. With a null content type only Authorization
     * and x-tenant-id go out; otherwise Content-Type and Accept are added with that one value,
     * even for a GET with no body.
     */
    private Reply send(String method, String path, String contentType, String body) throws Exception {
        String[] headers = contentType == null
                ? new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT"}
                : new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT", "Content-Type", contentType, "Accept", contentType};
        return TestServer.send(method, path, headers, body);
    }

    /**
     * Any non-JSON body makes readTree throw, so the test fails with a parse error instead of an
     * assertion message.
     */
    private static JsonNode json(Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }

    @Test
    public void rootAndHealthAnswer() throws Exception {
        // The health endpoints are called with no headers at all, so they answer without a token
        // or a tenant.
        assertEquals(TestServer.send("GET", "/usergroup/health", null, null).body(), "true");
        assertEquals(TestServer.send("GET", "/usergroup/health/ready", null, null).status(), 200);
        // The root path's reply is only checked for containing the readiness path.
        assertTrue(TestServer.send("GET", "/usergroup", null, null).body().contains("/usergroup/health/ready"));
    }

    /** A tenant is initialized from the template attribute definitions, reported, refused twice, deleted. */
    @Test
    public void tenantIsInitializedReportedAndDeleted() throws Exception {
        // The tenant is created under its lower-case name and then read under its upper-case one.
        // The 200 on the read and the 409 on the upper-case re-create therefore check that tenant
        // names match regardless of case.
        String tenant = "UGT" + suffix.toUpperCase();
        Reply init = send("POST", "/usergroup/tenantlifecycle?tenant=" + tenant.toLowerCase(), null, null);
        assertEquals(init.status(), 200, init.body());
        Reply status = send("GET", "/usergroup/tenantlifecycle/" + tenant, null, null);
        assertEquals(status.status(), 200, status.body());
        assertEquals(send("POST", "/usergroup/tenantlifecycle?tenant=" + tenant, null, null).status(), 409);
        // deletion runs as an async task: 202 with the task's id
        Reply delete = send("DELETE", "/usergroup/tenantlifecycle/" + tenant, null, null);
        assertEquals(delete.status(), 202, delete.body());
        // The 202 body must carry a non-null task_id.
        assertTrue(json(delete).hasNonNull("task_id"), delete.body());
    }

    /** Directories of the root tenant; two with their domains, read, renamed, listed and deleted. */
    @Test
    public void directoriesAreCreatedReadListedAndDeleted() throws Exception {
        // Holds the id of the first directory created only; that one is later read, renamed and
        // deleted, while the second is left in place.
        String first = null;
        for (String name : new String[] {"dir-a-" + suffix, "dir-b-" + suffix}) {
            Reply created = send("POST", "/usergroup/directories", DIRECTORY,
                    "{\"name\":\"" + name + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"" + name + ".example.com\"}]}");
            assertEquals(created.status(), 200, created.body());
            assertEquals(json(created).get("name").asText(), name);
            if (first == null) {
                first = json(created).get("id").asText();
            }
        }
        Reply got = send("GET", "/usergroup/directories/" + first, null, null);
        assertEquals(got.status(), 200, got.body());
        assertTrue(got.body().contains("dir-a-" + suffix + ".example.com"), got.body());
        // The reply is cast to an object node so put can change the name in place. The PUT then
        // sends the whole directory as read back, with only the name replaced.
        com.fasterxml.jackson.databind.node.ObjectNode renamed = (com.fasterxml.jackson.databind.node.ObjectNode) json(got);
        Reply updated = send("PUT", "/usergroup/directories/" + first, DIRECTORY, renamed.put("name", "dir-c-" + suffix).toString());
        assertEquals(updated.status(), 200, updated.body());
        assertEquals(json(updated).get("name").asText(), "dir-c-" + suffix);
        Reply list = send("GET", "/usergroup/directories", null, null);
        assertEquals(list.status(), 200, list.body());
        // The list must show the renamed first directory and the untouched second one.
        assertTrue(list.body().contains("dir-c-" + suffix) && list.body().contains("dir-b-" + suffix), list.body());
        // a second directory with a name in use is refused
        Reply again = send("POST", "/usergroup/directories", DIRECTORY,
                "{\"name\":\"dir-b-" + suffix + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"other" + suffix + ".example.com\"}]}");
        // The domain is new here, so the 409 can only come from the repeated name.
        assertEquals(again.status(), 409, again.body());
        Reply deleted = send("DELETE", "/usergroup/directories/" + first, null, null);
        // Any 2xx status is accepted: integer division maps 200 and 204 alike to 2.
        assertTrue(deleted.status() / 100 == 2, deleted.status() + " " + deleted.body());
    }

    /** A directory of dynamic domains is created without a domain list, which it may not have. */
    @Test
    public void dynamicDomainDirectoryIsCreatedWithoutDomains() throws Exception {
        // The body has no domains field at all; creation still succeeds with 200.
        Reply created = send("POST", "/usergroup/directories", DIRECTORY,
                "{\"name\":\"dir-dynamic-" + suffix + "\",\"type\":\"PROVISIONED\",\"dynamicDomainSupported\":true}");
        assertEquals(created.status(), 200, created.body());
        assertEquals(json(created).get("name").asText(), "dir-dynamic-" + suffix);
    }

    /** With the legacy sync client configuration API on (usergroup.sync.client.api.disable=false, as the test
     * server is started) a configuration is created, listed, read, changed and deleted. */
    @Test
    public void legacySyncClientApi() throws Exception {
        String clientId = "legacy-" + suffix;
        String domain = "legacy" + suffix + ".example.com";
        // The directory's domain is later used as the configuration's defaultDomain, so the first
        // POST has a valid default.
        Reply directory = send("POST", "/usergroup/directories", DIRECTORY,
                "{\"name\":\"dir-legacy-" + suffix + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"" + domain + "\"}]}");
        String directoryId = json(directory).get("id").asText();
        String path = "/usergroup/syncclientconfigurations/" + clientId;
        // Template whose %s is the defaultDomain, filled in by String.format; directoryIds is
        // fixed to the directory created just above.
        String body = "{\"clientId\":\"" + clientId + "\",\"directoryIds\":[\"" + directoryId + "\"],\"defaultDomain\":\"%s\"}";
        Reply post = send("POST", "/usergroup/syncclientconfigurations", SYNC_CLIENT, String.format(body, domain));
        assertEquals(post.status(), 200, post.body());
        // Posting the same clientId a second time is refused with 409.
        assertEquals(send("POST", "/usergroup/syncclientconfigurations", SYNC_CLIENT, String.format(body, domain)).status(), 409);
        // The list is read with its own list media type as both Content-Type and Accept, with a
        // null body.
        Reply list = send("GET", "/usergroup/syncclientconfigurations", "application/vnd.vmware.vidm.usergroup.syncclientconfigurations.list+json", null);
        assertTrue(list.status() == 200 && list.body().contains(clientId), list.status() + " " + list.body());
        assertEquals(json(send("GET", path, SYNC_CLIENT, null)).get("defaultDomain").asText(), domain);
        // a default domain of no directory is refused; without one the change is stored
        assertEquals(send("PUT", path, SYNC_CLIENT, String.format(body, "none" + suffix + ".example.com")).status(), 409);
        // The new body omits defaultDomain and empties directoryIds.
        Reply put = send("PUT", path, SYNC_CLIENT, "{\"clientId\":\"" + clientId + "\",\"directoryIds\":[]}");
        assertEquals(put.status(), 200, put.body());
        // hasNonNull is false when the field is missing or null, so the stored configuration must
        // no longer hold the old default domain.
        assertTrue(!json(send("GET", path, SYNC_CLIENT, null)).hasNonNull("defaultDomain"), put.body());
        // Deletion answers 204, and a read afterwards gives 404.
        assertEquals(send("DELETE", path, null, null).status(), 204);
        assertEquals(send("GET", path, SYNC_CLIENT, null).status(), 404);
    }

    private static final String BROKER_DIRECTORY = "application/vnd.vmware.vidm.usergroup.broker.directory+json";
    private static final String BROKER_SYNC_CLIENT = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";

    /** A broker directory is created; its sync client gets credentials that the token endpoint accepts and
     * are read back; the directory is read, patched and switched to JIT provisioning. */
    @Test
    public void brokerDirectorySyncClientGetsWorkingCredentials() throws Exception {
        String domain = "broker" + suffix + ".example.com";
        // Broker directories take domains as plain strings, unlike the object list of the other
        // API, and creation answers 201 instead of 200.
        Reply dir = send("POST", "/usergroup/broker/directories", BROKER_DIRECTORY,
                "{\"name\":\"dir-broker-" + suffix + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + domain + "\"]}");
        assertEquals(dir.status(), 201, dir.body());
        String directoryId = json(dir).get("id").asText();
        // the action query parameter is required
        assertEquals(send("POST", "/usergroup/broker/directories/" + directoryId + "/sync-client", BROKER_SYNC_CLIENT,
                "{\"generate_token\":false}").status(), 400);
        // generate_credentials returns a client_id and client_secret, which are used next against
        // the token endpoint.
        Reply credentials = send("POST", "/usergroup/broker/directories/" + directoryId + "/sync-client?action=generate_credentials",
                BROKER_SYNC_CLIENT, "{\"generate_token\":false}");
        assertEquals(credentials.status(), 200, credentials.body());
        JsonNode c = json(credentials);
        // Form-encoded client_credentials grant with no bearer token. It only succeeds when the
        // generated id and secret are accepted, and it must return an access_token.
        Reply tokenReply = TestServer.send("POST", "/acs/token",
                new String[] {"Content-Type", "application/x-www-form-urlencoded", "x-tenant-id", "ROOT"},
                "grant_type=client_credentials&client_id=" + c.path("client_id").asText()
                        + "&client_secret=" + c.path("client_secret").asText());
        assertEquals(tokenReply.status(), 200, tokenReply.body());
        assertTrue(json(tokenReply).hasNonNull("access_token"), tokenReply.body());
        Reply syncClient = send("GET", "/usergroup/broker/directories/" + directoryId + "/sync-client", BROKER_SYNC_CLIENT, null);
        // The sync client read back must carry the same client_id that generate_credentials
        // returned.
        assertEquals(json(syncClient).path("client_id").asText(), c.path("client_id").asText(), syncClient.body());

        // the directory is read, renamed, and switched from SCIM to JIT provisioning with an OIDC provider of it
        String path = "/usergroup/broker/directories/" + directoryId;
        assertEquals(json(send("GET", path, BROKER_DIRECTORY, null)).get("name").asText(), "dir-broker-" + suffix);
        // A random UUID names no directory, so the read answers 404.
        assertEquals(send("GET", "/usergroup/broker/directories/" + java.util.UUID.randomUUID(), BROKER_DIRECTORY, null).status(), 404);
        // The PATCH body repeats type, source and domains along with the new name; the GET
        // afterwards confirms the rename.
        Reply patched = send("PATCH", path, BROKER_DIRECTORY, "{\"name\":\"dir-broker2-" + suffix
                + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + domain + "\"]}");
        assertEquals(patched.status(), 200, patched.body());
        assertEquals(json(send("GET", path, BROKER_DIRECTORY, null)).get("name").asText(), "dir-broker2-" + suffix);
        String op = "https://op.example.test/ug-" + suffix;
        String oidc = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        // OIDC provider tied to the broker directory through directoryList; its id from the reply
        // is reused in the switch request and in the final delete.
        Reply idp = send("POST", "/federation/identityproviders", oidc, "{\"idpName\":\"ug-" + suffix + "\",\"idpType\":\"OIDC\","
                + "\"authorizationUrl\":\"" + op + "/authorize\",\"tokenUrl\":\"" + op + "/token\",\"issuerUrl\":\"" + op + "\",\"jwksUrl\":\""
                + op + "/jwks\",\"clientId\":\"c-" + suffix + "\",\"clientSecret\":\"s-" + suffix + "\",\"openIdUserIdentifierAttribute\":\"sub\","
                + "\"internalUserIdentifierAttribute\":\"userName\",\"directoryList\":[\"" + directoryId + "\"],\"authTypeList\":[{\"authTypeUuid\":\""
                + java.util.UUID.randomUUID() + "\",\"authTypeName\":\"ug-" + suffix + "\",\"samlAuthNContext\":"
                + "\"urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport\"}]}");
        assertEquals(idp.status(), 200, idp.body());
        // Prefix shared by the switch request and response media types. Because they differ, the
        // call goes to TestServer.send directly instead of send, which would use one value for
        // both headers.
        String switchMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.";
        Reply switched = TestServer.send("POST", "/usergroup/broker/directories/switch-provisioning", new String[] {"Authorization",
                "Bearer " + token, "x-tenant-id", "ROOT", "Content-Type", switchMedia + "request+json", "Accept", switchMedia + "response+json"},
                "{\"targetProvisioningType\":\"JIT\",\"brokerDirectoryId\":\"" + directoryId + "\",\"identityProvider\":{\"idpId\":\""
                + json(idp).get("idpId").asText() + "\",\"oidcProfile\":{\"oidcUserAttributeMapping\":{\"groups\":\"groups\"}}}}");
        assertEquals(switched.status(), 200, switched.body());
        // The switch answers with status COMPLETED in the same reply, and the directory's type
        // reads back as JIT.
        assertEquals(json(switched).path("status").asText(), "COMPLETED", switched.body());
        assertEquals(json(send("GET", path, BROKER_DIRECTORY, null)).get("type").asText(), "JIT");
        // the tenant keeps a single OpenID Connect provider for the federation tests
        assertEquals(send("DELETE", "/federation/identityproviders/" + json(idp).get("idpId").asText(), null, null).status(), 200);
    }

    /** A caller with user access reads a task by id only when it is one of their own, as the task list shows them. */
    @Test
    public void userReadsOnlyOwnTaskById() throws Exception {
        // Random user id stored as the task's owner.
        String owner = UUID.randomUUID().toString();
        UUID taskId = UUID.randomUUID();
        LocalDateTime now = LocalDateTime.now();
        // Writes a completed task for tenant ROOT straight into the store, bypassing the API. join
        // blocks until the save finishes, so the row exists before the HTTP reads.
        TestServer.context().getBean(AsyncTaskDataService.class).save(new AsyncTaskDb().withTaskId(taskId)
                .withType(AsyncTaskType.DELETE_API_TOKENS).withTenantId("ROOT").withStatus(AsyncTaskStatus.COMPLETED_SUCCESS)
                .withFailureCount(0).withCreatedDate(now).withLastModifiedDate(now).withUserId(owner)).join();
        String path = "/usergroup/broker/tasks/" + taskId;
        // Tries the owner first, then an unrelated random user, against the same task id.
        for (String user : new String[] {owner, UUID.randomUUID().toString()}) {
            // The token claims are modified to put scp set to user and to remove azp, for the
            // given user id.
            String userToken = TestServer.userToken(user, claims -> claims.put("scp", "user").remove("azp"));
            Reply got = TestServer.send("GET", path, new String[] {"Authorization", "Bearer " + userToken, "x-tenant-id", "ROOT"}, null);
            // The owner gets 200, while any other user gets 403 rather than 404.
            assertEquals(got.status(), user.equals(owner) ? 200 : 403, got.body());
        }
    }
}
