/*
 * Command-line driver for SmartCardManager.INSTANCE that reads the signer certificates on the
 * terminal named by the first argument. It then either prints each certificate's subject and
 * expiry date, or signs the bytes of the file in the fourth argument. Signing uses the first
 * certificate and the PIN in the second argument, and the result is written to that path plus
 * .p7s. Any exception prints its message and ends the process with status 1.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.valromex.proxy.signer.bean.CertificateWrapper;
import com.valromex.proxy.signer.bean.SmartCardManager;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;

/**
 * Usage: SignExample TERMINAL PIN list | bes FILE | sign FILE TOKEN | file FILE
 * list prints the card's certificates; the others sign FILE with the first one into FILE.p7s.
 */
public class SignExample {

    public static void main(String[] args) {
        try {
            SmartCardManager manager = SmartCardManager.INSTANCE;
            List<CertificateWrapper> certificates = manager.getSignerCertificates(args[0]);
            // This runs before the command is looked at, so a terminal with no certificates fails
            // every command, list included.
            ECertificate certificate = certificates.get(0).getCertificate();
            String pin = args[1];
            byte[] signature = null;
            switch (args[2]) {
                case "list":
                    for (CertificateWrapper wrapper : certificates) {
                        ECertificate cert = wrapper.getCertificate();
                        System.out.println(cert.getSubject() + " | " + cert.getNotAfter().getTime());
                    }
                    break;
                case "bes":
                    signature = manager.signBES(Files.readAllBytes(Path.of(args[3])), certificate, pin);
                    break;
                case "sign":
                    signature = manager.sign(Files.readAllBytes(Path.of(args[3])), args[4], certificate, pin);
                    break;
                case "file":
                    signature = manager.signFile(Files.readAllBytes(Path.of(args[3])), certificate, pin);
                    break;
                default:
                    throw new IllegalArgumentException("Bilinmeyen komut: " + args[2]);
            }
            // signature stays null only for list, which is what skips writing a .p7s file.
            if (signature != null) {
                Files.write(Path.of(args[3] + ".p7s"), signature);
                System.out.println(args[3] + ".p7s yazıldı");
            }
        } catch (Exception e) {
            System.out.println("Hata: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
