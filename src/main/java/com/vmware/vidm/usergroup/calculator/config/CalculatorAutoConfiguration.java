/*
 * Registers six calculator types with the calculator runtime through @EnableCalculators. Each
 * entry pairs a type string with UserGroupCalculatorFactory and with the names of a start topic
 * and an abort topic.
 */
package com.vmware.vidm.usergroup.calculator.config;

import com.vmware.vidm.calculators.runtime.config.EnableCalculators;
import com.vmware.vidm.usergroup.calculator.UserGroupCalculatorFactory;

import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCalculators({

	// All six entries share one factory and differ only in type and topic names. The names follow
	// the pattern calc-usergroup-start-<type>-topic and calc-usergroup-abort-<type>-topic, so a
	// new type needs its own entry with a matching pair.
	@EnableCalculators.Config(
			type = "prov-eval",
			factory = UserGroupCalculatorFactory.class,
			startTopic = "calc-usergroup-start-prov-eval-topic",
			abortTopic = "calc-usergroup-abort-prov-eval-topic"),

	@EnableCalculators.Config(
			type = "prov-publish",
			factory = UserGroupCalculatorFactory.class,
			startTopic = "calc-usergroup-start-prov-publish-topic",
			abortTopic = "calc-usergroup-abort-prov-publish-topic"),

	@EnableCalculators.Config(
			type = "directory-delete",
			factory = UserGroupCalculatorFactory.class,
			startTopic = "calc-usergroup-start-directory-delete-topic",
			abortTopic = "calc-usergroup-abort-directory-delete-topic"),
	
	@EnableCalculators.Config(
			type = "tenant-delete",
			factory = UserGroupCalculatorFactory.class,
			startTopic = "calc-usergroup-start-tenant-delete-topic",
			abortTopic = "calc-usergroup-abort-tenant-delete-topic"),
	
	@EnableCalculators.Config(
		type = "migration-reporting",
		factory = UserGroupCalculatorFactory.class,
		startTopic = "calc-usergroup-start-migration-reporting-topic",
		abortTopic = "calc-usergroup-abort-migration-reporting-topic"),

	@EnableCalculators.Config(
			type = "migration-prepare-authn-switch",
			factory = UserGroupCalculatorFactory.class,
			startTopic = "calc-usergroup-start-migration-prepare-authn-switch-topic",
			abortTopic = "calc-usergroup-abort-migration-prepare-authn-switch-topic")

})
public class CalculatorAutoConfiguration {
}
