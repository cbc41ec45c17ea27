package com.vmware.horizon.pki.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PEM and Base64 conversions of certificates and private keys. Stored values often have their line
 * breaks removed, so every reader here accepts PEM with or without line breaks as well as the bare
 * Base64 body.
 */
public final class CertUtilities {

    private static final Logger log = LoggerFactory.getLogger(CertUtilities.class);

    public static final String CERTIFICATE_LABEL = "CERTIFICATE";
    public static final String RSA_PRIVATE_KEY_LABEL = "RSA PRIVATE KEY";
    public static final String EC_PRIVATE_KEY_LABEL = "EC PRIVATE KEY";

    private static final int PEM_LINE_LENGTH = 64;
    private static final Pattern PEM_BOUNDARY = Pattern.compile("-----(BEGIN|END) ([A-Z0-9 ]+)-----");

    private CertUtilities() {
    }

    /**
     * Parses one X.509 certificate given as PEM (line breaks optional) or as its Base64 DER body.
     */
    public static X509Certificate parsePemCertificate(String pemCertificate) throws CertificateException {
        if (pemCertificate == null || pemCertificate.isBlank()) {
            throw new CertificateException("No certificate given");
        }
        byte[] der;
        try {
            der = decodeBody(pemCertificate);
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Certificate is not valid Base64", e);
        }
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        return (X509Certificate) certificate;
    }

    /**
     * The Base64 body of the certificate's DER encoding, on one line.
     */
    public static String convertCertToB64(X509Certificate certificate) throws CertificateEncodingException {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /**
     * Rebuilds a certificate PEM with 64-character lines from a PEM (line breaks optional) or a bare
     * Base64 body.
     */
    public static String convertCertToPemFormat(String certificate) {
        return toPem(CERTIFICATE_LABEL, certificate);
    }

    /**
     * The certificate as PEM with 64-character lines. A certificate that cannot be encoded raises
     * IllegalArgumentException.
     */
    public static String convertCertToPemFormat(X509Certificate certificate) {
        try {
            return toPem(CERTIFICATE_LABEL, convertCertToB64(certificate));
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Unable to encode certificate", e);
        }
    }

    /**
     * Rebuilds an RSA private key PEM from its text with line breaks removed. A header already
     * present keeps its label; a bare body gets the "RSA PRIVATE KEY" label.
     */
    public static String convertRsaKeyToPemFormat(String privateKey) {
        return toPem(RSA_PRIVATE_KEY_LABEL, privateKey);
    }

    /**
     * Rebuilds an EC private key PEM from its text with line breaks removed. A header already
     * present keeps its label; a bare body gets the "EC PRIVATE KEY" label.
     */
    public static String convertEcKeyToPemFormat(String privateKey) {
        return toPem(EC_PRIVATE_KEY_LABEL, privateKey);
    }

    /**
     * Reads a private key from PEM: a key pair in the OpenSSL form ("RSA PRIVATE KEY",
     * "EC PRIVATE KEY") or a PKCS#8 "PRIVATE KEY". Returns null when the PEM holds something else.
     */
    public static PrivateKey parsePemPrivateKey(String pemPrivateKey) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(toPem("PRIVATE KEY", pemPrivateKey)))) {
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (object instanceof PEMKeyPair keyPair) {
                return converter.getKeyPair(keyPair).getPrivate();
            } else if (object instanceof PrivateKeyInfo privateKeyInfo) {
                return converter.getPrivateKey(privateKeyInfo);
            }
            return null;
        }
    }

    /**
     * The private key in PEM form (OpenSSL form for RSA and EC keys), or null when it cannot be
     * written.
     */
    public static String getSigningKey(PrivateKey privateKey) {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(privateKey);
        } catch (IOException | RuntimeException e) {
            log.error("Failed to write private key as PEM", e);
            return null;
        }
        return writer.toString();
    }

    /**
     * The DER bytes of a PEM (line breaks optional) or a bare Base64 body.
     */
    static byte[] decodeBody(String pemOrBase64) {
        return Base64.getMimeDecoder().decode(stripBoundaries(pemOrBase64));
    }

    /**
     * The Base64 body without BEGIN/END lines and without whitespace.
     */
    static String stripBoundaries(String pemOrBase64) {
        return PEM_BOUNDARY.matcher(pemOrBase64).replaceAll("").replaceAll("\\s", "");
    }

    /**
     * PEM text with the label of an existing BEGIN line, or defaultLabel when there is none, and
     * the body cut into 64-character lines.
     */
    static String toPem(String defaultLabel, String pemOrBase64) {
        String label = defaultLabel;
        Matcher matcher = PEM_BOUNDARY.matcher(pemOrBase64);
        if (matcher.find() && "BEGIN".equals(matcher.group(1))) {
            label = matcher.group(2);
        }
        String body = stripBoundaries(pemOrBase64);
        StringBuilder pem = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
        for (int i = 0; i < body.length(); i += PEM_LINE_LENGTH) {
            pem.append(body, i, Math.min(body.length(), i + PEM_LINE_LENGTH)).append('\n');
        }
        return pem.append("-----END ").append(label).append("-----\n").toString();
    }
}
