package com.vmware.horizon.pki.util;

import com.vmware.horizon.pki.util.exception.CsrGenerationException;
import com.vmware.horizon.pki.util.exception.InvalidCsrException;

import java.io.IOException;
import java.util.Base64;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Conversions of PKCS#10 certificate signing requests.
 */
public final class CsrUtilities {

    public static final String CSR_LABEL = "CERTIFICATE REQUEST";

    private CsrUtilities() {
    }

    /**
     * Parses a CSR given as PEM (line breaks optional) or as its bare Base64 DER body.
     */
    public static PKCS10CertificationRequest parsePemAsCsr(String csr) throws InvalidCsrException {
        if (csr == null || csr.isBlank()) {
            throw new InvalidCsrException("No CSR given");
        }
        try {
            return new PKCS10CertificationRequest(CertUtilities.decodeBody(csr));
        } catch (IOException | IllegalArgumentException e) {
            throw new InvalidCsrException("Unable to parse CSR", e);
        }
    }

    /**
     * The CSR as PEM with 64-character lines, ready to hand to a certificate authority.
     */
    public static String convertCsrToPemFormat(PKCS10CertificationRequest csr) throws CsrGenerationException {
        return CertUtilities.toPem(CSR_LABEL, convertCsrToPemFormatForStorage(csr));
    }

    /**
     * The CSR's DER encoding as Base64 on one line, the form kept in the key store.
     */
    public static String convertCsrToPemFormatForStorage(PKCS10CertificationRequest csr) throws CsrGenerationException {
        try {
            return Base64.getEncoder().encodeToString(csr.getEncoded());
        } catch (IOException e) {
            throw new CsrGenerationException("Unable to encode CSR", e);
        }
    }
}
