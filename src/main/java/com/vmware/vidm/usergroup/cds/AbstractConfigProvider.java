/*
 * Base for config and feature providers that react to config change events, supplying the shared
 * "##" key separator and two lenient JSON decoders. Both decoders return an empty Optional for a
 * null or blank value. When decoding throws, they log the cache key and return empty instead of
 * failing.
 */
package com.vmware.vidm.usergroup.cds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.cds.messaging.CdsConfigChangeProcessor;

import io.vertx.core.json.Json;
import io.vertx.core.json.jackson.JacksonCodec;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigProvider implements CdsConfigChangeProcessor {

   protected static final String CACHE_KEY_SEPARATOR = "##";
   private static final Logger log = LoggerFactory.getLogger(AbstractConfigProvider.class);

   /**
    * The TypeReference overload keeps generic element types, such as List<String>, that a plain
    * Class cannot carry.
    */
   protected <T> Optional<T> deserialize(final String cacheKey, String value, final TypeReference<T> clazz) {
      try {
         return Optional.ofNullable(value)
             .filter(StringUtils::isNotBlank)
             .map(val -> JacksonCodec.decodeValue(val, clazz));
      } catch (Exception e) {
         log.error("Decode failed for cacheKey: {}", cacheKey, e);
         return Optional.empty();
      }
   }

   protected <T> Optional<T> deserialize(final String cacheKey, String value, final Class<T> clazz){
      try {
         return Optional.ofNullable(value)
             .filter(StringUtils::isNotBlank)
             .map(val -> Json.decodeValue(val, clazz));
      } catch (Exception e) {
         log.error("Decode failed for cacheKey: {}", cacheKey, e);
         return Optional.empty();
      }
   }
}
