/*
 * Holds a read-only record: an id, whether read-only mode is ON or OFF, and the reason for that
 * status.
 */
package com.vmware.vidm.accesscontrol.model;

public interface ReadOnlyInfo {

  Long getId();
  void setId(Long id);

  ReadOnlyStatus getStatus();
  void setStatus(ReadOnlyStatus status);

  ReadOnlyReason getReason();
  void setReason(ReadOnlyReason reason);

}
