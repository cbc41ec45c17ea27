/*
 * Drives each message listener end to end through the started server and its Spring context. Each
 * test first sets up state over REST (rule-set associations, OAuth2 clients) or in the
 * configuration service, then publishes the event on the messaging provider bean its publisher
 * uses, then polls until the listener's effect shows. The `awaitEquals` helper does all the
 * waiting, and `asRootAdmin` makes every REST call as the ROOT admin. `changeItem` pairs each
 * config write with its change event, and it always writes before it publishes.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.config.CdsChangeEvent;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.config.GlobalConfigItemMedia;
import com.vmware.vidm.usergroup.cds.GlobalConfigProviderUgs;
import com.vmware.vidm.usergroup.cds.constants.GlobalConfig;
import com.vmware.vidm.usergroup.service.events.EventAction;
import com.vmware.vidm.usergroup.service.events.EventEntityType;
import com.vmware.vidm.usergroup.service.events.EventPublishingService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ConfigurableApplicationContext;
import org.testng.annotations.Test;

/**
 * The message listeners the verticle starts: acs's user/group, OAuth2 client delete and CDS change listeners, and
 * the CDS change listeners of federation and usergroup, each fed as its publisher feeds it.
 */
public class ListenerJobsTest {

    /**
     * One shared mapper, used to read reply bodies and to serialise the change event in
     * `changeItem`.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Sent as both Content-Type and Accept for rule-set calls.
     */
    private static final String RULE_SET = "application/vnd.vmware.vidm.accesscontrol.ruleset+json";
    private static final String CLIENT = "application/vnd.vmware.horizon.manager.oauth2client+json";

