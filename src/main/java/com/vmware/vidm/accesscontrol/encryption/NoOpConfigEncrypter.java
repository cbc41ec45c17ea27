/*
 * Implements ConfigEncrypter without transforming anything: both String methods return their
 * argument unchanged, null included, and the byte-array encrypt only decodes the bytes as UTF-8.
 */
package com.vmware.vidm.accesscontrol.encryption;

import com.vmware.horizon.api.ConfigEncrypter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;

public class NoOpConfigEncrypter implements ConfigEncrypter {

  @Override
  public @Nullable String decrypt(String encryptedText) {
    return encryptedText;
  }

  @Override
  public @Nonnull String encrypt(byte[] clearText) {
    // Malformed UTF-8 bytes are replaced, not rejected, because this String constructor
    // substitutes invalid input.
    return new String(clearText, StandardCharsets.UTF_8);
  }

  @Override
  public @Nullable String encrypt(@Nonnull String clearText) {
    return clearText;
  }
}
