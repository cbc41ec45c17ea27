/*
 * Formattable exception for a conflict on a subject. Instances come only from withSubjectId, so
 * the conflict key and the subjectId parameter are always set together.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class SubjectConflictException extends FormattableRuntimeException {

    public static final String MSG_KEY_CONFLICT = "subject.conflict";
    public static final String PARAM_SUBJECT_ID = "subjectId";

    private SubjectConflictException(final String key) {
        super(key);
    }

    public static SubjectConflictException withSubjectId(final UUID subjectId) {
        // The cast turns the superclass type returned by addParameter back into this class.
        return (SubjectConflictException) new SubjectConflictException(MSG_KEY_CONFLICT)
                .addParameter(PARAM_SUBJECT_ID, subjectId);
    }
}
