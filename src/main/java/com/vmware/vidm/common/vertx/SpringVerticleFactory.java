/*
 * Resolves Vert.x verticle names with the "spring" prefix to beans from a Spring application
 * context. The prefix is stripped and the rest is loaded as a class name through the supplied
 * class loader. The bean of that type becomes the verticle, so "spring:com.example.Worker" looks
 * up the bean of class com.example.Worker.
 */
package com.vmware.vidm.common.vertx;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.spi.VerticleFactory;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public class SpringVerticleFactory implements VerticleFactory {

    private static final Logger log = LoggerFactory.getLogger(SpringVerticleFactory.class);

    private final ApplicationContext applicationContext;

    public SpringVerticleFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public String prefix() {
        return "spring";
    }

    @Override
    public void createVerticle(String verticleName, ClassLoader classLoader, Promise<Callable<Verticle>> promise) {
        if (log.isDebugEnabled()) {
            log.debug("Creating verticle with name {}", verticleName);
        }

        try {
            // The cast requires the bean to extend AbstractVerticle, and getBean by type expects
            // one matching bean.
            AbstractVerticle verticle = (AbstractVerticle) applicationContext
                    .getBean(classLoader.loadClass(VerticleFactory.removePrefix(verticleName)));

            if (log.isDebugEnabled()) {
                log.debug("Retrieved bean for verticle with name {}", verticleName);
            }

            // The callable returns the one bean fetched here each time it is invoked.
            promise.complete(() -> verticle);
        } catch (ClassNotFoundException | BeansException e) {
            log.info("Could not get bean: {}", e.getMessage());
            // Only the exception message reaches the promise, while the full exception is rethrown
            // wrapped.
            promise.fail(e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
