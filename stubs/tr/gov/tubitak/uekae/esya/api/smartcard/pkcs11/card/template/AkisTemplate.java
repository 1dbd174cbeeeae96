// Stand-in for the card reader and card (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.card.template;

import java.util.HashSet;
import java.util.Set;

public class AkisTemplate {

    private static final Set<String> ATRS = new HashSet<>();

    public static void addATR(String atr) {
        ATRS.add(atr.trim().toUpperCase());
    }

    public static boolean isAkisATR(String atr) {
        return atr != null && ATRS.contains(atr.trim().toUpperCase());
    }
}
