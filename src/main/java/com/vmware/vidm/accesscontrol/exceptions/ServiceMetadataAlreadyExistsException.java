/*
 * Signals that a service metadata record already exists for a service prefix, attaching the prefix
 * under the prefix parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ServiceMetadataAlreadyExistsException extends FormattableRuntimeException {

  public static final String KEY_METADATA_EXISTS = "service.metadata.already.exists";

  public static final String PARAM_NAME = "name";
  public static final String PARAM_PREFIX = "prefix";

  private static final long serialVersionUID = 4522488862522783817L;

  private ServiceMetadataAlreadyExistsException(String key) {
    super(key);
  }

  public static ServiceMetadataAlreadyExistsException forServicePrefix(String prefix) {
    // The private constructor leaves this factory as the only way to build the exception outside
    // the class, so the prefix parameter is set on every instance. The cast restores the subclass
    // type from addParameter.
    return (ServiceMetadataAlreadyExistsException) new ServiceMetadataAlreadyExistsException(KEY_METADATA_EXISTS).addParameter(PARAM_PREFIX, prefix);
  }
}
