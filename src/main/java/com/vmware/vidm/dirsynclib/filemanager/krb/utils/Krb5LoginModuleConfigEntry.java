package com.vmware.vidm.dirsynclib.filemanager.krb.utils;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Builds a REQUIRED entry for Krb5LoginModule. Setters write into the same map instance that was
 * handed to the superclass constructor, not into a separate copy.
 */
public class Krb5LoginModuleConfigEntry extends AppConfigurationEntry {

private static final String DEFAULT_LOGIN_MODULE_NAME =
        "com.sun.security.auth.module.Krb5LoginModule";
private static final LoginModuleControlFlag DEFAULT_CONTROL_FLAG = LoginModuleControlFlag.REQUIRED;
private static final String KLM_TRUE = "true";
private static final String KLM_FALSE = "false";

/**
 * debug If set to true, debug messages for the authentication will be sent to standard output.
 * <p>
 * An example usage : debug=true
 * <p>
 */
private static final String KLM_DEBUG = "debug";

/**
 * refreshKrb5Config If set to true, instructs the ticket cache to refresh the Kerberos 5
 * configuration if required.
 * <p>
 * An example usage : refreshKrb5Config=true
 * <p>
 */
private static final String KLM_REFRESH_KRB5_CONFIG = "refreshKrb5Config";

/**
 * doNotPrompt set to true if you do not want to be prompted for the password if credentials can
 * not be obtained from the cache, the keytab, or through a shared state.
 * <p>
 * An example usage : doNotPrompt=true
 * <p>
 */
private static final String KLM_DO_NOT_PROMPT = "doNotPrompt";

/**
 * keyTab Can be used to specify the path of the keytab file.
 * <p>
 * An example usage : keyTab=/path/to/service.keytab
 * <p>
 */
private static final String KLM_KEYTAB = "keyTab";

/**
 * principal Can be used to specify the principal name you want to retrieve the TGT for. You can
 * also use the principal option to indicate what client principal you want to leverage from the
 * keytab or the ccache
 * <p>
 * An example usage : principal=serviceuser
 * <p>
 */
private static final String KLM_PRINCIPAL = "principal";

/**
 * storeKey When set to true, the principal's key is stored in the Subject's private credentials.
 * <p>
 * An example usage : storeKey=true
 * <p>
 */
private static final String KLM_STORE_KEY = "storeKey";

/**
 * ticketCache Allows you to specify the location of the Kerberos 5 ticket cache file.
 * <p>
 * An example usage : ticketCache=/path/to/krb5cc
 * <p>
 */
private static final String KLM_TICKET_CACHE = "ticketCache";

/**
 * useKeyTab When the useKeyTab option is set to true, it indicates that the Kerberos keytab file
 * is to be used for extracting the principal's key.
 * <p>
 * An example usage : useKeyTab=true
 * <p>
 */
private static final String KLM_USE_KEYTAB = "useKeyTab";

/**
 * useTicketCache If set to true, instructs the Krb5LoginModule to obtain the user's TGT from a
 * ticket cache. If set to false, TGT will be fetched from KDC.
 * <p>
 * An example usage : useTicketCache=true
 * <p>
 */
private static final String KLM_USE_TICKET_CACHE = "useTicketCache";

/**
 * Same instance as the options passed to super, kept here because the setters need to add to it.
 */
private final Map<String, String> options;

private Krb5LoginModuleConfigEntry(String loginModuleName, LoginModuleControlFlag controlFlag,
        Map<String, String> options) {
    super(loginModuleName, controlFlag, options);
    this.options = options;
}

/**
 * Starts with no options; each setter adds or replaces one key.
 */
public static Krb5LoginModuleConfigEntry create() {
    Map<String, String> options = new HashMap<>();
    return new Krb5LoginModuleConfigEntry(DEFAULT_LOGIN_MODULE_NAME, DEFAULT_CONTROL_FLAG,
            options);
}

public Krb5LoginModuleConfigEntry setDebug(boolean debug) {
    return setBooleanOption(KLM_DEBUG, debug);
}

public Krb5LoginModuleConfigEntry setRefreshkrb5Config(boolean refreshkrb5Config) {
    return setBooleanOption(KLM_REFRESH_KRB5_CONFIG, refreshkrb5Config);
}

public Krb5LoginModuleConfigEntry setDoNotPrompt(boolean doNotPrompt) {
    return setBooleanOption(KLM_DO_NOT_PROMPT, doNotPrompt);
}

/**
 * Also sets useKeyTab to true. A later setUseKeyTab(false) turns it back off, since the last write
 * to a key wins.
 */
public Krb5LoginModuleConfigEntry setKeyTab(String keyTab) {
    options.put(KLM_KEYTAB, keyTab);
    setUseKeyTab(true);
    return this;
}

public Krb5LoginModuleConfigEntry setPrincipal(String principal) {
    options.put(KLM_PRINCIPAL, principal);
    return this;
}

public Krb5LoginModuleConfigEntry setStoreKey(boolean storeKey) {
    return setBooleanOption(KLM_STORE_KEY, storeKey);
}

/**
 * Also sets useTicketCache to true, with the same last-write-wins rule as setKeyTab.
 */
public Krb5LoginModuleConfigEntry setTicketCache(String ticketCache) {
    options.put(KLM_TICKET_CACHE, ticketCache);
    setUseTicketCache(true);
    return this;
}

public Krb5LoginModuleConfigEntry setUseKeyTab(boolean useKeyTab) {
    return setBooleanOption(KLM_USE_KEYTAB, useKeyTab);
}

public Krb5LoginModuleConfigEntry setUseTicketCache(boolean useTicketCache) {
    return setBooleanOption(KLM_USE_TICKET_CACHE, useTicketCache);
}

/**
 * Accepts any option name. Booleans are stored as the strings "true" or "false", and repeating a
 * name replaces the earlier value.
 */
public Krb5LoginModuleConfigEntry setBooleanOption(String optionName, boolean option) {
    options.put(optionName, option ? KLM_TRUE : KLM_FALSE);
    return this;
}
}
