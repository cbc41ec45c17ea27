package com.vmware.vidm.common.reminders.config;

import com.vmware.vidm.common.reminders.ReminderEventProcessor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Annotation that enables use of reminder infrastructure in the application.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({
        // Both classes are imported together. The auto-configuration supplies the services and
        // executor. The registrar reads this annotation's value array and registers one publisher
        // task per reminder. An empty array fails startup. Each usecase must be unique, because
        // bean names are derived from it.
        RemindersAutoConfiguration.class,
        ReminderBootstrapImportBeanRegistrar.class
})
public @interface EnableReminders {

	/**
	 * Used reminders for use-cases. Clients can declare multiple usecases and their handler
     * implementation(bean class). Creates instance of {@link com.vmware.vidm.common.reminders.ReminderPublisherTask}
     * per usecase
     * <pre><code>
     * &#64;EnableReminders(value=@EnableReminders.Reminder(usecase = "eventType",
     * 								handler = com.vmware.vidm.common.reminders.TestReminderEventProcessor.class))
     *	</code></pre>
	 *
	 * @return The array of usecase/handler.
	 */
	Reminder[] value();

	/**
	 * Annotation that describes a reminder that will be enabled in the application.
	 * 
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@interface Reminder {
		/**
		 * Name to identify the remainder usecase. Each usecase will create a instance 
		 * of {@link com.vmware.vidm.common.reminders.ReminderPublisherTask} and will be 
		 * scheduled periodically.
		 * @return The name of the usecase.
		 */
		String usecase();
		/**
		 * The bean class of type {@link com.vmware.vidm.common.reminders.ReminderEventProcessor} 
		 * implemented client. {@link com.vmware.vidm.common.reminders.ReminderPublisherTask} will 
		 * invoke the beans and call {@link com.vmware.vidm.common.reminders.ReminderEventProcessor#process}
		 * @return The handler bean class.
		 */
		Class<? extends ReminderEventProcessor> handler();
	}

}
