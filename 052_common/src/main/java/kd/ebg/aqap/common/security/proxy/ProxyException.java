package kd.ebg.aqap.common.security.proxy;

import kd.ebg.aqap.common.exception.EBBaseException;

/**
 * Signing or key store failure; carries the base default error code.
 */
public class ProxyException extends EBBaseException {

    /**
     * Passes straight to EBBaseException; the two-argument form keeps the underlying security
     * exception as cause.
     */
    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
