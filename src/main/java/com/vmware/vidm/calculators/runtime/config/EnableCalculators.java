/*
 * Annotation that switches on the calculator library by importing the global infrastructure, the
 * registrar that reads the listed Config entries, the data-change notifier and the management
 * configuration.
 */
package com.vmware.vidm.calculators.runtime.config;

import com.vmware.vidm.calculators.CalculatorFactory;
import com.vmware.vidm.calculators.management.CalculatorManagementConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({ GlobalCalculatorConfiguration.class, CalculatorBootstrapImportBeanRegistar.class,
        DataChangeNotifierConfiguration.class, CalculatorManagementConfiguration.class })
public @interface EnableCalculators {

    // Must list at least one Config, or the registrar fails at startup.
    Config[] value();

    @Retention(RetentionPolicy.RUNTIME)
    @interface Config {
        /**
         * Used in bean names and in the default lock and topic names.
         */
        String type();

        Class<? extends CalculatorFactory> factory();

        /**
         * Empty defaults make the bootstrap configuration derive these names from the type using
         * the GlobalCalculatorConfiguration patterns.
         */
        String lock() default "";
        String startTopic() default "";
        String abortTopic() default "";
        String dataChangeNotificationTopic() default "";
    }

}
