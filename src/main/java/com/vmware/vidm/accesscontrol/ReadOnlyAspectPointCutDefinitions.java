/*
 * Declares named AspectJ pointcuts for advice to use. One limits matching to classes under any
 * package segment named resource, and the others match methods annotated with a JAX-RS HTTP verb.
 * allControllers ORs the five verb pointcuts so that advice can combine it with the package
 * filter.
 */
package com.vmware.vidm.accesscontrol;

import org.aspectj.lang.annotation.Pointcut;

/**
 * Defines the pointcuts to be used by the aspect class.
 */
public class ReadOnlyAspectPointCutDefinitions {
    @Pointcut("within(*..resource..*)")
    public void resourcePackageClasses() {
    }

    @Pointcut("@annotation(jakarta.ws.rs.GET)")
    public void getControllers() {
    }

    @Pointcut("@annotation(jakarta.ws.rs.POST)")
    public void postControllers() {
    }

    @Pointcut("@annotation(jakarta.ws.rs.PUT)")
    public void putControllers() {
    }

    @Pointcut("@annotation(jakarta.ws.rs.PATCH)")
    public void patchControllers() {
    }

    @Pointcut("@annotation(jakarta.ws.rs.DELETE)")
    public void deleteControllers() {
    }

    @Pointcut("getControllers() || postControllers() || putControllers() || patchControllers() || deleteControllers()")
    public void allControllers() {
    }
}
