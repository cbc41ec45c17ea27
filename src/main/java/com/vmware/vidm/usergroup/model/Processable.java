/*
 * Exposes a resource's internal id, which Jackson leaves out of JSON output, and its last-modified
 * time.
 */
package com.vmware.vidm.usergroup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;

public interface Processable {

    @JsonIgnore
    Long getResourceInternalId();

    LocalDateTime getLastModifiedDate();

}
