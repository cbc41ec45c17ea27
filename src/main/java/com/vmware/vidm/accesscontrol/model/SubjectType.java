/*
 * Four kinds of subject; constants are lowercase, so name() and valueOf() use lowercase strings.
 */
package com.vmware.vidm.accesscontrol.model;

public enum SubjectType {
  user, group, client, resource;
}
