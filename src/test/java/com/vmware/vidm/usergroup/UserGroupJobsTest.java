package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Usergroup jobs (issue 14) through the started server, with a token of the seeded admin client of tenant ROOT.
 */
public class UserGroupJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DIRECTORY = "application/vnd.vmware.vidm.usergroup.directory+json";
    private static final String SYNC_CLIENT = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json";

    private String token;
    private final String suffix = Long.toHexString(System.nanoTime());

    @BeforeClass
    public void setUp() throws Exception {
        token = TestServer.adminToken();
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

    /** UG-29 */
    @Test
    public void rootAndHealthAnswer() throws Exception {
        assertEquals(TestServer.send("GET", "/usergroup/health", null, null).body(), "true");
        assertEquals(TestServer.send("GET", "/usergroup/health/ready", null, null).status(), 200);
        assertTrue(TestServer.send("GET", "/usergroup", null, null).body().contains("/usergroup/health/ready"));
    }

    /** UG-22: a tenant is initialized from the template attribute definitions, reported, refused twice, deleted. */
    @Test
    public void tenantIsInitializedReportedAndDeleted() throws Exception {
        String tenant = "UGT" + suffix.toUpperCase();
        Reply init = send("POST", "/usergroup/tenantlifecycle?tenant=" + tenant.toLowerCase(), null, null);
        assertEquals(init.status(), 200, init.body());
        Reply status = send("GET", "/usergroup/tenantlifecycle/" + tenant, null, null);
        assertEquals(status.status(), 200, status.body());
        assertEquals(send("POST", "/usergroup/tenantlifecycle?tenant=" + tenant, null, null).status(), 409);
        // deletion runs as an async task: 202 with the task's id
        Reply delete = send("DELETE", "/usergroup/tenantlifecycle/" + tenant, null, null);
        assertEquals(delete.status(), 202, delete.body());
        assertTrue(json(delete).hasNonNull("task_id"), delete.body());
    }

    /** UG-05: directories of the root tenant; two with their domains, read, listed and deleted. */
    @Test
    public void directoriesAreCreatedReadListedAndDeleted() throws Exception {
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
        Reply list = send("GET", "/usergroup/directories", null, null);
        assertEquals(list.status(), 200, list.body());
        assertTrue(list.body().contains("dir-a-" + suffix) && list.body().contains("dir-b-" + suffix), list.body());
        // a second directory with a name in use is refused
        Reply again = send("POST", "/usergroup/directories", DIRECTORY,
                "{\"name\":\"dir-a-" + suffix + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"other" + suffix + ".example.com\"}]}");
        assertEquals(again.status(), 409, again.body());
        Reply deleted = send("DELETE", "/usergroup/directories/" + first, null, null);
        assertTrue(deleted.status() / 100 == 2, deleted.status() + " " + deleted.body());
    }

    /** UG-18: the legacy sync client configuration API is off unless usergroup.sync.client.api.disable=false. */
    @Test
    public void legacySyncClientApiIsOffByDefault() throws Exception {
        Reply post = send("POST", "/usergroup/syncclientconfigurations", SYNC_CLIENT,
                "{\"clientId\":\"" + TestServer.ADMIN_CLIENT_ID + "\",\"directoryIds\":[]}");
        assertEquals(post.status(), 404, post.body());
    }

    private static final String BROKER_DIRECTORY = "application/vnd.vmware.vidm.usergroup.broker.directory+json";
    private static final String BROKER_SYNC_CLIENT = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";

    /** UG-07 and UG-08: a broker directory is created; its sync client gets credentials that the token endpoint accepts. */
    @Test
    public void brokerDirectorySyncClientGetsWorkingCredentials() throws Exception {
        String domain = "broker" + suffix + ".example.com";
        Reply dir = send("POST", "/usergroup/broker/directories", BROKER_DIRECTORY,
                "{\"name\":\"dir-broker-" + suffix + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + domain + "\"]}");
        assertEquals(dir.status(), 201, dir.body());
        String directoryId = json(dir).get("id").asText();
        // the action query parameter is required
        assertEquals(send("POST", "/usergroup/broker/directories/" + directoryId + "/sync-client", BROKER_SYNC_CLIENT,
                "{\"generate_token\":false}").status(), 400);
        Reply credentials = send("POST", "/usergroup/broker/directories/" + directoryId + "/sync-client?action=generate_credentials",
                BROKER_SYNC_CLIENT, "{\"generate_token\":false}");
        assertEquals(credentials.status(), 200, credentials.body());
        JsonNode c = json(credentials);
        Reply tokenReply = TestServer.send("POST", "/acs/token",
                new String[] {"Content-Type", "application/x-www-form-urlencoded", "x-tenant-id", "ROOT"},
                "grant_type=client_credentials&client_id=" + c.path("client_id").asText()
                        + "&client_secret=" + c.path("client_secret").asText());
        assertEquals(tokenReply.status(), 200, tokenReply.body());
        assertTrue(json(tokenReply).hasNonNull("access_token"), tokenReply.body());
    }
}
