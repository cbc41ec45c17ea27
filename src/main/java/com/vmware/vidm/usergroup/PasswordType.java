/*
 * Password kinds whose string value is the constant's own name, for example FORGOT_PASSWORD.
 */
package com.vmware.vidm.usergroup;

import com.vmware.horizon.api.v2.StringEnum;

public enum PasswordType implements StringEnum {
	NORMAL_PASSWORD, FORGOT_PASSWORD;

	@Override
	public String getStringValue() {
		return this.name();
	}
}
