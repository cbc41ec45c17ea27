/*
 * Result of checking one user or group object: whether its id is a duplicate and which attributes
 * failed. It is exposed through OpenAPI and Jackson, and it carries no logic beyond storing the
 * values.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

@Schema(name = "ValidationResult", description = "Users/Groups Objects Validation results")
public class ValidationResult implements Serializable {
  private Boolean isDuplicate;
  /**
   * Stored and returned as the same list reference, and it may be null when never set.
   */
  private List<String> invalidAttributes;


  /**
   * Written to JSON as "isDuplicateId". On read, "duplicate" is also accepted through JsonAlias.
   */
  @Schema(description = "Is the ObjectUUID duplicate")
  @JsonProperty("isDuplicateId")
  @JsonAlias({ "duplicate" })
  public Boolean getDuplicate() {
    return this.isDuplicate;
  }

  public void setDuplicate(final Boolean duplicate) {
    this.isDuplicate = duplicate;
  }


  @Schema(description = "List of invalid attributes")
  public List<String> getInvalidAttributes() {
    return this.invalidAttributes;
  }

  public void setInvalidAttributes(final List<String> invalidAttributes) {
    this.invalidAttributes = invalidAttributes;
  }

}
