// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.InputStream;

/** Stands for the API's licence check: no licence is shipped, so it always refuses. */
public class LicenseUtil {

    public static void setLicenseXml(InputStream licence) throws Exception {
        throw new Exception("Lisans geçersiz.");
    }
}
