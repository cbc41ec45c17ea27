package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.CalculationJobService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

/**
 * The usergroup calculators (issue 16) through the started server, with the operator token of the seeded admin
 * client: their configuration, their jobs, and a tenant deletion that a calculator carries out.
 */
public class CalculatorJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CONFIGURATION = "application/vnd.vmware.vidm.calculator.configuration+json";
    private static final String JOBS = "application/vnd.vmware.vidm.calculator.jobs+json";
    private static final String MANAGEMENT = "application/vnd.vmware.vidm.calculator.management+json";

    /** A calculator's configuration is read and stored; an unknown calculator type is 404. */
    @Test
    public void configurationIsReadAndStored() throws Exception {
        String path = "/usergroup/calculator/v3/directory-delete/configuration";
        Reply read = send("GET", path, CONFIGURATION, null);
        assertEquals(read.status(), 200, read.body());
        ObjectNode configuration = (ObjectNode) JSON.readTree(read.body());
        int capacity = configuration.get("capacity").asInt();
        Reply stored = send("PUT", path, CONFIGURATION, configuration.put("capacity", capacity + 1).toString());
        assertEquals(stored.status(), 200, stored.body());
        assertEquals(JSON.readTree(send("GET", path, CONFIGURATION, null).body()).get("capacity").asInt(), capacity + 1);
        assertEquals(send("PUT", path, CONFIGURATION, configuration.put("capacity", capacity).toString()).status(), 200);
        assertEquals(send("GET", "/usergroup/calculator/v3/no-such-type/configuration", CONFIGURATION, null).status(), 404);
    }

    /**
     * A tenant-delete job for an initialized tenant (as tenant deletion makes it when the
     * calculator deletes tenants) is started on demand through its route; the calculator deletes the tenant and the
     * job ends in a clean-up (after which it is removed); a key of another tenant or an unknown calculator type is refused.
     */
    @Test
    public void tenantDeletionCalculatorRunsItsJob() throws Exception {
        String tenant = "CALC" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        assertEquals(send("POST", "/usergroup/tenantlifecycle?tenant=" + tenant, null, null).status(), 200);
        TestServer.context().getBean("calculationJobService@tenant-delete", CalculationJobService.class)
                .create(new CalculationJobKey(tenant), false).get(10, TimeUnit.SECONDS);
        String jobs = "/usergroup/calculator/v3/tenant-delete/" + tenant + "/jobs";
        JsonNode listed = JSON.readTree(send("GET", jobs, JOBS, null).body()).path("items");
        assertEquals(listed.path(0).path("state").asText(), "NOT_STARTED", listed.toString());
        String key = "{\"key\":{\"tenantId\":\"" + tenant + "\"}}";
        assertEquals(send("POST", jobs + "?action=start", MANAGEMENT, key).status(), 204);
        assertEquals(send("POST", "/usergroup/calculator/v3/tenant-delete/OTHER/jobs?action=start", MANAGEMENT, key).status(), 400);
        assertEquals(send("GET", "/usergroup/calculator/v3/no-such-type/" + tenant + "/jobs", JOBS, null).status(), 404);

        // a job whose run ends in a clean-up is removed soon after by the producer's clean-up vetter
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            listed = JSON.readTree(send("GET", jobs, JOBS, null).body()).path("items");
            if (listed.size() == 0 || listed.path(0).path("lastExecution").path("outcome").asText().equals("SUCCESS_CLEAN_UP")) {
                break;
            }
            Thread.sleep(500);
        }
        assertTrue(listed.size() == 0 || listed.path(0).path("lastExecution").path("outcome").asText().equals("SUCCESS_CLEAN_UP"),
                listed.toString());
        assertEquals(send("GET", "/usergroup/tenantlifecycle/" + tenant, null, null).status(), 404);
    }

    /** A job action request without the action parameter is a bad request. */
    @Test
    public void jobActionWithoutActionIsRefused() throws Exception {
        assertEquals(send("POST", "/usergroup/calculator/v3/tenant-delete/ROOT/jobs", MANAGEMENT,
                "{\"key\":{\"tenantId\":\"ROOT\"}}").status(), 400);
    }

    private static Reply send(String method, String path, String type, String body) throws Exception {
        String token = TestServer.adminToken();
        return TestServer.send(method, path, type == null
                ? new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT"}
                : new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT", "Content-Type", type, "Accept", type},
                body);
    }
}
