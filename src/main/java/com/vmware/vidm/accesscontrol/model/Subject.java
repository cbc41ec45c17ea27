/*
 * Read-only, serializable view of a subject: its type, UUID id and name.
 */
package com.vmware.vidm.accesscontrol.model;

import java.io.Serializable;
import java.util.UUID;

public interface Subject extends Serializable {

  SubjectType getType();

  UUID getId();

  String getName();

}
