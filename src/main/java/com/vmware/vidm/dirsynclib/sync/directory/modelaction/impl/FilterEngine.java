package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.AttributeObject;
import com.vmware.vidm.dirsynclib.model.directorysync.config.UserFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which provides methods to exclude certain entries
 * based on a set of exclusion rules.
 *
 * @param <T> Generic type of the object
 */
public class FilterEngine<T extends AttributeObject> {

   /** value tested when an object has no values for the filtered attribute **/
   private static final String EMPTY = "";
   /**
    * Compiled patterns are keyed by their source string, so filters that share a pattern share one
    * entry.
    */
   private Map<String, Pattern> patternsByString = new HashMap<>();
   private List<UserFilter> filters;

   private static final Logger logger = LoggerFactory.getLogger(FilterEngine.class);

   /**
    * An invalid regex throws PatternSyntaxException here, at construction, rather than during
    * filtering. An empty filter list excludes nothing.
    */
   public FilterEngine(List<UserFilter> filters) {
      this.filters = filters;
      for (UserFilter filter : filters) {
         Pattern pattern = Pattern.compile(filter.getMatchPattern());
         patternsByString.put(filter.getMatchPattern(), pattern);
      }
   }

   /**
    * Main method for external use
    * @param objects objects to filter
    * @return the objects not excluded by any filter
    */
   public List<T> apply(List<T> objects) {
      // The input order of the objects is kept.
      return objects.stream().filter(object -> !excluded(object)).collect(Collectors.toList());
   }

   /**
    * Uses a java regex pattern to test the matching.
    * If any of the patterns match, then the object is filtered out
    * (will NOT be synced)
    *
    * @param object object to test
    * @return true if the object is excluded
    */
   public boolean excluded(T object) {
      for (UserFilter filter : filters) {
         Set<String> values = object.getAttribute(filter.getTestAttribute());
         // This copies the set, so adding the empty marker below never changes the object's own
         // attribute.
         Set<String> valuesToTest = new HashSet<>(values);
         // populate filtered attribute with empty string if not found
         if (valuesToTest.isEmpty()) {
            // A missing attribute is tested as "". A pattern such as ".*" therefore still excludes
            // objects that lack the attribute.
            valuesToTest.add(EMPTY);
         }
         Pattern pattern = patternsByString.get(filter.getMatchPattern());
         for (String s : valuesToTest) {
            // matches() needs the whole value to fit the pattern, not just a substring. One match
            // in any filter excludes the object.
            if (!Objects.isNull(s) && pattern.matcher(s).matches()) {
               return true;
            }
            if (Objects.isNull(s)) {
               // A null value is logged and skipped rather than failing the whole filter.
               logger.error("Test attribute with null value: {}", filter.getTestAttribute());
            }
         }
      }
      return false;
   }
}
