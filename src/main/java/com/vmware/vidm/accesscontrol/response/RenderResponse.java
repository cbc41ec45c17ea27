package com.vmware.vidm.accesscontrol.response;

/**
 * Defines the response interface for a response which requires to render a view
 */
public abstract class RenderResponse implements ACSResponse {

  private final String template;

  /**
   * The path is relative, for example "failure.ftl". Subclasses pass a fixed template name.
   */
  public RenderResponse(final String templateRelativePath) {
    this.template = templateRelativePath;
  }

  /**
   * Get the view path
   */
  public String getTemplate() {
    return template;
  }
}
