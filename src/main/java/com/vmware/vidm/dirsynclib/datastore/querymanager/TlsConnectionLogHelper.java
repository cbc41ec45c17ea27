/*
 * Formats a one-line message for a TLS connection event, writes it to the info log and returns the
 * same text to the caller. Nothing is logged for non-secure connections, and null is returned in
 * that case.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Helper object to log TLS Connection Established/Closed/Failed information
In connection events.
*/
public class TlsConnectionLogHelper {
    /**
     * The three message constants are prefixes; the host and port text is appended in parentheses
     * by logTlsConnectionToFile.
     */
    private static final Logger logger = LoggerFactory.getLogger(TlsConnectionLogHelper.class);
    private static final String TLS_CONNECTION_FAILED_MESSAGE = "TLS Connection Failed to host - ";
    private static final String TLS_CONNECTION_ESTABLISHED_MESSAGE = "TLS Connection Established to host - ";
    private static final String TLS_CONNECTION_DROPPED_MESSAGE = "TLS Connection Dropped to host - ";

    public enum ActionType {
        TLS_CONNECTION_ESTABLISHED, TLS_CONNECTION_DROPPED, TLS_CONNECTION_FAILED;
    }
    /**
     * Each enum constant routes to a private helper that supplies its own message prefix. Because
     * the checks use ==, a null actionType matches none of them and returns null instead of
     * throwing. hostPort is not checked here, so a null value is printed as "null" in the message.
     */
    public static @Nullable String logTlsConnection(@Nonnull final ActionType actionType,
                                                    @Nonnull final boolean isSecure,
                                                    String hostPort,
                                                    @Nonnull final String actionInitiatorName) {
        // if its not secure case, returns null, as no Security Information to be logged.
        if (!isSecure) {
            // Non-secure connections return before any message is built or logged.
            return null;
        }

        if (actionType == ActionType.TLS_CONNECTION_ESTABLISHED) {
            return logTlsConnectionEstablished(hostPort, actionInitiatorName);
        }

        if (actionType == ActionType.TLS_CONNECTION_DROPPED) {
            return logTlsConnectionClosed(hostPort, actionInitiatorName);
        }

        if (actionType == ActionType.TLS_CONNECTION_FAILED) {
            return logTlsConnectionFailed(hostPort, actionInitiatorName);
        }

        // Reached only when actionType is null, since the three checks above cover every
        // ActionType constant.
        return null;
    }
    private static String logTlsConnectionFailed(
            @Nonnull final String hostPort, @Nonnull final String actionInitiatorName) {
        return logTlsConnectionToFile(ActionType.TLS_CONNECTION_FAILED.name(), hostPort, TLS_CONNECTION_FAILED_MESSAGE,
                actionInitiatorName);
    }
    private static String logTlsConnectionEstablished(
            @Nonnull final String hostPort, @Nonnull final String actionInitiatorName) {
        return logTlsConnectionToFile(ActionType.TLS_CONNECTION_ESTABLISHED.name(), hostPort,
                TLS_CONNECTION_ESTABLISHED_MESSAGE, actionInitiatorName);
    }
    private static String logTlsConnectionClosed(
            @Nonnull final String hostPort, @Nonnull final String actionInitiatorName) {
        return logTlsConnectionToFile(ActionType.TLS_CONNECTION_DROPPED.name(), hostPort,
                TLS_CONNECTION_DROPPED_MESSAGE, actionInitiatorName);
    }

    /**
     * The hostPort value arrives here as ipAddress. For example, initiator "LdapConn", action
     * TLS_CONNECTION_ESTABLISHED and host "host1:636" give "Class:LdapConn,
     * Action:TLS_CONNECTION_ESTABLISHED, Message:TLS Connection Established to host -
     * (host1:636)".
     */
    private static String logTlsConnectionToFile(@Nonnull final String actionType, @Nonnull final String ipAddress,
                                                 @Nonnull final String message,
                                                 @Nonnull final String actionInitiatorName) {
       String logInformation = String.format("Class:%s, Action:%s, Message:%s(%s)",
                            actionInitiatorName,
                            actionType,
                            message,
                            ipAddress);

       // Always use info logger
       logger.info(logInformation);
       // Returns exactly the text that was logged, so callers and tests can check or reuse it.
       return logInformation;

    }
}
