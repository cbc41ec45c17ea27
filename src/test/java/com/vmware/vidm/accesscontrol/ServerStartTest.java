package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class ServerStartTest {

    @Test
    public void everyHostedServiceAnswersItsHealthCheck() throws Exception {
        TestServer.baseUrl();
        for (String path : new String[] {"/acs/health", "/token/health", "/crypto/health",
                "/federation/health", "/usergroup/health"}) {
            TestServer.Reply reply = TestServer.send("GET", path, null, null);
            assertEquals(reply.status(), 200, path);
            assertEquals(reply.body(), "true", path);
        }
    }
}
