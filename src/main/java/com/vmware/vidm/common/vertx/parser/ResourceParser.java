/*
 * Turns one resource object into routing entries, mapping each handler binder to its routing
 * metadata. parse unwraps any Spring AOP proxy and runs every registered processor over the target
 * class. It keys each result by the processor's class and requires the verb, path, consumes and
 * produces results. composeHandlerInfo then builds one HandlerMetadata per method found in the
 * verb result: a Vert.x-style path, HTTP methods, media types, permissions, tokens, access
 * control, resiliency, trace and three boolean toggles. For most settings a value on the method
 * wins over the class-level default that each ProcessResult carries.
 */
package com.vmware.vidm.common.vertx.parser;

import com.vmware.vidm.common.vertx.binders.HandlerBinder;
import com.vmware.vidm.common.vertx.exceptions.RouterComposingException;
import com.vmware.vidm.common.vertx.processors.AccessControlProcessor;
import com.vmware.vidm.common.vertx.processors.AuthProcessor;
import com.vmware.vidm.common.vertx.processors.ConsumesProcessor;
import com.vmware.vidm.common.vertx.processors.CsrfProtectionProcessor;
import com.vmware.vidm.common.vertx.processors.HostHeaderValidationProcessor;
import com.vmware.vidm.common.vertx.processors.OTATokenProcessor;
import com.vmware.vidm.common.vertx.processors.PathProcessor;
import com.vmware.vidm.common.vertx.processors.ProcessResult;
import com.vmware.vidm.common.vertx.processors.ProcessorRegistry;
import com.vmware.vidm.common.vertx.processors.ProducesProcessor;
import com.vmware.vidm.common.vertx.processors.ResiliencyProcessor;
import com.vmware.vidm.common.vertx.processors.ServiceTokenProcessor;
import com.vmware.vidm.common.vertx.processors.TokenValidationToggleProcessor;
import com.vmware.vidm.common.vertx.processors.TraceProcessor;
import com.vmware.vidm.common.vertx.processors.VerbProcessor;

import io.vertx.core.http.HttpMethod;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.support.AopUtils;

public class ResourceParser {

    /**
     * Used both to join class and method paths and to decide whether a path already starts with a
     * known prefix segment.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Matches a "{name}" template segment whose name has no slash and captures the name as group
     * 1.
     */
    private static final String JERSEY_PATTEN = "\\{([^/]*)\\}";
    /**
     * Replacement for the pattern above, so "/users/{id}" becomes "/users/:id" in Vert.x route
     * syntax.
     */
    private static final String VERTX_PATTEN = ":$1";

    /**
     * Entry point that returns one entry per method with an HTTP verb. It throws
     * RouterComposingException when any of the four required processors is missing from the
     * registry. The other results are passed on as looked up, so any of them may be null.
     */
    public static Map<HandlerBinder, HandlerMetadata> parse(String serviceName,
                                                            List<String> alternatePathPrefixes,
                                                            Object resource) {
        // Annotations are read from the unproxied class, because a proxy subclass would not carry
        // the resource's own method annotations.
        Class resourceClass = AopUtils.getTargetClass(resource);
        // Keyed by processor class, so if two registered processors share a class the later
        // visit's result replaces the earlier one.
        Map<Class, ProcessResult> processResultMap = new HashMap<>(ProcessorRegistry.getProcessors().size());
        ProcessorRegistry.getProcessors().forEach(processor -> {
            ProcessResult result = processor.visit(resourceClass);
            processResultMap.put(processor.getClass(), result);

        });

        // Each lookup is an unchecked cast from the raw ProcessResult, so its generic type depends
        // on which processor class produced the entry.
        ProcessResult<String[]> verbResult = processResultMap.get(VerbProcessor.class);
        ProcessResult<String[]> pathResult = processResultMap.get(PathProcessor.class);
        ProcessResult<String[]> consumesResult = processResultMap.get(ConsumesProcessor.class);
        ProcessResult<String[]> producesResult = processResultMap.get(ProducesProcessor.class);
        ProcessResult<String[]> authResult = processResultMap.get(AuthProcessor.class);
        ProcessResult<String[]> serviceTokenResult = processResultMap.get(ServiceTokenProcessor.class);
        ProcessResult<String[]> otaTokenResult = processResultMap.get(OTATokenProcessor.class);
        ProcessResult<String[]> accessControlResult = processResultMap.get(AccessControlProcessor.class);

        ProcessResult<ResiliencyMetadata> resiliencyMetadataProcessResult =
            processResultMap.get(ResiliencyProcessor.class);

        ProcessResult<String[]> traceResult =
            processResultMap.get(TraceProcessor.class);
        
        ProcessResult<Boolean> csrfProtectionDisabledResult =
                processResultMap.get(CsrfProtectionProcessor.class);
        
        ProcessResult<Boolean> tokenValidationEnabledResult =
                processResultMap.get(TokenValidationToggleProcessor.class);
        
        ProcessResult<Boolean> hostHeaderValidationDisabledResult =
                processResultMap.get(HostHeaderValidationProcessor.class);

        // Only these four are mandatory; the checks run in this order, so the first missing one
        // decides which message is thrown.
        if (verbResult == null) {
            throw new RouterComposingException("VerbProcessor should be registered in ProcessorRegistry");
        }
        if (pathResult == null) {
            throw new RouterComposingException("PathProcessor should be registered in ProcessorRegistry");
        }
        if (consumesResult == null) {
            throw new RouterComposingException("ConsumesProcessor should be registered in ProcessorRegistry");
        }
        if (producesResult == null) {
            throw new RouterComposingException("ProducesProcessor should be registered in ProcessorRegistry");
        }

        return composeHandlerInfo(serviceName, alternatePathPrefixes,
            resource, verbResult,
            pathResult, consumesResult,
            producesResult, authResult,
            otaTokenResult, serviceTokenResult,
            accessControlResult, resiliencyMetadataProcessResult, traceResult,
            csrfProtectionDisabledResult, tokenValidationEnabledResult,
            hostHeaderValidationDisabledResult);
    }

