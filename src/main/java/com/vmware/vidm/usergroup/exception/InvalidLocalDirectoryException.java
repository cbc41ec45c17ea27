/*
 * Runtime exception tagged with the "invalid.local.directory" message key that records the
 * offending directory id as a named parameter. getId reads that id back.
 */
package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.HorizonRuntimeException;

public class InvalidLocalDirectoryException extends HorizonRuntimeException {
   public static final String MESSAGE_KEY = "invalid.local.directory";
   public static final String DIRECTORY_ID = "id";

   public InvalidLocalDirectoryException(String id) {
      super(MESSAGE_KEY);
      addParameter(DIRECTORY_ID, id);
   }

   public InvalidLocalDirectoryException(String id, Exception licenseEditionException) {
      super(MESSAGE_KEY, licenseEditionException);
      addParameter(DIRECTORY_ID, id);
   }

   /**
    * Both constructors store the id under DIRECTORY_ID, so this lookup returns the string form of
    * whichever id was passed in.
    */
   public String getId() {
      return super.getParameters().get(DIRECTORY_ID).toString();
   }
}
