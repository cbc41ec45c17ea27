package com.vmware.vidm.common.auth;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for the AuthAdapter library.
 */
@Configuration
@AutoConfigureOrder
@ComponentScan(basePackages = { "com.vmware.vidm.common.auth" })
public class AuthAdapterAutoConfiguration {
}
