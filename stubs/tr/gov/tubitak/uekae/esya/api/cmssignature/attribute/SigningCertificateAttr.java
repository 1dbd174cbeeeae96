// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SigningCertificateAttr implements IAttribute {

    public Attribute toAttribute(X509Certificate signer) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(signer.getEncoded());
        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(new SigningCertificate(new ESSCertID(hash))));
    }
}
