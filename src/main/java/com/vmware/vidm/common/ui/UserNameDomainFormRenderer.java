/*
 * Renders the username-and-domain login form and reads what it posts back. render passes the data
 * to the base renderer under uiUserNameDomainFormData with the default status 200. parse collects
 * the username, selectedDomain and contextId form fields together with the request path.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.UserNameDomainFormData;
import com.vmware.vidm.common.ui.model.UserNameDomainFormSubmitData;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public class UserNameDomainFormRenderer extends FreemarkerTemplateRenderer<UserNameDomainFormData> {

  private static final String USERNAME_LOGIN_DATA_KEY = "uiUserNameDomainFormData";
  private static final String TEMPLATE_NAME = "username-domain-form/username-domain-form.ftl";

  public UserNameDomainFormRenderer() {
    super(TEMPLATE_NAME, USERNAME_LOGIN_DATA_KEY);
  }

  public CompletableFuture<Void> render(RoutingContext routingContext, UserNameDomainFormData userNameDomainFormData) {
    return renderTemplate(routingContext, userNameDomainFormData);
  }

  /**
   * Unlike UserNameFormRenderer, this parse touches no cookies; the form values go into the submit
   * data just as they were read.
   */
  public UserNameDomainFormSubmitData parse(RoutingContext routingContext) {
    HttpServerRequest request = routingContext.request();
    String userNameValue = request.getFormAttribute("username");
    String selectedDomainValue = request.getFormAttribute("selectedDomain");

    return new UserNameDomainFormSubmitData(request.path(), request.getFormAttribute("contextId"), userNameValue,
        selectedDomainValue);
  }
}
