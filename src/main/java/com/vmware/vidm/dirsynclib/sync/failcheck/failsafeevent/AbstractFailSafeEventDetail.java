package com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Common base class for all fail safe event detail info
 */
public class AbstractFailSafeEventDetail implements FailSafeEventDetail {
	/**
	 * Final so every detail subclass prints through reflection on the runtime object, which
	 * includes the subclass's own fields.
	 */
	@Override
	public final String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
