package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.ReadOnlyModeException;
import com.vmware.vidm.accesscontrol.model.ReadOnlyReason;

import jakarta.ws.rs.GET;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Rejects write calls on resource methods while read-only mode is on.
 */
@Aspect
@Component
public class ReadOnlyModeAspect {
    private static final Logger logger = LoggerFactory.getLogger(ReadOnlyModeAspect.class);
    private final ReadOnlyInfoCache readOnlyInfoCache;

    public ReadOnlyModeAspect(ReadOnlyInfoCache readOnlyInfoCache) {
        this.readOnlyInfoCache = readOnlyInfoCache;
    }

    /**
     * Runs before every matched resource method. If the cache is not loaded yet, the first call
     * waits for it.
     */
    @Before(value = "ReadOnlyAspectPointCutDefinitions.resourcePackageClasses() && ReadOnlyAspectPointCutDefinitions.allControllers()")
    public void interceptApiCall(final JoinPoint joinPoint) {

        // Check if read-only mode is enabled
        if (readOnlyInfoCache.isReadOnly()) {
            // If read-only mode is enabled, check the method for specific annotations
            Method resourceMethod = ((MethodSignature) joinPoint.getSignature()).getMethod();

            // Allow the request if the method has the GET annotation
            if (resourceMethod.isAnnotationPresent(GET.class)) {
                // Reads are always allowed, even in read-only mode.
                return;
            }

            // Allow the request if the method has the SkipReadOnly annotation
            if (resourceMethod.isAnnotationPresent(SkipReadOnly.class)) {
                return;
            }

            // Allow the request during migration if the method has the SkipReadOnlyMigration annotation
            if (resourceMethod.isAnnotationPresent(SkipReadOnlyMigration.class) && ReadOnlyReason.MIGRATION.equals(readOnlyInfoCache.getReadOnlyReason())) {
                return;
            }

            // Only the method name is logged, not its class.
            logger.info("Access blocked due to read-only mode for api {}", resourceMethod.getName());
            throw new ReadOnlyModeException();
        }
    }
}