    /**
     * Builds the handler map one method at a time. The first method that breaks a path rule, or
     * does not return a CompletableFuture-compatible type, throws and discards the whole map, so a
     * single bad method fails the entire resource.
     */
    private static Map<HandlerBinder, HandlerMetadata> composeHandlerInfo(@Nonnull final String serviceName,
                                                                          @Nonnull final List<String> alternatePathPrefixes,
                                                                          @Nonnull final Object resource,
                                                                          @Nonnull final ProcessResult<String[]> verbResult,
                                                                          @Nonnull final ProcessResult<String[]> pathResult,
                                                                          @Nonnull final ProcessResult<String[]> consumesResult,
                                                                          @Nonnull final ProcessResult<String[]> producesResult,
                                                                          @Nullable final ProcessResult<String[]> authResult,
                                                                          @Nullable final ProcessResult<String[]> otaTokenResult,
                                                                          @Nullable final ProcessResult<String[]> serviceTokenResult,
                                                                          @Nullable final ProcessResult<String[]> accessControlResult,
                                                                          @Nonnull final ProcessResult<ResiliencyMetadata> resiliencyMetadataProcessResult,
                                                                          @Nullable final ProcessResult<String[]> traceResult,
                                                                          final ProcessResult<Boolean> csrfProtectionDisabledResult,
                                                                          final ProcessResult<Boolean> tokenValidationEnabledResult,
                                                                          final ProcessResult<Boolean> hostHeaderValidationDisabledResult) {

        Map<HandlerBinder, HandlerMetadata> handlerMap = new HashMap<>();

        // Only methods with an entry in the verb result get a handler; a method with a path but no
        // verb is skipped.
        verbResult.getMethodValuesMap().forEach((method, verbStrings) -> {
            // Rebuilt for each method; for service "acs" it is "/acs".
            String serviceNamePathPrefix = PATH_SEPARATOR + serviceName;

            String generatedPath = generatePath(method, pathResult);

            // Keeps the path as it is when its leading segments already are "/" plus the service
            // name or an alternate prefix, and otherwise prepends "/" plus the service name. For
            // service "acs", "/users/:id" becomes "/acs/users/:id", while "/acs/users" stays
            // unchanged.
            String path = Stream.concat(Stream.of(serviceNamePathPrefix), alternatePathPrefixes.stream())
                .anyMatch(pathPrefix -> generatedPath.equals(pathPrefix)
                    || generatedPath.startsWith(StringUtils.appendIfMissing(pathPrefix, PATH_SEPARATOR)))
                ? generatedPath : serviceNamePathPrefix + generatedPath;

            // Passes only when the declared return type is CompletableFuture or a supertype of it,
            // such as CompletionStage, Future or Object. A subclass of CompletableFuture fails
            // this check.
            if (!method.getReturnType().isAssignableFrom(CompletableFuture.class))
                throw new RuntimeException("All REST resource methods must return completable future. Returned " +
                    "completable future must either end or fail routing context. " +
                    "Non-Compliant Method: " + method);

            // The binder is the map key, so two methods whose binders are equal would keep only
            // the later metadata.
            HandlerBinder binder = new HandlerBinder(method, resource, path);

            // The verb array must hold at least one entry; the first one seeds the metadata and
            // the rest are added by the loop below.
            String verbString = verbStrings[0];

            HandlerMetadata metadata = new HandlerMetadata(method, path, HttpMethod.valueOf(verbString));

            for (int i = 1; i < verbStrings.length; i++) {
                metadata.withMethod(HttpMethod.valueOf(verbStrings[i]));
            }

            // Method-level media types replace the class defaults instead of merging with them;
            // blank entries are dropped and a null array adds nothing.
            String[] consumesArray = generateMatchingMediaTypes(method, consumesResult);
            if (consumesArray != null) {
                Arrays.stream(consumesArray)
                    .filter(mediaType -> StringUtils.isNoneBlank(mediaType))
                    .forEach(metadata::consumes);
            }

            String[] producesArray = generateMatchingMediaTypes(method, producesResult);
            if (producesArray != null) {
                Arrays.stream(producesArray)
                    .filter(mediaType -> StringUtils.isNoneBlank(mediaType))
                    .forEach(metadata::produces);
            }

            // Permissions may end up null when the method lists none but still has an entry in the
            // auth result; see generatePermissions.
            if (authResult != null) {
                metadata.withPermissions(generatePermissions(method, authResult));
            }

            if (serviceTokenResult != null) {
                setServiceToken(method, serviceTokenResult, metadata);
            }

            if (otaTokenResult != null) {
                setOTAToken(method, otaTokenResult, metadata);
            }

            if (accessControlResult != null) {
                // The entry is read as a pair: element 0 is parsed with Boolean.valueOf, so only a
                // case-insensitive "true" gives true, and element 1 is passed through. The entry
                // therefore needs at least two elements. There is no class-level fallback here.
                String[] protectedApiResult = accessControlResult.getMethodValuesMap().get(method);
                if (protectedApiResult != null)
                    metadata.setAccessControlMetadata(new AccessControlMetadata(Boolean.valueOf(protectedApiResult[0])
                        , protectedApiResult[1]));
            }

            // Unlike most other results this one is used without a null check, so the resiliency
            // processor's result has to be present.
            metadata.setResiliencyMetadata(generateResiliencyMetadata(method, resiliencyMetadataProcessResult));

            if (traceResult != null) {
                metadata.setTrace(getTrace(method, traceResult));
            }
            
            // Each of the three toggles takes the method value when one exists, and otherwise the
            // class default read lazily through orElseGet. The result can still be null when
            // neither is set.
            Boolean csrfDisabledOnMethod = csrfProtectionDisabledResult.getMethodValuesMap().get(method);
            metadata.withCsrfProtectionDisabled(Optional.ofNullable(csrfDisabledOnMethod)
                                                .orElseGet(csrfProtectionDisabledResult::getDefaultValue));
            
            Boolean tokenValidationEnabledOnMethod = tokenValidationEnabledResult.getMethodValuesMap().get(method);
            metadata.withTokenValidationEnabled(Optional.ofNullable(tokenValidationEnabledOnMethod)
                    .orElseGet(tokenValidationEnabledResult::getDefaultValue));
            
            Boolean hostHeaderValidationDisabledOnMethod = hostHeaderValidationDisabledResult.getMethodValuesMap().get(method);
            metadata.withHostHeaderValidation(Optional.ofNullable(hostHeaderValidationDisabledOnMethod)
                    .orElseGet(hostHeaderValidationDisabledResult::getDefaultValue));
            
            handlerMap.put(binder, metadata);

        });

        return handlerMap;
    }

