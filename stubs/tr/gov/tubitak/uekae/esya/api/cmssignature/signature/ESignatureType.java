// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

public enum ESignatureType {
    TYPE_BES
}
