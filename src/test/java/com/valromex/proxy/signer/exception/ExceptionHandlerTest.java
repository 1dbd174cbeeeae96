/*
 * Checks ExceptionHandler on wrapped exceptions. The message shown comes from the deepest cause
 * that has one, and a message-less exception still yields text. Each classifier accepts only its
 * own kind of error when that error sits one cause deep.
 */
package com.valromex.proxy.signer.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExceptionHandlerTest {

    @Test
    void messageOfDeepestCauseAndNeverNull() {
        Exception wrapped = new Exception(new RuntimeException("dış", new IllegalStateException("CKR_SESSION_HANDLE_INVALID")));
        assertEquals("CKR_SESSION_HANDLE_INVALID", ExceptionHandler.getExceptionMessage(wrapped));
        assertNotNull(ExceptionHandler.handleAndGetExceptionMessage(new NullPointerException()));
    }

    @Test
    void reconnectDriverAndPinErrorsToldApartThroughWrapping() {
        List<Exception> errors = List.of(
                new Exception("sarılı", new Exception("CKR_DEVICE_REMOVED")),
                new Exception("sarılı", new UnsatisfiedLinkError("no akisp11")),
                new Exception("sarılı", new Exception("Hatalı PIN. Kalan deneme hakkı: 2")));
        for (int i = 0; i < errors.size(); i++) {
            // Index i marks the one classifier expected to say yes (0 reconnect, 1 driver, 2 PIN);
            // every other pairing must say no.
            assertEquals(i == 0, ExceptionHandler.isCardReconnectRelatedException(errors.get(i)));
            assertEquals(i == 1, ExceptionHandler.isDriverRelatedException(errors.get(i)));
            assertEquals(i == 2, ExceptionHandler.isPinRelatedException(errors.get(i)));
        }
    }
}
