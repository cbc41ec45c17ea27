/*
 * Reports a subject type that effective rules do not support, under one fixed key with the type as
 * the "type" parameter. The String constructor takes the type as text, while the SubjectType
 * constructor converts it with toString, so a null SubjectType throws NullPointerException.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class RulesUnsupportedSubjectType extends FormattableRuntimeException {

	public static final String KEY_BY_TYPE                       = "effective.rules.subject.unsupported.type";

	public static final String PARAM_TYPE  = "type";

	private static final long serialVersionUID = 1639649143888193770L;

	public RulesUnsupportedSubjectType(String unsupportedSubjectType) {
		super(KEY_BY_TYPE);
		this.addParameter(PARAM_TYPE, unsupportedSubjectType);
	}

	public RulesUnsupportedSubjectType(SubjectType subjectType) {
		super(KEY_BY_TYPE);
		this.addParameter(PARAM_TYPE, subjectType.toString());
	}

}
