/*
 * Drives SmartCardManager.INSTANCE against card files served by the stub reader from a cards
 * folder. makeCards writes, per card, a PKCS12 keystore of self-signed certificates and a
 * properties file naming its ATR, library and PIN. Tests check which certificates and card class
 * the manager picks, verify the CMS signatures it produces with BouncyCastle and inspect their
 * algorithms and signed attributes. The wrong-PIN dialog is answered from the Swing event thread.
 */
package com.valromex.proxy.signer.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.smartcard.apdu.APDUSmartCard;

class SmartCardManagerTest {

    private static final String ATR = "3B9F9681";
    private static final String PIN = "123456";
    private static final byte[] DATA = "Merhaba".getBytes();

    @BeforeAll
    static void makeCards() throws Exception {
        // The stub card reader lists the .p12 files in this folder as terminals.
        Files.createDirectories(Path.of("cards"));
        // Rewrites config.properties with only the test ATR, so no password key is left over when
        // the dialog test looks for one.
        Files.writeString(Path.of("config.properties"), "atrs=" + ATR + "\n");
        // Two keys, one valid for a year and one that expired a day ago; the first test expects
        // only akis0 back from this card.
        card("akis", ATR, "akisp11", "RSA", 2048, 365, -1);
        // This card has an ATR other than the listed one and another library name; its P-384 key
        // is what signFile must meet with ECDSA over SHA-384.
        card("ec", "3B00", "aetpkss1", "EC", 384, 365);
        card("dsa", ATR, "akisp11", "DSA", 2048, 365);
        // Each wrong-PIN test gets its own card, because the stub counts wrong tries per terminal
        // and locks at three.
        for (String name : List.of("pin-sign", "pin-login2", "pin-dialog")) {
            card(name, ATR, "akisp11", "RSA", 2048, 365);
        }
    }

    @Test
    void readsCardsApduFirstThenThroughForcedPkcs11Libraries() throws Exception {
        // Reset by hand rather than through read, because this test counts the whole list, not
        // just its first entry.
        SmartCardManager.CertWrapperList = null;
        List<CertificateWrapper> akis = SmartCardManager.INSTANCE.getSignerCertificates("akis");
        assertEquals(1, akis.size());
        assertEquals("CN=akis0", akis.get(0).getCertificate().getSubject());
        // Reflection on the private smartCard field shows that the AKIS card was opened as an
        // APDUSmartCard.
        Field smartCard = SmartCardManager.class.getDeclaredField("smartCard");
        smartCard.setAccessible(true);
        assertInstanceOf(APDUSmartCard.class, smartCard.get(SmartCardManager.INSTANCE));

        assertEquals("CN=ec0", read("ec").getSubject());

        // No card file named none exists; the manager must throw its shared
        // CARD_RECONNECT_EXCEPTION, checked by identity.
        assertSame(SmartCardManager.CARD_RECONNECT_EXCEPTION, assertThrows(Exception.class, () -> read("none")));
    }

