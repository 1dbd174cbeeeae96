// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

public class SmartCardException extends Exception {

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
