/*
 * Measures how fast a domain controller answers an anonymous LDAP ping and reads its site
 * information. getResponseTime opens an anonymous JNDI context to the controller.
 * getNetlogonResponse then runs a rootDSE search whose filter carries the domain and the NtVer
 * flags, and configureSiteAwareResponse parses the binary netlogon attribute into a
 * SiteAwareResponse. A paused netlogon service or an unreachable controller replaces the measured
 * time with a near-maximum or maximum value, so such controllers compare as slower than any real
 * answer. The context is closed in getNetlogonResponse's finally block.
 */
package com.vmware.vidm.dirsynclib.operator.utils;

import com.vmware.vidm.dirsynclib.filemanager.krb.model.NetlogonResponse;
import com.vmware.vidm.dirsynclib.filemanager.krb.utils.NetlogonResponseParser;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;
import com.vmware.vidm.dirsynclib.operator.model.SiteAwareDCResultWithResponseTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches ldap response of a domain controller and returns response time (nanoseconds).
 *
 */
public class LdapPingHelper implements DomainControllerConnectivityChecker {
    private static final Logger logger = LoggerFactory.getLogger(LdapPingHelper.class);

    /**
     * Listed so JNDI returns these attributes as byte arrays; netlogon must be among them because
     * getNetlogonResponse casts its value to byte[].
     */
    private static final String BINARY_ATTRIBUTES =
            "netlogon unicodePwd objectGUID objectSid tokenGroups msDS-TrustForestTrustInfo";
    private static final String REFERRAL_PROP_FOLLOW = "follow";
    /**
     * The largest long, so an unreachable controller compares slower than any measured or paused
     * one.
     */
    private static final long UNREACHABLE_RESPONSE_TIME = Long.MAX_VALUE;

    // constant for implementing paused on local DC
    private static final long REACHABLE_BUT_NOT_PREFERRED_RESPONSE_TIME = Long.MAX_VALUE - 10;

    // NtVer flags sent in the ldap ping filter and used to parse the netlogon response
    private static final int NT_VER_FLAGS = 22;

    /**
     * Computed once at class load: 22 becomes the little-endian bytes 16 00 00 00, escaped as
     * \16\00\00\00.
     */
    private static final String ESCAPE_BYTES_FOR_SEARCH_FILTER
            = escapeBytesForSearchFilter(NT_VER_FLAGS);

    private static final String LDAP_PROTOCOL = "ldap";

    /**
     * Try to contact domain controller to check if he is alive.
     *
     * @return the response time and site information of the DC
     */
    @Override
    public SiteAwareDCResultWithResponseTime getResponseTime(@Nonnull final String domainName,
                                              @Nonnull final DomainControllerType domainControllerType,
                                              @Nonnull final DomainController domainController) {
        logger.debug("Attempting to ldapping to Domain Controller {} for domain {} ",
                domainController.getHost(), domainName);

        // The timer spans context creation, the netlogon search and closing the context, not just
        // the network round trip.
        long startTime = System.nanoTime();

        long responseTime;
        // Stays true even when the search itself fails, because getNetlogonResponse catches those
        // errors. Only a failure to create the context sets it false.
        boolean connectSuccess = true;

        // This default has no site names and is not paused. It is kept when context creation
        // fails, so the result then carries null site names.
        SiteAwareResponse siteAwareResponse = new SiteAwareResponse();

        try {
            DirContext dirContext = getAnonymousLdapContext(domainController);
            siteAwareResponse = getNetlogonResponse(dirContext, domainName);

            if (siteAwareResponse.isNetlogonServicePaused()) {
                // A paused controller gets Long.MAX_VALUE - 10 instead of its real time, ranking
                // after every measured controller but before unreachable ones.
                responseTime = REACHABLE_BUT_NOT_PREFERRED_RESPONSE_TIME;
            } else {
                responseTime = System.nanoTime() - startTime;
            }

        } catch (NamingException e) {
            logger.error("Communication Error connecting to dc {} for domain {} : {}",
                    domainController.getHost(), domainName, e.getMessage());
            connectSuccess = false;
            responseTime = UNREACHABLE_RESPONSE_TIME;
        }

        logger.debug("Domain Controller {} responded within {} millis for domain {} ",
                domainController.getHost(), TimeUnit.NANOSECONDS.toMillis(responseTime), domainName);

        // Site names may be null when the context or search failed, the attribute was missing, or
        // the opcode was neither 23 nor 24.
        return new SiteAwareDCResultWithResponseTime(domainController, responseTime,
                siteAwareResponse.getClientSiteName(), siteAwareResponse.getDcSiteName(),
                siteAwareResponse.getNextClosestSiteName(), connectSuccess);
    }

