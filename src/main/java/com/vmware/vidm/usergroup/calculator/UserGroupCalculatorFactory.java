/*
 * Builds calculator instances for the user-group service, picking the implementation from the
 * calculator type's string value. Spring injects all collaborators into fields once. Each
 * getInstance call then passes the subset a calculator needs, together with the caller's
 * properties map, into a newly constructed calculator. Several fields are @Lazy, so Spring injects
 * a proxy that resolves the real bean on first use rather than when this factory is created.
 */
package com.vmware.vidm.usergroup.calculator;

import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.calculators.CalculatorFactory;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.migration.MigrationPrepareAuthNSwitchCalculator;
import com.vmware.vidm.usergroup.calculator.migration.MigrationReportingCalculator;
import com.vmware.vidm.usergroup.calculator.migration.ReportingCountService;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportCsvSerializerFactory;
import com.vmware.vidm.usergroup.calculator.migration.reporter.ReporterProvider;
import com.vmware.vidm.usergroup.calculator.migration.reporter.impl.ReportingPostProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContextProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceChangeEventProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorFactory;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service.ReportingCalculatorNotifierService;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.PublishingResourcePostProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.PublishingResourceProcessorFactory;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateLastErrorDataService;
import com.vmware.vidm.usergroup.provisioning.auth.ProvisioningAuthProvider;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;
import com.vmware.vidm.usergroup.service.DirectoryDeletionService;
import com.vmware.vidm.usergroup.service.TenantService;
import com.vmware.vidm.usergroup.service.migration.reporting.MigrationReportingConfigurationService;
import com.vmware.vidm.usergroup.service.migration.reporting.ReportingRunManager;
import com.vmware.vidm.usergroup.service.migration.reporting.ReportingStateService;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;
import com.vmware.vidm.usergroup.utils.MetricsPublisherService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Implements CalculatorFactory as a singleton Spring bean that holds no per-job state, so
 * concurrent getInstance calls only read injected fields.
 */
@Component
public class UserGroupCalculatorFactory implements CalculatorFactory {

	/**
	 * Used on each request to fetch the deletion and tenant services by type, instead of holding
	 * them as fields.
	 */
	@Autowired
	private ApplicationContext context;

	@Autowired
	private ResourceEvaluatorFactory resourceEvaluatorFactory;

	@Autowired
	ProvisioningConfigService provisioningConfigService;

	@Autowired
	EvaluationContextProcessor evaluationContextProcessor;

	/**
	 * The shared business-operations executor, passed to the evaluation, publishing and
	 * migration-reporting calculators; the helper is injected with the same qualified bean.
	 */
	@Autowired
	@Qualifier("businessOperationsExecutorUgs")
	ContextPassingExecutor executor;

	@Lazy
	@Autowired
	ResourceProcessor resourceProcessor;

	@Lazy
	@Autowired
	ResourceChangeEventProcessor resourceChangeEventProcessor;

    @Autowired
    ProvisioningStateDataService provisioningStateDataService;

    @Autowired
    PublishingResourceProcessorFactory publishingResourceProcessorFactory;

	@Autowired
	ProvisioningStateLastErrorDataService provisioningStateLastErrorDataService;

    @Autowired
    DirectoryDataService directoryDataService;

	@Autowired
	AdapterClientFactory adapterClientFactory;

	@Autowired
	AdapterFactoryProvider adapterFactoryProvider;

    @Autowired
    ProvisioningAuthProvider provisioningAuthProvider;

	@Lazy
	@Autowired
	CalculationJobDataChangeNotifier calculationJobDataChangeNotifier;

	@Autowired
	UserGroupCalculatorHelper userGroupCalculatorHelper;

	@Autowired
	MetricsPublisherService metricsPublisherService;

    @Lazy
    @Autowired
	PublishingResourcePostProcessor publishingResourcePostProcessor;

	@Autowired
	ReporterProvider reporterProvider;

	@Lazy
	@Autowired
	private ReportingRunManager reportingRunManager;

	@Autowired
	ReportingPostProcessor reportingPostProcessor;

	@Lazy
	@Autowired
	private MigrationReportCsvSerializerFactory migrationReportCsvSerializerFactory;

	@Autowired
	private MigrationReportingConfigurationService migrationReportingConfigurationService;
	
	@Autowired
	private ReportingCountService reportingCountService;
	
	@Autowired
	private ReportingStateService reportingStateService;

	@Autowired
	@Lazy
	private ReportingCalculatorNotifierService reportingCalculatorNotifierService;

	/**
	 * Dispatches on calculatorType.getValue(), not on the type object itself. For example, a type
	 * whose value is "tenant-delete" yields a new TenantDeletionCalculator holding the given
	 * properties, the TenantService bean and the helper. Each call returns a fresh instance, so
	 * the caller owns it.
	 */
	@Override
	public Calculator getInstance(CalculatorType calculatorType, Map<String, String> properties) {
		Calculator calculator;
		switch (calculatorType.getValue()) {
		case "prov-eval":
			// Of the calculators built here, only evaluation receives the metrics publisher and
			// the reporting notifier service.
			calculator = new ProvisioningEvaluationCalculator(
					properties, resourceEvaluatorFactory, provisioningConfigService, evaluationContextProcessor,
					resourceChangeEventProcessor, resourceProcessor, directoryDataService,
					userGroupCalculatorHelper, metricsPublisherService, reportingCalculatorNotifierService, executor);
			break;
		case "prov-publish":
            calculator = new ProvisioningPublishCalculator(
                    properties, provisioningConfigService, executor,
					provisioningStateDataService, publishingResourceProcessorFactory, publishingResourcePostProcessor,
					directoryDataService, userGroupCalculatorHelper, provisioningStateLastErrorDataService);
			break;
		case "directory-delete":
			// The service bean is looked up from the context on every call; if no such bean is
			// defined, getBean throws and no calculator is returned.
			calculator = new DirectoryDeletionCalculator(
					properties, context.getBean(DirectoryDeletionService.class), userGroupCalculatorHelper);
			break;
		case "tenant-delete":
			calculator = new TenantDeletionCalculator(properties, context.getBean(TenantService.class), userGroupCalculatorHelper);
			break;
		case "migration-reporting":
			calculator = new MigrationReportingCalculator(properties, provisioningConfigService,
														  reporterProvider, reportingPostProcessor, migrationReportCsvSerializerFactory,
														  migrationReportingConfigurationService, userGroupCalculatorHelper, reportingCountService, 
														  reportingRunManager, reportingStateService, executor);
			break;
		case "migration-prepare-authn-switch":
			// Takes no dependencies and ignores the properties map.
			calculator = new MigrationPrepareAuthNSwitchCalculator();
			break;
		default:
			// Any value outside the six cases, including one that differs only in case, fails
			// fast; the message shows the type's toString rather than its value.
			throw new IllegalArgumentException("Unknown calculator type " + calculatorType);
		}
		return calculator;
	}
}
