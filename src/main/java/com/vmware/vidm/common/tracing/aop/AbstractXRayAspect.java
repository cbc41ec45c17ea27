/*
 * Builds and fills the AWS X-Ray subsegment that subclasses open around methods or classes
 * carrying TraceSubsegment. doTrace finds the annotation, names the subsegment, asks IdmXRay to
 * begin it, then attaches metadata and annotations. These come from the join point and from
 * parameters marked XRayMetadata or XRayAnnotations. getParameterMap collects the parameter values
 * once into a map keyed by METADATA and ANNOTATIONS, which generateMetadata and
 * generateAnnotations then read. Ending the subsegment is left to the caller, which must call
 * doTrace before proceeding and end the subsegment once the call is over.
 */
package com.vmware.vidm.common.tracing.aop;

import com.amazonaws.xray.entities.Subsegment;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.tracing.IdmXRay;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * An aspect that captures an AWS XRay subsegment for each method with trace annotation.
 *
 */
public class AbstractXRayAspect {

    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractXRayAspect.class);

    /**
     * Upper bound on a generated subsegment name, enforced in buildMethodSignature.
     */
    private static final int MAX_ALLOWED_SEGMENT_NAME_SIZE = 200;

    @VisibleForTesting
    static final String CLASS_INFO = "Class";

    static final String SIGNATURE = "Signature";

    static final String TARGET_INFO = "TargetInfo";

    static final String METHOD_PARAMETERS = "MethodParams";

    static final String METADATA = "metadata";

    static final String ANNOTATIONS = "annotations";

    /**
     * Subsegment annotation name
     */
    static final String TRACED_METHOD_NAME = "TracedMethod";

    /**
     * Recorded in place of a parameter value when the argument is null or its index lies past the
     * argument array.
     */
    public static final String NULL_VALUE = "_NULL";

    /**
     * Prefixed to the name given in XRayMetadata or XRayAnnotations, so a name of user becomes the
     * key arg_user.
     */
    public static final String ARG_PREFIX = "arg_";


    /**
     * Pointcut on classes annotated by {@link TraceSubsegment}
     */
    @Pointcut("@within(com.vmware.vidm.common.tracing.aop.TraceSubsegment)")
    protected void tracedClasses() {
        // Pointcut method
    }

    /**
     * Pointcut on methods annotated with {@link TraceSubsegment}
     */
    @Pointcut("@annotation(com.vmware.vidm.common.tracing.aop.TraceSubsegment)")
    protected void tracedMethods() {
        // Pointcut method
    }

    /**
     * Opens the subsegment and decorates it; it neither runs the target method nor ends the
     * subsegment. Any Exception raised while tracing, including NoSuchMethodException from
     * getAnnotation, is logged here and not rethrown, so it does not reach the traced call.
     */
    protected void doTrace(ProceedingJoinPoint proceedingJoinPoint) {
        try {
            TraceSubsegment annotation = getAnnotation(proceedingJoinPoint);

            String subsegmentName = getSubsegmentName(proceedingJoinPoint, annotation);
            // The type string is local or remote, from TraceType.toString; an empty Optional means
            // IdmXRay started no subsegment, and nothing is attached.
            Optional<Subsegment> subsegmentOpt = IdmXRay.getInstance()
                    .beginSubsegment(subsegmentName, annotation.type().toString());

            if (subsegmentOpt.isPresent()) {
                Subsegment subsegment = subsegmentOpt.get();
                // Computed once and read by both generators below; it is an empty map when no
                // parameter carries any annotation.
                Map<String, Map<String, Object>> parameterMap = getParameterMap(proceedingJoinPoint);

                // add metadata
                Map<String, Map<String, Object>> metadataMap = generateMetadata(proceedingJoinPoint, parameterMap);
                if (!CollectionUtils.isEmpty(metadataMap)) {
                    subsegment.setMetadata(metadataMap);
                }

                // add annotation
                Map<String, Object> annotationMap = generateAnnotations(proceedingJoinPoint, parameterMap, subsegmentName);
                if (!CollectionUtils.isEmpty(annotationMap)) {
                    subsegment.setAnnotations(annotationMap);
                }

            }
        } catch (Exception e) {
            log.error("Exception while generating subsegment");
        }
    }

    /**
     * Looks first at the method the signature reports, then at the target's runtime class. Last,
     * when that method is declared on an interface, it looks at the method of the same name and
     * parameter types declared directly on the target class. getDeclaredMethod searches only that
     * class, so an inherited implementation raises NoSuchMethodException, which propagates to
     * doTrace. Returns null when none of the three places has the annotation.
     */
    private TraceSubsegment getAnnotation(ProceedingJoinPoint proceedingJoinPoint) throws NoSuchMethodException {
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Method currentMethod = signature.getMethod();
        TraceSubsegment annotation = currentMethod.getAnnotation(TraceSubsegment.class);

        if (annotation != null) {
            return annotation;
        }

        Class<?> targetClass = proceedingJoinPoint.getTarget().getClass();

        annotation = targetClass.getAnnotation(TraceSubsegment.class);

        if (annotation != null) {
            return annotation;
        }

        /*
        If the method is declared in an Interface reference type annotations for
         the method impl.
         */
        if (currentMethod.getDeclaringClass().isInterface()) {
            currentMethod = proceedingJoinPoint.getTarget().getClass()
                    .getDeclaredMethod(proceedingJoinPoint.getSignature().getName(),
                            currentMethod.getParameterTypes());
            annotation = currentMethod.getAnnotation(TraceSubsegment.class);
        }

        return annotation;
    }

    private String getSubsegmentName(ProceedingJoinPoint proceedingJoinPoint, TraceSubsegment annotation) {
        // Only REMOTE with a non-empty serviceName uses the service name; LOCAL, or REMOTE without
        // one, falls back to SimpleClassName.methodName, for example UserService.find.
        if (annotation.type().equals(TraceType.REMOTE) && StringUtils.isNotEmpty(annotation.serviceName())) {
            return annotation.serviceName();
        }

        return buildMethodSignature(proceedingJoinPoint);
    }

    private String buildMethodSignature(ProceedingJoinPoint proceedingJoinPoint) {
        String segmentName = new StringBuilder(proceedingJoinPoint.getTarget().getClass().getSimpleName())
                .append(".")
                .append(proceedingJoinPoint.getSignature().getName())
                .toString();
        // A 250-character name becomes its first 197 characters followed by three dots, exactly
        // the 200-character limit.
        if (segmentName.length() > MAX_ALLOWED_SEGMENT_NAME_SIZE){
            segmentName = segmentName.substring(0, MAX_ALLOWED_SEGMENT_NAME_SIZE - 3) + "...";
        }

        return segmentName;
    }

    /**
     * Returns a map whose single TARGET_INFO entry holds the target's fully qualified class name
     * and the long form of the signature. The METHOD_PARAMETERS entry is added only when some
     * parameter carried XRayMetadata.
     */
    protected Map<String, Map<String, Object>> generateMetadata(ProceedingJoinPoint proceedingJoinPoint,
                                                                   Map<String, Map<String, Object>> parameterMap) {
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Map<String, Map<String, Object>> metadata = new HashMap<>();

        Map<String, Object> targetInfo = new HashMap<>();
        targetInfo.put(CLASS_INFO, proceedingJoinPoint.getTarget().getClass().getName());
        targetInfo.put(SIGNATURE, signature.toLongString());

        Map<String, Object> metadataMap = parameterMap.get(METADATA);
        if (!CollectionUtils.isEmpty(metadataMap)) {
            targetInfo.put(METHOD_PARAMETERS, metadataMap);
        }

        metadata.put(TARGET_INFO, targetInfo);
        return metadata;
    }

    protected Map<String, Object> generateAnnotations(ProceedingJoinPoint proceedingJoinPoint,
                                                      Map<String, Map<String, Object>> parameterMap, String subsegmentName) {
        // Reuses, and so modifies, the ANNOTATIONS map built by getParameterMap; a fresh map is
        // needed when no parameter was annotated and the parameter map is empty.
        Map<String, Object> annotationsMap = parameterMap.get(ANNOTATIONS);
        if (annotationsMap == null) {
            annotationsMap = new HashMap<>();
        }
        // Every subsegment gets this entry, so the returned map is never empty.
        annotationsMap.put(TRACED_METHOD_NAME, subsegmentName);
        return annotationsMap;
    }

    private Map<String, Map<String, Object>> getParameterMap(ProceedingJoinPoint proceedingJoinPoint) {
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Map<String, Map<String, Object>> parameterMap = new HashMap<>();
        if (!anyXRayParamsAnnotated(signature.getMethod())) {
            return parameterMap;
        }

        // First dimension is for parameter index and the second dimension is for annotations for a specific
        // parameter in no specific order
        Annotation[][] parameterAnnotationsMatrix = signature.getMethod().getParameterAnnotations();

        Object[] parameterValues = proceedingJoinPoint.getArgs();

        int parameterIndex = 0;

        Map<String, Object> metadataMap = new HashMap<>();
        Map<String, Object> annotationMap = new HashMap<>();
        for (Annotation[] parameterAnnotations : parameterAnnotationsMatrix) {
            for (Annotation parameterAnnotation : parameterAnnotations) {

                // Computed for every annotation on the parameter, including ones of neither XRay
                // type, whose value is then ignored.
                String value = getValue(parameterValues, parameterIndex);

                if (parameterAnnotation instanceof XRayMetadata) {
                    String name = ARG_PREFIX + ((XRayMetadata) parameterAnnotation).name();
                    metadataMap.put(name, value);
                } else if (parameterAnnotation instanceof XRayAnnotations) {
                    String name = ARG_PREFIX + ((XRayAnnotations) parameterAnnotation).name();
                    annotationMap.put(name, value);
                }
            }
            // Advanced once per parameter, not per annotation, so unannotated parameters still
            // move the index forward.
            parameterIndex ++;
        }
        parameterMap.put(METADATA, metadataMap);
        parameterMap.put(ANNOTATIONS, annotationMap);
        return parameterMap;

    }

    /**
     * True when at least one parameter carries any annotation, not necessarily an XRay one; in
     * that case getParameterMap still returns METADATA and ANNOTATIONS entries, possibly empty.
     */
    private boolean anyXRayParamsAnnotated(Method method) {
        List<Annotation[]> annotationsList = Arrays.asList(method.getParameterAnnotations());
        if (annotationsList.stream().allMatch(list -> list.length == 0)) { // do we have any xray annotations?
            return false;
        }
        return true;
    }

    /**
     * The bounds check covers an argument array shorter than the parameter list; otherwise the
     * argument's toString is recorded.
     */
    private String getValue(Object[] parameterValues, int parameterIndex) {
        if (parameterValues.length > parameterIndex && parameterValues[parameterIndex] != null) {
            return parameterValues[parameterIndex].toString();
        } else {
            return NULL_VALUE;
        }
    }


}
