/*
 * Reads configuration values from a shared database table through its own JPA entity manager
 * factory. The constructor builds that factory from a supplied Spring factory bean, reusing its
 * data source, dialect and JPA properties but scanning only the entity package. Each lookup opens
 * a fresh entity manager and transaction, tries the row for this service, falls back to the global
 * row, then rolls back and closes. Values of rows flagged sensitive are decrypted before being
 * returned.
 */
package com.vmware.vidm.common.interservice.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.common.interservice.entity.SharedServiceConfig;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceException;

import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

@ParametersAreNonnullByDefault
public class ServiceConfigDataService {
    private static final Logger logger = LoggerFactory.getLogger(ServiceConfigDataService.class);

    /**
     * Used only for rows flagged sensitive, whose stored value is decrypted on read.
     */
    protected ConfigEncrypter configEncrypter;
    /**
     * Matched against the serviceName column; a row under this name wins over a global row with
     * the same key.
     */
    protected String serviceName;
    protected EntityManagerFactory entityManagerFactory;

    /**
     * Service name under which global rows are stored; these are read only when this service has
     * no row for the key.
     */
    @VisibleForTesting
    static final String SERVICE_NAME_ALL = "ALL";

    public ServiceConfigDataService(String serviceName, AbstractEntityManagerFactoryBean entityManagerFactoryBean,
                                    ConfigEncrypter configEncrypter) {
        this.serviceName = serviceName;
        this.configEncrypter = configEncrypter;

        // afterPropertiesSet builds the native factory, and getObject yields it only after that
        // call, so these steps keep this order.
        AbstractEntityManagerFactoryBean lemfb = createEntityManagerFactory(entityManagerFactoryBean);
        lemfb.afterPropertiesSet();
        entityManagerFactory = lemfb.getObject();
    }

    /**
     * Returns empty when neither a service row nor a global row exists, or when loading fails; a
     * sensitive row yields the decrypted value and a plain row its stored text.
     */
    public Optional<String> getConfigValue(String key) {
        return getConfigFromServiceOrGlobal(key)
                .flatMap(config -> {
                    if (config.isSensitive()) {
                        return Optional.of(configEncrypter.decrypt(config.getValue()));
                    }
                    return Optional.of(config.getValue());
                });
    }

    private Optional<SharedServiceConfig> getConfigFromServiceOrGlobal(String key) {
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        try {
            // The transaction only wraps the reads and is always rolled back in the finally block,
            // so nothing is committed.
            entityManager.getTransaction().begin();
            try {
                // try to find actual value to retrieve
                SharedServiceConfig config;
                // A missing service row raises NoResultException, which triggers the global
                // lookup; e.g. with rows (S,k) and (ALL,k), service S gets its own value while
                // service T gets the ALL value.
                try {
                    // try to find it in table filtered for specific service
                    config = querySharedServiceConfig(entityManager, key, serviceName);
                } catch (NoResultException e) {
                    // if not found try to find global (ALL) key
                    config = querySharedServiceConfig(entityManager, key, SERVICE_NAME_ALL);
                }
                return Optional.of(config);
            } catch (PersistenceException ex) {
                logger.error("Failed to load config key " + key, ex);
            } finally {
                entityManager.getTransaction().rollback();
            }
        } finally {
            // Runs after the rollback on every path, including when the query throws.
            entityManager.close(); // NOPMD
        }
        return Optional.empty();
    }

    /**
     * getSingleResult throws NoResultException when no row matches and NonUniqueResultException
     * when several do.
     */
    @SuppressWarnings({"java:S5332", "java:S6830"})
    private SharedServiceConfig querySharedServiceConfig(EntityManager entityManager, String key, String serviceName) {
        return entityManager
                .createQuery("FROM SharedServiceConfig WHERE serviceName = :serviceName AND key = :key",
                        SharedServiceConfig.class)
                .setParameter("serviceName", serviceName)
                .setParameter("key", key).getSingleResult();
    }

    /**
     * Returns an uninitialised factory bean; the caller must still call afterPropertiesSet before
     * using it.
     */
    protected AbstractEntityManagerFactoryBean createEntityManagerFactory(AbstractEntityManagerFactoryBean entityManagerFactoryBean) {
        LocalContainerEntityManagerFactoryBean lemfb = new LocalContainerEntityManagerFactoryBean();
        lemfb.setDataSource(entityManagerFactoryBean.getDataSource());
        lemfb.setJpaDialect(entityManagerFactoryBean.getJpaDialect());
        lemfb.setJpaVendorAdapter(new HibernateJpaVendorAdapter());

        Properties hibernateProperties = new Properties();
        // The properties go into a new map, so the source bean's map is left untouched. Forcing
        // hbm2ddl.auto to none means this factory never creates or alters the schema, whatever the
        // source setting.
        HashMap<String, Object> hibernatePropertiesMap = new HashMap<>(entityManagerFactoryBean.getJpaPropertyMap());
        hibernateProperties.putAll(hibernatePropertiesMap);
        hibernateProperties.put("hibernate.hbm2ddl.auto", "none");
        lemfb.setJpaProperties(hibernateProperties);
        // Only entities in SharedServiceConfig's package are managed by this factory.
        lemfb.setPackagesToScan(new String[]{SharedServiceConfig.class.getPackage().getName()});
        return lemfb;
    }

}
