/*
 * Supplies the Quartz pieces shared by the scheduling configurations whenever
 * usergroup.scheduling.enabled or usergroup.asynctasks.enabled is true. One bean registers the
 * main data source with Quartz's JVM-wide DBConnectionManager under a fixed name, only after
 * liquibase has run. The other bean provides the JobFactory that each scheduler bean receives by
 * type.
 */
package com.vmware.vidm.usergroup.configs;

import com.vmware.vidm.usergroup.scheduling.AutowiringSpringBeanJobFactory;
import com.vmware.vidm.usergroup.scheduling.QuartzDataSourceConnectionProvider;

import javax.sql.DataSource;

import org.quartz.spi.JobFactory;
import org.quartz.utils.DBConnectionManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConditionalOnExpression( "${usergroup.scheduling.enabled:false} or ${usergroup.asynctasks.enabled:false}" )
public class CommonQuartzConfiguration {

    /**
     * The name under which the connection provider is registered with Quartz.
     */
    private static final String QUARTZ_DATA_SOURCE_NAME =
            "quartzDataSourceUSG";

    @Bean(name = "directorySyncDbConnectionManager")
    @DependsOn("liquibase") // the schedulers' job store tables come from the changelog
    public DBConnectionManager dbConnectionManager(@Qualifier("dataSource") DataSource mainDataSource) {
        // This is a Quartz singleton, so the provider added below is visible to every scheduler
        // built later in the same JVM.
        DBConnectionManager dbConnectionManager = DBConnectionManager.getInstance();
        // Wraps the bean named "dataSource", so Quartz uses the same database as the rest of the
        // application.
        QuartzDataSourceConnectionProvider connectionProvider =
                new QuartzDataSourceConnectionProvider(mainDataSource);
        dbConnectionManager.addConnectionProvider(QUARTZ_DATA_SOURCE_NAME, connectionProvider);
        return dbConnectionManager;
    }

    /**
     * This is the only JobFactory bean here. The scheduler methods inject it by type, so adding a
     * second one would make that injection ambiguous.
     */
    @Bean
    public JobFactory jobFactory() {
        return new AutowiringSpringBeanJobFactory();
    }
}