    public String getFullUrl(DomainController domainController) {
        String portSuffix = domainController.getPort() != null ? (":" + domainController.getPort()) : "";
        return String.format("%s://%s%s", LDAP_PROTOCOL, domainController.getHost(), portSuffix);
    }

    private DirContext getAnonymousLdapContext(@Nonnull final DomainController domainController) throws NamingException {
        final String uri = getFullUrl(domainController);

        final Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // No credentials are sent, so the ping works as an anonymous bind.
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        env.put(Context.PROVIDER_URL, uri);
        // JNDI expects milliseconds as a string, so a configured 5 seconds becomes "5000".
        env.put("com.sun.jndi.ldap.connect.timeout",
                String.valueOf(TimeUnit.SECONDS.toMillis(
                        DcLookupServiceConfig.INSTANCE.getLdapConnectionTimeOutInSeconds())));
        env.put(Context.REFERRAL, REFERRAL_PROP_FOLLOW);
        env.put("java.naming.ldap.derefAliases", "never");

        // Attributes to be returned as binary values
        env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);

        // The context connects at construction. A connection failure or timeout throws
        // NamingException, which getResponseTime treats as unreachable.
        return new InitialDirContext(env);
    }

    private String createLdapPingQueryString(final String domainName) {
        // Builds (&(DnsDomain=<escaped domain>)(NtVer=\16\00\00\00)); escaping the domain keeps
        // its characters from changing the filter structure.
        final StringBuilder ldapPingFilter = new StringBuilder("(&");
        ldapPingFilter.append("(").append("DnsDomain").append("=").append(escapeFilterValue(domainName)).append(")");
        ldapPingFilter.append("(").append("NtVer").append("=").append(ESCAPE_BYTES_FOR_SEARCH_FILTER).append(")");
        ldapPingFilter.append(")");
        return ldapPingFilter.toString();
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash and its two-digit hex code, so a*b becomes
        // a\2ab. Other characters are copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Executes a base scope search against rootdse and parses the netlogon attribute. This indicates if the domain
     * controller is currently servicing or paused
     * @param dirContext context of the DC, closed afterwards
     * @return the site aware parameters found in the response
     */
    private SiteAwareResponse getNetlogonResponse(@Nonnull final DirContext dirContext,
                                    @Nonnull final String domainName) {
        NamingEnumeration<SearchResult> searchEnum = null;
        final String netlogonAttributes = "netlogon";
        final String[] attributesIDs = {netlogonAttributes};
        final SearchControls searchControls = new SearchControls();
        // Object scope on the empty base name reads only the rootDSE entry.
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        searchControls.setReturningAttributes(attributesIDs);
        SiteAwareResponse siteAwareResponse = new SiteAwareResponse();

        try {
            searchEnum = dirContext.search("", createLdapPingQueryString(domainName), searchControls);

            // Only the first result is read; an empty result leaves the default response.
            if (searchEnum.hasMoreElements()) {
                final Attributes attributes = searchEnum.next().getAttributes();
                final Object attr = getAttribute(attributes, netlogonAttributes);

                // Parse the netlogon response to determine if the service is paused or not
                if (Objects.nonNull(attr)) {
                    // The cast relies on netlogon being listed in BINARY_ATTRIBUTES, so that JNDI
                    // hands back bytes rather than a String.
                    final byte[] netlogonResponse = (byte[]) attr;
                    configureSiteAwareResponse(domainName, siteAwareResponse, netlogonResponse);
                }
            }
        } catch (final Exception e) {
            // Search and parse errors are logged and swallowed, so callers get a response with
            // default values instead of an exception.
            logger.warn("Unexpected exception while doing netlogon search for domain {} : {}", domainName, e.getMessage());
        }
        finally {
            // This method owns the context passed in and closes it here; callers must not use it
            // afterwards. The enumeration is closed before its context.
            try {
                if (searchEnum != null) {
                    searchEnum.close();
                }
                dirContext.close();
            } catch(NamingException e) {
                logger.warn("Exception while closing naming context for domain {} : {}",
                        domainName, e.getMessage());
            }
        }
        return siteAwareResponse;
    }

    private void configureSiteAwareResponse(@Nonnull final String domainName,
                                            final SiteAwareResponse siteAwareResponse,
                                            final byte[] netlogonResponse) {
        try {
            // The parser gets the same NtVer flags that were sent in the filter.
            NetlogonResponseParser parser = new NetlogonResponseParser(NT_VER_FLAGS, netlogonResponse);
            NetlogonResponse response = parser.parse();
            logger.debug("Retrieved netlogon response for domain {}", domainName);

            // opcode 24: netlogon paused response
            if (response.getOpcode() == 24) {
                logger.info("Netlogon is paused for URI and domain, marking as slowest responder.");
                // A paused controller still reports its site names below, because opcode 24 is
                // handled there too.
                siteAwareResponse.setNetlogonServicePaused(true);
            }

            // opcode 23: netlogon logon response
            if (response.getOpcode() == 23
                    || response.getOpcode() == 24) {
                // Any other opcode leaves all three site names null.
                siteAwareResponse.setDcSiteName(response.getDcSiteName());
                siteAwareResponse.setClientSiteName(response.getClientSiteName());
                siteAwareResponse.setNextClosestSiteName(response.getNextClosestSiteName());
            }
        }
        catch(Exception e) {
            // Fields set before the failure are kept; the rest stay at their defaults.
            logger.warn("Failed to parse netlogon response: {}", e.getMessage());
        }
    }

    /**
     * This class will hold the site aware parameters
     */
    public static class SiteAwareResponse {
        /**
         * The defaults describe a controller that returned nothing usable: not paused and no site
         * names.
         */
        private boolean netlogonServicePaused = false;
        private String  clientSiteName;
        private String  dcSiteName;
        private String  nextClosestSiteName;

        public boolean isNetlogonServicePaused() {
            return netlogonServicePaused;
        }

        public void setNetlogonServicePaused(boolean netlogonServicePaused) {
            this.netlogonServicePaused = netlogonServicePaused;
        }

        public String getClientSiteName() {
            return clientSiteName;
        }

        public void setClientSiteName(String clientSiteName) {
            this.clientSiteName = clientSiteName;
        }

        public String getDcSiteName() {
            return dcSiteName;
        }

        public void setDcSiteName(String dcSiteName) {
            this.dcSiteName = dcSiteName;
        }

        public String getNextClosestSiteName() {
            return nextClosestSiteName;
        }

        public void setNextClosestSiteName(String nextClosestSiteName) {
            this.nextClosestSiteName = nextClosestSiteName;
        }
    }

    private Object getAttribute(@Nonnull final Attributes attributes,
                                @Nonnull final String name) throws NamingException {
        Object result = null;
        // Returns the attribute's first value, or null when the entry lacks the attribute.
        final Attribute attribute = attributes.get(name);
        if (attribute != null) {
            result = attribute.get();
        }
        return result;
    }

    private static String escapeBytesForSearchFilter(final int value) {
        // Little-endian order puts the low byte first, so 22 gives 16 00 00 00 rather than 00 00
        // 00 16.
        final ByteBuffer buffer = getIntAsByteBuffer(value, ByteOrder.LITTLE_ENDIAN);
        return escapeBytesForSearchFilter(buffer);
    }

    /**
     * Returns each byte in the buffer as backslash hex value
     * i.e. byte value = 65 as \41
     *
     * @param byteBuffer the bytes to escape
     * @return the escaped bytes
     */
    private static String escapeBytesForSearchFilter(@Nonnull final ByteBuffer byteBuffer) {
        final StringBuilder result = new StringBuilder();
        while (byteBuffer.hasRemaining()) {
            // Masking with 0xFF maps negative bytes to 0..255, so byte 0xF0 prints as f0 instead
            // of a sign-extended hex string.
            final int unsignedByte = byteBuffer.get() & 0xFF;
            // Values below 0x10 get a leading zero so each byte is exactly two hex digits: 0 gives
            // \00 and 5 gives \05.
            if (unsignedByte < 0x10) {
                result.append("\\0").append(Integer.toHexString(unsignedByte));
            } else {
                result.append("\\").append(Integer.toHexString(unsignedByte));
            }
        }
        return result.toString();
    }

    private static ByteBuffer getIntAsByteBuffer(final int value, final ByteOrder byteOrder) {
        // After putInt the position is 4. Both branches below leave position 0 and limit 4, so all
        // four bytes are readable.
        final ByteBuffer lb = ByteBuffer.allocate(4);
        lb.order(byteOrder);
        lb.putInt(value);
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            lb.position(0);
        } else {
            // flip sets the limit to the current position 4 and resets the position to 0.
            lb.position(4);
            lb.flip();
        }
        return lb;
    }
}
