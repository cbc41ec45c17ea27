package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class ServerStartTest {

    @Test
    public void startedServerAnswersHealthChecks() throws Exception {
        TestServer.baseUrl();
        TestServer.Reply reply = TestServer.send("GET", "/acs/health", null, null);
        assertEquals(reply.status(), 200);
        assertEquals(reply.body(), "true");
    }
}
