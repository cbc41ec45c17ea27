/*
 * Response body for a bulk role update, listing one SubjectAssignmentResult per reported outcome.
 * MEDIA_TYPE names the content type as a constant string split over two literals. The list is
 * unvalidated and may be null; equality and hashing combine AbstractMediaType's versions with the
 * list.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Result of a bulk operation to assign or remove roles for multiple subjects, including details " +
        "of any failures.")
public class BulkSubjectRoleResultMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.accesscontrol.bulk" +
            ".update.roles+json";

    /**
     * Order matters: two responses with the same results in a different order are not equal.
     */
    private List<SubjectAssignmentResult> subjects;

    @Schema(description = "List of results from the bulk role operation, including success or failure status for " +
            "each.")
    public List<SubjectAssignmentResult> getSubjects() {
        return subjects;
    }

    public void setSubjects(final List<SubjectAssignmentResult> subjects) {
        this.subjects = subjects;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final BulkSubjectRoleResultMedia that = (BulkSubjectRoleResultMedia) o;
        return Objects.equals(subjects, that.subjects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), subjects);
    }
}
