/*
 * Reads signing certificates from a smart card in a named reader and produces CMS BES signatures
 * with the card's key. getSignerCertificates tries direct APDU access first and falls back to
 * PKCS#11. It leaves the opened card in the shared smartCard field and caches the wrapped
 * certificates in the static CertWrapperList. The signing methods reuse that card, running
 * certificate discovery again for lastTriedTerminal when no card is held, then log in with the
 * PIN, build a BaseSignedData around a card-backed signer and log out through closeSession(true)
 * on the successful path. All state sits in the single INSTANCE, and only getSignerCertificates is
 * synchronized.
 */
package com.valromex.proxy.signer.bean;

import com.valromex.proxy.MainForm;
import com.valromex.proxy.signer.exception.DriverException;
import com.valromex.proxy.signer.exception.ExceptionHandler;
import com.valromex.proxy.signer.misc.Config;
import com.valromex.proxy.signer.misc.Environment;

import java.awt.GridLayout;
import java.awt.Window;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.ContentTypeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.MessageDigestAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SignerLocationAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningCertificateAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningCertificateV2Attr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningTimeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;
import tr.gov.tubitak.uekae.esya.api.smartcard.apdu.APDUSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.P11SmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.card.template.AkisTemplate;

/**
 * Holds one card connection at a time. Callers obtain certificates first, then sign with one of
 * them through the same instance.
 */
public class SmartCardManager {

    private final Logger logger = LoggerFactory.getLogger(SmartCardManager.class);

    /**
     * Static cache of the wrapped certificates. Once it is non-null, getSignerCertificates returns
     * it without touching the card. Within this class it is cleared only by sign, when no session
     * is active, and by forceCloseSession.
     */
    public static List<CertificateWrapper> CertWrapperList;

