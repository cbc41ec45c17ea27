/*
 * Identifies one subject by id and MemberType. The id must be non-blank and pass UUIDConstraint;
 * the type must be present. Equality uses the id and type only, ignoring superclass state, so
 * AssignmentBulkMedia's subject set collapses duplicate subjects.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.validators.UUIDConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public class SubjectMedia extends AbstractMediaType {
    @NotBlank(message = "subject.id.required")
    @UUIDConstraint(message = "subject.id.invalid")
    private String id;

    @NotNull(message = "subject.type.required")
    private MemberType type;

    /**
     * Constant media type name, declared after the instance fields; as a static field it is not
     * serialized with the object.
     */
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.horizon.manager.accesscontrol.subject+json";

    @Schema(description = "The unique identifier of the subject", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Schema(description = "The type of the subject (USER, CLIENT, GROUP).")
    public MemberType getType() {
        return type;
    }

    public void setType(final MemberType type) {
        this.type = type;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubjectMedia subject = (SubjectMedia) o;
        // Enum values are singletons, so == compares them; two null types also match.
        return Objects.equals(id, subject.id) && type == subject.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }
}
