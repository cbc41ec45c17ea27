/*
 * Two association operations, named after the HTTP methods POST and DELETE.
 */
package com.vmware.vidm.accesscontrol.model;

public enum AssociationMethod {
   POST,
   DELETE;
}
