/*
 * Supplies a fixed list of four model document types for the polymorphic deserializer to register
 * as subtypes of the base document.
 */
package com.vmware.vidm.audit.model.deserialization;

import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.Alert;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.model.Provisioning;

import java.util.Arrays;
import java.util.Collection;

/**
 * {@link SubtypeProvider} implementation that registers the ones defined inside model.
 */
public class DefaultSubtypeProvider implements SubtypeProvider {
   @Override
   public Collection<Class<? extends DocumentBase>> getKnownSubtypes() {
      // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
      return Arrays.asList(Action.class, Alert.class, Audit.class, Provisioning.class);
   }
}
