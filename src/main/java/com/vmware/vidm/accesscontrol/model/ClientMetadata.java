/*
 * Describes one serializable key/value entry of client metadata. Its default withers call the
 * setters and return this for chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;

import java.io.Serializable;

@Nonnull
public interface ClientMetadata extends Serializable {

  String  getKey();

  void    setKey(final String key);

  String  getValue();

  void    setValue(final String value);

  /* Fluent withers follow */

  default ClientMetadata withKey(final String key){
    setKey(key);
    return this;
  }

  default ClientMetadata withValue(final String value){
    setValue(value);
    return this;
  }

}
