package com.vmware.vidm.accesscontrol.response;

/**
 * Defines the response interface for all access control services
 * endpoints.
 */
public interface ACSResponse {

  /**
   * The message key may be used during translation of the response.
   *
   * @return The message key of the response
   */
  String getMessageKey();
}
