/*
 * Holds the three dot-separated parts of a JWT (header, body and signature). They are either split
 * from a compact token string or set one at a time. getContentToBeSigned and getToken join them
 * back together. The with-methods change this instance and return it for chaining.
 */
package com.vmware.vidm.token.model;

import jakarta.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

@ParametersAreNonnullByDefault
public class JwtToken
{
   public static final String JWT_TYPE = "JWT";  
   public static final String TOKEN_DELIMITER = ".";  
   private String header;
   private String body;
   private String signature;

   public JwtToken()
   {
   }

   public JwtToken(String tokenValue)
   {
      // StringUtils.split treats adjacent dots as one separator and returns null for null input.
      // So "h..b.s" gives three parts and is accepted, while "h.b." gives two parts and is
      // rejected.
      String[] tokenParts = StringUtils.split(tokenValue, TOKEN_DELIMITER);
      if(!isValidTokenParts(tokenParts))
      {
         throw new IllegalArgumentException();
      }

      this.header = tokenParts[0];
      this.body = tokenParts[1];
      this.signature =  tokenParts[2];
   }

   public JwtToken(String header, String body, String signature)
   {
      this.header = header;
      this.body = body;
      this.signature = signature;
   }

   public String getHeader()
   {
      return header;
   }

   public String getBody()
   {
      return body;
   }

   public String getSignature()
   {
      return signature;
   }

   public String getContentToBeSigned()
   {
      // The signing input is the header and body joined by a dot, without the signature.
      return header + TOKEN_DELIMITER + body;
   }

   public JwtToken withHeader(String header)
   {
      this.header = header;
      return this;
   }

   public JwtToken withBody(String body)
   {
      this.body = body;
      return this;
   }

   public JwtToken withSignature(String base64EncodedSignature)
   {
      // The decoder accepts both standard and URL-safe Base64. The signature is re-encoded in the
      // URL-safe alphabet without padding, the form used in the compact token.
      this.signature = Base64.encodeBase64URLSafeString(Base64.decodeBase64(base64EncodedSignature));
      return this;
   }

   public String getToken()
   {
      return header + TOKEN_DELIMITER + body + TOKEN_DELIMITER + signature;
   }

   private boolean isValidTokenParts(@Nullable String[] tokenParts)
   {
      // A null array, a part count other than three, or any blank part makes the string
      // constructor throw IllegalArgumentException.
      return null != tokenParts 
         && tokenParts.length == 3
         && StringUtils.isNotBlank(tokenParts[0])
         && StringUtils.isNotBlank(tokenParts[1])
         && StringUtils.isNotBlank(tokenParts[2]);
   }
}
