// Stand-in for the card reader and card (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.card.template.AkisTemplate;

public class SmartOp {

    public static Pair<Long, CardType> getSlotAndCardType(String terminal) throws SmartCardException {
        long slot = BaseSmartCard.terminals().indexOf(terminal);
        if (slot < 0) {
            throw new SmartCardException("CKR_TOKEN_NOT_PRESENT: " + terminal);
        }
        boolean akis = AkisTemplate.isAkisATR(BaseSmartCard.property(terminal, "atr"));
        return new Pair<>(slot, akis ? CardType.AKIS : CardType.UNKNOWN);
    }

    public static long findSlotNumber(CardType type) throws SmartCardException {
        List<String> terminals = BaseSmartCard.terminals();
        for (int slot = 0; slot < terminals.size(); slot++) {
            // In this stub, a card type's library counts as present when some terminal's "lib"
            // property names it; no PKCS#11 library is loaded.
            if (type.lib().equals(BaseSmartCard.property(terminals.get(slot), "lib"))) {
                return slot;
            }
        }
        throw new SmartCardException("CKR_TOKEN_NOT_PRESENT: " + type.lib());
    }
}