    @Test
    void signBesAttachesContentWithSha256AndSigningCertificateV2() throws Exception {
        ECertificate cert = read("akis");
        // signBES keeps the data inside the signature, so it parses without the content being
        // supplied.
        CMSSignedData signed = new CMSSignedData(SmartCardManager.INSTANCE.signBES(DATA, cert, PIN));
        assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
        SignerInformation signer = verify(signed, cert);
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), signer.getEncryptionAlgOID());
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
    }

    @Test
    void signDetachedHoldsTokenAsLocationAndRefusesWrongPin() throws Exception {
        ECertificate cert = read("akis");
        byte[] signature = SmartCardManager.INSTANCE.sign(DATA, "TOKEN-7", cert, PIN);
        // sign returns a detached signature, so DATA is handed back in for verification.
        SignerInformation signer = verify(new CMSSignedData(new CMSProcessableByteArray(DATA), signature), cert);
        SignerLocation location = SignerLocation.getInstance(signer.getSignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_ets_signerLocation).getAttrValues().getObjectAt(0));
        // The token string travels as the country name of the signer-location attribute.
        assertEquals("TOKEN-7", location.getCountryName().getString());

        // This card has no wrong tries yet, so 000000 gives the incorrect-PIN exception rather
        // than the locked one.
        ECertificate other = read("pin-sign");
        assertSame(SmartCardManager.PIN_INCORRECT_EXCEPTION,
                assertThrows(Exception.class, () -> SmartCardManager.INSTANCE.sign(DATA, "T", other, "000000")));
    }

    @Test
    void signFileChoosesAlgorithmByKey() throws Exception {
        ECertificate rsa = read("akis");
        byte[] signature = SmartCardManager.INSTANCE.signFile(DATA, rsa, PIN);
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
                verify(new CMSSignedData(new CMSProcessableByteArray(DATA), signature), rsa).getEncryptionAlgOID());

        ECertificate ec = read("ec");
        signature = SmartCardManager.INSTANCE.signFile(DATA, ec, PIN);
        // The EC card's P-384 key leads to ECDSA with SHA-384, against SHA-256 with RSA above.
        assertEquals(X9ObjectIdentifiers.ecdsa_with_SHA384.getId(),
                verify(new CMSSignedData(new CMSProcessableByteArray(DATA), signature), ec).getEncryptionAlgOID());

        ECertificate dsa = read("dsa");
        Exception refused = assertThrows(Exception.class, () -> SmartCardManager.INSTANCE.signFile(DATA, dsa, PIN));
        // A DSA key is refused with a message naming the key algorithm as unsupported.
        assertTrue(refused.getMessage().contains("Desteklenmeyen anahtar algoritması"));

        // a card whose ATR the reader gives but that never answers: login fails, the reopen too
        Files.writeString(Path.of("cards", "loose.properties"), "atr=" + ATR + "\nlib=akisp11\npin=" + PIN + "\n");
        assertThrows(Exception.class, () -> read("loose"));
        assertThrows(Exception.class, () -> SmartCardManager.INSTANCE.signFile(DATA, rsa, PIN));
    }

    @Test
    void wrongPinIsRefusedOrAskedAgainInDialog() throws Exception {
        // smartCardLogin2 answers a wrong PIN by throwing the shared PIN_INCORRECT_EXCEPTION
        // instead of asking again.
        read("pin-login2");
        assertSame(SmartCardManager.PIN_INCORRECT_EXCEPTION,
                assertThrows(Exception.class, () -> SmartCardManager.INSTANCE.smartCardLogin2("000000")));

        read("pin-dialog");
        // smartCardLogin with a wrong PIN waits on a PIN dialog, so it runs on its own thread.
        FutureTask<Void> login = new FutureTask<>(() -> {
            SmartCardManager.INSTANCE.smartCardLogin("000000");
            return null;
        });
        new Thread(login).start();
        Window dialog = waitForDialog();
        // On the event thread: type the right PIN, tick the save box and press the first button
        // found.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JPasswordField.class).setText(PIN);
            find(dialog, JCheckBox.class).setSelected(true);
            find(dialog, JButton.class).doClick();
        });
        // The ten-second cap turns a login that never returns into a failure; an exception thrown
        // by the login also surfaces here.
        login.get(10, TimeUnit.SECONDS);
        // Ticking the box must leave password=PIN in config.properties, the key
        // saveOrRemovePasswordProp writes.
        assertTrue(Files.readString(Path.of("config.properties")).contains("password=" + PIN));
    }

    private static ECertificate read(String terminal) throws Exception {
        SmartCardManager.CertWrapperList = null;
        return SmartCardManager.INSTANCE.getSignerCertificates(terminal).get(0).getCertificate();
    }

    private static SignerInformation verify(CMSSignedData signed, ECertificate cert) throws Exception {
        // Only the first signer is taken; it must verify against the card certificate and is
        // returned for further checks.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.asX509Certificate())));
        return signer;
    }

    private static Window waitForDialog() throws InterruptedException {
        // Up to 100 rounds 100 ms apart, about ten seconds, looking for any JDialog on screen.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // show() posts the event that resets the pane's value under this lock: wait for it, or OK is lost
                    synchronized (window.getTreeLock()) {
                        return window;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("PIN penceresi açılmadı");
    }

    private static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            // Depth-first: a container child is searched before its next sibling; null when
            // nothing matches.
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A card in the stand-in reader: one key entry a validity (days from now; negative is expired). */
    private static void card(String name, String atr, String lib, String algorithm, int bits, int... validDays) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(bits);
        // Every certificate starts ten days back, and validDays counts from now: -1 ends a day
        // ago, 365 a year ahead.
        long now = System.currentTimeMillis();
        long day = 86_400_000L;
        for (int i = 0; i < validDays.length; i++) {
            KeyPair keys = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + name + i);
            // EC signs with SHA384withECDSA; the other key types get SHA256with plus the name,
            // e.g. SHA256withRSA.
            String signature = algorithm.equals("EC") ? "SHA384withECDSA" : "SHA256with" + algorithm;
            // Self-signed: the subject is also the issuer, and every certificate has serial 1.
            Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                    new Date(now - 10 * day), new Date(now + validDays[i] * day), subject, keys.getPublic())
                    .build(new JcaContentSignerBuilder(signature).build(keys.getPrivate())));
            // Aliases key0, key1 and so on follow validDays order, each key under the same PIN the
            // properties file holds.
            store.setKeyEntry("key" + i, keys.getPrivate(), PIN.toCharArray(), new Certificate[] {cert});
        }
        try (OutputStream out = Files.newOutputStream(Path.of("cards", name + ".p12"))) {
            store.store(out, PIN.toCharArray());
        }
        Files.writeString(Path.of("cards", name + ".properties"), "atr=" + atr + "\nlib=" + lib + "\npin=" + PIN + "\n");
    }
}