    /**
     * Joins the single class path with the optional single method path and converts "{x}" segments
     * to ":x". Example: parent "/users" and method "/{id}" gives subPath "{id}"; the parent has no
     * trailing slash, so a separator is added, giving "/users/{id}", which becomes "/users/:id".
     */
    @Nonnull
    private static String generatePath(@Nonnull final Method method,
                                       @Nonnull final ProcessResult<String[]> pathResult) {

        // Exactly one class-level path is required; zero or null throws here and more than one
        // throws just below.
        if (pathResult.getDefaultValue() == null || pathResult.getDefaultValue().length == 0) {
            throw new RouterComposingException("A resource class should have a Path annotation");
        }

        if (pathResult.getDefaultValue().length > 1) {
            throw new RouterComposingException("PathProcessor should generate one parent path.");
        }

        String parentPath = pathResult.getDefaultValue()[0];

        String[] paths = pathResult.getMethodValuesMap().get(method);

        // With no method path the class path alone is the route, still with its template segments
        // converted.
        if (paths == null || paths.length == 0) {
            return parentPath.replaceAll(JERSEY_PATTEN, VERTX_PATTEN);
        }

        if (paths.length > 1) {
            throw new RouterComposingException("PathProcessor should only generate one parent path.");
        }

        // The blank checks apply only when the method has its own path, since the earlier return
        // skips them.
        if (StringUtils.isBlank(parentPath) || StringUtils.isBlank(paths[0])) {
            throw new RouterComposingException("Path value should not be blank");
        }

        // Only one leading slash is removed, so "/{id}" and "{id}" join the same way.
        String subPath = paths[0].trim();

        if (subPath.startsWith(PATH_SEPARATOR)) {
            subPath = subPath.substring(1);
        }

        String path;

        // A method path of "/" trims to empty and adds nothing, so "/users" with "/" stays
        // "/users". A parent ending in "/" is joined without an extra separator.
        if (parentPath.endsWith(PATH_SEPARATOR) || subPath.isEmpty()) {
            path = parentPath + subPath;
        } else {
            path = parentPath + PATH_SEPARATOR + subPath;
        }

        //convert {param} path parameters to :param
        return path.replaceAll(JERSEY_PATTEN, VERTX_PATTEN);
    }

