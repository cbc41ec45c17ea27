package com.vmware.vidm.common.accesscontrol.information;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

/**
 * resourceInformationProvider which extracts resource properties from protected annotations.
 */
@ParametersAreNonnullByDefault
public class AnnotationResourceInformationProvider implements ResourceInformationProvider {
    /**
     * @param protectedRequest  the protected request instance
     * @param resourceInfo      list of resource information to consider for providing resource information details
     * @return  returns resource information extracted from protected annotations
     */
    @Override
    public CompletableFuture<List<ResourceInformation>> getResourceInformation(ResourceRequest protectedRequest,
                                                                               List<ResourceInformation> resourceInfo,
                                                                               boolean includeConditionKeyValues) {

        // this implementation returns a single ResourceInformation object within the list
        return CompletableFuture.completedFuture(Collections.singletonList(
                getResourceInformationFromAnnotations(protectedRequest)));
    }

    /**
     * Method-level values win. The class-level annotation fills the resource and the actions
     * independently. For example, a method with actions {"read"} on a class with resource "x"
     * gives resource "x" and actions [read].
     */
    private ResourceInformation getResourceInformationFromAnnotations(ResourceRequest protectedRequest) {
        ResourceInformation resourceInformation = new ResourceInformation();
        // Without a method there is nothing to read annotations from, so the fresh object is
        // returned unchanged.
        if (protectedRequest.getMethod() == null) {
            return resourceInformation;
        }
        // get resource and actions provided in method level annotation
        if (protectedRequest.getMethod().isAnnotationPresent(ProtectedApi.class)) {
            ProtectedApi methodAnnotation = protectedRequest.getMethod().getAnnotation(ProtectedApi.class);
            resourceInformation
                    .withResourceName(methodAnnotation.resource())
                    .withActionNames(Arrays
                            .stream(methodAnnotation.actions()).collect(Collectors.toList()));
        }
        // Only the declaring class is consulted. Through @Inherited, that includes an annotation
        // on its superclass.
        Class<?> protectedRequestClass = protectedRequest.getMethod().getDeclaringClass();
        if (protectedRequestClass.isAnnotationPresent(ProtectedApi.class)) {
            ProtectedApi classAnnotation = protectedRequestClass.getAnnotation(ProtectedApi.class);
            // if resource name extracted from method level annotation is empty use the value of class level annotation
            if (StringUtils.isBlank(resourceInformation.getResourceName())) {
                // A blank method-level resource, or no method annotation at all, takes the class
                // value, even if that value is also blank.
                resourceInformation.withResourceName(classAnnotation.resource());
            }
            // if actions extracted from method level annotation are empty use the value of class level annotation
            if (resourceInformation.getActionNames().isEmpty()) {
                // Arrays.asList gives a fixed-size list, so adding to it throws, unlike the list
                // collected above.
                resourceInformation.withActionNames(Arrays.asList(classAnnotation.actions()));
            }
        }
        return resourceInformation;
    }
}
