/*
 * Changes how every ReloadableResourceBundleMessageSource bean loads its message bundles. After
 * the bean is initialized, its resource loader is replaced by one that resolves plain paths on the
 * classpath, and all other beans pass through unchanged.
 */
package com.vmware.vidm.accesscontrol;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class CustomBeanPostProcessor implements BeanPostProcessor {

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName)
      throws BeansException {
    if (bean instanceof ReloadableResourceBundleMessageSource) {
      ((ReloadableResourceBundleMessageSource) bean).setResourceLoader(
          new CustomResourceLoader());
    }
    return bean;
  }

  /**
   * DefaultResourceLoader calls getResourceByPath for locations that start with "/" or are not
   * URLs. A relative path such as "messages.properties" resolves against this class's package, and
   * a leading "/" resolves from the classpath root.
   */
  static class CustomResourceLoader extends DefaultResourceLoader {

    @Override
    protected Resource getResourceByPath(final String path) {
      return new ClassPathResource(path, this.getClass());
    }
  }
}
