/*
 * Buffers data-change timestamps per calculator type in concurrent maps and flushes them to a
 * recorder in chunks. notify and notifyAll merge entries so each key keeps its latest timestamp.
 * init starts one self-rescheduling loop per configured type; each round waits the interval,
 * snapshots the cache into chunks and hands every chunk to the recorder. A successful chunk purges
 * only the entries whose timestamp has not changed since the snapshot, so newer notifications
 * survive to the next round. destroy sets a flag, and each loop stops before scheduling its next
 * round.
 */
package com.vmware.vidm.calculators.runtime;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationJobDataChangeNotifier {

    private static final Logger log = LoggerFactory.getLogger(CalculationJobDataChangeNotifier.class);

    private final CalculationJobDataChangeRecorder recorder;
    private final Set<CalculatorType> types;
    /**
     * Holds one inner map per configured type, built at construction. The outer map is only read
     * afterwards, while each inner ConcurrentHashMap is written by notify callers and the
     * recording loop at the same time.
     */
    private final Map<CalculatorType, Map<CalculationJobDataChangeNotificationKey, LocalDateTime>> caches;
    private final int chunkSize;

    private final ContextPassingExecutor executor;
    private final DelayedExecutor delayedExecutor;
    /**
     * Volatile so that the flag written by destroy is seen by the loop threads that run
     * keepRecording.
     */
    private volatile boolean destroyed;

    public CalculationJobDataChangeNotifier(final CalculationJobDataChangeRecorder recorder,
                                            final Collection<CalculatorType> types,
                                            final Duration interval,
                                            int chunkSize,
                                            final ContextPassingExecutor executor) {

        this.recorder = recorder;
        // Copying into a set collapses duplicate types, so each type gets exactly one cache and
        // one recording loop.
        this.types = Collections.unmodifiableSet(new HashSet<>(types));
        this.caches = this.types.stream().collect(Collectors.toMap(Function.identity(), type -> new ConcurrentHashMap<>()));
        this.chunkSize = chunkSize;
        this.executor = executor;
        // Every recording round is delayed by this interval before it runs on the executor; any
        // precision below a millisecond is dropped.
        this.delayedExecutor = new DelayedExecutor(interval.toMillis(), TimeUnit.MILLISECONDS, executor);
    }

    public Set<CalculatorType> getTypes() {
        return types;
    }

    public void notify(final CalculationJobDataChangeNotificationKey key,
                       final LocalDateTime timestamp,
                       final CalculatorType... types) {
        // A type that was not configured makes getCache throw IllegalArgumentException, and types
        // earlier in the array may already have been cached by then. An empty array does nothing.
        Stream.of(types).forEach(type -> cache(type, key, timestamp));
    }

    public void notifyAll(Map<CalculationJobDataChangeNotificationKey, LocalDateTime> changes, CalculatorType... types) {
        Stream.of(types).forEach(type -> changes.forEach((key, value) -> cache(type, key, value)));
    }

    private void cache(final CalculatorType type, final CalculationJobDataChangeNotificationKey key, final LocalDateTime timestamp) {
        // A null key or null timestamp is dropped without error.
        if (key != null && timestamp != null) {
            // compute makes the read, compare and write atomic for each key. For example, an
            // existing 10:05 and an incoming 10:03 keep 10:05. An equal timestamp also keeps the
            // existing value.
            getCache(type).compute(key,
                    (existingKey, existingTimestamp) -> {
                        return existingTimestamp == null || existingTimestamp.isBefore(timestamp) ? timestamp : existingTimestamp;
                    });
        }
    }

    @VisibleForTesting
    Map<CalculationJobDataChangeNotificationKey, LocalDateTime> getCache(final CalculatorType type) {
        Map<CalculationJobDataChangeNotificationKey, LocalDateTime> cache = this.caches.get(type);
        if (cache == null) {
            throw new IllegalArgumentException("Type not configured : " + type);
        }
        return cache;
    }


    @PostConstruct
    public void init() {
        this.types.stream().forEach(type -> {
            log.info("Starting data change notification recording ... - {}", type);
            keepRecording(type);
        });
    }

    @PreDestroy
    public void destroy() {
        destroyed = true;
    }

    /**
     * The next round is scheduled from whenComplete, so a failed round is logged and the loop
     * still continues. Only the destroyed flag ends the loop, and it logs how many entries were
     * never recorded.
     */
    private void keepRecording(CalculatorType type) {
        if (destroyed) {
            log.info("Stopped data change notification recording. Not-Recorded change count - [{}:{}]", type, getCache(type).size());
            return;
        }
        // The supplier returns a future, so the outer future holds a future; thenComposeAsync
        // flattens it, so whenComplete waits until every chunk has been recorded.
        CompletableFutures.supplyAsync(() -> record(type), delayedExecutor)
                .thenComposeAsync(Function.identity(), executor)
                .whenComplete((ignored, exception) -> {
                    if (exception != null) {
                        log.error("Background task failed.", exception);
                    }
                    keepRecording(type);
                });
    }

    @VisibleForTesting
    CompletableFuture<Void> record(final CalculatorType type) {

        Map<CalculationJobDataChangeNotificationKey, LocalDateTime> cache = getCache(type);

        // The chunks are new HashMaps copied from the live cache, so later notifications do not
        // change what is sent. Iterating a ConcurrentHashMap may or may not include entries added
        // during the copy.
        List<Map<CalculationJobDataChangeNotificationKey, LocalDateTime>> chunks = asChunks(cache, chunkSize);

        // An empty cache yields no chunks, and allOf over an empty array completes at once.
        return CompletableFuture.allOf(
                chunks.stream()
                        .map(chunk -> recordChunk(type, cache, chunk))
                        .toArray(CompletableFuture[]::new));
    }

    private CompletableFuture<Void> recordChunk(final CalculatorType type,
                                                final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> cache,
                                                final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> snapshot) {
        // A failed recorder future is turned into false, so one failing chunk does not fail the
        // others, and its entries stay cached for the next round.
        return recorder.record(type, snapshot)
                .exceptionally(exception -> {
                    log.error("Data change notifications recording failed.", exception);
                    return false;
                })
                // purge if needed
                .thenAccept(isSuccess -> {
                    if (Boolean.TRUE.equals(isSuccess)) {
                        log.trace("Data change notifications recorded : {} -> {}", snapshot.size(), recorder);
                        snapshot.forEach((key, recordedValue) -> {
                            // Returning null from compute removes the key, but only when the
                            // cached value still equals the recorded one. For example, if 10:00
                            // was recorded and the cache now holds 10:02, the entry is kept.
                            cache.compute(key, (matchedKey, matchedValue) -> Objects.equals(recordedValue, matchedValue) ? null : matchedValue);
                        });
                    } else {
                        log.trace("Data change notifications not recorded: {} -> {}", snapshot.size(), recorder);
                    }
                });
    }

    /**
     * Fills HashMaps of up to chunkSize entries. For example, 5 entries with chunkSize 2 give
     * chunks of 2, 2 and 1. With chunkSize zero or below, counter never equals it, so every entry
     * lands in one chunk. An empty map gives an empty list.
     */
    static List<Map<CalculationJobDataChangeNotificationKey, LocalDateTime>> asChunks(
            final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> cache,
            int chunkSize) {
        List<Map<CalculationJobDataChangeNotificationKey, LocalDateTime>> chunks = new ArrayList<>();
        int counter = 0;
        Map<CalculationJobDataChangeNotificationKey, LocalDateTime> chunk = null;
        for (Map.Entry<CalculationJobDataChangeNotificationKey, LocalDateTime> entry : cache.entrySet()) {
            if (counter == 0) {
                chunk = new HashMap<>();
                chunks.add(chunk);
            }
            chunk.put(entry.getKey(), entry.getValue());
            counter++;
            if (counter == chunkSize) {
                counter = 0;
            }
        }
        return chunks;
    }

}
