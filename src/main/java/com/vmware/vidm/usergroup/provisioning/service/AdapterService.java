/*
 * Compares SCIM resources and turns their differences into patch requests for a downstream target,
 * builds lookup filters, and maps publishing failures into adapter responses.
 * generateGenericPatchRequest runs ResourceDiff, then flattens add and replace operations into one
 * operation per attribute through convertFieldsToOperations, extractPatchOperationsFromAttribute
 * and buildPatchOperation. It keeps removes only where the target holds a non-empty value,
 * rebuilds filtered-path attributes as whole replaces, and then drops excluded and unknown paths.
 * getResourceAsMap reuses that pipeline against an empty resource to render one resource as flat
 * strings. Failures are cleansed and classified into a PublishingError carrying an HTTP code or a
 * localized message. The only shared state is the injected MessageSource and executor, and filter
 * building runs on that executor.
 */
package com.vmware.vidm.usergroup.provisioning.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.EnterpriseUserExtension;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.SchemaResource;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceDiff;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;
import com.vmware.vidm.usergroup.provisioning.exceptions.FailUpdateDueToExistingDeleteError;
import com.vmware.vidm.usergroup.provisioning.exceptions.Scim20MappingException;
import com.vmware.vidm.usergroup.provisioning.exceptions.ScimProvisioningException;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingError;
import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class AdapterService {

    protected static Logger log = LoggerFactory.getLogger(AdapterService.class);

    // Control presence of ValueNodes have been found missing or NUll during Patch request generation
    private static final boolean REMOVE_MISSING_ATTRIBUTES_WHILE_FORMING_PATCH = true;

    /**
     * Sub-attribute read from the first element of a multi-valued array in extractFirstAttribute,
     * e.g. the address held in the first element of emails.
     */
    private static final String VALUE_NODE_NAME = "value";
    /**
     * Passed as the starting path for top-level attributes, so buildFullPath returns the bare key
     * with no prefix.
     */
    private static final String EMPTY_PATH = null;
    /**
     * Endpoint given to every ResourceTypeDefinition built here; these definitions are used in
     * this class only for diffing and attribute lookup.
     */
    public static final String ENDPOINT_NOT_SET = "ENDPOINT_NOT_SET";
    /**
     * Paths that are never sent downstream. They are matched against colon-joined full paths while
     * flattening and against the filter-free path of each final operation. An entry that is a bare
     * extension URN drops that whole extension object, because extractPatchOperationsFromAttribute
     * checks the full path before descending into it.
     */
    private static final Set<String> EXCLUDED_PATHS_FROM_PATCH = Set.of(
        "id",
        "schemas",
        "meta",
        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:idFromBroker",
        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:idFromBroker",
        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:directoryUuid",
        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:directoryUuid",
        "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User",
        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:hasRuleSet",
        "groups",
        "urn:ietf:params:scim:schemas:extension:ws1b:services:uem:2.0:User"
    );

    /**
     * Resource id reported on a delete that succeeded because the target no longer holds the
     * resource.
     */
    private static final String NULL_RESOURCE_ID_IN_TARGET = null;

    /**
     * Locale used to resolve the message keys of formattable exceptions into the text stored in
     * audit publishing errors.
     */
    public static final Locale AUDIT_PUBLISHING_ERROR_DEFAULT_LOCALE = Locale.US;

    private final MessageSource messageSource;

    /**
     * Runs the filter building in buildResourceFilterWithFallback off the caller's thread.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public AdapterService(
        MessageSource messageSource,
        @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor
    ) {
        this.messageSource = messageSource;
        this.executor = executor;
    }

    /**
     * Builds an eq filter for each attribute whose value is non-blank, in list order, and joins
     * them with and. Blank attributes are skipped. Example: matchOn [userName, externalId] with
     * only userName set gives a single eq filter on userName. With both set, the result is and(eq
     * userName, eq externalId).
     */
    private String buildResourceFilter(List<String> matchOnAttributes,
                                        UnaryOperator<String> getAttributeValueFunction) throws Scim20MappingException {

        Filter result = null;

        for (String attributeName : matchOnAttributes) {
            String fieldValue = getAttributeValueFunction.apply(attributeName);
            if (StringUtils.isBlank(fieldValue)) {
                continue;
            }

            try {

                // The first non-blank attribute starts the filter, and each later one wraps the
                // existing filter in a new and, so the tree nests to the left.
                if (result == null) {
                    result = Filter.eq(attributeName, fieldValue);
                } else {
                    result = Filter.and(
                            result,
                            Filter.eq(attributeName, getAttributeValueFunction.apply(attributeName))
                    );
                }

            } catch (BadRequestException e) {
                log.error("Bad request forming scim filter with attribute name {}", attributeName);
                throw Scim20MappingException.failedFilterQueryMapping();
            }
        }

        // An empty string, rather than null, is the signal that no attribute had a value;
        // buildResourceFilterWithFallback tests it with isEmpty to decide on the fallback.
        if (result == null) {
            log.debug("Empty filter built using attributes {} ", matchOnAttributes);
            return "";
        }

        return result.toString();
    }

    /**
     * Tries the primary match attributes first. If none has a value, it builds the filter from
     * fallbackAttribute alone. If that value is blank too, the returned future fails with
     * Scim20MappingException instead of yielding an empty filter. genericScimResource is used only
     * to log the entity id. Example: matchAttributes [externalId] blank and fallback userName set
     * gives a filter on userName only.
     */
    public CompletableFuture<String> buildResourceFilterWithFallback(final List<String> matchAttributes,
                                                                     final GenericScimResource genericScimResource,
                                                                     final String fallbackAttribute,
                                                                     final UnaryOperator<String> getAttributeValueFunction) {
        return CompletableFutures.supplyAsync(() -> buildResourceFilter(matchAttributes, getAttributeValueFunction), executor)
                .thenApply(lookupFilter -> lookupFilter.isEmpty() ?
                        buildResourceFilter(List.of(fallbackAttribute), attributeName -> getAttributeValueFunction.apply(fallbackAttribute))
                        :
                        lookupFilter
                ).thenApply(lookupFilter -> {
                    if (lookupFilter.isEmpty()) { //means that fallback attribute is also empty
                        log.error("Could not generate filter to lookup entity in downstream even after using fallback" +
                                        " attribute : {} for entity with id {}", fallbackAttribute,
                                genericScimResource.getId());
                        throw Scim20MappingException.failedFilterQueryMapping();
                    }
                    return lookupFilter;
                });
    }

    /**
     * Returns a failed future rather than throwing, so the rejection flows through the caller's
     * future chain like any other async failure.
     */
    public CompletableFuture<Void> ensureInternalConfig(ProvisioningConfig provisioningConfig) {
        if (!provisioningConfig.isInternal()) {
            log.error("Provisioning config is invalid. Id: {}, Internal: {}", provisioningConfig.getId(),
                    provisioningConfig.isInternal());
            return CompletableFutures.failed(ProvisioningConfigInvalidException.internalConfigRequired());
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    //Generate difference (ignoring null and missing differences) as json patch for generic scim resources
    public Optional<PatchRequest> generateGenericPatchRequest(ResourceTypeDefinition resourceTypeDefinition,
                                             GenericScimResource targetResource,
                                                              GenericScimResource ugsResource) {
        // targetResource is the current downstream state and ugsResource the desired one. Passing
        // the flag as true lets attributes present in the target but absent from ugsResource
        // produce remove operations. The raw diff is then flattened, filtered-path attributes are
        // replaced whole, and excluded paths and removes of attributes outside the schema are
        // dropped.
        ResourceDiff resourceDiff = new ResourceDiff(resourceTypeDefinition);
        List<PatchOperation> patchOps = resourceDiff
                .diff((ObjectNode)JsonUtils.valueToNode(targetResource),
                      (ObjectNode)JsonUtils.valueToNode(ugsResource),
                        REMOVE_MISSING_ATTRIBUTES_WHILE_FORMING_PATCH);

        // No difference at all means no request; callers receive an empty Optional and skip the
        // update.
        if (patchOps.isEmpty()) { //return empty patch request if no diff
            return Optional.empty();
        }

        // URNs of the extension schemas registered in createResourceTypeDefinition. A top-level
        // diff key equal to one of these is descended into, so each extension attribute gets its
        // own operation.
        Set<String> supportedSchemaUrns = resourceTypeDefinition.getSchemaExtensions().keySet()
                .stream().map(BaseScimResource::getId).collect(Collectors.toSet());

        // Operations whose path carries a value filter are skipped here; the following steps
        // collect their top-level attribute names, drop every flattened operation on those
        // attributes, and append one whole-attribute replace per name built from ugsResource.
        List<PatchOperation> convertedOperations = flattenAndFilterEmptyPatchOperations(targetResource, patchOps,
                supportedSchemaUrns);

        // get all the paths from the original diff operations which have a filter in the path attribute
        Set<String> filterOperations = patchOps.stream().filter(patchOperation ->
                isPathContainsFilter(patchOperation.getPath())
        ).map(this::getPathAttributeFromOperation).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());


        //remove the attributes which contain the filter from the converted operations since generating the patch op
        //may not capture the full state of the sub attributes under the path
        convertedOperations.removeIf(patchOp -> getPathAttributeFromOperation(patchOp).map(filterOperations::contains)
                .orElse(false));

        //add them back as replace operations
        convertedOperations.addAll(
                filterOperations.stream().map(attribute -> buildReplaceOperation(attribute, ugsResource)).collect(Collectors.toList())
        );

        // cleanup per downstream excluded attributes from patch - ID, schemas, groups, etc
        convertedOperations.removeIf(patchOp-> EXCLUDED_PATHS_FROM_PATCH.contains(patchOp.getPath().withoutFilters().toString()));
        // cleanup remove operations for attributes unknown to the schema (custom attributes are kept)
        convertedOperations.removeIf(patchOp -> patchOp.getOpType() == PatchOpType.REMOVE && !isKnownSchemaAttribute(resourceTypeDefinition, patchOp.getPath().withoutFilters().toString()));

        // log trace level information regarding changes
        traceLogChanges(resourceTypeDefinition, ugsResource, targetResource, convertedOperations);

        // The exclusion steps can remove every operation, e.g. a diff that touched only meta or
        // id, so emptiness is checked again instead of returning a request with no operations.
        return convertedOperations.isEmpty() ? Optional.empty() : Optional.of(new PatchRequest(convertedOperations));
    }

    /**
     * Returns a new list. Add and replace operations whose value node is null contribute nothing,
     * and removes survive only when the target currently holds a non-empty value at that path.
     */
    private List<PatchOperation> flattenAndFilterEmptyPatchOperations(GenericScimResource targetResource,
                                                                      List<PatchOperation> patchOps,
                                                                      Set<String> supportedSchemaUrns) {

        //Flatten add/replace operations into per-attribute operations and drop remove operations
        // whose current value is empty
        List<PatchOperation> convertedOperations = new ArrayList<>();
        for (PatchOperation patchOp : patchOps) {
            //if path contains a valuefilter like: +'urn:ietf:params:scim:schemas:core:2.0:User:emails[type eq "work" and primary eq true].value'+
            // do not add them for flattening; they are added back as replace operations
            if(isPathContainsFilter(patchOp.getPath())){
                // Filtered paths are rebuilt by the caller as whole-attribute replaces, so
                // flattening them here would only produce operations that get removed again.
                continue;
            }

            // The operation's own path is not carried over: each field of its value node becomes a
            // separate operation whose path starts at the resource root. A value node that is not
            // an object has no fields and yields no operations.
            if (patchOp.getOpType() != PatchOpType.REMOVE){
                if (patchOp.getJsonNode() != null) {
                    convertedOperations.addAll(convertFieldsToOperations(supportedSchemaUrns, patchOp.getOpType(),
                            patchOp.getJsonNode(), EMPTY_PATH));
                }
            } else if (patchOp.getOpType() == PatchOpType.REMOVE) { //catch remove operations
                // A remove of a value the target already lacks or holds empty would be a no-op
                // downstream, so it is left out.
                if (isNonEmptyPatchRequest(targetResource, patchOp)) { //include this remove operation
                    convertedOperations.add(patchOp);
                }
                // else filter this operation out
            } else {
                convertedOperations.add(patchOp);
            }
        }
        return convertedOperations;
    }

    /**
     * Reads the target's current value at the remove path and applies isNonEmptyNode to it; a path
     * the resource cannot resolve aborts the whole patch build with a provisioning exception.
     */
    private boolean isNonEmptyPatchRequest(GenericScimResource targetResource, PatchOperation patchOp) {
        try {
            JsonNode jsonValue = targetResource.getValue(patchOp.getPath());
            //Only keep removes for non-empty values; skip null nodes, empty strings and empty objects
            return isNonEmptyNode(jsonValue);
        } catch (ScimException e) {
            log.error("Failed when checking if remove patch op is empty: {} for UGS resource: {}", patchOp.getPath(),
                    targetResource.getId(), e);
            throw ScimProvisioningException.failedToFormPatchRequest();
        }
    }

    /**
     * Returns the first path element's attribute with filters stripped, e.g. emails[type eq
     * "work"].value gives emails. A null or empty path gives an empty Optional, which the caller
     * filters out.
     */
    private Optional<String> getPathAttributeFromOperation(PatchOperation patchOperation) {
        //dont get the sub attributes from the operation. build a replace op for all the paths with the whole
        // attribute data again
        if (patchOperation.getPath() != null && patchOperation.getPath().size() > 0) {
            return Optional.of(patchOperation.getPath().withoutFilters().getElement(0).getAttribute());
        }

        return Optional.empty();
    }

    /**
     * Replaces the whole attribute with ugsResource's value after null sub-nodes are removed. Any
     * exception while reading or building becomes failedFilterParsingSubAttributes, which aborts
     * the patch build.
     */
    PatchOperation buildReplaceOperation(String path, GenericScimResource updatedResource) {
        try {
            // remove sub nodes which contain a null value
            stripNulls(updatedResource.getValue(path));
            return PatchOperation.replace(path, updatedResource.getValue(path));
        } catch (Exception e) {
            log.error("Failed when converting delete to patch for operation: {} for UGS resource: {}", path, updatedResource.getId(), e);
            throw Scim20MappingException.failedFilterParsingSubAttributes();
        }

    }

    //Recursive method that iterates over each subattribute of the operation to filter out attributes
    //which contains a null value in sub attributes
    private void stripNulls(JsonNode node) {
        // Removal goes through the iterator so the container is changed while it is walked.
        // Example: {"type":"work","display":null} becomes {"type":"work"}, and a null element
        // inside an array is removed as well. Value nodes have no children, which ends the
        // recursion.
        Iterator<JsonNode> it = node.iterator();
        while (it.hasNext()) {
            JsonNode child = it.next();
            if (child.isNull())
                it.remove();
            else
                stripNulls(child);
        }
    }

    @VisibleForTesting
    boolean isNonEmptyNode(JsonNode jsonNode) {
        if (jsonNode.isValueNode()) {
            return !(jsonNode.isNull() || jsonNode.isMissingNode() || jsonNode.asText().isEmpty());
        } else if (jsonNode.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> next = it.next();
                if (isNonEmptyNode(next.getValue())) {
                    return true;
                }
            }
            return false;
        } else if (jsonNode.isArray()) {
            for (JsonNode element : jsonNode) {
                if (isNonEmptyNode(element)) {
                    return true;
                }
            }
            return false;
        } else {
            // Any node that is neither a value, object nor array is treated as non-empty, so its
            // remove is kept.
            return true;
        }
    }

    /**
     * A null path has no filter. Otherwise every element is checked, so a filter on any segment,
     * not only the first, counts.
     */
    boolean isPathContainsFilter(Path path) {
        if (path != null) {
            // path is not null check all the elements for valueFilters
            for (Path.Element element : path) {
                if (element.getValueFilter() != null)
                    return true;
            }
        }
        return false;
    }

    private void traceLogChanges(ResourceTypeDefinition resourceTypeDefinition, GenericScimResource ugsResource, GenericScimResource targetResource, List<PatchOperation> convertedOperations) {
        // The list of operation type and path pairs is built only when trace logging is on, so the
        // mapping costs nothing otherwise.
        if (log.isTraceEnabled()) {
            List<Pair<String, String>> changedOperations = convertedOperations.stream().map(op -> Pair.of(op.getOpType().toString(), op.getPath().toString()))
                    .collect(Collectors.toList());

            log.trace("Changes made for UGS id: [{}], target ID: [{}], resource:[{}] : [{}]", ugsResource.getId(),
                    targetResource.getId(),
                    resourceTypeDefinition.getName(), changedOperations);
        }
    }

    /**
     * Iterates the fields of valuesNode and collects the operations produced for each one;
     * currentSchemaPath is null at the top level and an extension URN one level down.
     */
    private List<PatchOperation> convertFieldsToOperations(Set<String> supportedSchemaExtensions,
                                                           PatchOpType opType, JsonNode valuesNode,
                                                           @Nullable String currentSchemaPath) {
        Iterator<Map.Entry<String, JsonNode>> attributes = valuesNode.fields();
        List<PatchOperation> operations = new ArrayList<>();

        while (attributes.hasNext()) {
            Map.Entry<String, JsonNode> attributeEntry = attributes.next();
            operations.addAll(extractPatchOperationsFromAttribute(supportedSchemaExtensions, opType, attributeEntry, currentSchemaPath));
        }

        return operations;
    }

    private List<PatchOperation> extractPatchOperationsFromAttribute(Set<String> supportedSchemaExtensions,
                                                                     PatchOpType opType, Map.Entry<String, JsonNode> entry,
                                                                     String currentPath) {
        // Example: key title under the URN of the enterprise user extension gives a full path of
        // that URN, a colon, and title.
        String fullPath = buildFullPath(currentPath, entry.getKey());

        // Checked before descending, so an excluded extension URN drops all of its sub-attributes
        // at once.
        if (EXCLUDED_PATHS_FROM_PATCH.contains(fullPath)) { // exclude attributes that we know not to include
            return Collections.emptyList();
        }

        // for supported extensions transform each full extension
        if (supportedSchemaExtensions.contains(entry.getKey()) && StringUtils.isBlank(currentPath)) {
            return convertFieldsToOperations(supportedSchemaExtensions, opType, entry.getValue(), entry.getKey());
        }

        return Collections.singletonList(buildPatchOperation(opType, entry.getKey(), entry.getValue(), currentPath));
    }

    /**
     * An attribute counts as known if the definition resolves its path or it falls under the
     * customAttribute prefix. A path that cannot be parsed counts as unknown, so a remove on it is
     * dropped.
     */
    private boolean isKnownSchemaAttribute(ResourceTypeDefinition resourceTypeDefinition, String path) {
        try {
            return resourceTypeDefinition.getAttributeDefinition(Path.fromString(path)) != null ||
                    path.startsWith("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:customAttribute");
        } catch (BadRequestException e) {
            return false;
        }
    }

    private String buildFullPath(String currentPath, String currentKey) {
        // Example: a top-level key name stays name, while key title under an extension URN becomes
        // the URN, a colon, and title.
        return StringUtils.isBlank(currentPath) ? currentKey : currentPath + ":" + currentKey;
    }

    /**
     * ADD becomes an add; every other type becomes a replace. Removes never reach this method,
     * because flattening only passes non-remove operations into convertFieldsToOperations.
     */
    private PatchOperation buildPatchOperation(PatchOpType opType, String currentKey, JsonNode node, String currentPath) {
        String fullPath = buildFullPath(currentPath, currentKey);

        try {
            if (PatchOpType.ADD == opType) {
                return PatchOperation.add(fullPath, node);
            }

            return PatchOperation.replace(fullPath, node);
        } catch (ScimException e) { //only an invalid fullPath can cause this
            log.warn("Could not build scim operation with path: {}", fullPath, e);
            throw Scim20MappingException.failedAttributeMapping();
        }
    }

    /**
     * Handling for delete/deactivate related exceptions
     * Marks the provisioningState as Success if notFound error occurs while deleting/deactivating
     *
     * @param resourceIdInTarget               - resource id in target
     */
       public AdapterResponse handleDeletePublishingException(Throwable thrownException,
                                                              ProvisioningState provisioningState,
                                                              final String resourceIdInTarget,
                                                               OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData
                                                              ) {
        // A not-found response on delete means the target no longer has the resource, so it is
        // reported as DELETED with a null target id. Every other failure takes the general path.
        Throwable e = ExceptionUtils.cleanse(thrownException);

        if (e instanceof ScNotFoundException) {
            log.info("Resource {} with Id in target:{} not found for prov stateId: {} , delete is marked as Success",
                provisioningState.getResourceType(), resourceIdInTarget, provisioningState.getInternalId());
            return AdapterResponse.successResponse(provisioningState, AdapterStatus.DELETED, NULL_RESOURCE_ID_IN_TARGET,
                outboundProvisioningAdapterAuditData);
        }
        // The original exception is passed on, not the cleansed one; handlePublishingException
        // cleanses it again itself.
        return handlePublishingException(thrownException, provisioningState, Optional.ofNullable(resourceIdInTarget), outboundProvisioningAdapterAuditData);
    }

    public AdapterResponse handlePublishingException(Throwable thrownException, ProvisioningState provisioningState,
                                                     Optional<String> resourceIdInTarget,
                                                     OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData ) {
        // Classification order matters: an HTTP exception, or one as the direct cause, wins over
        // the formattable types. A FormattableRuntimeException uses its own key. A
        // MultiFormattableRuntimeException uses its first formattable. Anything else is treated as
        // unexpected.
        Throwable e = ExceptionUtils.cleanse(thrownException);

        PublishingError publishingError = null;
        if (e instanceof HttpServerException) {
            publishingError = getHttpPublishingError((HttpServerException) e);
        } else if (e.getCause() instanceof HttpServerException) {
            publishingError = getHttpPublishingError((HttpServerException) e.getCause());
        } else if (e instanceof FormattableRuntimeException) {
            FormattableRuntimeException fre = (FormattableRuntimeException) e;
            // Parameters are passed in the iteration order of the exception's parameter map. If
            // the key cannot be resolved, the exception's own message is used.
            String message = getLocalizedMessage(fre.getKey(), fre.getParameters().values().toArray(), e.getMessage(),
                    AUDIT_PUBLISHING_ERROR_DEFAULT_LOCALE);
            publishingError = new PublishingError().withErrorMessage(message);
        } else if (e instanceof MultiFormattableRuntimeException) {
            MultiFormattableRuntimeException mfre = (MultiFormattableRuntimeException) e;
            List<Formattable> formattableList = mfre.getFormattables();

            String message = e.getMessage();

            // With no formattables, the exception message is used unchanged.
            if (!formattableList.isEmpty()) {
                // Use the first formattable for the message
                Formattable fre = formattableList.get(0);
                message = getLocalizedMessage(fre.getKey(), fre.getParameters().values().toArray(), e.getMessage(),
                        AUDIT_PUBLISHING_ERROR_DEFAULT_LOCALE);
            }

            publishingError = new PublishingError().withErrorMessage(message);
        }

        // A null error means none of the known types matched. It is logged at error level with the
        // stack trace and recorded as the exception's toString, while known failures are logged
        // only as warnings.
        if (publishingError == null) {
            log.error("Unexpected exception during publish for provStateId: {}, resourceType: {}",
                    provisioningState.getInternalId(), provisioningState.getResourceType(), e);
            publishingError = new PublishingError().withErrorMessage(e.toString());
        } else {
            log.warn("Failed to publish for provStateId: {}, resourceType: {}, status: {}, details: {}",
                    provisioningState.getInternalId(), provisioningState.getResourceType(),
                    publishingError.getHttpErrorCode(), publishingError.getErrorMessage());
        }

        // The target id, when known, is carried into the error response alongside the audit data.
        return AdapterResponse.errorResponse(provisioningState, publishingError, resourceIdInTarget,
                outboundProvisioningAdapterAuditData);
    }

    private PublishingError getHttpPublishingError(HttpServerException e) {
        // With a response, the body read as a String is the message. If the body is null, the
        // cause's toString is used instead, or an empty string when there is no cause, and the
        // HTTP status is recorded. Without a response, only the exception text is recorded, with
        // no HTTP code.
        Response httpResponse = e.getResponse();

        PublishingError result;
        if (httpResponse != null) {
            String errorMessage = Optional.ofNullable(httpResponse.deserialize(String.class))
                    .orElseGet(() -> Optional.ofNullable(e.getCause())
                            .map(Throwable::toString)
                            .orElse(""));

            log.debug("response returned from downstream: [{}]", errorMessage);

            result = new PublishingError()
                    .withHttpErrorCode(httpResponse.getStatus())
                    .withErrorMessage(errorMessage);
        } else {
            String exceptionToString = e.toString();
            log.warn("Publishing failure with no error response {}", exceptionToString);

            result = new PublishingError()
                    .withErrorMessage(exceptionToString);
        }
        return result;
    }

    /**
     * Group core schema plus the workspace group extension; an IntrospectionException while
     * generating either schema becomes invalidSchema for the group resource.
     */
    public ResourceTypeDefinition buildGroupResourceTypeDefinition() {
        try {
            return createResourceTypeDefinition(
                "Workspace Group Resource",
                SchemaUtils.getSchema(GroupResource.class),
                Collections.singletonList(SchemaUtils.getSchema(WorkspaceGroupSchemaExtension.class))
            );
        } catch (IntrospectionException e) {
            log.error("Failed to generate resource definition for group", e);
            throw Scim20MappingException.invalidSchema("Workspace Group Resource");
        }
    }

    /**
     * User core schema plus the workspace user extension and the enterprise user extension. Both
     * URNs then become supportedSchemaUrns when diffing users.
     */
    public ResourceTypeDefinition buildUserResourceTypeDefinition() {
        try {
            ResourceTypeDefinition resourceDefinition = createResourceTypeDefinition(
                    "Workspace User Resource",
                    SchemaUtils.getSchema(UserResource.class),
                    Arrays.asList(SchemaUtils.getSchema(WorkspaceUserSchemaExtension.class),
                            SchemaUtils.getSchema(EnterpriseUserExtension.class))
            );
            return resourceDefinition;
        } catch (IntrospectionException e) {
            log.error("Failed to generate resource definition for user.", e);
            throw Scim20MappingException.invalidSchema("Workspace User Resource");
        }
    }

    /**
     * Extensions are registered as optional. Their schema ids are the URNs
     * generateGenericPatchRequest reads back through getSchemaExtensions to decide which top-level
     * keys to flatten.
     */
    public ResourceTypeDefinition createResourceTypeDefinition(String resourceName, SchemaResource coreSchema,
                                                          List<SchemaResource> extensionSchemas) {
        ResourceTypeDefinition.Builder builder =
                new ResourceTypeDefinition.Builder(
                        resourceName,
                        ENDPOINT_NOT_SET
                );

        builder.setCoreSchema(coreSchema);
        for (SchemaResource extensionSchema : extensionSchemas) {
            builder.addOptionalSchemaExtension(extensionSchema);
        }

        return builder.build();
    }

    public void ensureNoFailedDeletionForSameResource(boolean isUpdate, Set<String> failedDeletesByResourceIdInTarget,
                                                      Optional<String> resourceIdInTargetOpt, ProvisioningState provisioningState) {
        // Only applies when isUpdate is false and the target id is present and listed in the
        // failed-deletes set. An empty id or an update call passes without a check.
        if (!isUpdate && resourceIdInTargetOpt.filter(failedDeletesByResourceIdInTarget::contains).isPresent()) {
            String resourceIdInTarget = resourceIdInTargetOpt.orElse("-");
            log.warn("Trying to delete a {} who previously failed to delete. {} Current prov state id: {}",
                provisioningState.getResourceType(),
                resourceIdInTarget, provisioningState.getInternalId());

            throw FailUpdateDueToExistingDeleteError.forEntity(resourceIdInTarget);
        }
    }

    /**
     * Keys each operation by the attribute of its first path element. ADD records only the new
     * value, REMOVE only the old value read from oldResource, and REPLACE both. A later operation
     * on the same key overwrites an earlier one, and operations with no path are skipped.
     */
    public Map<DiffMapKey, Map<String, String>> getResourceDiffAsMap(GenericScimResource oldResource, PatchRequest patchRequest) {

        Map<String, String> oldValues = new HashMap<>();
        Map<String, String> values = new HashMap<>();
        List<PatchOperation> patchOperations = patchRequest.getOperations();

        for (PatchOperation patchOperation : patchOperations) {
            PatchOpType patchOpType = patchOperation.getOpType();

            Path path = patchOperation.getPath();

            String key = null;
            if (path != null && path.size() != 0) {
                key = path.getElement(0).getAttribute();
            }

            if (key == null) {
                continue;
            }

            try {
                switch (patchOpType) {
                    case ADD:
                        values.put(key, convertJsonNodeToString(patchOperation.getJsonNode()));
                        break;
                    case REMOVE:
                        // The old value comes from oldResource at the operation's full path, so
                        // oldResource must be the resource the patch was computed against.
                        oldValues.put(key, convertJsonNodeToString(oldResource.getValue(path)));
                        break;

                    case REPLACE:
                        values.put(key, convertJsonNodeToString(patchOperation.getJsonNode()));
                        oldValues.put(key, convertJsonNodeToString(oldResource.getValue(path)));
                        break;

                }

            } catch (ScimException scimException) {
                log.error("SCIM Exception while generating diff map: Path - {}, Key - {}", path, key, scimException);
            }
        }

        // Both keys are always present, even when their maps are empty.
        Map<DiffMapKey, Map<String, String>> returnMap = new EnumMap<>(DiffMapKey.class);
        returnMap.put(DiffMapKey.NEW_VALUES, values);
        returnMap.put(DiffMapKey.OLD_VALUES, oldValues);
        return returnMap;
    }

    public Map<String, String> getResourceAsMap(ResourceTypeDefinition resourceTypeDefinition, GenericScimResource resource) {

        try {
            // Diffing an empty resource against the given one turns every attribute into an add or
            // replace, so the same exclusion and filter rules decide which attributes appear. No
            // removes arise, because the empty side has nothing to remove.
            Optional<PatchRequest> patchRequest = generateGenericPatchRequest(resourceTypeDefinition, new GenericScimResource(), resource);

            if (patchRequest.isEmpty()) {
                return new HashMap<>();
            }

            Map<DiffMapKey, Map<String, String>> map = getResourceDiffAsMap(resource, patchRequest.get());
            return map.getOrDefault(DiffMapKey.NEW_VALUES, new HashMap<>());
        } catch (Exception e) {
            log.error("Exception while converting a resource into a map", e);
            return new HashMap<>();
        }
    }

    public String extractAttributeValue(@Nonnull final GenericScimResource genericScimResource,
                                                final @Nonnull String attribute) throws ScimException {
        // For an array, the first element's value sub-attribute is returned, e.g. emails
        // [{"value":"a@x"},{"value":"b@x"}] gives a@x. For a scalar, its text is returned, and the
        // empty string is used for a null node.
        JsonNode valueNode = genericScimResource.getValue(attribute);
        if (valueNode.isArray()) {
            log.trace("Extracting first attribute for {}", attribute);
            return extractFirstAttribute(valueNode);
        } else {
            return valueNode.asText("");
        }
    }

    private String extractFirstAttribute(final JsonNode valueNode) {
        // An empty array, or a first element without value, gives the empty string. A non-text
        // value makes textValue return null.
        boolean firstValueAvailableInArrayNode = !valueNode.isEmpty() && valueNode.get(0).get(VALUE_NODE_NAME) != null;
        return firstValueAvailableInArrayNode ? valueNode.get(0).get(VALUE_NODE_NAME).textValue() : "";
    }

    private String convertJsonNodeToString(JsonNode nodeValue) {

        // Both a Java null and a JSON null or missing node map to null, so they are stored as null
        // map values rather than as the text null.
        if (nodeValue == null) {
            return null;
        }

        JsonNodeType nodeType = nodeValue.getNodeType();

        if (nodeType.equals(JsonNodeType.NULL) || nodeType.equals(JsonNodeType.MISSING)) {
            return null;
        }

        // Strings are stored unquoted, e.g. jdoe. Other nodes are stored as JSON text, e.g. true
        // or {"givenName":"J"}.
        return nodeType == JsonNodeType.STRING ? nodeValue.asText() : nodeValue.toString();
    }

    /**
     * Resolves the key through the MessageSource with defaultMessage as its fallback; any
     * exception during resolution is logged, and defaultMessage is returned instead.
     */
    private String getLocalizedMessage(String key, Object[] parameters, String defaultMessage, Locale locale) {
        try {
            return messageSource.getMessage(key, parameters, defaultMessage, locale);
        } catch (Exception e) {
            log.error("Exception while converting key : {} and default message : {} with locale : {}", key,
                    defaultMessage, locale, e);
        }

        return defaultMessage;
    }
}
