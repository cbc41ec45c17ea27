/*
 * Describes a link made of a relation name and a URI; withLink sets both in one call and returns
 * the same instance.
 */
package com.vmware.vidm.accesscontrol.model;

import java.net.URI;

public interface ServiceLink {
  String getRel();
  void setRel(String rel);

  URI getHref();
  void setHref(URI href);

  default ServiceLink withLink(String rel, URI href) {
    setRel(rel);
    setHref(href);
    return this;
  }
}
