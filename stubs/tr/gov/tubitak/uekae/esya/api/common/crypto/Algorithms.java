// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;

public class Algorithms {

    public static final String SIGNATURE_RSA_SHA1 = SignatureAlg.RSA_SHA1.getName();
    public static final String SIGNATURE_RSA_SHA256 = SignatureAlg.RSA_SHA256.getName();
}
