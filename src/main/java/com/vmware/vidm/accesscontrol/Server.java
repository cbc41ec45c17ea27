/*
 * Starts the access-control Spring Boot application, after first copying trust-store settings from
 * environment variables into the standard javax.net.ssl system properties.
 */
package com.vmware.vidm.accesscontrol;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(AccessControlServerConfig.class)
public class Server {

    private static final Logger log = LoggerFactory.getLogger(Server.class);

    /**
     * the main driver method
     */
    public static void main(final String[] args) {
        // Maps each environment variable name to the JSSE system property it fills.
        Map<String, String> envToSysPropMap = Map.of(
                "TRUSTSTORE_PATH", "javax.net.ssl.trustStore",
                "TRUSTSTORE_PASSWORD", "javax.net.ssl.trustStorePassword",
                "TRUSTSTORE_TYPE", "javax.net.ssl.trustStoreType"
        );
        envToSysPropMap.forEach((envVarName, sysPropName) -> {
            String envValue = System.getenv(envVarName);
            // A variable that is unset or empty leaves any existing property untouched. Only the
            // property and variable names are logged, never the value.
            if (StringUtils.isNotEmpty(envValue)) {
                System.setProperty(sysPropName, envValue);
                log.info("Set system property {} from environment variable {}", sysPropName, envVarName);
            }
        });

        // The properties are set before Spring starts, so they are already in place when any
        // startup code reads them.
        SpringApplication.run(Server.class, args);
    }
}
