/*
 * Converts strings to and from Base64, always using UTF-8 for the text bytes on both sides; it
 * cannot be instantiated.
 */
package com.vmware.vidm.accesscontrol;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

  private Base64Utils() {
    throw new IllegalStateException("Utility class");
  }

  public static String encode(final String data) {
    return Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));
  }

  public static String decode(final String data) {
    return new String(Base64.decodeBase64(data), StandardCharsets.UTF_8);
  }
}
