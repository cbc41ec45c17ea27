package com.vmware.vidm.common.messaging.noop;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.messaging.Message;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

/** The in-memory provider the server's listeners and calculators use when no AWS messaging is configured. */
public class InMemoryMessagingProviderTest {

    /** A message the subscriber rejects (a calculator at capacity does) is offered again, with its first sending time. */
    @Test
    public void rejectedMessageIsOfferedAgain() throws Exception {
        InMemoryMessagingProvider provider = new InMemoryMessagingProvider();
        List<Instant> offers = new CopyOnWriteArrayList<>();
        CountDownLatch acknowledged = new CountDownLatch(1);
        provider.subscribe("calc-start", envelope -> {
            offers.add(envelope.getSentAt());
            if (offers.size() == 1) {
                return envelope.reject().thenAccept(none -> { });
            }
            acknowledged.countDown();
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        });
        provider.publish("calc-start", new Message("{}", "start"));
        assertTrue(acknowledged.await(10, TimeUnit.SECONDS), "offered " + offers.size() + " time(s)");
        assertEquals(offers.get(1), offers.get(0));
    }
}
