package com.vmware.vidm.federation.customerror;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.federation.datastore.model.CustomError;

/**
 * Simple wrapper class for objects to be saved to cache
 */
public class CachedCustomError extends CachedObject {

  private CustomError customError;

  /**
   * Private so only the deserializer uses it.
   */
  private CachedCustomError() {
    // needed for deserialization
  }

  public CachedCustomError(CustomError customError) {
    this.customError = customError;
  }

  /**
   * The short key "e" is what cached JSON holds, so renaming it breaks reading entries already in
   * the cache.
   */
  @JsonProperty("e")
  public CustomError getCustomError() {
    return customError;
  }

}
