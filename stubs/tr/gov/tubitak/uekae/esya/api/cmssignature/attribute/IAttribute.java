// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.Attribute;

public interface IAttribute {

    /** The signed attribute for this signer; null where CMS signs it always. */
    Attribute toAttribute(X509Certificate signer) throws Exception;
}
