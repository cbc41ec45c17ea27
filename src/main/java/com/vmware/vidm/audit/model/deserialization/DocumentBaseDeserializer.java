/*
 * Deserializes base documents by handing each JSON value to a private ObjectMapper that holds
 * every subtype named by service-loaded providers. A custom introspector stops that mapper from
 * choosing this deserializer again, so Jackson's ordinary polymorphic handling picks the concrete
 * class. Subtypes are registered only in the constructor, so providers found later are never seen
 * by an existing instance.
 */
package com.vmware.vidm.audit.model.deserialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.vmware.vidm.audit.model.DocumentBase;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserialize polymorphic {@link DocumentBase} instances.
 */
public class DocumentBaseDeserializer extends JsonDeserializer<DocumentBase> {
   private static final Logger logger = LoggerFactory.getLogger(DocumentBaseDeserializer.class);
   private final ObjectMapper mapper = new ObjectMapper();

   public DocumentBaseDeserializer() throws Exception {
      // Without this introspector, the base type's annotation would send the inner mapper back
      // into this class and recurse without end.
      mapper.setAnnotationIntrospector(new JsonDeserializeAnnotationIngnoringIntrospector());

      // ServiceLoader creates providers lazily, so nothing is loaded until forEach consumes the
      // stream; a broken provider entry makes the constructor throw.
      Stream<Class<? extends DocumentBase>> subtypes = StreamSupport
            .stream(ServiceLoader.load(SubtypeProvider.class).spliterator(), false)
            .map(this::log)
            .flatMap(provider -> provider.getKnownSubtypes().stream());

      subtypes.forEach(mapper::registerSubtypes);

   }

   @Override
   public DocumentBase deserialize(@Nonnull final JsonParser parser,
                                   @Nonnull final DeserializationContext context) throws IOException {
      // The whole current value is read into a tree first, then the inner mapper chooses the
      // registered subtype from the tree's type information.
      return mapper.treeToValue(parser.readValueAsTree(), DocumentBase.class);
   }

   @Override
   public DocumentBase deserialize(@Nonnull final JsonParser parser, @Nonnull final DeserializationContext context,
                                   @Nonnull final DocumentBase target) throws IOException, JsonProcessingException {

      // Fields present in the JSON overwrite those on target, and the updated target is returned.
      return mapper.readerForUpdating(target).readValue((JsonNode) parser.readValueAsTree());
   }

   @Override
   public Object deserializeWithType(@Nonnull final JsonParser parser,
                                     @Nonnull final DeserializationContext context,
         @Nonnull final TypeDeserializer typeDeserializer)
         throws IOException {
      // the type deserializer is ignored; the internal mapper resolves the subtype itself
      return deserialize(parser, context);
   }

   @Override
   public boolean isCachable() {
      return true;
   }

   /**
    * Introspector which ignores the {@link JsonDeserialize} fields referencing the deserializer itself, so that
    * the internal mapper doesn't recurse back into this deserializer.
    */
   private static class JsonDeserializeAnnotationIngnoringIntrospector extends JacksonAnnotationIntrospector {
      @Override
      public Object findDeserializer(@Nonnull final Annotated annotated) {
         // Only annotations naming exactly this class are skipped; other custom deserializers
         // still apply.
         if (annotated.hasAnnotation(JsonDeserialize.class)
               && annotated.getAnnotation(JsonDeserialize.class).using() == DocumentBaseDeserializer.class) {
            return null;
         }
         return super.findDeserializer(annotated);
      }
   }

   /**
    * Calls getKnownSubtypes a second time when debug is on, then returns the provider unchanged so
    * it can sit inside the stream's map step.
    */
   private SubtypeProvider log(final SubtypeProvider provider) {
      if (logger.isDebugEnabled()) {
         logger.debug("Registered : " + provider.getClass() + " -> " + Arrays.toString(
               provider.getKnownSubtypes().toArray()));
      }
      return provider;
   }
}
