// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SignerLocationAttr implements IAttribute {

    private final String country;
    private final String locality;
    private final String postalAddress;

    public SignerLocationAttr(String country, String locality, String postalAddress) {
        this.country = country;
        this.locality = locality;
        this.postalAddress = postalAddress;
    }

    public Attribute toAttribute(X509Certificate signer) {
        SignerLocation location = new SignerLocation(utf8(country), utf8(locality),
                postalAddress == null ? null : new DERSequence(utf8(postalAddress)));
        return new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerLocation, new DERSet(location));
    }

    private static DERUTF8String utf8(String value) {
        return value == null ? null : new DERUTF8String(value);
    }
}
