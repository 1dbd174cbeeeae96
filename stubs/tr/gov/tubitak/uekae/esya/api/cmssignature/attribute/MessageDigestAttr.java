// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.Attribute;

/** CMS signs this attribute always. */
public class MessageDigestAttr implements IAttribute {

    public Attribute toAttribute(X509Certificate signer) {
        return null;
    }
}
