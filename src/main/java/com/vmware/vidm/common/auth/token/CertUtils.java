/*
 * Turns a PEM certificate string into an AuthTokenKey for its public key. parsePemCertificate
 * decodes the first certificate through the X.509 CertificateFactory. getAuthTokenKey then writes
 * an RSA modulus and exponent, or an EC point's x and y coordinates, as decimal strings, together
 * with the certificate's notBefore time in epoch seconds.
 */
package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.AuthTokenKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtils {

    private static final Logger logger = LoggerFactory.getLogger(CertUtils.class);
    /**
     * Curve name written for every EC key; the key's own parameters are not read.
     */
    private static final String EC_CURVE = "P-256";

    public AuthTokenKey getAuthTokenKey(String cert) throws GeneralSecurityException {
        // A null certificate gives a null key without parsing; unparseable input throws instead.
        if (cert == null) {
            return null;
        }
        X509Certificate x509Certificate = parsePemCertificate(cert);
        // Later divided by 1000 into whole seconds, for example 5999 ms becomes "5".
        Date notBefore = x509Certificate.getNotBefore();

        PublicKey pubKey = x509Certificate.getPublicKey();
        if (pubKey instanceof RSAPublicKey) {
            RSAPublicKey publicKey = (RSAPublicKey) pubKey;
            // BigInteger.toString gives base-10 digits, not Base64 or hex.
            return new AuthTokenKey(
                    publicKey.getAlgorithm(),
                    publicKey.getModulus().toString(),
                    publicKey.getPublicExponent().toString(),
                    String.valueOf(notBefore.getTime() / 1000)
            );
        } else if (pubKey instanceof ECPublicKey) {
            ECPublicKey publicKey = (ECPublicKey) pubKey;
            return new AuthTokenKey(
                    publicKey.getAlgorithm(),
                    EC_CURVE,
                    publicKey.getW().getAffineX().toString(),
                    publicKey.getW().getAffineY().toString(),
                    String.valueOf(notBefore.getTime() / 1000)
            );
        }
        // Key types other than RSA and EC are logged and return null rather than throwing.
        logger.error("unknown public key type");
        return null;
    }

    /**
     * Parse the specified certificate in PEM format. Only the first certificate in the input is read.
     *
     * @param cert PEM encoded certificate
     * @return X509Certificate
     * @throws CertificateException if anything goes wrong
     */
    public X509Certificate parsePemCertificate(String cert) throws CertificateException {
        // PEM text is ASCII, so US-ASCII encoding keeps it byte for byte; try-with-resources
        // closes the stream on every path.
        try (ByteArrayInputStream inStream = new ByteArrayInputStream(cert.getBytes(Charset.forName("US-ASCII")))) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate certificate = certificateFactory.generateCertificate(inStream);
            if (certificate == null) {
                throw new CertificateException("There is no certificate from stream");
            }
            return (X509Certificate) certificate;
        } catch (IOException | CertificateException e) {
            throw new CertificateException("Unable to get certificate", e);
        }
    }
}
