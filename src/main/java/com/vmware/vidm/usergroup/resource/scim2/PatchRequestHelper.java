package com.vmware.vidm.usergroup.resource.scim2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterType;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.InstantMessagingAddress;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.common.vertx.binders.ObjectMapperJdk8Configurer;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.usergroup.model.exceptions.group.InvalidPatchRequestException;
import com.vmware.vidm.usergroup.resource.scim2.validator.ScimPathValidator;
import com.vmware.vidm.usergroup.scim2.schema.ScimCoreSchema;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.IteratorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
@TraceSubsegment
public class PatchRequestHelper {
    private static final Logger log = LoggerFactory.getLogger(PatchRequestHelper.class);
    /**
     * Case-insensitive matching lets clients send "Operations" or "operations" and "Remove" or
     * "remove" and still bind.
     */
    private static final ObjectMapper caseInsensitiveObjectMapper =
            new ObjectMapper()
                    .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                    .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES);

    static {
        // This object is built only for its effect on caseInsensitiveObjectMapper and is then
        // dropped.
        new ObjectMapperJdk8Configurer(caseInsensitiveObjectMapper);
    }

    private PatchRequestHelper() { }

    /**
     * Parses into the mutable PatchOps, checks and rewrites each operation, then parses again as
     * PatchRequest. JSON, SCIM and format errors become 400. Path validator exceptions are not
     * caught here.
     */
    public static PatchRequest decode(ScimPathValidator scimPathValidator, String requestPayload)
            throws WebApplicationException, InvalidPathOrFilterException {
        try {
            PatchOps request = caseInsensitiveObjectMapper.readValue(requestPayload, PatchOps.class);
            // readValue returns null when the payload is the JSON literal null.
            if (request == null) {
                throw InvalidPatchRequestException.invalidFormat();
            }

            List<PatchOps.PatchOp> operations = request.getOperations();
            if (operations == null) {
                throw InvalidPatchRequestException.invalidFormat();
            }

            boolean requestModified = false;

            for (PatchOps.PatchOp op : operations) {
                if (op.getOp() == null) {
                    throw InvalidPatchRequestException.missingOperation();
                }

                // A remove may omit value and an add may omit path, but at least one of the two
                // must be present.
                if (op.getPath() == null && op.getValue() == null) {
                    throw InvalidPatchRequestException.missingPathAndValue();
                }

                scimPathValidator.validatePath(op.getPath());

                // decodePatchOp is placed before || so it runs for every operation even after an
                // earlier one set the flag.
                requestModified = decodePatchOp(op) || requestModified;
            }

            // This runs after the per-op rewrites. A members replace with [] has already become a
            // remove with a null value, so it is left as a remove-all and not expanded.
            requestModified = fixRequestToRemoveMembersWithIdInValueInsteadOfPath(request)
                    || requestModified;

            // An unchanged request is parsed from the original payload. Only a rewritten request
            // is serialized again.
            return caseInsensitiveObjectMapper.readValue(
                    requestModified ? caseInsensitiveObjectMapper.writeValueAsString(
                            request) : requestPayload,
                    PatchRequest.class);
        } catch (JsonProcessingException | BadRequestException | InvalidPatchRequestException e) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST, e);
        }
    }

    /**
     * The rewrites run in this order, so an add on a filtered path with an empty array value first
     * becomes a replace and then a remove.
     */
    private static Boolean decodePatchOp(PatchOps.PatchOp op) throws BadRequestException {
        boolean opModified = false;
        // An add on a filtered path, e.g. emails[type eq "work"].value, is applied as a replace of
        // the matched values.
        if (op.getOp().equalsIgnoreCase(PatchOpType.ADD.getStringValue())
                && op.getPath() != null
                && op.getPath().getElement(0).getValueFilter() != null) {
            op.setOp(PatchOpType.REPLACE.getStringValue());
            opModified = true;
            log.debug("Replacing add with replace operation on patch request operation: {}",
                    op.getPath());
        }

        // A "replace" with an empty array (as opposed to `null') is treated as a request
        // to clear the field.
        if (op.getOp().equalsIgnoreCase(PatchOpType.REPLACE.getStringValue())
                && op.getPath() != null && op.getValue() instanceof ArrayList
                && ((ArrayList) op.getValue()).isEmpty()) {
            // transform such an operation to a REMOVE without a value
            opModified = true;
            log.debug("Transforming replace operation with empty array to remove operation");
            op.setOp(PatchOpType.REMOVE.getStringValue());
            op.setValue(null);
        }

        // Only string values are normalized. An object value set on the manager keeps its original
        // path.
        if (op.getPath() != null && op.getValue() != null
                && String.class.isAssignableFrom(op.getValue().getClass())) {
            // E.g. value "abc" at the enterprise manager path becomes value "abc" at
            // manager.value.
            if (ScimCoreSchema.isUserEnterpriseManager(op.getPath().toString())) {
                // Normalize a string value set on the enterprise manager to its "value" sub-attribute
                op.setPath(Path.fromString(
                        "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value"));
                opModified = true;
            }
        }

        return opModified;
    }

    // Azure AD / Entra ID order to remove group members from a group sends the id of a member as the
    // value of patch operation with the {@code remove} operation where the path is the group
    // membership ({@code members}) as opposed to the preferred (and documented in the RFC) way
    // where the id is the value of the group attribute on the patch operation, e.g
    // Entra ID way to remove members:
    // {
    //  "schemas": [ "urn:ietf:params:scim:api:messages:2.0:PatchOp" ],
    //  "Operations": [
    //    {"op":"Remove","path":"members","value":[
    //       {"value":"78224fef-790a-490c-a6f4-82258f578462"},
    //       {"value":"027d0d4f-c7d9-4bda-8cf9-9cb7cb8dc704"}
    //    ]}
    //  ]
    // }
    // The group member removal order that is alligned with the RFC:
    // {
    //  "schemas": [ "urn:ietf:params:scim:api:messages:2.0:PatchOp" ],
    //  "Operations": [
    //    {"op":"Remove","path":"members[value eq
    // \"78224fef-790a-490c-a6f4-82258f578462\"]"}, {"op":"Remove","path":"members[value eq
    // \"027d0d4f-c7d9-4bda-8cf9-9cb7cb8dc704\"]"}
    //  ]
    // }
    private static boolean fixRequestToRemoveMembersWithIdInValueInsteadOfPath(PatchOps request) {
        // Each value object becomes its own remove with a filtered path, placed where the original
        // operation was. All other operations keep their order.
        boolean wasRequestModified = false;

        List<PatchOps.PatchOp> normalizedOperations = new ArrayList<>();
        for (PatchOps.PatchOp op : request.getOperations()) {
            if (isOpGroupMembershipRemovalWithValuePresent(op)) {
                wasRequestModified = true;

                List<String> membersToRemove =
                        extractMembersToRemoveFromAadStyleMembershipRemoveOperation(op);

                // An empty value list produces no operations, so the original operation is dropped
                // completely.
                for (String memberToRemove : membersToRemove) {
                    PatchOps.PatchOp normalizedOp = new PatchOps.PatchOp();
                    normalizedOp.setOp(PatchOpType.REMOVE.getStringValue());
                    normalizedOp.setPath(createPathToMemberWithValueEqualTo(memberToRemove));

                    normalizedOperations.add(normalizedOp);
                }
            } else {
                normalizedOperations.add(op);
            }
        }

        // The operation list is replaced only when at least one operation was expanded.
        if (wasRequestModified) {
            request.setOperations(normalizedOperations);
        }

        return wasRequestModified;
    }

    private static boolean isOpGroupMembershipRemovalWithValuePresent(PatchOps.PatchOp op) {
        // Matches both the short and the fully qualified members path, ignoring case. A remove
        // with a null value is a remove-all and is not matched.
        return op.getOp().equalsIgnoreCase(PatchOpType.REMOVE.getStringValue())
                && op.getPath() != null && (
                        // have Path.toString as the assertion is the same for RootPath & Reference
                        op.getPath().toString().equalsIgnoreCase("members")
                                || op.getPath()
                        .toString()
                        .equalsIgnoreCase("urn:ietf:params:scim:schemas:core:2.0:Group:members"))
                && op.getValue() != null;
    }

    private static List<String> extractMembersToRemoveFromAadStyleMembershipRemoveOperation(
            PatchOps.PatchOp op) {
        // The value must be a list of JSON objects, each with a string "value". Other keys such as
        // "display" are ignored. Any other shape fails, and decode turns that into a 400.
        if (!(op.getValue() instanceof List<?>)) {
            // the value for `members` is not a list
            throw InvalidPatchRequestException.invalidFormat();
        }

        List<Object> opValueAsArray = (List<Object>) op.getValue();

        if (opValueAsArray.stream().anyMatch((o) -> !(o instanceof Map<?, ?>))) {
            // the list contains an element that is not a JSON object
            throw InvalidPatchRequestException.invalidFormat();
        }

        List<Map<String, Object>> opValueAsArrayOfJsonObjects =
                (List<Map<String, Object>>) op.getValue();

        if (!opValueAsArrayOfJsonObjects
                .stream()
                .allMatch(
                        jsonObj -> jsonObj.containsKey("value") && jsonObj.get("value") instanceof String)) {
            // a member object has no string `value`
            throw InvalidPatchRequestException.invalidFormat();
        }

        // Duplicate ids are kept, so each one produces its own remove operation.
        return opValueAsArrayOfJsonObjects.stream()
                .map(jsonObj -> jsonObj.get("value"))
                .map(String.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * E.g. id "abc" gives urn:ietf:params:scim:schemas:core:2.0:Group:members[value eq "abc"].
     */
    private static Path createPathToMemberWithValueEqualTo(String value) {
        try {
            return Path.root("urn:ietf:params:scim:schemas:core:2.0:Group")
                    .attribute("members", Filter.eq("value", value));
        } catch (BadRequestException e) {
            // not expected for this fixed path; rethrow as an unchecked exception
            log.error("Unable to construct SCIM path for group member {}", value);
            // decode does not catch IllegalStateException, so this failure does not become a 400.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Add missing multi-valued attributes referred to in the patch request. This is done to accommodate for
     * clients who want to replace single member of a multi-valued field with a given type without actually having it present
     * in the current resource. It adds a member of mentioned type with null value to the resource that can later be
     * replaced while processing with the patch request.
     * <strong>Changes are made in the usersResource passed in as the argument.</strong>
     *
     * @param userResource  the resource on which to apply changes
     * @param patchRequest  the schema for multi-valued attribute is processed from the patch request
     */
    public static void preProcessForPatch(final UserResource userResource, final PatchRequest patchRequest) {
        // Only replace operations are considered whose path has exactly two elements and whose
        // first element carries a type eq filter, e.g. phoneNumbers[type eq "work"].value. All
        // other operations are ignored.
        for (PatchOperation patchOp: patchRequest.getOperations()) {
            if (patchOp.getOpType() == PatchOpType.REPLACE && patchOp.getPath() != null) {
                List<Path.Element> pathElems = IteratorUtils.toList(patchOp.getPath().iterator());
                if (pathElems.size() == 2 && pathElems.get(0).getValueFilter() != null &&
                        pathElems.get(0).getValueFilter().getFilterType() == FilterType.EQUAL &&
                        pathElems.get(0).getValueFilter().getAttributePath().toString().equalsIgnoreCase("type")) {
                    // textValue is null for a non-text comparison value such as a number, and such
                    // operations are skipped.
                    String typeAttrValue = pathElems.get(0).getValueFilter().getComparisonValue().textValue();
                    if (typeAttrValue != null) {
                        addMissingEntityNeededForReplace(userResource, pathElems.get(0).getAttribute(), typeAttrValue);
                    }
                }
            }
        }
    }

    private static void addMissingEntityNeededForReplace(final UserResource userResource, final String scimAttributeName,
                                                         final String typeAttrValue) {
        log.debug("Adding missing entity for attribute: {} and type: {}", scimAttributeName, typeAttrValue);
        // Attribute names and type values are compared ignoring case. Attributes other than these
        // four are only logged.
        if (scimAttributeName.equalsIgnoreCase("addresses")) {
            if (isMissing(userResource.getAddresses(), address -> typeAttrValue.equalsIgnoreCase(address.getType()))) {
                userResource.setAddresses(
                        addToList(userResource.getAddresses(), new Address().setType(typeAttrValue)));
            }
        } else if (scimAttributeName.equalsIgnoreCase("phoneNumbers")) {
            if (isMissing(userResource.getPhoneNumbers(), phoneNumber -> typeAttrValue.equalsIgnoreCase(phoneNumber.getType()))) {
                userResource.setPhoneNumbers(
                        addToList(userResource.getPhoneNumbers(), new PhoneNumber().setType(typeAttrValue)));
            }
        } else if (scimAttributeName.equalsIgnoreCase("emails")) {
            if (isMissing(userResource.getEmails(), email -> typeAttrValue.equalsIgnoreCase(email.getType()))) {
                userResource.setEmails(
                        addToList(userResource.getEmails(), new Email().setType(typeAttrValue)));
            }
        } else if (scimAttributeName.equalsIgnoreCase("ims")) {
            if (isMissing(userResource.getIms(), ims -> typeAttrValue.equalsIgnoreCase(ims.getType()))) {
                userResource.setIms(
                        addToList(userResource.getIms(), new InstantMessagingAddress().setType(typeAttrValue)));
            }
        } else {
            log.warn("Patch request received for unknown field with type filter: {}", scimAttributeName);
        }
    }

    /**
     * A null list counts as missing.
     */
    private static <T> boolean isMissing(@Nullable List<T> list, Predicate<T> predicate) {
        return Optional.ofNullable(list)
                .map(Collection::stream)
                .map(stream -> stream.noneMatch(predicate))
                .orElse(true);
    }

    private static <T> List<T> addToList(@Nullable List<T> list, T entity) {
        // The entry is added to a copy, so the resource's current list is never changed in place.
        // A null list gives a new one-element list.
        ArrayList<T> finalList = list == null ? new ArrayList<>(1) : new ArrayList<>(list);
        finalList.add(entity);
        return finalList;
    }

    /**
     * A mutable mirror of PatchRequest, so operations can be rewritten before the final parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    protected static class PatchOps {
        private List<PatchOp> operations;

        public List<PatchOp> getOperations() {
            return operations;
        }

        public void setOperations(List<PatchOp> operations) {
            this.operations = operations;
        }

        public static class PatchOp {
            private Path path;
            private String op;
            private Object value;

            public Path getPath() {
                return path;
            }

            public void setPath(Path path) {
                this.path = path;
            }

            public String getOp() {
                return op;
            }

            public void setOp(String op) {
                this.op = op;
            }

            @Nullable
            public Object getValue() {
                return value;
            }

            public void setValue(@Nullable Object value) {
                this.value = value;
            }
        }
    }
}
