/*
 * Shares per-thread values through pluggable holders, each of which can read and write one value.
 * The set of holders is discovered once with ServiceLoader and cached for the process. getContext
 * takes a snapshot of every holder's current value into a map, and setContext writes such a map
 * back. Callers capture a snapshot in one thread and then call setContext in another thread to
 * carry the values across.
 */
package com.vmware.vidm.common;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic {@link Supplier} to share a context between parent thread
 * and the child threads.
 * It is assume that the parent thread will spawn one or multiple
 * child threads to do work. This class allows to share variable from the parent
 * thread to the child threads.
 *
 * For more information see: {@link Supplier}
 */
public abstract class ContextHolder<T> implements Supplier<T> {
    private static final Logger log = LoggerFactory.getLogger(ContextHolder.class);
    /**
     * Stays null until the first getContextHolders call, then holds an unmodifiable set.
     */
    private static Set<ContextHolder<?>> contextHolders;


    public abstract void set(@Nullable final T context);


    @Nullable
    @Override
    public abstract T get();


    @Nonnull
    public static Set<ContextHolder<?>> getContextHolders() {
        if (contextHolders == null) {
            synchronized (ContextHolder.class) {
                log.info("Loading the ContextHolder implementations.");
                // This second check inside the lock stops a second load when two threads both
                // passed the first null check.
                if (contextHolders == null) {
                    final Set<ContextHolder<?>> loadedContextHolders = new HashSet<>();
                    // ServiceLoader creates one instance of each provider registered for
                    // ContextHolder, and the HashSet drops any that are equal.
                    for (final ContextHolder<?> contextHolder : ServiceLoader.load(ContextHolder.class)) {
                        log.info("ContextHolder found: {} ", contextHolder.getClass());
                        loadedContextHolders.add(contextHolder);
                    }
                    contextHolders = Collections.unmodifiableSet(loadedContextHolders);
                }
            }
        }

        return contextHolders;
    }


    @Nonnull
    public static <T> Map<ContextHolder<T>, T> getContext(
            @Nonnull final Collection<ContextHolder<?>> contextHolders) {
        return getContext(contextHolders, ContextHolder::get);
    }


    @Nonnull
    public static <T> Map<ContextHolder<T>, T> getContext(@Nonnull final Collection<ContextHolder<?>> contextHolders,
                                                          @Nullable final Function<ContextHolder<T>, T> reader) {
        final Map<ContextHolder<T>, T> context = new HashMap<>();

        for (final ContextHolder<?> current : contextHolders) {
            @SuppressWarnings("unchecked")
            final ContextHolder<T> contextual = (ContextHolder<T>) current;
            // Null entries in the collection are skipped rather than put in as keys.
            if (contextual != null) {
                // With a null reader this falls back to get(). A null value is still stored,
                // because HashMap accepts null values.
                context.put(contextual, reader != null ? reader.apply(contextual) : contextual.get());
            }
        }

        return context;
    }


    public static <T> void setContext(@Nonnull final Map<ContextHolder<T>, T> context) {
        for (final Map.Entry<ContextHolder<T>, T> entry : context.entrySet()) {
            // HashMap gives no set order, so holders are restored in whatever order the map
            // iterates.
            entry.getKey().set(entry.getValue());
        }
    }

}
