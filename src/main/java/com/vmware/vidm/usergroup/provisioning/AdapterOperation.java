/*
 * Four kinds of action an adapter can apply, including doing nothing.
 */
package com.vmware.vidm.usergroup.provisioning;

public enum AdapterOperation {
  CREATE,
  UPDATE,
  DELETE,
  NO_OP,
}
