/*
 * Holds one card certificate for SmartCardManager's signer list; the reference is set once at
 * construction.
 */
package com.valromex.proxy.signer.bean;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;

public class CertificateWrapper {

    private final ECertificate certificate;

    public CertificateWrapper(ECertificate certificate) {
        this.certificate = certificate;
    }

    public ECertificate getCertificate() {
        return certificate;
    }
}
