// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/** A CMS SignedData, signed through BouncyCastle as each signer is added. */
public class BaseSignedData {

    private SignableByteArray content;
    private boolean encapsulate;
    private CMSSignedData signedData;

    public void addContent(SignableByteArray content, boolean encapsulate) {
        this.content = content;
        this.encapsulate = encapsulate;
    }

    /**
     * type and params are ignored in this stub, P_VALIDATE_CERTIFICATE_BEFORE_SIGNING included,
     * while the real API reads its parameters.
     */
    public void addSigner(ESignatureType type, ECertificate certificate, BaseSigner signer,
                          List<IAttribute> attributes, Map<String, Object> params) throws Exception {
        X509Certificate x509 = certificate.asX509Certificate();
        ASN1EncodableVector signed = new ASN1EncodableVector();
        for (IAttribute attribute : attributes) {
            Attribute value = attribute.toAttribute(x509);
            if (value != null) {
                signed.add(value);
            }
        }
        CMSAttributeTableGenerator signedAttributes = p -> new AttributeTable(signed)
                .add(CMSAttributes.contentType, (ASN1ObjectIdentifier) p.get(CMSAttributeTableGenerator.CONTENT_TYPE))
                .add(CMSAttributes.messageDigest, new DEROctetString((byte[]) p.get(CMSAttributeTableGenerator.DIGEST)));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(signedAttributes).build(signer, x509));
        generator.addCertificate(new JcaX509CertificateHolder(x509));
        // Each call builds a new SignedData holding only this signer, so a second addSigner
        // replaces the first, where the real API adds signers to one structure.
        signedData = generator.generate(new CMSProcessableByteArray(content.getData()), encapsulate);
    }

    public byte[] getEncoded() throws IOException {
        return signedData.getEncoded(ASN1Encoding.DER);
    }
}
