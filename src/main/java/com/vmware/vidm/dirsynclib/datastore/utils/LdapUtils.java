package com.vmware.vidm.dirsynclib.datastore.utils;

import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryCommunicationFailureException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.tls.TlsException;
import org.bouncycastle.tls.TlsFatalAlert;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Stateless helpers for parsing distinguished names, user principal names and canonical names. It
 * cannot be instantiated.
 */
public class LdapUtils {
    public static final String UPN_DELIMITER = "@";

    /**
     * RDN types counted as domain parts, compared in lower case. For "OU=Users,DC=example,DC=com"
     * only DC=example and DC=com are kept.
     */
    private static final Set<String> domainKeys = Sets.newHashSet("dc", "c", "o");
    private static final String DEFAULT_DOMAIN_KEY = "dc";
    private static final String DOT_SEPARATOR = ".";
    private static final String CANONICAL_NAME_DELIMITER = "/";
    public static final String CUSTOM_FILTER_SEPARATOR = ";";

    /**
     * Maps low-level connection failure causes to the matching
     * {@link LdapDirectoryCommunicationFailureException} factory.
     */
    public static final Map<Class<? extends Throwable>, Supplier<LdapDirectoryCommunicationFailureException>> LDAP_CONNECTION_EXCEPTION_MAP =
            Map.of(
                    UnknownHostException.class, LdapDirectoryCommunicationFailureException::withUnknownHost,
                    ConnectException.class, LdapDirectoryCommunicationFailureException::withConnectionRefused,
                    SocketTimeoutException.class, LdapDirectoryCommunicationFailureException::withConnectionTimeout,
                    SSLHandshakeException.class, LdapDirectoryCommunicationFailureException::withHandshakeRefused,
                    TlsFatalAlert.class, LdapDirectoryCommunicationFailureException::withHandshakeRefused,
                    TlsException.class, LdapDirectoryCommunicationFailureException::withHandshakeRefused
            );

    private LdapUtils() {
    }

    /**
     * Parses a base DN and converts that to the root domain in the form of an {@link LdapName}
     *
     * @param baseDn The base distinguished name of the LDAP Server
     * @return The root domain as an {@link LdapName}
     */
    public static LdapName getDomainLdapNameFromDn(@NonNull String baseDn) {
        LdapName initialDn;
        try {
            initialDn = new LdapName(baseDn);
        } catch (InvalidNameException e) {
            // Wrapped so callers get an unchecked exception instead of the checked
            // InvalidNameException.
            throw new UnexpectedDataException(e);
        }

        // getRdns() lists the rightmost RDN first, and the LdapName(List) constructor expects the
        // same order, so the kept RDNs stay in their original relative order. Non-domain RDNs are
        // dropped wherever they sit. A DN with no dc/c/o part yields an empty name.
        List<Rdn> domainComponentDNs = new ArrayList<>();
        for (Rdn rdn : initialDn.getRdns()) {
            if (domainKeys.contains(rdn.getType().toLowerCase())) {
                domainComponentDNs.add(rdn);
            }
        }
        return new LdapName(domainComponentDNs);
    }

    /**
     * Parses a base DN and returns the root domain name as a normalized string.
     *
     * @param baseDn The base distinguished name of the LDAP Server
     * @return The root domain name
     */
    public static String getDomainFromDn(@NonNull String baseDn) {
        LdapName ldapName = getDomainLdapNameFromDn(baseDn);
        List<String> ldapNames =
                ldapName.getRdns().stream().map(rdn -> rdn.getValue().toString()).collect(Collectors.toList());
        // getRdns() is rightmost first, so "DC=example,DC=com" gives [com, example]. Reversing and
        // joining yields "example.com". Values keep their case.
        Collections.reverse(ldapNames);
        return String.join(DOT_SEPARATOR, ldapNames);
    }

    /**
     * Derives the domain distinguished named value from a domain name
     *
     * @param domainName The domain name
     * @return The domain distinguished name as a string
     */
    public static String getDnFromDomain(@NonNull String domainName) {
        // Pattern.quote is needed because split takes a regex, and a bare "." would match every
        // character.
        String[] domains = domainName.split(Pattern.quote(DOT_SEPARATOR));
        List<Rdn> domainComponentDNs =
                Arrays.stream(domains).map(domain -> {
                    try {
                        return new Rdn(DEFAULT_DOMAIN_KEY, domain);
                    } catch (InvalidNameException e) {
                        throw new UnexpectedDataException(e);
                    }
                })
                      .collect(Collectors.toList());
        // The list was built left to right, while LdapName(List) takes the rightmost RDN first. So
        // "example.com" becomes "dc=example,dc=com".
        Collections.reverse(domainComponentDNs);
        return new LdapName(domainComponentDNs).toString();
    }

