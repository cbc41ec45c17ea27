/*
 * Unchecked error for a reference token lookup that finds nothing, carrying the message key
 * reference.token.not.found and, via withTokenId, the missing id.
 */
package com.vmware.vidm.token.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ReferenceTokenNotFoundException extends FormattableRuntimeException {

   private static final long serialVersionUID = -8736510953973991465L;

   public static final String KEY_TOKEN_NOT_FOUND = "reference.token.not.found";

   public static final String PARAM_TOKEN_ID = "tokenId";

   public ReferenceTokenNotFoundException(String errorKey) {
      super(errorKey);
   }

   /**
    * Fills in the key and puts the id under the tokenId parameter, and the cast narrows
    * addParameter's result back to this type.
    */
   public static ReferenceTokenNotFoundException withTokenId(String tokenId) {
      return (ReferenceTokenNotFoundException)new ReferenceTokenNotFoundException(KEY_TOKEN_NOT_FOUND).addParameter(PARAM_TOKEN_ID, tokenId);
   }
}
