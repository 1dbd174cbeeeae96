// Stand-in for the card reader and card (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

/** A card through its PKCS#11 library; a library "is installed" where a card names it. */
public class P11SmartCard extends BaseSmartCard {

    public P11SmartCard(CardType type) throws SmartCardException {
        try {
            SmartOp.findSlotNumber(type);
        } catch (SmartCardException e) {
            throw new SmartCardException(type.lib() + " kütüphanesi yüklenemedi", new UnsatisfiedLinkError("no " + type.lib()));
        }
    }
}
