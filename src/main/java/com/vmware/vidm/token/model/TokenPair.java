/*
 * Holds a token together with a reference token. Both are set once in the constructor and read
 * through getters.
 */
package com.vmware.vidm.token.model;

import com.vmware.vidm.token.datastore.model.Token;

public class TokenPair {

   private Token token;
   private Token referenceToken;

   public TokenPair(Token token, Token referenceToken) {
      this.token = token;
      this.referenceToken = referenceToken;
   }

   public Token getToken() {
      return token;
   }

   public Token getReferenceToken() {
      return referenceToken;
   }

}
