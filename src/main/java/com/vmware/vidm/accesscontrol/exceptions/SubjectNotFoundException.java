/*
 * Plain unchecked exception for a missing subject. It keeps the subject type and id as fields for
 * callers and also writes both into a readable message.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.UUID;

public class SubjectNotFoundException extends RuntimeException {

    private static final String MESSAGE_FORMAT = "Subject does not exist. SubjectType=%s, SubjectId=%s";
    private static final long serialVersionUID = -922543847855590839L;
    private final SubjectType subjectType;
    private final UUID subjectId;

    public SubjectNotFoundException(SubjectType subjectType, UUID subjectId) {
        // String.format renders a null type or id as the text "null", so the message is still
        // built when either is missing.
        super(String.format(MESSAGE_FORMAT, subjectType, subjectId));
        this.subjectType = subjectType;
        this.subjectId = subjectId;
    }

    public SubjectType getSubjectType() {
        return subjectType;
    }

    public UUID getSubjectId() {
        return subjectId;
    }
}
