// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(byte[] der) throws CertificateException {
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    public Calendar getNotAfter() {
        Calendar notAfter = Calendar.getInstance();
        notAfter.setTime(certificate.getNotAfter());
        return notAfter;
    }

    public boolean isQualifiedCertificate() {
        return certificate.getExtensionValue("1.3.6.1.5.5.7.1.3") != null;
    }

    public String getSubject() {
        return certificate.getSubjectX500Principal().getName();
    }
}
