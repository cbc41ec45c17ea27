/*
 * Carries a string body, a type and string attributes; the map given to the constructor is kept as
 * is, not copied, so later withAttribute calls also change the caller's map.
 */
package com.vmware.vidm.common.messaging;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Message implements Serializable {
   private static final long serialVersionUID = -8236518225124929327L;

   private final String body;
   private final String type;
   private final Map<String, String> attributes;

   /**
    * Leaves every field null, so getAttributes throws NullPointerException on such an instance.
    */
   @SuppressWarnings("unused") private Message() {
      this(null, null, null);
   }

   public Message(final String body, final String type) {
      this(body, type, new HashMap<>());
   }

   public Message(final String body, final String type, final Map<String, String> attributes) {
      this.body = body;
      this.type = type;
      this.attributes = attributes;
   }

   public String getBody() {
      return body;
   }

   public String getType() {
      return type;
   }

   /**
    * Read-only view over the live map, so later withAttribute calls show through it.
    */
   public Map<String, String> getAttributes() {
      return Collections.unmodifiableMap(attributes);
   }

   /**
    * Putting a name that is already present replaces its earlier value.
    */
   public Message withAttribute(final String name, final String value) {
      attributes.put(name, value);
      return this;
   }
}
