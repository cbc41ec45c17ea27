/*
 * Tests TlsSocketFactory.getDefault, which builds a factory from the certificates last passed to
 * the static setTrustedCerts. Because that state is shared, each test resets it.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl;

import static org.mockito.Mockito.mock;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class TlsSocketFactoryTest {

    /**
     * Clearing after each test keeps the static certificates from reaching other tests in the same
     * JVM.
     */
    @AfterMethod
    public void clearCertificates() {
        TlsSocketFactory.setTrustedCerts(null);
    }

    @Test
    public void getDefaultFailsWhenNoCertificatesAreSet() {
        // Set explicitly so the outcome does not depend on which test ran before.
        TlsSocketFactory.setTrustedCerts(null);

        IllegalStateException thrown = expectThrows(IllegalStateException.class, TlsSocketFactory::getDefault);

        // Missing certificates surface as a CertificateException wrapped in the
        // IllegalStateException.
        assertTrue(thrown.getCause() instanceof CertificateException);
    }

    @Test
    public void getDefaultBuildsAFactoryOverTheCertificatesSetLast() {
        TlsSocketFactory.setTrustedCerts(new X509Certificate[] {mock(X509Certificate.class)});

        assertTrue(TlsSocketFactory.getDefault() instanceof TlsSocketFactory);
    }
}
