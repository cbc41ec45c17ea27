package com.vmware.vidm.accesscontrol.resource;

/**
 * Base resource for managing ruleset API
 *
 */
public class AbstractRuleSetResource extends AbstractBaseResource{

}
