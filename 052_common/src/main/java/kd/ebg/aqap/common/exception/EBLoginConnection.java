/*
 * Login connection exception with its own settable code: the errorCode field here hides the base
 * field, so getErrorCode returns null until setErrorCode is called, whatever the base class holds.
 */
package kd.ebg.aqap.common.exception;

public class EBLoginConnection extends EBBaseException {
    private String errorCode;

    public static final String LOGIN_CREATE_CONNECTION = "ProxyCreateConnectionException";


    public static final String LOGIN_COMMUNICATION = "ProxyConnectionException";

    public EBLoginConnection() {
    }

    public EBLoginConnection(String message) {
        super(message);
    }


    public EBLoginConnection(Throwable cause) {
        super(cause);
    }

    protected EBLoginConnection(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