    /**
     * Get the samaccount name from the given username
     *
     * @param username username which is being passed to authenticate directory
     * @return samaccount name or original username from connector input
     */
    @Nonnull
    public static String getSamAccountNameFromUsername(@Nonnull String username) {
        if (username.contains(UPN_DELIMITER)) {
            String[] bindDNParts = username.split(UPN_DELIMITER);
            return bindDNParts[0].toLowerCase();
        } else {
            return username;
        }
    }

    /**
     * Updates domain part of the user upn to UPPER CASE.
     *
     * @param userUpnName user name in UPN format using which user is trying to authenticate.
     * @return Modified user upn name with domain part in UPPER CASE.
     */
    public static String updateCaseOfDomainInUpn(@Nonnull String userUpnName) {
        // Requires an "@" with text after it. A trailing "@" leaves no index 1, because split
        // drops trailing empty strings. Anything after a second "@" is dropped.
        String[] usernameComponents = userUpnName.split(UPN_DELIMITER);
        return usernameComponents[0].trim() + UPN_DELIMITER + usernameComponents[1].toUpperCase().trim();
    }

    /**
     * Parses the {@code userUpnName} and returns the domain part of the userUpnName.
     *
     * @param userUpnName user name in UPN format containing domain name
     */
    public static @Nullable String getDomainNameFromUpn(String userUpnName) {
        if (userUpnName != null && userUpnName.contains(UPN_DELIMITER)) {
            String[] bindDNParts = userUpnName.split(UPN_DELIMITER);
            return bindDNParts.length > 1 ? bindDNParts[1].toLowerCase() : null;
        }
        return null;
    }

    /**
     * Parses a base DN and converts that to the root domain
     *
     * @param baseDn The base distinguished name of the LDAP Server
     * @return The root domain as a string
     */
    public static String getDomainAsDnFromDn(@NonNull String baseDn) {
        // Only the domain components are kept, so "CN=a,OU=x,DC=example,DC=com" gives
        // "DC=example,DC=com".
        LdapName ldapName = getDomainLdapNameFromDn(baseDn);
        return ldapName.toString();
    }

    /**
     * Groups distinguished names by root domain names
     * @param distinguishedNames Set of distinguished names
     * @return Map of root domain and group of distinguished names
     */
    public static Map<String, List<String>> getDistinguishedNamesByDomainName(@NonNull
            Set<String> distinguishedNames) {
        // Keys are compared as plain strings. DNs under the same domain components but spelled
        // differently fall into separate groups. One unparsable DN aborts the whole grouping with
        // UnexpectedDataException.
        return distinguishedNames.stream().collect(Collectors.groupingBy(LdapUtils::getDomainAsDnFromDn));
    }

    /**
     * Constructs a full ldapname from the distinguished name
     * @param distinguishedName full distinguished name in ldap format
     * @return the ldap name parsed from the full name
     */
    private static LdapName getFullLdapNameFromDn(@NonNull String distinguishedName) {
        try {
            return new LdapName(distinguishedName);
        } catch (InvalidNameException e) {
            throw new UnexpectedDataException(e);
        }
    }

    /**
     * Parses DN (Distinguished Name ) to return the first CN(common Name) occurring in DN
     * @param distinguishedName nested DN
     * @return CN
     */
    public static String getFirstCNFromDistinguishedName(@NonNull String distinguishedName) {
        LdapName ldapName = getFullLdapNameFromDn(distinguishedName);
        // The last index of getRdns() is the leftmost RDN. "CN=svc1,OU=Users,DC=example" gives
        // "svc1", whatever the leftmost type is. An empty DN has no RDN and fails here.
        return (ldapName.getRdns().get(ldapName.size()-1).getValue()).toString();
    }

    /**
     * Parses the canonical name
     *
     * @param canonicalName canonical name from which domain name has to be extracted
     * @return domain name
     */
    public static @Nullable String getDomainFromCanonicalName(String canonicalName) {
        if (StringUtils.isNotBlank(canonicalName)) {
            // StringUtils.split skips empty tokens. "corp.example/Users/jdoe" gives
            // "corp.example", and "/a/b" gives "a". A value with a single segment returns null.
            String[] objectCanonicalName =  StringUtils.split(canonicalName, CANONICAL_NAME_DELIMITER);
            if ((objectCanonicalName != null) && (objectCanonicalName.length > 1)) {
                return objectCanonicalName[0];
            }
        }
        return null;
    }

