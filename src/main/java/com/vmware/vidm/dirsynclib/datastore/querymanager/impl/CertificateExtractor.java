package com.vmware.vidm.dirsynclib.datastore.querymanager.impl;

import com.google.common.collect.Lists;
import com.vmware.horizon.pki.util.CertUtilities;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Has logic to parse individual root CA certificates from the list of all possible root CA certificates.
 */
public class CertificateExtractor {

    private static final String BEGIN_CERTIFICATE_MARKER = "-----BEGIN CERTIFICATE-----";

    private CertificateExtractor() { }

    /**
     * Returns the list of individual root CA certificates from the given known list of all possible root CA certificates.
     *
     * @param certificates list of all possible root CA certificates.
     *
     * @return X509Certificate digital certificates containing public key information.
     *
     * @throws CertificateException throws Exception if any parsing fails in certificate.
     */
    public static X509Certificate[] getAcceptedCertificates(final @NonNull String certificates)
            throws CertificateException {
        List<String> allRootCaCertificates = getIndividualRootCaCertificates(certificates);

        // The array keeps the same order as the certificates in the input string.
        X509Certificate[] certs = new X509Certificate[allRootCaCertificates.size()];
        int i = 0;
        //Loop over individual certificate and construct X509Certificate instance
        for (String rootCa : allRootCaCertificates) {
            // If any one certificate fails to parse, the whole call aborts with
            // CertificateException and no partial array is returned.
            certs[i] = CertUtilities.parsePemCertificate(rootCa);
            i++;
        }
        return certs;
    }

    /**
     * Return the list of all possible individual root CA certificates.
     *
     * @param certs List of all possible root CA certificates.
     *
     * @return The list of all possible individual root CA certificates.
     */
    private static List<String> getIndividualRootCaCertificates(final @NonNull String certs) {
        // Blank input gives an empty list, so getAcceptedCertificates returns an empty array.
        // ExplicitX509TrustManager's constructor rejects an empty array.
        if (StringUtils.isBlank(certs)) {
            return Lists.newArrayList();
        }
        //Separate individual certificate.
        String [] certParts = certs.split(BEGIN_CERTIFICATE_MARKER);
        List<String> allRootCaCertificates = new ArrayList<>(certParts.length);
        for (String rootCa : certParts) {
            if (StringUtils.isNotBlank(rootCa)) {
                allRootCaCertificates.add(BEGIN_CERTIFICATE_MARKER + rootCa);
            }
        }
        return allRootCaCertificates;

    }

}
