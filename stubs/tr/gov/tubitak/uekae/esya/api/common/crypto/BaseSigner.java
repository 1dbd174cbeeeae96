// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import org.bouncycastle.operator.ContentSigner;

/** Signs with a card's key; the CMS generator drives it. */
public interface BaseSigner extends ContentSigner {
}