    /** A user-delete event of usergroup removes the rule-set associations of each user it names. */
    @Test
    public void userDeleteEventRemovesRuleSetAssociations() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        // The `nanoTime` suffix gives each run a fresh rule-set name, so reruns against the same
        // server don't collide.
        TestServer.Reply ruleSet = asRootAdmin("POST", "/acs/rulesets", RULE_SET, "{\"name\":\"msg01-" + System.nanoTime()
                + "\",\"rules\":[{\"resources\":[\"vrn:fed:*\"],\"actions\":[\"fed:read\"]}]}");
        // Dividing by 100 accepts any 2xx status (200, 201, …).
        assertEquals(ruleSet.status() / 100, 2, ruleSet.body());
        // The trailing slash lets each user id be appended to form one association's path.
        String path = "/acs/associations/rulesets/" + JSON.readTree(ruleSet.body()).get("id").asText() + "/user/";
        List<UUID> users = List.of(UUID.randomUUID(), UUID.randomUUID());
        for (UUID user : users) {
            TestServer.Reply associated = asRootAdmin("POST", path + user, null, null);
            assertEquals(associated.status(), 200, associated.body());
        }
        Thread.sleep(1_000); // associations made before the event's time are the ones removed
        // The trailing `get()` blocks until the publish completes, so polling starts only after
        // the event is on its way.
        context.getBean(EventPublishingService.class).publishBulkEventForUserGroup("ROOT", EventEntityType.USER, users,
                EventAction.DELETE).get();
        for (UUID user : users) {
            // The listener works asynchronously, so each association is polled until it reads 404.
            awaitEquals(() -> asRootAdmin("GET", path + user, null, null).status(), 404);
        }
    }

    /** A client delete event of the SAAS server deletes the OAuth2 clients of the user devices it names. */
    @Test
    public void clientDeleteEventDeletesTheDevicesClients() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        // Each device id also serves as its client id and `userDeviceId`, so the delete event's
        // `entityIds` name both clients directly.
        String first = "device-" + UUID.randomUUID();
        String second = "device-" + UUID.randomUUID();
        for (String device : List.of(first, second)) {
            TestServer.Reply created = asRootAdmin("POST", "/acs/oauth2clients", CLIENT, "{\"clientId\":\"" + device
                    + "\",\"secret\":\"Secret-" + device + "\",\"authGrantTypes\":\"client_credentials\",\"scope\":\"user\","
                    + "\"accessTokenTTL\":3600,\"userDeviceId\":\"" + device + "\"}");
            assertEquals(created.status() / 100, 2, created.body());
        }
        // The SaaS messaging provider bean is fetched by name, since the message arrives through
        // it rather than through the default `messagingProvider`.
        context.getBean("messagingProviderForSaas", MessagingProvider.class).publish("OAuth2Client-Delete-Events",
                new Message("{\"entityType\":\"CLIENT\",\"actionType\":\"DELETE\",\"tenantId\":\"root\",\"entityIds\":[\""
                        + first + "\",\"" + second + "\"]}", "application/vnd.vmware.vidm.messaging.client.delete")).get();
        for (String device : List.of(first, second)) {
            awaitEquals(() -> asRootAdmin("GET", "/acs/oauth2clients/" + device, null, null).status(), 404);
        }
    }

    /**
     * After a config item changes in the configuration service, its change event makes acs, federation and
     * usergroup read the new value at once instead of the one they cached.
     */
    @Test
    public void cdsChangeEventRefreshesCachedConfiguration() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        // There are three classes named `GlobalConfigProvider`, so two are named in full to tell
        // them apart.
        com.vmware.vidm.accesscontrol.config.GlobalConfigProvider acs =
                context.getBean(com.vmware.vidm.accesscontrol.config.GlobalConfigProvider.class);
        com.vmware.vidm.federation.cds.GlobalConfigProvider federation =
                context.getBean(com.vmware.vidm.federation.cds.GlobalConfigProvider.class);
        GlobalConfigProviderUgs usergroup = context.getBean(GlobalConfigProviderUgs.class);
        try {
            // Every item is written before any wait. That way the three listeners process their
            // events in parallel and the test doesn't wait 3 × 30 s at worst.
            changeItem("vidm", "acs.audit.protocol", "false");
            changeItem("vidm", "clusterId", "first");
            changeItem("vidm", "bulkSyncRequestTimeoutInSeconds", "100");
            awaitEquals(() -> acs.getValue("acs.audit.protocol").get(10, TimeUnit.SECONDS), "false");
            awaitEquals(() -> federation.getClusterId().get(10, TimeUnit.SECONDS), "first");
            // `getConfiguration` yields an Optional, so the expected value is `Optional.of(100L)`.
            // It must be a Long, not an Integer, or `equals` never matches.
            awaitEquals(() -> usergroup.getConfiguration(GlobalConfig.BULK_SYNC_TIMEOUT_IN_SECONDS, Long.class)
                    .get(10, TimeUnit.SECONDS), Optional.of(100L));

            // A second round with new values proves that a cached value is replaced on the event,
            // not just read the first time.
            changeItem("vidm", "acs.audit.protocol", "true");
            changeItem("vidm", "clusterId", "second");
            changeItem("vidm", "bulkSyncRequestTimeoutInSeconds", "200");
            awaitEquals(() -> acs.getValue("acs.audit.protocol").get(10, TimeUnit.SECONDS), "true");
            awaitEquals(() -> federation.getClusterId().get(10, TimeUnit.SECONDS), "second");
            awaitEquals(() -> usergroup.getConfiguration(GlobalConfig.BULK_SYNC_TIMEOUT_IN_SECONDS, Long.class)
                    .get(10, TimeUnit.SECONDS), Optional.of(200L));
        } finally {
            // Clearing each item in `finally` restores the configuration even when an assertion
            // fails midway.
            for (String name : List.of("acs.audit.protocol", "clusterId", "bulkSyncRequestTimeoutInSeconds")) {
                changeItem("vidm", name, null);
            }
        }
    }

    /**
     * Saves (or, for a null value, deletes) a global config item in the configuration service and publishes its change
     * event, as that service does.
     */
    private static void changeItem(String service, String name, String value) throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        ConfigOperations configOperations = context.getBean(ConfigOperations.class);
        (value == null ? configOperations.deleteGlobalConfigItem(service, name) : configOperations.saveGlobalConfigItem(service,
                new GlobalConfigItemMedia().withService(service).withName(name).withValue(value))).get(10, TimeUnit.SECONDS);
        String event = JSON.writeValueAsString(new CdsChangeEvent(service, "application/vnd.vmware.vidm.cds.global.item+json",
                null, name, null));
        // The `service` attribute travels alongside the JSON body on the default messaging
        // provider.
        context.getBean("messagingProvider", MessagingProvider.class).publish("cds-change-events",
                new Message(event, CdsChangeEvent.MESSAGE_TYPE).withAttribute("service", service)).get();
    }

    /**
     * Polls `actual` every 300 ms for up to 30 s, calling it once at the start. It then asserts
     * with whatever value it last read, so a timeout fails with that value in the message.
     * `expected` must be non-null, because its `equals` is the test. Exceptions from `actual`
     * (such as a `get` timeout) end the wait at once.
     */
    private static <T> void awaitEquals(Callable<T> actual, T expected) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        T value = actual.call();
        while (!expected.equals(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            value = actual.call();
        }
        assertEquals(value, expected);
    }

    private static TestServer.Reply asRootAdmin(String method, String path, String type, String body) throws Exception {
        // Headers are name/value pairs in sequence. Content-Type and Accept are added only when a
        // type is given, as for GET or a body-less POST. A fresh admin token is requested on every
        // call.
        String[] headers = type == null
                ? new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken()}
                : new String[] {"x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(),
                        "Content-Type", type, "Accept", type};
        return TestServer.send(method, path, headers, body);
    }
}
