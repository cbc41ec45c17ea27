/*
 * Adds the services that login endpoints share to the base resource: login event processing,
 * writing login responses and tenant validation, injected for subclasses.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.federation.TenantValidationService;
import com.vmware.vidm.federation.login.LoginEventService;
import com.vmware.vidm.federation.resource.util.LoginResponseHandler;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractLoginResource extends AbstractBaseResource {

   @Autowired
   protected LoginEventService loginEventService;

   @Autowired
   protected LoginResponseHandler loginResponseHandler;

   @Autowired
   protected TenantValidationService tenantValidationService;
}
