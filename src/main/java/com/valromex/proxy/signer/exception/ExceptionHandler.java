/*
 * Picks a message to show for a failure and sorts failures into card-reconnect, PIN and driver
 * errors by walking each cause chain outward-in. Reconnect and PIN errors are matched by a
 * substring in any link's message, and driver errors by an UnsatisfiedLinkError anywhere in the
 * chain.
 */
package com.valromex.proxy.signer.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

    public static String getExceptionMessage(Throwable e) {
        String message = null;
        // There is no early exit: later links overwrite earlier ones, so the deepest cause with a
        // message wins, and null comes back only when no link has one.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                message = t.getMessage();
            }
        }
        return message;
    }

    public static String handleAndGetExceptionMessage(Throwable e) {
        logger.error("Hata: ", e);
        String message = getExceptionMessage(e);
        // The toString fallback gives a message-less exception, such as a bare
        // NullPointerException, its class name.
        return message == null ? e.toString() : message;
    }

    public static boolean isCardReconnectRelatedException(Throwable e) {
        return chainContains(e, "CKR_DEVICE_REMOVED", "CKR_TOKEN_NOT_PRESENT", "CKR_SESSION_HANDLE_INVALID", "CKR_SESSION_CLOSED");
    }

    public static boolean isDriverRelatedException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnsatisfiedLinkError) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPinRelatedException(Throwable e) {
        return chainContains(e, "CKR_PIN_INCORRECT", "CKR_PIN_LOCKED", "CKR_USER_NOT_LOGGED_IN", "Hatalı PIN", "PIN kilitli");
    }

    private static boolean chainContains(Throwable e, String... codes) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (String code : codes) {
                if (t.getMessage() != null && t.getMessage().contains(code)) {
                    return true;
                }
            }
        }
        return false;
    }
}
