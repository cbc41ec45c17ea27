/*
 * Makes Spring Boot Actuator's heap dump and thread dump endpoints available by declaring each one
 * as a bean in this context.
 */
package com.vmware.vidm.accesscontrol;

import org.springframework.boot.actuate.management.HeapDumpWebEndpoint;
import org.springframework.boot.actuate.management.ThreadDumpEndpoint;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ActuatorConfig {

    @Bean
    public HeapDumpWebEndpoint heapDumpWebEndpoint() {
        return new HeapDumpWebEndpoint();
    }

    @Bean
    public ThreadDumpEndpoint threadDumpEndpoint() {
        return new ThreadDumpEndpoint();
    }

}
