/*
 * Wires the calculator-management REST layer into Spring. It builds one executor for REST work and
 * three maps that index the job, job-management and configuration services by a lowercased type
 * string. Two resource beans then receive these maps, their mappers and the shared executor. The
 * component scan picks up the mapper beans from the mapstruct package, and those mappers are then
 * injected into the resource factories. A service is reachable in the maps only under the
 * lowercased text of its getType(), so a type whose toString() is "Usage" is stored under "usage".
 */
package com.vmware.vidm.calculators.management;

import com.vmware.vidm.calculators.management.mapstruct.CalculationJobMapper;
import com.vmware.vidm.calculators.management.mapstruct.CalculatorConfigurationMapper;
import com.vmware.vidm.calculators.management.resource.CalculationJobResource;
import com.vmware.vidm.calculators.management.resource.CalculatorConfigurationResource;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
import com.vmware.vidm.calculators.runtime.CalculatorJobManagement;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * Configuration for calculator management resources and providers
 */
@ComponentScan(value = "com.vmware.vidm.calculators.management.mapstruct")
public class CalculatorManagementConfiguration {

    /**
     * Qualifier of the executor bean. Because the factory is conditional on this name, an
     * application that defines its own bean under it replaces the default.
     */
    public static final String CALC_LIB_REST_EXECUTOR = "calculator-lib-rest-executor";
    /**
     * Qualifiers for the three type-keyed Map beans. The resource factories name them explicitly
     * to bind the right map.
     */
    public static final String CALC_JOB_SERVICE_BY_TYPE = "calculationJobServiceByType";
    public static final String CALC_JOB_MANAGEMENT_BY_TYPE = "calculationJobManagementByType";
    public static final String CALCULATOR_CONFIGURATION_BY_TYPE = "calculatorConfigurationByType";

    /**
     * Parallelism comes from calc-lib.rest.thread.pool.parallelism and defaults to 1, so REST work
     * runs on a single worker thread unless that property is set.
     */
    @Bean(name = CALC_LIB_REST_EXECUTOR)
    @ConditionalOnMissingBean(name = CALC_LIB_REST_EXECUTOR)
    public ContextPassingExecutor businessExecutor(@Value("${calc-lib.rest.thread.pool.parallelism:1}") int parallelism) {

        // With a null uncaught-exception handler, worker failures get the pool's default handling.
        // The false asyncMode keeps LIFO order for locally forked tasks.
        return new ContextPassingExecutor(new ForkJoinPool(
                parallelism,
                pool -> {
                    // Threads come from the default factory and are only renamed, so with
                    // parallelism 2 they appear as calc-rest-0 and calc-rest-1.
                    ForkJoinWorkerThread workerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                    workerThread.setName("calc-rest-" + workerThread.getPoolIndex());
                    return workerThread;
                },
                null,
                false
        ));
    }

    @Qualifier(CALC_JOB_SERVICE_BY_TYPE)
    @Bean
    public Map<String, CalculationJobService> calculationJobServiceByType(List<CalculationJobService> calculationJobServices) {
        // Collectors.toMap throws IllegalStateException on a duplicate key. Two services whose
        // types lowercase to the same string therefore stop context startup instead of one
        // silently replacing the other.
        return calculationJobServices.stream().collect(Collectors.toMap(
                calculationJobService -> calculationJobService.getType().toString().toLowerCase(),
                Function.identity()
        ));
    }

    @Qualifier(CALC_JOB_MANAGEMENT_BY_TYPE)
    @Bean
    public Map<String, CalculatorJobManagement> calculationJobManagementByType(List<CalculatorJobManagement> calculatorJobManagementList) {
        // Uses the same lowercased-type keying and duplicate-key failure as the job-service map,
        // so both maps are looked up with the same type string.
        return calculatorJobManagementList.stream().collect(Collectors.toMap(
                calculatorJobManagement -> calculatorJobManagement.getType().toString().toLowerCase(),
                Function.identity()
        ));
    }

    @Qualifier(CALCULATOR_CONFIGURATION_BY_TYPE)
    @Bean
    public Map<String, CalculatorConfigurationService> calculatorConfigurationServiceByType(List<CalculatorConfigurationService> calculatorConfigurationServices) {
        // Keyed the same way as the other two maps, so a single lowercased type string addresses a
        // calculator's job service, job management and configuration service.
        return calculatorConfigurationServices.stream().collect(Collectors.toMap(
                calculationJobService -> calculationJobService.getType().toString().toLowerCase(),
                Function.identity()
        ));
    }

    /**
     * The job resource gets both job maps and runs its work on the shared REST executor.
     */
    @Bean
    public CalculationJobResource calculationJobResource(@Qualifier(CALC_JOB_SERVICE_BY_TYPE) Map<String, CalculationJobService> calculationJobServiceByType,
                                                         @Qualifier(CALC_JOB_MANAGEMENT_BY_TYPE) Map<String, CalculatorJobManagement> calculationJobManagementByType,
                                                         CalculationJobMapper calculationJobMapper,
                                                         @Qualifier(CALC_LIB_REST_EXECUTOR) ContextPassingExecutor executor) {
        return new CalculationJobResource(calculationJobServiceByType, calculationJobManagementByType, calculationJobMapper, executor);
    }

    /**
     * Shares the same executor instance as the job resource, so both resources compete for its
     * configured parallelism.
     */
    @Bean
    public CalculatorConfigurationResource calculatorConfigurationResource(@Qualifier(CALCULATOR_CONFIGURATION_BY_TYPE) Map<String, CalculatorConfigurationService> calculatorConfigurationByType,
                                                                           CalculatorConfigurationMapper calculatorConfigurationMapper,
                                                                           @Qualifier(CALC_LIB_REST_EXECUTOR) ContextPassingExecutor executor) {
        return new CalculatorConfigurationResource(calculatorConfigurationByType, calculatorConfigurationMapper, executor);
    }
}
