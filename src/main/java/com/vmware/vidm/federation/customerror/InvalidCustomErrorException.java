/*
 * A runtime exception whose message is built from formattable keys. withInvalidId adds the
 * invalid-id key and casts the result back to this type, so the call chains after new.
 */
package com.vmware.vidm.federation.customerror;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class InvalidCustomErrorException extends MultiFormattableRuntimeException {

  public static final String KEY_INVALID_LINK_URL = "invalid.link.url";
  public static final String KEY_INVALID_ID = "custom.error.invalid.id";

  public InvalidCustomErrorException withInvalidId() {
    return (InvalidCustomErrorException) withFormatable(new FormattableImpl(KEY_INVALID_ID));
  }

}