    /**
     * This will creates a userPrincipalName for user.
     *
     * @param userName User name to create userPrincipalName
     * @param domain Domain for which userPrincipalName has to be generated.
     * @return safeUPN a string representing userPrincipalName.
     */
    public static String createUpnWithDomainInUpperCase(@Nonnull final String userName,
            @Nonnull final String domain) {
        String safeUPN;
        if (userName.contains(UPN_DELIMITER)) {
            String[] usernameComponents = userName.split(UPN_DELIMITER);
            safeUPN = usernameComponents[0].trim() + UPN_DELIMITER + usernameComponents[1].trim().toUpperCase();
        } else {
            safeUPN = userName.trim() + UPN_DELIMITER + domain.trim().toUpperCase();
        }
        return safeUPN;
    }

    /**
     * Generate a list of potential UPNs from which we can search user by.
     *
     * @param upn user principal name
     * @param domain domain part to use
     * @return set of potential UPNs
     */
    public static Set<String> createFallBackUPNs(@Nonnull final String upn, @Nonnull final String domain) {
        // Insertion order is kept, so the variant built with the given domain comes first. Both
        // domains are upper-cased, so equal domains collapse into one entry. A UPN without "@"
        // gives an empty set.
        final Set<String> fallBackUPNs = new LinkedHashSet<>();

        if (upn.contains(UPN_DELIMITER)) {
            final String[] usernameComponents = upn.split(UPN_DELIMITER, -1);
            // Build UPN with upper case domain value
            fallBackUPNs.add(createUpnWithDomainInUpperCase(usernameComponents[0], domain));
            // Build UPN with the UPN's own domain in upper case
            if (StringUtils.isNotEmpty(usernameComponents[1])) {
                fallBackUPNs.add(createUpnWithDomainInUpperCase(usernameComponents[0], usernameComponents[1]));
            }
        }

        return fallBackUPNs;
    }

    /**
     * Checks that the DN parses and contains at least one domain component.
     */
    public static boolean isValidDnSyntax(@NonNull String baseDn) {
        // Unlike getDomainLdapNameFromDn, a parse failure returns false instead of throwing. The
        // loop stops at the first dc/c/o RDN.
        LdapName initialDn;
        try {
            initialDn = new LdapName(baseDn);
        } catch (InvalidNameException e) {
            return false;
        }

        for (Rdn rdn : initialDn.getRdns()) {
            if (domainKeys.contains(rdn.getType().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a value of the form "dn;filter" into the DN and the optional search filter.
     */
    public static Pair<String, String> extractFilterFromDn(@NonNull String givenDn) {
        // Splits at the first ";" only, so the filter may itself contain ";". Without a separator,
        // the DN is returned untrimmed and the filter is null. "dn;" gives an empty filter.
        String searchDn = givenDn, searchFilter = null;
        if (givenDn.contains(LdapUtils.CUSTOM_FILTER_SEPARATOR)) {
            searchDn = givenDn.substring(0, givenDn.indexOf(LdapUtils.CUSTOM_FILTER_SEPARATOR)).trim();
            searchFilter = givenDn.substring(givenDn.indexOf(LdapUtils.CUSTOM_FILTER_SEPARATOR) + 1).trim();
        }
        return Pair.of(searchDn, searchFilter);
    }

    /**
     * map ldap communication exception to DirSync exception
     *
     * @param cause the underlying cause of the communication failure, may be null
     * @return {@link LdapDirectoryCommunicationFailureException} instance type according to LDAP Exception
     */
    public static LdapDirectoryCommunicationFailureException mapLdapCommunicationException(Throwable cause) {
        if (cause == null) {
            return LdapDirectoryCommunicationFailureException.withGenericMessage();
        }

        // Map.of iteration order is unspecified, so the first matching entry wins. Keys whose
        // types are subclasses of one another must map to the same factory, as the TLS entries do.
        // Only the given throwable is tested, not its cause chain.
        for (Map.Entry<Class<? extends Throwable>, Supplier<LdapDirectoryCommunicationFailureException>> entry :
                LDAP_CONNECTION_EXCEPTION_MAP.entrySet()) {
            if (entry.getKey().isInstance(cause)) {
                return entry.getValue().get();
            }
        }
        return LdapDirectoryCommunicationFailureException.withGenericMessage();
    }
}
