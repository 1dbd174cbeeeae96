// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

public class EParameters {

    public static final String P_VALIDATE_CERTIFICATE_BEFORE_SIGNING = "P_VALIDATE_CERTIFICATE_BEFORE_SIGNING";
}
