// Stand-in for the outside e-signature API (see README).
package tr.gov.tubitak.uekae.esya.api.cmssignature;

public class SignableByteArray {

    private final byte[] data;

    public SignableByteArray(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
