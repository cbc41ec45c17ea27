/*
 * Kinds of sync profile; schedule rows name one of these constants by string.
 */
package com.vmware.vidm.usergroup.scheduling;

public enum SyncProfileType {
  DIRECTORY, RESOURCE, DIRECTORY_PHOTO
}
