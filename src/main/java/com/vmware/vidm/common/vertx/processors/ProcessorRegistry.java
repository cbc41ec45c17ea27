/*
 * Keeps one static list of thirteen annotation processors and hands callers a read-only view; each
 * processor's visit turns one kind of annotation into a ProcessResult.
 */
package com.vmware.vidm.common.vertx.processors;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * This class holds the list of processors for class and method level annotation
 */
public class ProcessorRegistry {

    /**
     * Private so the class is only used through its static method.
     */
    private ProcessorRegistry() {}

    /**
     * Callers reading getProcessors see the processors in this order.
     */
    private static List<AnnotationProcessor> processors = Lists.newArrayList(
        new ConsumesProcessor(),
        new ProducesProcessor(),
        new PathProcessor(),
        new VerbProcessor(),
        new AuthProcessor(),
        new ServiceTokenProcessor(),
        new AccessControlProcessor(),
        new ResiliencyProcessor(),
        new TraceProcessor(),
        new OTATokenProcessor(),
        new CsrfProtectionProcessor(),
        new TokenValidationToggleProcessor(),
        new HostHeaderValidationProcessor());

    public static List<AnnotationProcessor> getProcessors() {
        // The wrapper blocks callers from adding or removing processors but still reflects this
        // same list.
        return Collections.unmodifiableList(processors);
    }
}
