/*
 * Keeps the Spring application context in a static field so objects not created by Spring can look
 * up beans. Spring calls setApplicationContext when this bean is set up; until then
 * getApplicationContext returns null.
 */
package com.vmware.vidm.token.datastore.c3p0;

import jakarta.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A "holder" type which allows non spring containers to access the application context
 */
public class AppContext implements ApplicationContextAware {

   private static Logger log = LoggerFactory.getLogger(AppContext.class);

   /**
    * Package-private, so code in this package can replace the context without going through
    * Spring.
    */
   static void setStaticApplicationContext(ApplicationContext applicationContext) {
      ctx = applicationContext;
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      log.info("Initializing application context for non-spring containers");
      setStaticApplicationContext(applicationContext);
   }

   @Nullable
   public static ApplicationContext getApplicationContext() {
      // Callers must handle null before Spring has set the context.
      return ctx;
   }

   private static ApplicationContext ctx = null;
}
