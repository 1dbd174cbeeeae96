// Stand-in for the card reader and card (see README).
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public abstract class BaseSmartCard {

    private static final Path CARDS = Path.of("cards");
    /**
     * Wrong tries are counted per terminal name in this static map for the JVM's life, not kept on
     * the card as on a real token; the third locks it.
     */
    private static final Map<String, Integer> WRONG_PINS = new HashMap<>();

    private String terminal;
    private KeyStore keyStore;
    private boolean loggedIn;

    /** The terminals that hold a card, sorted: a card's slot is its place here. */
    public static List<String> terminals() {
        try (Stream<Path> files = Files.list(CARDS)) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".p12"))
                    .map(n -> n.substring(0, n.length() - 4)).sorted().toList();
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    public static String property(String terminal, String key) {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(CARDS.resolve(terminal + ".properties"))) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props.getProperty(key);
    }

    protected void open(String terminal) throws SmartCardException {
        try (InputStream in = Files.newInputStream(CARDS.resolve(terminal + ".p12"))) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, property(terminal, "pin").toCharArray());
            this.terminal = terminal;
        } catch (Exception e) {
            throw new SmartCardException("CKR_TOKEN_NOT_PRESENT: " + terminal, e);
        }
    }

    public void openSession(long slot) throws SmartCardException {
        // A slot is a position in the sorted terminals() list here, not a PKCS#11 slot ID from the
        // library.
        open(terminals().get((int) slot));
    }

    public boolean isSessionActive() {
        return terminal != null;
    }

    public List<byte[]> getSignatureCertificates() throws Exception {
        List<byte[]> certificates = new ArrayList<>();
        for (String alias : Collections.list(session().aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                certificates.add(keyStore.getCertificate(alias).getEncoded());
            }
        }
        return certificates;
    }

    public void login(String pin) throws SmartCardException {
        session();
        int wrong = WRONG_PINS.getOrDefault(terminal, 0);
        if (wrong >= 3) {
            throw new SmartCardException("PIN kilitli.");
        }
        if (!property(terminal, "pin").equals(pin)) {
            WRONG_PINS.put(terminal, ++wrong);
            // This stub raises Turkish text where a PKCS#11 library reports CKR_PIN_INCORRECT or
            // CKR_PIN_LOCKED.
            throw new SmartCardException("Hatalı PIN. Kalan deneme hakkı: " + (3 - wrong));
        }
        WRONG_PINS.remove(terminal);
        loggedIn = true;
    }

    public void logout() {
        loggedIn = false;
    }

    public void closeSession() {
        terminal = null;
        loggedIn = false;
    }

    public BaseSigner getSigner(X509Certificate certificate, String algorithm) throws Exception {
        String alias = session().getCertificateAlias(certificate);
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, property(terminal, "pin").toCharArray());
        return new BaseSigner() {
            private final ByteArrayOutputStream data = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
            }

            public OutputStream getOutputStream() {
                return data;
            }

            public byte[] getSignature() {
                if (!loggedIn) {
                    throw new RuntimeOperatorException("CKR_USER_NOT_LOGGED_IN");
                }
                try {
                    Signature signature = Signature.getInstance(algorithm);
                    signature.initSign(key);
                    signature.update(data.toByteArray());
                    return signature.sign();
                } catch (Exception e) {
                    throw new RuntimeOperatorException("CKR_FUNCTION_FAILED: " + e.getMessage(), e);
                }
            }
        };
    }

    private KeyStore session() throws SmartCardException {
        if (terminal == null) {
            throw new SmartCardException("CKR_SESSION_HANDLE_INVALID");
        }
        return keyStore;
    }
}
