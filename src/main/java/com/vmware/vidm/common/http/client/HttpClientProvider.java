/*
 * Declares how callers get HttpClient instances, optionally with a timeouts configuration, and
 * shut them down.
 */
package com.vmware.vidm.common.http.client;

import jakarta.annotation.Nonnull;

public interface HttpClientProvider {
   HttpClient provide();
   HttpClient provide(@Nonnull Object timeoutsConfig);

   void shutdown();

   String getHostHeaderOverrideForLocalhost() ;
}
