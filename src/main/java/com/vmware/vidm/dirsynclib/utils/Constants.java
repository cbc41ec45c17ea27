/*
 * Holds shared string constants: characters that SyncUtil refuses in filter values, the message
 * for that refusal, regex flag prefixes, and property names and JSON keys for proxy configuration.
 * The private constructor and final class keep it from being instantiated or extended.
 */
package com.vmware.vidm.dirsynclib.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {

    private Constants() {
    }

    //ToDO: identify any other characters which are illegal
    public static final List<String> ILLEGAL_REGEX_CHARACTERS =
            Collections.unmodifiableList(Arrays.asList("*", "^", "(", ")", "?", "!", "$"));

    /**
     * Message of the OperationException SyncUtil.getRegexPattern throws when a value contains any
     * of the characters above.
     */
    public static final String ILLEGAL_REGEX_MESSAGE = "Illegal regular expression";

    /* Flags: Build Case-insensitive and Unicode-compatible matching into regex
    */
    public static final String CASE_INSENSITIVE_UNICODE_PREFIX = "(?i)" + "(?u)";

    // Proxy properties for java
    public static final String HTTP_PROXY_USER = "http.proxyUser";
    /**
     * Per-scheme proxy credential property names; the http and https variants differ only in
     * prefix.
     */
    public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
    public static final String HTTPS_PROXY_USER = "https.proxyUser";
    public static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";

    // Use these keys read proxy configurations from legacy json
    public static final String PROXY_USER = "user";
    public static final String PROXY_PASSWORD = "password";
    public static final String PROXY_URL = "url";
    public static final String PROXY_PORT = "port";
    /**
     * Built with the platform separator, e.g. /conf on Unix-like systems and \conf on Windows.
     */
    public static final String CONFIG_FOLDER_PATH = File.separator + "conf";

    public static final String NON_PROXY_HOSTS = "nonProxyHosts";
    public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";

    public static final String HTTP_SECURE_PROXY = "http.secureProxy";

    public static final String SECURE_PROXY = "secure";

    public static final String HTTP_PROXY_URL = "http.proxyUrl";

}