    static {
        // On Linux the JDK smartcardio provider is pointed at the PC/SC lite library so that
        // TerminalFactory.getDefault can reach the readers.
        if (Environment.isLinux()) {
            System.setProperty("sun.security.smartcardio.library", "libpcsclite.so");
        }

        // The license is loaded from the classpath once, when the class initializes and before any
        // card call. A failure is only printed and class initialization carries on.
        try {
            LicenseUtil.setLicenseXml(Thread.currentThread().getContextClassLoader().getResourceAsStream("lisans.xml"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each configured ATR is registered with AkisTemplate so the library can match cards that
        // answer with those ATRs. A null list skips the step.
        if (Config.getATRs() != null) {
            for (String atr : Config.getATRs()) {
                AkisTemplate.addATR(atr);
            }
        }
    }

    /**
     * Static initializers run in textual order, so the block above has already set the license and
     * ATRs when this instance is built.
     */
    public static final SmartCardManager INSTANCE = new SmartCardManager();

    /**
     * These exception instances are created once and thrown as they are. Their stack traces point
     * at class initialization rather than the throw site, and callers can compare them by
     * identity.
     */
    public static final SmartCardException NO_SMARTCARD_FOUND_EXCEPTION =
            new SmartCardException("Bilgisayarınıza takılı hiçbir akıllı kart bulunamadı. Lütfen akıllı kartınızı bilgisayarınıza takınız...");

    public static final SmartCardException DRIVER_EXCEPTION =
            new SmartCardException("Akıllı kart sürücüsü kurulu değil. Uygun sürücüyü kurup tekrar deneyiniz...");

    public static final SmartCardException CARD_RECONNECT_EXCEPTION =
            new SmartCardException("Akıll kart okunamadı...");

    public static final Exception USER_CANCELLED_EXCEPTION = new Exception();

    public static final Exception NO_CERTIFICATE_FOUND_EXCEPTION =
            new Exception("Sistemize takılı akıllı kart içinde Nitelikli Elektronik Sertifika bulunamadı...");

    public static final Exception PIN_INCORRECT_EXCEPTION =
            new Exception("Hatalı Pin");

    private Window userInterface = null;
    /**
     * The card in use. tryAPDU and tryPKCS11 set it; forceCloseSession and signFile reset it to
     * null. The signing methods treat null as a signal to run discovery again.
     */
    private BaseSmartCard smartCard = null;
    /**
     * Set true after a session opens and false in forceCloseSession.
     */
    private boolean sessionOpened = false;

    /**
     * Terminal name from the last getSignerCertificates call that got past the cache check. The
     * signing methods pass it back in to find the card again.
     */
    private String lastTriedTerminal;

    private SmartCardManager() {
    }

    public void initialize() {
    }

    /**
     * Returns the cached list whenever one exists, even when the terminal argument differs from
     * the one that filled it. Otherwise it records the terminal, tries APDU and then PKCS#11, and
     * caches the first non-empty raw list after wrapping it. When both paths give null or empty,
     * NO_CERTIFICATE_FOUND_EXCEPTION is thrown; exceptions thrown by tryPKCS11 propagate instead.
     */
    public synchronized List<CertificateWrapper> getSignerCertificates(String terminal) throws Exception {

        if (CertWrapperList != null) {
            return CertWrapperList;
        }
        lastTriedTerminal = terminal;
        logger.info("Akıllı karta erişiliyor ..");
        // tryAPDU returns null instead of throwing when APDU is unsupported or fails, so control
        // falls through to PKCS#11.
        List<ECertificate> certList = tryAPDU(terminal);
        if (certList != null && certList.size() > 0) {
            // The raw list is non-empty here, but the wrapped list can still be empty: for
            // example, two expired certificates both get filtered out, and that empty list is
            // cached and returned.
            CertWrapperList = wrapCertificates(certList);
            return CertWrapperList;
        }

        logger.info("Akıllı karta erişiliyor ...");
        certList = tryPKCS11(terminal);
        if (certList != null && certList.size() > 0) {
            CertWrapperList = wrapCertificates(certList);
            return CertWrapperList;
        }

        logger.error("trying terminal " + terminal);
        throw NO_CERTIFICATE_FOUND_EXCEPTION;
    }

    /**
     * Takes the current time once, before the loop, so every certificate is judged against the
     * same instant. Worked cases: one valid and one expired certificate gives a list with only the
     * valid one; a single expired certificate is kept; two expired certificates give an empty
     * list.
     */
    private List<CertificateWrapper> wrapCertificates(List<ECertificate> certList) {
        Calendar nowCal = Calendar.getInstance();

        List<CertificateWrapper> wlist = new ArrayList<>(certList.size());
        for (ECertificate cert : certList) {
            long certTime = cert.getNotAfter().getTimeInMillis();
            long now = nowCal.getTimeInMillis();
            // expired certificates are skipped unless they are the only one
            if (certTime - now < 0) {
                if (certList.size() > 1) {
                    continue;
                }
            }
            wlist.add(new CertificateWrapper(cert));
        }
        return wlist;
    }

    /**
     * Returns null rather than throwing for any Exception: an unsupported terminal, a session that
     * cannot be opened, or an unreadable certificate. smartCard is replaced before the session is
     * opened, so a failed attempt leaves it non-null without an open session.
     */
    private List<ECertificate> tryAPDU(String terminal) {
        
        logger.error("trying apdu for terminal: " + terminal);        
        boolean apduSupported = false;
        try {
            // Catches Throwable, so even Errors from the support check are logged and treated as
            // unsupported.
            apduSupported = APDUSmartCard.isSupported(terminal);
        } catch (Throwable e) {
            logger.error("exception when chek for apdu support for (" + terminal + ") : ", e);
        }

        if (!apduSupported) {
            return null;
        }
        
        logger.error("apdu supported terminal: " + terminal);
        smartCard = new APDUSmartCard();

        try {
            CardTerminal ct = TerminalFactory.getDefault().terminals().getTerminal(terminal);

            int retry = 0;
            Exception unThrownException = null;
            // Makes up to three attempts. retry is compared before it is incremented, so the
            // values 0, 1 and 2 pass and the log shows 1, 2 and 3. Only failures whose handled
            // message contains GUVENLIK_KOSULU_SAGLANAMADI are retried; any other failure is
            // rethrown to the outer catch and ends the APDU path at once.
            while (retry++ < 3) {
                logger.error("apdu try: " + retry);
                try {
                    ((APDUSmartCard) smartCard).openSession(ct);
                    sessionOpened = true;
                    // Clearing the value here matters because an earlier attempt may have set it.
                    // Without this, a success on the second or third try would still be reported
                    // as a failure below.
                    unThrownException = null;
                    break;
                } catch (Exception e) {
                    String message = ExceptionHandler.handleAndGetExceptionMessage(e);
                    if (message.contains("GUVENLIK_KOSULU_SAGLANAMADI")) {
                        unThrownException = e;
                    } else {
                        throw e;
                    }
                }
            }
            // Reached when all three attempts hit that code. The last exception is dropped and
            // null is returned so PKCS#11 gets a chance.
            if (unThrownException != null) {
                closeSession(false);
                return null;
            }
        } catch (Exception e) {
            logger.error("apdu operation exception: exception when openning session: ", e);
            closeSession(false);
            return null;
        }

        try {
            return readCertificates();
        } catch (Exception e) {
            logger.error("apdu operation exception: exception when reading certificates: ", e);
            closeSession(false);
            return null;
        }
    }

    /**
     * Unlike tryAPDU, this method throws on failure. A card-reconnect error is mapped to the
     * shared CARD_RECONNECT_EXCEPTION; anything else propagates as raised.
     */
    private List<ECertificate> tryPKCS11(String terminal) throws Exception {

        logger.error("trying pkcs11 for terminal: " + terminal); 
        Pair<Long, CardType> slotAndCardType;
         try {            
            slotAndCardType = SmartOp.getSlotAndCardType(terminal);            
        } catch (Exception e) {
             logger.error("HATA",e);
            if (ExceptionHandler.isCardReconnectRelatedException(e)) {
                throw CARD_RECONNECT_EXCEPTION;
            }
            throw e;
        }
        logger.debug("Getting slot --> ");
        // The slot found here is only a starting value. Both branches below look the slot up
        // again, by card type.
        Long slot = slotAndCardType.first();
        CardType cardType = slotAndCardType.second();
        logger.debug("slot: "+slot+" cardType: "+cardType);

        if (cardType == CardType.UNKNOWN) {            
            logger.debug("CARD TYPE IS UNKNOWN. TRYING STH TRICKY");
            // try known PKCS#11 libraries one by one until a slot is found
            String[] forceCardTypes = {"aetpkss1", "iidp11","akisp11"};
            // The first library name for which building P11SmartCard and finding a slot both
            // succeed wins. Setting smartCard to null in the catch makes the check below see
            // failure even when the constructor succeeded and only findSlotNumber threw. After all
            // three names fail, the method throws.
            for (String ctName : forceCardTypes) {                
                logger.debug("TRYING FORCED CARD: "+ctName);
                try {
                    CardType ct = new CardType(ctName, "MyCardType");
                    smartCard = new P11SmartCard(ct);
                    slot = SmartOp.findSlotNumber(ct);
                    break;
                } catch ( Exception e) {
                    smartCard = null;
                    logger.debug("CARD TYPE IS NOT AKIS, TRYING Etugra");
                }
                logger.debug("Continue to next --->");
            }
            if (smartCard == null) {
                throw new Exception("Cart Tipi Belirlenemedi");
            }
            
        } else {
            // For a recognised type, exceptions from building the card or finding its slot
            // propagate without the reconnect or driver mapping used below.
            smartCard = new P11SmartCard(cardType);
            slot = SmartOp.findSlotNumber(cardType);
        }


        logger.debug("TRYING TO OPEN SESSION --->>>>");
        // Session errors are classified in order: reconnect-related first, then driver-related
        // wrapped in DriverException, then everything else rethrown unchanged.
        try {
            logger.debug("found slot {} ", slot);
            smartCard.openSession(slot);
            sessionOpened = true;
        } catch (Exception e) {
            logger.error("exception when opening session: ", e);
            closeSession(false);
            if (ExceptionHandler.isCardReconnectRelatedException(e)) {
                throw CARD_RECONNECT_EXCEPTION;
            } else {
                if (ExceptionHandler.isDriverRelatedException(e)) {
                    throw new DriverException(e);
                } else {
                    throw e;
                }
            }
        }

        logger.debug("TRYING TO readCertificates --->>>>");
         try {
            return readCertificates();
        } catch(Exception e) {
            logger.error("pkcs11 operation exception: exception when reading certificates: ", e);
            closeSession(false);
            
            // A read failing with exactly CKR_SESSION_HANDLE_INVALID also becomes
            // CARD_RECONNECT_EXCEPTION. This code is matched by its full message, not by a
            // substring.
            if ("CKR_SESSION_HANDLE_INVALID".equals(ExceptionHandler.getExceptionMessage(e))) {
                throw CARD_RECONNECT_EXCEPTION;
            }
            throw e;
        }
    }

    /**
     * Only logs out, and only when logout is true and a card is held. With false it returns
     * without changing anything. It never closes the session or clears fields, which
     * forceCloseSession does. Logout errors are swallowed so the method can run after a partial
     * failure.
     */
    public void closeSession(boolean logout) {
        if (logout && smartCard != null) {
            try {
                smartCard.logout();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Parses every certificate the card reports for signing. Any Throwable, including a parse
     * error in a single certificate or a null smartCard, is wrapped in one Exception, so the whole
     * read fails.
     */
    private List<ECertificate> readCertificates() throws Exception {
        try {
            logger.debug("REading certificates");
            List<byte[]> certs = smartCard.getSignatureCertificates();
            List<ECertificate> signerCertificates = new ArrayList<>(certs.size());

            for (byte[] cert : certs) {
                signerCertificates.add(new ECertificate(cert));
            }
            return signerCertificates;

        } catch (Throwable t) {
            logger.error("Reading certs error",t);
            throw new Exception("Can not read certificates", t);
        }
    }

    /**
     * Finds the card again when none is held, then picks the hash from the RSA key size. The cast
     * throws ClassCastException for a non-RSA key.
     */
    public byte[] signBES(byte[] dataToSign, ECertificate certificate, String pin) throws Exception {

        if (smartCard == null) {
            getSignerCertificates(lastTriedTerminal);
        }
        RSAKey rsaKey = (RSAKey) certificate.asX509Certificate().getPublicKey();
        int keySize = rsaKey.getModulus().bitLength();
        // Only a modulus of exactly 2048 bits selects SHA-256 with SigningCertificateV2Attr. Sizes
        // such as 1024 or 4096 bits fall to SHA-1 with SigningCertificateAttr.
        boolean isSHA256 = keySize == 2048;

        logger.info("Kartta oturum açılıyor...");
        // Login runs before the signer is created. A wrong PIN here is thrown straight from login;
        // the PIN_INCORRECT_EXCEPTION mapping below covers only addSigner.
        smartCard.login(pin);
        logger.info("İmzalı veri hazırlanıyor...");

        BaseSigner signer;
        List<IAttribute> optAttributes = new ArrayList<IAttribute>();
        if (isSHA256) {
            optAttributes.add(new SigningCertificateV2Attr());
            signer = smartCard.getSigner(certificate.asX509Certificate(), Algorithms.SIGNATURE_RSA_SHA256);
        } else {
            optAttributes.add(new SigningCertificateAttr());
            signer = smartCard.getSigner(certificate.asX509Certificate(), Algorithms.SIGNATURE_RSA_SHA1);
        }


        BaseSignedData bsd = new BaseSignedData();
        bsd.addContent(new SignableByteArray(dataToSign), true);

        optAttributes.add(new MessageDigestAttr());
        optAttributes.add(new ContentTypeAttr());
        optAttributes.add(new SigningTimeAttr(Calendar.getInstance()));

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Turns off certificate validation before signing, so an expired or unverifiable
        // certificate is not rejected by this step.
        params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false);

        try{
            bsd.addSigner(ESignatureType.TYPE_BES, certificate, signer, optAttributes, params);
        } catch (Exception e) {
            if (ExceptionHandler.isPinRelatedException(e)) {
                throw PIN_INCORRECT_EXCEPTION;
            } else {
                throw e;
            }
        }
        // Logout happens only on success. When addSigner throws, the method leaves before reaching
        // this line.
        closeSession(true);
        return bsd.getEncoded();
    }

    /**
     * Signs with RSA-SHA1 whatever the key size, and records securityToken as the first field of a
     * SignerLocationAttr, with the other two fields null.
     */
    public byte[] sign(byte[] dataToSign, String securityToken, ECertificate certificate,String pin) throws Exception {

        if (smartCard == null) {
            getSignerCertificates(lastTriedTerminal);
        }
        logger.info("Kartta oturum açılıyor...");

        // When the held card has no active session, the cache is cleared so the following
        // discovery really reaches the card. With CertWrapperList set, getSignerCertificates would
        // return at once.
        if (smartCard.isSessionActive()) {
            logger.info("session var..");
        } else {
            logger.info("session yok..");
            CertWrapperList = null;
            getSignerCertificates(lastTriedTerminal);
        }

        // A login failure is not rethrown. Discovery runs again, which returns the cache straight
        // away when it is set, and signing continues without a second login here.
        try {
            smartCard.login(pin);
        } catch(Exception ex) {
            getSignerCertificates(lastTriedTerminal);
            logger.info("İmzalıHATA..");
        }

        logger.info("İmzalı veri hazırlanıyor...");
        BaseSigner signer = smartCard.getSigner(certificate.asX509Certificate(), Algorithms.SIGNATURE_RSA_SHA1);
        BaseSignedData bsd = new BaseSignedData();
        bsd.addContent(new SignableByteArray(dataToSign), false);
        List<IAttribute> optAttributes = new ArrayList<IAttribute>();
        optAttributes.add(new SignerLocationAttr(securityToken, null, null));
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false);
        try{
            bsd.addSigner(ESignatureType.TYPE_BES, certificate, signer, optAttributes, params);
        } catch (Exception e) {
            if (ExceptionHandler.isPinRelatedException(e)) {
                throw PIN_INCORRECT_EXCEPTION;
            } else {
                throw e;
            }
        }

        closeSession(true);

        return bsd.getEncoded();
    }

    /**
     * Makes a single login attempt. Errors the handler classifies as PIN-related become
     * PIN_INCORRECT_EXCEPTION; other errors propagate unchanged.
     */
    public void smartCardLogin2(String pin) throws Exception {
        try {
            smartCard.login(pin);
            logger.info("login success..");
            return;
        } catch(Exception e) {
            if (ExceptionHandler.isPinRelatedException(e)) {
                throw PIN_INCORRECT_EXCEPTION;
            } else {
                throw e;
            }
        }
    }

    public void smartCardLogin(String pin) throws Exception {
        smartCardLoginRecursive(pin, 0);
    }

    /**
     * Allows three tries in total: the given PIN at attempt 0, then up to two PINs the user enters
     * again at attempts 1 and 2. For example, three wrong PINs show the re-entry dialog twice,
     * then an error box, then PIN_INCORRECT_EXCEPTION. Only errors whose message contains that
     * wrong-PIN text are retried; other errors are logged and rethrown.
     */
    private void smartCardLoginRecursive(String pin, int attempt) throws Exception {
        try {
            smartCard.login(pin);
            logger.info("login success..");
        } catch (Exception e) {
            if (e.getMessage().contains("Hatalı PIN.")) {
                if (attempt >= 2) {
                    JOptionPane.showMessageDialog(null,
                            "3 kez hatalı PIN girildi. İşlem iptal edildi.",
                            "PIN Hatası", JOptionPane.ERROR_MESSAGE);
                    throw PIN_INCORRECT_EXCEPTION;
                }

                JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
                JPasswordField passwordField = new JPasswordField();
                JCheckBox rememberCheck = new JCheckBox("Bu bilgisayarda kaydet");
                panel.add(new JLabel("Lütfen e-imza PIN'inizi tekrar girin:"));
                panel.add(passwordField);
                panel.add(rememberCheck);

                int result = showTopMostDialog(panel);
                if (result == JOptionPane.OK_OPTION) {
                    // The entered PIN is handed to MainForm.saveOrRemovePasswordProp together with
                    // the checkbox state. It is then trimmed and tried at the next attempt number.
                    String newPin = new String(passwordField.getPassword());
                    MainForm.saveOrRemovePasswordProp(rememberCheck.isSelected(), newPin);
                    smartCardLoginRecursive(newPin.trim(), attempt + 1);
                } else {
                    // Cancelling or closing the dialog ends the retries with
                    // PIN_INCORRECT_EXCEPTION.
                    throw PIN_INCORRECT_EXCEPTION;
                }
            } else {
                logger.error("Login error: {}", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Builds the dialog from a JOptionPane so it can be set always-on-top and modal.
     * setVisible(true) blocks until the user answers.
     */
    private int showTopMostDialog(JPanel panel) {
        JOptionPane optionPane = new JOptionPane(
                panel,
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );

        JDialog dialog = optionPane.createDialog(null, "Hatalı PIN - Tekrar Deneyin");
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setVisible(true);

        Object selected = optionPane.getValue();
        // getValue gives an Integer when a button was pressed. Any other value, such as null when
        // the window is closed, is reported as CANCEL_OPTION.
        if (selected instanceof Integer) {
            return (Integer) selected;
        }
        return JOptionPane.CANCEL_OPTION;
    }

    /**
     * Resets the connection fully. Logout and session close each run in their own try, so a failed
     * logout does not stop the close. The card, the session flag and the cache are then cleared,
     * so the next discovery reaches the card.
     */
    private void forceCloseSession() {
        try {
            if (smartCard != null) smartCard.logout();
        } catch (Throwable e) {
        }
        try {
            if (smartCard != null) smartCard.closeSession();
        } catch (Throwable e) {
        }
        smartCard = null;
        sessionOpened = false;
        CertWrapperList = null;
    }

    /**
     * When no card is held, discovery runs again and the passed certificate is replaced by the
     * first wrapped certificate.
     */
    public byte[] signFile(byte[] dataToSign, ECertificate certificate, String pin) throws Exception {

        System.out.println("SIGNING:::");
        System.out.println(new String(dataToSign));

        if (smartCard == null) {
            List<CertificateWrapper> certs = getSignerCertificates(lastTriedTerminal);
            certificate = certs.get(0).getCertificate();
        }
        logger.info("Kartta oturum açılıyor...");
        try {
            smartCardLogin(pin);
        } catch (Exception e) {
            // Errors containing the PIN-locked text or "Hatalı Pin" end the call after logout; the
            // second text is the message of PIN_INCORRECT_EXCEPTION, which smartCardLogin throws.
            // For other errors, a held card is dropped, only the APDU path is retried, and login
            // runs again.
            if (e.getMessage().contains("PIN kilitli.") || e.getMessage().contains("Hatalı Pin")) {
                closeSession(true);
                throw e;
            } else {
                System.out.println(e.getMessage());
                if (smartCard != null) {
                    smartCard = null;
                    tryAPDU(lastTriedTerminal);
                    smartCardLogin(pin);
                }
            }
        }

        logger.info("İmzalı veri hazırlanıyor...");

        SignableByteArray sba = new SignableByteArray(dataToSign);

        List<IAttribute> optAttributes = new ArrayList<IAttribute>();
        optAttributes.add(new SigningTimeAttr(Calendar.getInstance()));

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, Boolean.FALSE);

        final PublicKey pk = certificate.asX509Certificate().getPublicKey();
        // The key algorithm name selects the signature pair: RSA tries SHA-256 and then SHA-1; EC
        // or ECDSA tries SHA-384 and then SHA-512. Any other name, including UNKNOWN for a null
        // key, logs out and throws.
        final String pkAlg = (pk != null) ? pk.getAlgorithm() : "UNKNOWN";
        logger.info("PublicKey Algorithm: {}", pkAlg);

        if ("RSA".equalsIgnoreCase(pkAlg)) {
            BaseSignedData bsd = new BaseSignedData();
            bsd.addContent(sba, false);

            try {
                logger.info("RSA-SHA256 ile imza deneniyor...");
                BaseSigner signer256 = smartCard.getSigner(certificate.asX509Certificate(), SignatureAlg.RSA_SHA256.getName());
                bsd.addSigner(ESignatureType.TYPE_BES, certificate, signer256, optAttributes, params);
                byte[] out = bsd.getEncoded();
                closeSession(true);
                return out;
            } catch (Exception ex256) {
                logger.warn("RSA-SHA256 başarısız ({}). RSA-SHA1 ile yeniden deneniyor...", ex256.getMessage());

                // reopen the card through PKCS#11 and log in again before the fallback
                forceCloseSession();
                // The fallback opens the card through PKCS#11 with CardType.AKIS, whichever path
                // opened it first. A new login is needed because forceCloseSession logged out.
                // optAttributes and params are shared with the first attempt, and any error in the
                // fallback propagates.
                long slot = SmartOp.findSlotNumber(CardType.AKIS);
                smartCard = new P11SmartCard(CardType.AKIS);
                smartCard.openSession(slot);
                smartCardLogin(pin);

                BaseSignedData bsd2 = new BaseSignedData();
                bsd2.addContent(new SignableByteArray(dataToSign), false);
                BaseSigner signer1 = smartCard.getSigner(certificate.asX509Certificate(), SignatureAlg.RSA_SHA1.getName());
                bsd2.addSigner(ESignatureType.TYPE_BES, certificate, signer1, optAttributes, params);
                byte[] out = bsd2.getEncoded();
                closeSession(true);
                return out;
            }
        } else if ("EC".equalsIgnoreCase(pkAlg) || "ECDSA".equalsIgnoreCase(pkAlg)) {
            try {
                logger.info("ECDSA-SHA384 ile imza deneniyor...");
                BaseSignedData bsd = new BaseSignedData();
                bsd.addContent(sba, false);
                BaseSigner signer384 = smartCard.getSigner(certificate.asX509Certificate(), SignatureAlg.ECDSA_SHA384.getName());
                bsd.addSigner(ESignatureType.TYPE_BES, certificate, signer384, optAttributes, params);
                byte[] out = bsd.getEncoded();
                closeSession(true);
                return out;
            } catch (Exception ex384) {
                logger.warn("ECDSA-SHA384 başarısız ({}). ECDSA-SHA512 ile yeniden deneniyor...", ex384.getMessage());

                // reopen the card through PKCS#11 and log in again before the fallback
                forceCloseSession();
                // Same reopen-and-login sequence as the RSA fallback, followed by an ECDSA-SHA512
                // signer on a fresh BaseSignedData.
                long slot = SmartOp.findSlotNumber(CardType.AKIS);
                smartCard = new P11SmartCard(CardType.AKIS);
                smartCard.openSession(slot);
                smartCardLogin(pin);

                BaseSignedData bsd2 = new BaseSignedData();
                bsd2.addContent(new SignableByteArray(dataToSign), false);
                BaseSigner signer512 = smartCard.getSigner(certificate.asX509Certificate(), SignatureAlg.ECDSA_SHA512.getName());
                bsd2.addSigner(ESignatureType.TYPE_BES, certificate, signer512, optAttributes, params);
                byte[] out = bsd2.getEncoded();
                closeSession(true);
                return out;
            }
        } else {
            // Unsupported key algorithms log out before throwing, so the card is not left logged
            // in.
            closeSession(true);
            throw new Exception("Desteklenmeyen anahtar algoritması: " + pkAlg);
        }
    }

    /**
     * Standalone run against the aetpkss1 PKCS#11 library. It lists certificates as A for
     * qualified and B for others, logs in and signs fixed text with the first qualified
     * certificate using RSA-SHA256. get(0) throws IndexOutOfBoundsException when no certificate is
     * qualified.
     */
    public static void main(String[] args) throws Exception {

        LicenseUtil.setLicenseXml(Thread.currentThread().getContextClassLoader().getResourceAsStream("lisans.xml"));

        System.out.println("1");

        CardType ct = new CardType("aetpkss1", "MyAkis");

        System.out.println("2");

        long slot = SmartOp.findSlotNumber(ct);
        System.out.println("3");
        BaseSmartCard bsc = new P11SmartCard(ct);
        System.out.println("4");
        bsc.openSession(slot);
        System.out.println("5");

        List<byte[]> certs = bsc.getSignatureCertificates();
        List<ECertificate> signerCertificates = new ArrayList<ECertificate>(certs.size());
        List<ECertificate> unqualifiedCertificates = new ArrayList<ECertificate>(certs.size());

        System.out.println("CertsSıze:" + certs.size());
        for (byte[] cert : certs) {

            ECertificate signerCertificate = new ECertificate(cert);

            if (signerCertificate.isQualifiedCertificate()) {
                signerCertificates.add(signerCertificate);
            } else {
                unqualifiedCertificates.add(signerCertificate);
            }
        }

        System.out.println("6");

        for (ECertificate ec : signerCertificates) {
            System.out.println("A:" + ec.getSubject());
        }

        for (ECertificate ec : unqualifiedCertificates) {
            System.out.println("B:" + ec.getSubject());
        }

        bsc.login("YOUR_PIN");

        String dataToSign = "Merhaba";
        BaseSigner signer = bsc.getSigner(signerCertificates.get(0).asX509Certificate(), SignatureAlg.RSA_SHA256.getName());


        BaseSignedData bsd = new BaseSignedData();
        bsd.addContent(new SignableByteArray(dataToSign.getBytes()), false);


        List<IAttribute> optAttributes = new ArrayList<IAttribute>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false);
        optAttributes.add(new SigningTimeAttr(Calendar.getInstance()));
        try{
            bsd.addSigner(ESignatureType.TYPE_BES, signerCertificates.get(0), signer, optAttributes, params);
        } catch (Exception e) {
            if (ExceptionHandler.isPinRelatedException(e)) {
                throw PIN_INCORRECT_EXCEPTION;
            } else {
                throw e;
            }
        }

        // Logs out before closing the session, matching the order used in forceCloseSession.
        bsc.logout();

        bsc.closeSession();

        System.out.println("ENC: " + bsd.getEncoded());

    }
}
