/*
 * Helpers for taking apart dot-separated three-part tokens in header.payload.signature form.
 * splitToken checks the part count and that no part is blank, and decodeString turns a Base64 part
 * into UTF-8 text. getSignedContent yields the bytes a signature covers, optionally validating the
 * shape first. All methods are static and share only constants.
 */
package com.vmware.vidm.common.auth.utils;

import com.google.common.base.Preconditions;
import com.vmware.vidm.common.auth.token.AuthTokenException;

import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class JWTUtils {

   public static final String JWT_SEP = ".";
   public static final String UTF_8_ENC = "UTF-8";
   public static final Charset UTF_8_CHARSET = Charset.forName(UTF_8_ENC);
   private static final boolean DO_NOT_VALIDATE_TOKEN = false;

   public static String[] splitToken(@Nonnull String token)
         throws AuthTokenException {
      Preconditions.checkNotNull(token);
      // StringUtils.split merges adjacent separators and drops empty parts, so "a..c" gives two
      // parts and is rejected below.
      String[] tokenParts = StringUtils.split(token, JWT_SEP);
      if (!isValidTokenParts(tokenParts)) {
         throw new AuthTokenException("Failed to parse token.");
      }
      return tokenParts;
   }

   public static String decodeString(@Nonnull final String encodedString) {
      Preconditions.checkNotNull(encodedString);
      return new String(decodeStringAsBytes(encodedString), UTF_8_CHARSET);
   }

   public static byte[] decodeStringAsBytes(
         @Nonnull final String encodedString) {
      return Base64.decodeBase64(encodedString.getBytes(UTF_8_CHARSET));
   }

   public static byte[] getSignedContent(@Nonnull String token)
         throws AuthTokenException {
      // Skips the shape check, so even a malformed token still yields bytes.
      return getSignedContent(token, DO_NOT_VALIDATE_TOKEN);
   }

   // The signed content is everything before the last separator (header.payload).
   public static byte[] getSignedContent(@Nonnull String token,
         boolean validateToken) throws AuthTokenException {
      Preconditions.checkNotNull(token);
      if (validateToken && !isValidTokenParts(splitToken(token))) {
         throw new AuthTokenException("Failed to parse token.");
      }
      // Example: "h.p.s" gives the bytes of "h.p"; with no separator at all, the whole token is
      // returned.
      return StringUtils
            .substringBeforeLast(token, JWTUtils.JWT_SEP)
            .getBytes(UTF_8_CHARSET);
   }

   private static boolean isValidTokenParts(final String[] tokenParts) {
      // Needs exactly three parts, with none empty or whitespace-only.
      return (null != tokenParts) && (tokenParts.length == 3)
            && StringUtils.isNotBlank(tokenParts[0])
            && StringUtils.isNotBlank(tokenParts[1])
            && StringUtils.isNotBlank(tokenParts[2]);
   }

}
