// Stand-in for the card reader and card (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.apdu;

import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.card.template.AkisTemplate;

/** An AKIS card spoken to directly; loading this class puts the reader before the JDK's PC/SC. */
public class APDUSmartCard extends BaseSmartCard {

    static {
        Security.insertProviderAt(new Reader(), 1);
    }

    public static boolean isSupported(String terminal) {
        // Decides from the atr line of the card's properties file, not from an ATR read off the
        // card in the reader.
        return AkisTemplate.isAkisATR(property(terminal, "atr"));
    }

    public void openSession(CardTerminal terminal) throws SmartCardException {
        open(terminal.getName());
    }

    private static class Reader extends Provider {

        Reader() {
            super("KartOkuyucu", "1", "PC/SC okuyucu yerine: cards/ içindeki kartlar");
            putService(new Service(this, "TerminalFactory", "PC/SC", TerminalFactorySpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new TerminalFactorySpi() {
                        protected CardTerminals engineTerminals() {
                            return new CardTerminals() {
                                public List<CardTerminal> list(State state) {
                                    return terminals().stream().map(name -> (CardTerminal) new Terminal(name)).toList();
                                }

                                public boolean waitForChange(long timeout) {
                                    return false;
                                }
                            };
                        }
                    };
                }
            });
        }
    }

    private static class Terminal extends CardTerminal {

        private final String name;

        Terminal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Always refuses, so no APDU reaches a card, unlike a PC/SC terminal, which connects to
         * the card it holds.
         */
        public Card connect(String protocol) throws CardException {
            throw new CardException("APDU iletimi bu okuyucuda yok");
        }

        public boolean isCardPresent() {
            return true;
        }

        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        public boolean waitForCardAbsent(long timeout) {
            return false;
        }
    }
}
