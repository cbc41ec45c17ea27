/*
 * Wires data-change notification for the calculator library. It defines a database recorder and a
 * notifier covering every CalculatorType bean in the context. On context refresh, when messaging
 * notifications are enabled, it subscribes each CalculatorMessagingService so incoming
 * notifications are recorded under that service's own type.
 */
package com.vmware.vidm.calculators.runtime.config;

import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.calculators.runtime.CalculatorMessagingService;
import com.vmware.vidm.calculators.runtime.rds.CalculationJobDataChangeDatabaseRecorder;
import com.vmware.vidm.calculators.runtime.rds.repositories.CalculationJobDataChangeRecorderRepository;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.time.Duration;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;

@Slf4j
public class DataChangeNotifierConfiguration implements ApplicationListener<ContextRefreshedEvent> {



    /**
     * Defaults to false, in which case the refresh handler only logs and attaches no messaging
     * listener.
     */
    @Value("${calc-lib.data.change.notification.messaging.enabled:false}")
    private boolean messagingNotificationsEnabled;

    @Bean
    public CalculationJobDataChangeDatabaseRecorder calculationJobDataChangeDatabaseRecorder(
            CalculationJobDataChangeRecorderRepository repository,
            @Qualifier(GlobalCalculatorConfiguration.CALC_LIB_DATABASE_EXECUTOR) ContextPassingExecutor executor) {

        return new CalculationJobDataChangeDatabaseRecorder(repository, executor);
    }

    /**
     * Spring fills the CalculatorType array with every bean of that type, which includes the
     * calculatorType@type beans the registrar creates, one per configured calculator.
     */
    @Bean
    public CalculationJobDataChangeNotifier calculationJobDataChangeNotifier(
            CalculationJobDataChangeDatabaseRecorder recorder,
            CalculatorType[] types,
            @Value("${calc-lib.data.change.notification.record.interval.millis:5000}") int interval,
            @Value("${calc-lib.data.change.notification.record.chunk.size:1000}") int chunk,
            @Qualifier(GlobalCalculatorConfiguration.CALC_LIB_DATABASE_EXECUTOR) ContextPassingExecutor databaseExecutor) {

        // The record interval, 5000 ms by default, is turned into a Duration; the chunk size
        // defaults to 1000.
        return new CalculationJobDataChangeNotifier(recorder, Arrays.asList(types),
                Duration.ofMillis(interval), chunk, databaseExecutor);
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("Calculator library data change notification using messaging [Enabled:{}]", messagingNotificationsEnabled);
        // Services are looked up from the refreshed context, and each lambda captures its own
        // service, so notifications are recorded under the type of the service that received them.
        if (messagingNotificationsEnabled) {
            ApplicationContext context = event.getApplicationContext();
            CalculationJobDataChangeDatabaseRecorder databaseRecorder = context.getBean(CalculationJobDataChangeDatabaseRecorder.class);
            context.getBeansOfType(CalculatorMessagingService.class).values()
                    .forEach(service -> service.listen(notifications -> databaseRecorder.record(service.getType(), notifications)));
        }
    }
}
