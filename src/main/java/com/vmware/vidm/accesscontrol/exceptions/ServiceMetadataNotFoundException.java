/*
 * Signals that no service metadata exists for a UUID. The only factory converts the id to text and
 * attaches it as the id parameter, so a null id throws NullPointerException.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class ServiceMetadataNotFoundException extends FormattableRuntimeException {

  public static final String KEY_BY_ID = "service.metadata.with.id.not.found";

  public static final String PARAM_ID = "id";

  private static final long serialVersionUID = 3683890008440966071L;

  private ServiceMetadataNotFoundException(String key) {
    super(key);
  }

  public static ServiceMetadataNotFoundException forId(UUID id) {
    return (ServiceMetadataNotFoundException) new ServiceMetadataNotFoundException(KEY_BY_ID).addParameter(PARAM_ID, id.toString());
  }
}
