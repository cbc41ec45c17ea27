/*
 * Not-found exception for a user attribute definition. It is built with MESSAGE_KEY and the
 * definition id stored under USER_ATTRIBUTE_DEFINITION_ID, and it can optionally carry an
 * underlying cause. getId returns that stored id as a string.
 */
package com.vmware.vidm.usergroup.exception;

import com.vmware.horizon.exceptions.AbstractNotFoundException;

public class UserAttributeDefinitionNotFoundException extends AbstractNotFoundException {
   public static final String MESSAGE_KEY = "vidm.userattributedefinition.notfound";
   public static final String USER_ATTRIBUTE_DEFINITION_ID = "id";


   public UserAttributeDefinitionNotFoundException(String userAttributeDefinitionId) {
      super(MESSAGE_KEY);
      addParameter(USER_ATTRIBUTE_DEFINITION_ID, userAttributeDefinitionId);
   }


   /**
    * This constructor matches the first one but passes the cause on to the superclass with the
    * key.
    */
   public UserAttributeDefinitionNotFoundException(String userAttributeDefinitionId, Throwable cause) {
      super(MESSAGE_KEY, cause);
      addParameter(USER_ATTRIBUTE_DEFINITION_ID, userAttributeDefinitionId);
   }

   /**
    * Both constructors store the id under the same key, so the lookup succeeds whichever
    * constructor was used.
    */
   public String getId() {
      return super.getParameters().get(USER_ATTRIBUTE_DEFINITION_ID).toString();
   }

}
