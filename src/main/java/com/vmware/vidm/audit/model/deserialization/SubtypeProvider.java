package com.vmware.vidm.audit.model.deserialization;

import com.vmware.vidm.audit.model.DocumentBase;

import java.util.Collection;

/**
 * Implementors must register themselves using 'services' loader mechanism to allow registration with
 * the populated {@link com.fasterxml.jackson.databind.ObjectMapper} instance in {@link DocumentBaseDeserializer}.
 */
public interface SubtypeProvider {
   /**
    * Classes are registered as returned. An empty collection registers nothing.
    */
   Collection<Class<? extends DocumentBase>> getKnownSubtypes();
}
