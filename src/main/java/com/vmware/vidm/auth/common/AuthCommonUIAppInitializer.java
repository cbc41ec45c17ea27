package com.vmware.vidm.auth.common;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.support.AbstractResourceBasedMessageSource;
import org.springframework.stereotype.Component;

/**
 * Helper methods for the authcommonui UI, to be invoked by the hosting applications.
 *
 */
@Component
public class AuthCommonUIAppInitializer implements ApplicationContextAware {

  /**
   * Basename appended to the host's message source, so the host's own basenames come before it in
   * the lookup order.
   */
  public static final String AUTH_COMMON_UI_MESSAGE_RESOURCES = "/authCommonUIMessageResources";

  /**
   * This method performs necessary initialization of messageresource bundle for authcommonui should be called by the
   * host application apart from adding authcommonui.resourceloader in the spring configuration file
   */
  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    //This line adds authCommonUIMessage resources bundle to the list of sources the messageResources would be fetched from
    MessageSource messageSource = applicationContext.getBean(MessageSource.class);
    // Only resource-based message sources accept extra basenames. Any other type stops startup
    // with an IllegalStateException, so the authcommonui texts are never silently missing.
    if (messageSource instanceof AbstractResourceBasedMessageSource) {
      AbstractResourceBasedMessageSource messageSourceImpl = (AbstractResourceBasedMessageSource) messageSource;
      messageSourceImpl.addBasenames(AUTH_COMMON_UI_MESSAGE_RESOURCES);
    } else {
      throw new IllegalStateException("Messagesource bean is not fo type AbstractResourceBasedMessageSource");
    }
  }
}
