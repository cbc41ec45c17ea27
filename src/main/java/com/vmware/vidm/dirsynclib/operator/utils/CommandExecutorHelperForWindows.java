/*
 * Asks the Windows Netlogon API, through JNA, for a domain's controller and returns its bare host
 * name. The public method ORs the rediscovery flag with the flag bit of the requested controller
 * type and calls DsGetDcName. It then frees the returned native buffer and strips the leading
 * backslashes from the name. Any failure, including a non-zero Win32 return code, reaches callers
 * as DomainControllerNotFoundException.
 */
package com.vmware.vidm.dirsynclib.operator.utils;

import com.sun.jna.platform.win32.DsGetDC;
import com.sun.jna.platform.win32.Netapi32;
import com.sun.jna.platform.win32.Win32Exception;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutorHelperForWindows {

    private static final Logger logger = LoggerFactory.getLogger(CommandExecutorHelperForWindows.class);
    /**
     * The Java literal is two backslashes, which is why removePrefix skips exactly two characters.
     */
    private static final String PREFIX = "\\\\";
    /**
     * ORed with the type's flag bit, so both bits reach DsGetDcName in one int.
     */
    public static final int FLAG_REDISCOVER_DC = 1;

    /**
     * Get the Domain Controller closest to the windows machine, forcing rediscovery.
     * @param domainName the domain to look up
     * @param domainControllerType = can be GC or DC
     * @return the domain controller host name without the leading backslashes
     */

    @Nonnull
    public String getClosestRediscoveredDomainController(@Nonnull final String domainName,
                                                         @Nonnull final DomainControllerType domainControllerType)
            throws DomainControllerNotFoundException {
        try {
            return getDomainControllerForDomain(domainName, FLAG_REDISCOVER_DC | domainControllerType.getFlagBitNeedsTobeSet());
        } catch(Exception win32Exception) {
            // Only the message is kept; the original exception type and stack trace are not passed
            // on.
            throw new DomainControllerNotFoundException(win32Exception.getMessage());
        }
    }


    @Nonnull
    private String getDomainControllerForDomain(@Nonnull final String domainName, final int forceCacheRefresh) {
        logger.info("Invoking windows domain controller fetch for domain {} with flag {}",
                domainName, forceCacheRefresh);
        final DsGetDC.PDOMAIN_CONTROLLER_INFO.ByReference pointerToWindowsObject =
                new DsGetDC.PDOMAIN_CONTROLLER_INFO.ByReference();
        // Only the domain name and flags are supplied; the other inputs are null. A zero return
        // code means success and fills the reference with the controller info.
        int returnCode = Netapi32.INSTANCE.DsGetDcName(null,
                domainName,
                null,
                null,
                forceCacheRefresh,
                pointerToWindowsObject);

        if (returnCode != 0) {
            logger.info("returnCode for the call DsGetDcName is {}", returnCode);
            // The Win32Exception carries the code and is turned into
            // DomainControllerNotFoundException by the public method.
            throw new Win32Exception(returnCode);
        }

        returnCode = Netapi32.INSTANCE.NetApiBufferFree(pointerToWindowsObject.dci.getPointer());

        if (returnCode != 0) {
            logger.info("returnCode for the call NetApiBufferFree is {}", returnCode);
            throw new Win32Exception(returnCode);
        }
        final String domainControllerWithPrefix = pointerToWindowsObject.dci.DomainControllerName;
        return removePrefix(domainControllerWithPrefix);
    }

    private String removePrefix(@Nonnull final String windowsDCName) {
        // Example: a name of two backslashes followed by dc1.example.com returns dc1.example.com.
        // A name without the prefix comes back unchanged and untrimmed.
        if (windowsDCName.startsWith(PREFIX)) {
            return windowsDCName.substring(windowsDCName.indexOf(PREFIX) + 2).trim();
        }
        logger.info("Domain Controller found for the domain is {}", windowsDCName);
        return windowsDCName;
    }
}
