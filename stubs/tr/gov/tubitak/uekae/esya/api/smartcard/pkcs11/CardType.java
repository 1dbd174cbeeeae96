// Stand-in for the card reader and card (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

/** A kind of card, by the PKCS#11 library that serves it. */
public record CardType(String lib, String name) {

    public static final CardType AKIS = new CardType("akisp11", "AKIS");
    public static final CardType UNKNOWN = new CardType("", "UNKNOWN");
}
