/*
 * Pairs a signed token string with its token id. Both are set once in the constructor and only
 * read afterwards.
 */
package com.vmware.vidm.token.model;

public class JwtTokenValueAndIdPair
{
   private String signedToken;
   private String tokenId;

   public JwtTokenValueAndIdPair(String signedToken, String tokenId)
   {
      this.signedToken = signedToken;
      this.tokenId = tokenId;
   }

   public String getSignedToken() {
      return signedToken;
   }

   public String getTokenId() {
      return tokenId;
   }

}
