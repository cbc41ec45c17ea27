/*
 * Filters HTML through an OWASP sanitizer policy that combines formatting, block, link and image
 * rules.
 */
package com.vmware.vidm.common.utils;

import org.owasp.html.Sanitizers;

/**
 * HtmlUtil utility class
 *
 */

public class HtmlUtil {


  public static String sanitize(String htmlString) {
    // A null input is returned as null.
    if (htmlString != null) {
      htmlString =
          Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.LINKS).and(Sanitizers.IMAGES)
              .sanitize(htmlString);
    }
    return htmlString;
  }

}
