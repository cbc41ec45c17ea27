package com.vmware.vidm.common.logging;

public class LoggingConstants {
    public static String VERTX_ACCESS_LOGGER_NAME = "vertx-access-log";
    /**
     * Vert.x system property that selects its logger delegate; SLF4J_LOG_DELEGATE_FACTORY is a
     * class name to set it to.
     */
    public static String VERTX_LOGGER_DELEGATE_FACTORY_CLASSS_NAME = "vertx.logger-delegate-factory-class-name";
    public static String SLF4J_LOG_DELEGATE_FACTORY = "io.vertx.core.logging.SLF4JLogDelegateFactory";
    public static String PROPERTY_VERTX_ACCESS_LOG_ENABLED = "vertx.access.log.enabled";
}
