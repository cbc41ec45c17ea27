package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;

import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

public class SeedDataJobsTest {

    /**
     * At start the verticle sends seed-data-changesets.json to the configuration service (its stand-in here); the
     * items it sets are then what the server's own ConfigOperations reads back.
     */
    @Test
    public void startAppliesTheAcsSeedChangeSet() throws Exception {
        ConfigOperations configOperations = TestServer.context().getBean(ConfigOperations.class);
        long deadline = System.currentTimeMillis() + 30_000;
        GlobalConfigItemMedia item;
        while (true) {
            try {
                item = configOperations.getGlobalConfigItem("acs", "inputValidationFeatureFlag").get(10, TimeUnit.SECONDS);
                break;
            } catch (ExecutionException notYetApplied) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYetApplied;
                }
                Thread.sleep(500);
            }
        }
        assertEquals(item.getService(), "acs");
        assertEquals(item.getValue(), "false");
    }
}