    /**
     * Method values win only when non-empty; otherwise the class default is returned, which may
     * itself be null.
     */
    @Nullable
    private static String[] generateMatchingMediaTypes(@Nonnull final Method method,
                                                       @Nonnull final ProcessResult<String[]> result) {

        String[] mediaTypesOnMethod = result.getMethodValuesMap().get(method);
        String[] defaultMediaTypes = result.getDefaultValue();

        if (isNotEmptyArray(mediaTypesOnMethod)) {
            return mediaTypesOnMethod;
        }
        return defaultMediaTypes;
    }

    /**
     * Only ever sets the flag to TRUE and never writes false. If the method has an entry, that
     * entry alone decides: for example, class "true" with method "false" leaves the flag unset.
     * The class default is consulted only when the method has no entry.
     */
    private static void setServiceToken(Method method,
                                        ProcessResult<String[]> result,
                                        HandlerMetadata metadata) {

        String[] serviceTokenForMethod = result.getMethodValuesMap().get(method);

        if (serviceTokenForMethod != null) {
            // Compares with the exact string "true", so "TRUE" or "yes" do not enable the flag.
            if (Boolean.TRUE.toString().equals(serviceTokenForMethod[0])) {
                metadata.setServiceToken(Boolean.TRUE);
            }
        } else {
            if (result.getDefaultValue() != null) {
                if (Boolean.TRUE.toString().equals(result.getDefaultValue()[0]))
                    metadata.setServiceToken(Boolean.TRUE);
            }
        }
    }

    /**
     * Uses the method's first value as the OTA token parameter; class-level defaults are never
     * consulted here.
     */
    private static void setOTAToken(Method method,
                                    ProcessResult<String[]> result,
                                    HandlerMetadata metadata) {

        String[] otaTokenForMethod = result.getMethodValuesMap().get(method);
        if (otaTokenForMethod != null && otaTokenForMethod[0] != null) {
            metadata.setOtaTokenParam(otaTokenForMethod[0]);
        }
    }


    /**
     * A non-empty method list is returned as a set. The class default applies only when the method
     * has no entry at all. A method entry that is present but null or empty yields null without
     * falling back to the class default.
     */
    @Nullable
    private static Set<String> generatePermissions(@Nonnull final Method method,
                                                   @Nonnull final ProcessResult<String[]> result) {

        String[] permissionsForMethod = result.getMethodValuesMap().get(method);
        Set<String> permissionsString = getPermissions(permissionsForMethod);
        if (permissionsString != null) {
            return permissionsString;
        }

        if (!result.getMethodValuesMap().containsKey(method)) {
            return getPermissions(result.getDefaultValue());
        }

        return null;
    }


    /**
     * Returns the first value on the method, else the first class value, else null; any further
     * elements are ignored.
     */
    @Nullable
    private static String getTrace(Method method,
                                   ProcessResult<String[]> result) {

        String[] useCaseOnMethod = result.getMethodValuesMap().get(method);
        String[] useCaseOnClass = result.getDefaultValue();

        if (isNotEmptyArray(useCaseOnMethod)) {
            return useCaseOnMethod[0];
        } else if (isNotEmptyArray(useCaseOnClass)) {
            return useCaseOnClass[0];
        }
        return null;
    }

    /**
     * Duplicate names collapse into one set element; a null or empty array gives null rather than
     * an empty set.
     */
    @Nullable
    private static Set<String> getPermissions(String[] permissions) {
        if (isNotEmptyArray(permissions)) {
            return new HashSet<>(Arrays.asList(permissions));
        }
        return null;
    }

    private static boolean isNotEmptyArray(String[] values) {
        return values != null && values.length != 0;
    }

    /**
     * A method entry, when present, replaces the class default as a whole; fields are not merged
     * between the two.
     */
    private static ResiliencyMetadata generateResiliencyMetadata(Method method,
                                                                 ProcessResult<ResiliencyMetadata> resiliencyMetadataProcessResult) {
        ResiliencyMetadata defaultResiliencyMetadata = resiliencyMetadataProcessResult.getDefaultValue();
        return resiliencyMetadataProcessResult.getMethodValuesMap().getOrDefault(method, defaultResiliencyMetadata);
    }

}
