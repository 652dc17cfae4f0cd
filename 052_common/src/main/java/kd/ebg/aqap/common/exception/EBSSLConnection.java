/*
 * SSL connection exception with no extra state; it keeps the base "base_error" code and records
 * its message as EBBaseException does.
 */
package kd.ebg.aqap.common.exception;

public class EBSSLConnection extends EBBaseException {


    public EBSSLConnection() {
    }

    public EBSSLConnection(String message) {
        super(message);
    }


    public EBSSLConnection(Throwable cause) {
        super(cause);
    }



    protected EBSSLConnection(String message, Throwable cause) {
        super(message, cause);
    }

}
