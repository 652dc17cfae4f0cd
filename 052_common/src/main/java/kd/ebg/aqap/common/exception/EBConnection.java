/*
 * Connection-failure exception with no extra state; it keeps the base "base_error" code and
 * records its message as the base class does.
 */
package kd.ebg.aqap.common.exception;

public class EBConnection extends EBBaseException {


    public EBConnection() {
    }

    public EBConnection(String message) {
        super(message);
    }


    public EBConnection(Throwable cause) {
        super(cause);
    }

    protected EBConnection(String message, Throwable cause) {
        super(message, cause);
    }

}
