/*
 * Base configuration whose component scan registers the token datastore package's beans for every
 * subclass, and which logs uncaught thread exceptions.
 */
package com.vmware.vidm.token.datastore.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;

/**
 * Base datastore configuration that scans the token datastore package.
 */
@ComponentScan("com.vmware.vidm.token.datastore")
public abstract class AbstractDatastoreConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDatastoreConfiguration.class);

    /**
     * Matches Thread.UncaughtExceptionHandler's signature for use as a method reference; passing e
     * last lets SLF4J log the stack trace.
     */
    void uncaughtException(Thread t, Throwable e) {
        logger.error("ALERT!! Thread {} threw an uncaught exception",
                     t.getName(),
                     e);
    }
}
