/*
 * Checked exception whose message puts a Turkish driver-load notice before the cause's message.
 */
package com.valromex.proxy.signer.exception;

public class DriverException extends Exception {

    public DriverException(Exception cause) {
        super("Akıllı kart sürücüsü yüklenemedi: " + cause.getMessage(), cause);
    }
}
