// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

/**
 * Four constants only; the real enum holds more.
 */
public enum SignatureAlg {
    RSA_SHA1("SHA1withRSA"),
    RSA_SHA256("SHA256withRSA"),
    ECDSA_SHA384("SHA384withECDSA"),
    ECDSA_SHA512("SHA512withECDSA");

    private final String algorithm;

    SignatureAlg(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getName() {
        return algorithm;
    }
}
