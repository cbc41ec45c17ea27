/*
 * Documents one SCIM 2 patch operation as an op, an optional attribute path and a value. The
 * schema text gives worked payloads: an add with no path applies the value object at the resource
 * root, an add with path "name" replaces that complex value, and a dotted path such as
 * name.givenName takes a bare string.
 */
package com.vmware.vidm.usergroup.scim2;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents a SCIM 2 Patch Operation
 */
@Schema(name = "PatchOperationMedia", description = "Class representing a SCIM 2.0 patch operation.\n\n"
        + "Examples:\n"
        + "{\n" + "    \"op\": \"add\",\n" + "    \"value\": {\n" + "        \"name\": {\n"
        + "            \"givenName\": \"John\",\n" + "            \"familyName\": \"Doe\"\n" + "        }\n" + "    }\n"
        + "}\n\n" + "{\n"
        + "    \"op\": \"add\",\n" + "    \"path\": \"name\",\n" + "    \"value\": {\n"
        + "        \"givenName\": \"John\",\n" + "        \"familyName\": \"Smith\"\n" + "    }\n" + "}\n\n" + "{\n"
        + "    \"op\": \"add\",\n" + "    \"path\": \"name.givenName\",\n" + "    \"value\": \"John\"\n" + "}\n\n"
        + "{\n"
        + "    \"op\": \"remove\",\n" + "    \"path\": \"urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:country\"\n"
        + "}")
public interface PatchOperationMedia {

    /**
     * The documentation allows only add, replace and remove.
     */
    @Schema(description = "The method that should be used in the operation.", requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"add", "replace", "remove"}, example = "add")
    String getOp();

    /**
     * The path can name an extension attribute by its full URN followed by the attribute, as in
     * the example.
     */
    @Schema(description = "Specify the attribute/sub-attribute that should be updated. "
            + "Path is required when op is 'removed' and "
            + "is optional when op is 'add' or 'replace'.", example = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:country")
    String getPath();

    /**
     * Typed as String, though the description allows a JSON object as well as a plain string. A
     * remove carries no value.
     */
    @Schema(description = "The value that should be updated in Json format. "
            + "Value can be a single string or a JSON structure for "
            + "complex values. Value is required when op is 'add' or "
            + "'replace' (and it is not needed when op is 'remove').", example = "India")
    String getValue();
}
