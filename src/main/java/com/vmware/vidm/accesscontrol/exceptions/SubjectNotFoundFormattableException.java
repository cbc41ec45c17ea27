/*
 * Formattable counterpart of SubjectNotFoundException. It carries a message key and passes the
 * subject id as a named parameter instead of a preformatted message.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class SubjectNotFoundFormattableException  extends FormattableRuntimeException {

    public static final String MSG_KEY_NOT_FOUND = "subject.not.found";

    public static final String PARAM_SUBJECT_ID = "subjectId";

    private SubjectNotFoundFormattableException(String key) {
        super(key);
    }

    public static SubjectNotFoundFormattableException withSubjectId(final UUID subjectId) {
        // The cast is needed because addParameter is declared on the superclass.
        return (SubjectNotFoundFormattableException) new SubjectNotFoundFormattableException(MSG_KEY_NOT_FOUND)
                .addParameter(PARAM_SUBJECT_ID, subjectId);
    }
}
